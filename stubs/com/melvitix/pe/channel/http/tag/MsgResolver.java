/* Stand-in for the web platform's page-tag message source. */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.core.Context;

public interface MsgResolver {
	String getMessage(Context context, Object inputData, Object extra);

	/** Whether the page must escape the message. */
	boolean isConvert();
}
