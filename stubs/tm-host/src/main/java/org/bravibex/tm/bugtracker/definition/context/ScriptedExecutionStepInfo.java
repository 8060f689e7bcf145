// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.bugtracker.definition.context;

public class ScriptedExecutionStepInfo extends ExecutionStepInfo {
	private String script;

	public String getScript() {
		return script;
	}

	@Override
	public TestCaseInfo.Kind getTestCaseKind() {
		return TestCaseInfo.Kind.GHERKIN;
	}
}
