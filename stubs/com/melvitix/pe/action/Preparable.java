/* Stand-in for the web platform's action that prepares its data before confirmation. */
package com.melvitix.pe.action;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

public interface Preparable {
	void prepare(Context context) throws PeException;
}
