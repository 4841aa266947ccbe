/* Stand-in for the web platform's registry of transformers by format name. */
package com.melvitix.pe.transform;

import java.util.Map;

public class TransformerFactory {
	private Map transformers;

	/** null for an unknown format. */
	public Transformer getTransformer(String format) {
		return (Transformer) transformers.get(format);
	}

	public void setTransformers(Map transformers) {
		this.transformers = transformers;
	}
}
