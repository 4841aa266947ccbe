package com.melvitix.uibs;

import org.springframework.core.io.Resource;

/**
 * 资源路径解析器.
 */
public interface ResourceLocationResolver {

	/**
	 * 取得资源路径.
	 * @return 资源列表
	 */
	public Resource[] getLocations();
}
