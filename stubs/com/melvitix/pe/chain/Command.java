/* Stand-in for the web platform's command chain step. */
package com.melvitix.pe.chain;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

import java.util.Map;

public interface Command {
	/** true stops the chain. */
	boolean execute(Context context, Map args) throws PeException;
}
