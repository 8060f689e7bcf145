/*
 * Static helpers that split a scoped label at its last "::" into a scope and a value.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.client;

/**
 * GitLab scoped labels are written "scope::value". The scope is everything before the last "::",
 * so "priority::high" has the scope "priority" and "a::b::c" the scope "a::b".
 */
public final class ScopedLabelHelper {
	private static final String SCOPE_SEPARATOR = "::";

	private ScopedLabelHelper() {
	}

	public static boolean isScopedLabel(String label) {
		// A label containing "::" anywhere counts as scoped. A null label throws
		// NullPointerException.
		return label.contains(SCOPE_SEPARATOR);
	}

	/**
	 * @return the scope, or null for a plain label
	 */
	public static String extractLabelScope(String label) {
		return isScopedLabel(label) ? label.substring(0, label.lastIndexOf(SCOPE_SEPARATOR)) : null;
	}

	public static String removeLabelScope(String label) {
		// For "a::b::c" the last "::" is at 4, and 4 + 2 = 6, so the value is "c".
		return label.substring(label.lastIndexOf(SCOPE_SEPARATOR) + SCOPE_SEPARATOR.length());
	}
}
