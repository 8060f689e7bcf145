// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.exception;

/** A business error; the host shows the message that its i18n key names. */
public abstract class DomainException extends RuntimeException {
	protected DomainException(String message, String field) {
		super(message);
	}

	public abstract String getI18nKey();
}
