/*
 * Stand-in for the printer SDK's addition to the JavaPOS package: holds the Android Context
 * that the JavaPOS code needs (files directory, system services).
 */
package jpos;

import android.content.Context;

public final class JavaPOSContext {
	private static final JavaPOSContext instance = new JavaPOSContext();

	private Context context;

	private JavaPOSContext() {
	}

	public static JavaPOSContext getInstance() {
		return instance;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
	}
}
