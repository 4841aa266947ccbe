/* Stand-in for the web platform's page-tag condition. */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.core.Context;

public interface RuleCheck {
	boolean check(Context context, Object inputData, Object extra, String defaultRuleDef);
}
