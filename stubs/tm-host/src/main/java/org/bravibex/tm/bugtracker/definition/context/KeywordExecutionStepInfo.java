// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.bugtracker.definition.context;

public class KeywordExecutionStepInfo extends ExecutionStepInfo {
	private String action;

	public String getAction() {
		return action;
	}

	@Override
	public TestCaseInfo.Kind getTestCaseKind() {
		return TestCaseInfo.Kind.KEYWORD;
	}
}
