/* Stand-in for the web platform's core controller: it knows the context of the request being served on this thread. */
package com.melvitix.pe.core;

public class CoreControllerImpl {
	private static final ThreadLocal CONTEXT = new ThreadLocal();

	public static Context getContext() {
		return (Context) CONTEXT.get();
	}

	public static void setContext(Context context) {
		if (context == null) {
			CONTEXT.remove();
		} else {
			CONTEXT.set(context);
		}
	}
}
