/* Stand-in for the web platform's marker of beans that take the iBatis template. */
package com.melvitix.pe.config.support;

import org.springframework.orm.ibatis.SqlMapClientOperations;

public interface SqlMapAware {
	void setSqlMap(SqlMapClientOperations sqlMap);
}
