/* Stand-in for the web platform's logout action: its execute writes the access log. */
package com.melvitix.pe.action;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

public class LogoutAction extends AbstractExecutableAction {
	public void execute(Context context) throws PeException {
		writeAccessLog(context);
	}

	protected void writeAccessLog(Context context) throws PeException {
	}
}
