// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.bugtracker.definition.context;

public class StandardExecutionStepInfo extends ExecutionStepInfo {
	private String action;
	private String expectedResult;

	public String getAction() {
		return action;
	}

	public String getExpectedResult() {
		return expectedResult;
	}

	@Override
	public TestCaseInfo.Kind getTestCaseKind() {
		return TestCaseInfo.Kind.STANDARD;
	}
}
