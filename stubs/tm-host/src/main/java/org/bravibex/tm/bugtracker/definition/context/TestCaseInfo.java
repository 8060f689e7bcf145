// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.bugtracker.definition.context;

public class TestCaseInfo {
	public enum Kind {
		STANDARD, KEYWORD, GHERKIN
	}

	private String name;
	private Kind kind;

	public String getName() {
		return name;
	}

	public Kind getKind() {
		return kind;
	}
}
