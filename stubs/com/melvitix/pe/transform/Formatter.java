/* Stand-in for the web platform's formatter contract: makes a message from data. */
package com.melvitix.pe.transform;

import java.util.Map;

public interface Formatter {
	Object format(Object data, Map variables) throws TransformException;
}
