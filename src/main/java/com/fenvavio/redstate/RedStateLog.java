/*
 * Static helpers that send error and info messages to the plug-in's Eclipse log as a Status
 * carrying the plug-in id. When Activator.getDefault() returns null, they print to System.err
 * instead, with a severity prefix and the stack trace.
 */
package com.fenvavio.redstate;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Writes to the plug-in's log. Where the plug-in is not running (no Activator), it writes to System.err.
 */
public final class RedStateLog {

	private RedStateLog() {
	}

	public static void logError(String message, Throwable exception) {
		log(IStatus.ERROR, message, exception);
	}

	public static void logError(Throwable exception) {
		// The exception's toString is used as the message; a null exception gives the text "null".
		log(IStatus.ERROR, String.valueOf(exception), exception);
	}

	public static void logInfo(String message) {
		log(IStatus.INFO, message, null);
	}

	private static void log(int severity, String message, Throwable exception) {
		Activator plugin = Activator.getDefault();
		if (plugin != null) {
			plugin.getLog().log(new Status(severity, Activator.PLUGIN_ID, IStatus.OK, String.valueOf(message), exception));
		} else {
			System.err.println((severity == IStatus.ERROR ? "ERROR " : "INFO ") + message);
			if (exception != null)
				exception.printStackTrace();
		}
	}
}
