/*
 * Stand-in for the vendor's MIDlet base class (its SDK is not available). It keeps only what the
 * game calls: a() ends the running MIDlet and a(String) reads an application property from the
 * JAD or manifest.
 */
package com.ea.sdk;

import javax.microedition.midlet.MIDlet;

public abstract class SDKMIDlet extends MIDlet {
	private static SDKMIDlet current;

	protected SDKMIDlet() {
		current = this;
	}

	/** Ends the running MIDlet. */
	public static void a() {
		SDKMIDlet m = current;
		if (m != null) {
			current = null;
			m.destroyApp(true);
			m.notifyDestroyed();
		}
	}

	/** The application property of that name, or null. */
	public static String a(String key) {
		return current == null ? null : current.getAppProperty(key);
	}

	protected void destroyApp(boolean unconditional) {
	}
}
