/* Stand-in for the web platform's executable step. */
package com.melvitix.pe.action;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

public interface Executable {
	void execute(Context context) throws PeException;
}
