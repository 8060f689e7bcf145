/*
 * Produces the default Markdown description of an issue reported from an execution. The common
 * part (test case title, execution info, bugged step number and description heading) comes first
 * as a quote block. A prerequisite block follows when the execution has one, and a steps section,
 * chosen by test case kind, is added only when the issue was raised on a step. Each section is
 * built in its own ExtendedMarkdownBuilder and nested into the main builder as a quote block, with
 * labels and common parts taken from the inherited formatter.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.conversion;

import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.bravibex.csp.core.bugtracker.core.markdown.ExtendedMarkdownBuilder;
import org.bravibex.tm.bugtracker.definition.context.ExecutionInfo;
import org.bravibex.tm.bugtracker.definition.context.ExecutionStepInfo;
import org.bravibex.tm.bugtracker.definition.context.KeywordExecutionStepInfo;
import org.bravibex.tm.bugtracker.definition.context.RemoteIssueContext;
import org.bravibex.tm.bugtracker.definition.context.ScriptedExecutionStepInfo;
import org.bravibex.tm.bugtracker.definition.context.StandardExecutionStepInfo;
import org.bravibex.tm.bugtracker.definition.context.TestCaseInfo;
import org.bravibex.tm.bugtracker.definition.context.formatter.DefaultRemoteIssueContextFormatter;

/**
 * Builds GitLab issue descriptions from a remote issue context, using the extended Markdown builder.
 */
@Service("bravibex.bugtracker.gitlab.RemoteIssueContextFormatter")
public class RemoteIssueContextFormatter extends DefaultRemoteIssueContextFormatter {
	public RemoteIssueContextFormatter(MessageSource messageSource) {
		super(messageSource);
	}

	@Override
	public String buildDefaultDescription(RemoteIssueContext context) {
		ExtendedMarkdownBuilder builder = new ExtendedMarkdownBuilder()
			.appendQuoteBlock(buildCommonDescription(context));

		String testCasePrerequisite = context.getExecution().getPrerequisite();
		// A null or empty prerequisite adds no block, so the description then goes straight from
		// the common part to any steps section.
		if (testCasePrerequisite != null && !StringUtils.isEmpty(testCasePrerequisite)) {
			builder.appendQuoteBlock(buildTestCasePrerequisite(context.getTestCase(), context.getExecution()));
		}

		// When the issue was reported against the execution as a whole rather than a step, no
		// steps section is appended at all.
		boolean issueWasReportedInStep = context.issueWasReportedInStep();
		if (issueWasReportedInStep) {
			buildStepsSection(context, builder);
		}

		return builder.build();
	}

	private ExtendedMarkdownBuilder buildTestCasePrerequisite(TestCaseInfo testCaseInfo, ExecutionInfo executionInfo) {
		// Only GHERKIN counts as scripted. Its prerequisite goes into a code block under the test
		// case context heading so the script layout is kept; standard and keyword kinds get a
		// plain paragraph under the prerequisite heading.
		boolean isScripted = testCaseInfo.getKind().equals(TestCaseInfo.Kind.GHERKIN);
		if (isScripted) {
			// The test case is written in Gherkin so the prerequisite is a background
			return new ExtendedMarkdownBuilder()
				.appendHeader2(getLocaleTestCaseContext())
				.appendCodeBlock(executionInfo.getPrerequisite());
		} else {
			// The test case is written with the standard or the keyword style
			return new ExtendedMarkdownBuilder()
				.appendHeader2(getLocalePrerequisite())
				.appendParagraph(executionInfo.getPrerequisite());
		}
	}

	private ExtendedMarkdownBuilder buildCommonDescription(RemoteIssueContext context) {
		return new ExtendedMarkdownBuilder()
			.appendHeader2(buildTestCaseTitle(context))
			.appendParagraph(buildExecutionInfo(context))
			.appendParagraph(buildIssuedStepNumber(context))
			.appendHeader3(getLocaleDescriptionTitleLabel());
	}

