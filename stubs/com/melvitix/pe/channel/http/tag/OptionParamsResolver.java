/* Stand-in for the web platform's page-tag option parameters. */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.core.Context;

public interface OptionParamsResolver {
	String[] getParams(Context context, Object inputData);
}
