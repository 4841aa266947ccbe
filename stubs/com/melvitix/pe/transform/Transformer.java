/* Stand-in for the web platform's transformer contract: a formatter that also parses replies. */
package com.melvitix.pe.transform;

import java.util.Map;

public interface Transformer extends Formatter {
	Object parse(Object message, Map variables) throws TransformException;
}
