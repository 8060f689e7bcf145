// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.csp.core.bugtracker.core;

import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;

/** Strips its namespace from a code that starts with it, then asks the wrapped source. */
public class NamespacedBugtrackerMessageSource implements MessageSource {
	private final MessageSource delegate;
	private final String namespace;

	public NamespacedBugtrackerMessageSource(MessageSource delegate, String namespace) {
		this.delegate = delegate;
		this.namespace = namespace;
	}

	private String strip(String code) {
		return code.startsWith(namespace) ? code.substring(namespace.length()) : code;
	}

	@Override
	public String getMessage(String code, Object[] args, String defaultMessage, Locale locale) {
		return delegate.getMessage(strip(code), args, defaultMessage, locale);
	}

	@Override
	public String getMessage(String code, Object[] args, Locale locale) {
		return delegate.getMessage(strip(code), args, locale);
	}

	@Override
	public String getMessage(MessageSourceResolvable resolvable, Locale locale) {
		return delegate.getMessage(resolvable, locale);
	}
}
