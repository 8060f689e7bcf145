// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.api.plugin;

public class PluginValidationException extends Exception {
	public PluginValidationException(String message) {
		super(message);
	}
}
