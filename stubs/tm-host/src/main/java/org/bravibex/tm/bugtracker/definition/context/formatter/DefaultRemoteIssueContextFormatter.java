// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.bugtracker.definition.context.formatter;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.bravibex.tm.bugtracker.definition.context.ExecutionStepInfo;
import org.bravibex.tm.bugtracker.definition.context.RemoteIssueContext;

/** Builds an issue's default description from the execution context, with labels from the host's messages. */
public class DefaultRemoteIssueContextFormatter {
	private final MessageSource messageSource;

	public DefaultRemoteIssueContextFormatter(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	public String buildDefaultDescription(RemoteIssueContext context) {
		return buildTestCaseTitle(context) + "\n" + buildExecutionInfo(context) + "\n" + buildIssuedStepNumber(context) + "\n";
	}

	private String getMessage(String key, Object... args) {
		return messageSource.getMessage(key, args, LocaleContextHolder.getLocale());
	}

	protected String buildTestCaseTitle(RemoteIssueContext context) {
		return getMessage("issue.default.description.testCase", context.getTestCase().getName());
	}

	protected String buildExecutionInfo(RemoteIssueContext context) {
		return getMessage("issue.default.description.execution", context.getExecution().getName());
	}

	/** "Step 2/3" style number of the bugged step, or a note that the issue comes from the whole execution. */
	protected String buildIssuedStepNumber(RemoteIssueContext context) {
		if (!context.issueWasReportedInStep()) {
			return getMessage("issue.default.description.noStep");
		}
		return context.getExecutionSteps().stream()
			.filter(step -> step.getId().equals(context.getBuggedStepId()))
			.findFirst()
			.map(step -> getMessage("issue.default.description.issuedStep", buildCurrentStepNumber(step, context)))
			.orElse(getMessage("issue.default.description.noStep"));
	}

	protected String buildCurrentStepNumber(ExecutionStepInfo step, RemoteIssueContext context) {
		return getMessage("issue.default.description.stepNumber",
			context.getExecutionSteps().indexOf(step) + 1, context.getExecutionSteps().size());
	}

	protected String getLocaleTestCaseContext() {
		return getMessage("issue.default.description.context");
	}

	protected String getLocalePrerequisite() {
		return getMessage("issue.default.description.prerequisite");
	}

	protected String getLocaleDescriptionTitleLabel() {
		return getMessage("issue.default.description.description");
	}

	protected String getLocaleScriptLabel() {
		return getMessage("issue.default.description.script");
	}

	protected String getLocaleActionLabel() {
		return getMessage("issue.default.description.action");
	}

	protected String getLocaleExpectedResultLabel() {
		return getMessage("issue.default.description.expectedResult");
	}

	protected String getLocaleTestStepsTitleLabel() {
		return getMessage("issue.default.description.testSteps");
	}
}
