/* Stand-in for the web platform's page-tag list source. */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.core.Context;

import java.util.List;

public interface ListResolver {
	List getList(Context context, Object inputData, Object extra, String defaultRuleDef);
}
