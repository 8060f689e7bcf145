// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.bugtracker.definition.context;

import java.util.ArrayList;
import java.util.List;

/** What the host knows of the execution an issue is reported from; buggedStepId is null outside a step. */
public class RemoteIssueContext {
	private TestCaseInfo testCase;
	private ExecutionInfo execution;
	private List<ExecutionStepInfo> executionSteps = new ArrayList<>();
	private Long buggedStepId;

	public TestCaseInfo getTestCase() {
		return testCase;
	}

	public ExecutionInfo getExecution() {
		return execution;
	}

	public List<ExecutionStepInfo> getExecutionSteps() {
		return executionSteps;
	}

	public Long getBuggedStepId() {
		return buggedStepId;
	}

	public boolean issueWasReportedInStep() {
		return buggedStepId != null;
	}
}