	private void buildStepsSection(RemoteIssueContext context, ExtendedMarkdownBuilder builder) {
		TestCaseInfo.Kind kind = context.getTestCase().getKind();
		// Kinds other than the three handled here throw. A new TestCaseInfo.Kind value therefore
		// needs its own case, or every description reported on such a step fails.
		switch (kind) {
			case STANDARD:
				buildStandardStepsSection(context, builder);
				break;
			case KEYWORD:
				buildKeywordStepsSection(context, builder);
				break;
			case GHERKIN:
				buildScriptedStepsSection(context, builder);
				break;
			default:
				throw new RuntimeException("Cannot build steps description for kind " + kind.name());
		}
	}

	private void buildScriptedStepsSection(RemoteIssueContext context, ExtendedMarkdownBuilder builder) {
		Long buggedStepId = context.getBuggedStepId();
		// Only the bugged step's script is shown. The step is looked up by id, and the first match
		// wins.
		Optional<ExecutionStepInfo> buggedStep = context.getExecutionSteps()
			.stream()
			.filter(step -> step.getId().equals(buggedStepId)).findFirst();

		// The step must be found and its class must pass the check against
		// ScriptedExecutionStepInfo before the cast. Otherwise the section is left out and the
		// description ends after the common and prerequisite parts.
		if (buggedStep.isPresent() && buggedStep.get().getClass().isAssignableFrom(ScriptedExecutionStepInfo.class)) {
			ScriptedExecutionStepInfo scriptedStep = (ScriptedExecutionStepInfo) buggedStep.get();
			builder.appendQuoteBlock(
				new ExtendedMarkdownBuilder()
					.appendHeader2(getLocaleScriptLabel())
					.appendCodeBlock(scriptedStep.getScript())
			);
		}
	}

	private void buildStandardStepsSection(RemoteIssueContext context, ExtendedMarkdownBuilder builder) {
		// Steps are written in list order, one quote block each, and the loop stops after the
		// bugged step. For example, with five steps and the third bugged, steps one to three
		// appear. If no id matches, every step is written.
		for (int i = 0; i < context.getExecutionSteps().size(); i++) {
			ExecutionStepInfo step = context.getExecutionSteps().get(i);
			// A step of any other kind aborts the whole description before the cast below is
			// attempted.
			if (!step.getTestCaseKind().equals(TestCaseInfo.Kind.STANDARD)) {
				throw new RuntimeException("RemoteIssueContext seems malformed : found a non standard execution step within a standard execution.");
			}
			builder.appendQuoteBlock(buildStandardExecutionStepSection((StandardExecutionStepInfo) step, context));
			// we only want the sections up to and including the issue step
			if (step.getId().equals(context.getBuggedStepId())) {
				break;
			}
		}
	}

	private ExtendedMarkdownBuilder buildStandardExecutionStepSection(StandardExecutionStepInfo step, RemoteIssueContext context) {
		// The heading comes from the inherited buildCurrentStepNumber, followed by the action and
		// the expected result as plain text.
		return new ExtendedMarkdownBuilder()
			.appendHeader2(buildCurrentStepNumber(step, context))
			.appendHeader3(getLocaleActionLabel())
			.appendPlainText(step.getAction())
			.appendHeader3(getLocaleExpectedResultLabel())
			.appendPlainText(step.getExpectedResult());
	}

	/**
	 * Unlike the standard section, every keyword step is included whichever one is bugged, joined
	 * by the builder's line separator into one code block. Each step is cast to
	 * KeywordExecutionStepInfo, so a step of another type fails with ClassCastException.
	 */
	private void buildKeywordStepsSection(RemoteIssueContext context, ExtendedMarkdownBuilder builder) {
		// concatenation of all the steps actions
		String allSteps = context.getExecutionSteps()
			.stream()
			.map(step -> ((KeywordExecutionStepInfo)step).getAction())
			.collect(Collectors.joining(builder.getLineSeparator()));

		builder.appendQuoteBlock(
			new ExtendedMarkdownBuilder()
				.appendHeader2(getLocaleTestStepsTitleLabel())
				.appendCodeBlock(allSteps)
		);
	}
}
