/*
 * Checks the default issue description that RemoteIssueContextFormatter builds from a test
 * execution, with no application started. describe parses a context from JSON and formats it with
 * messages from the host-messages bundle. Expected texts are Markdown quoted line by line with ">
 * ", each section ending with a blank line. The cases cover standard, keyword and Gherkin test
 * cases, a report on the whole execution and a step of the wrong kind.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.conversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.bravibex.tm.bugtracker.definition.context.RemoteIssueContext;

class RemoteIssueContextFormatterTest {

	/**
	 * prerequisite and steps are inserted into the JSON as written, so callers pass quoted strings
	 * or null; a null buggedStepId becomes JSON null.
	 */
	private static String describe(String kind, String prerequisite, String steps, Long buggedStepId) throws Exception {
		ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
		messages.setBasename("host-messages");
		RemoteIssueContext context = new ObjectMapper().readValue("{\"testCase\": {\"name\": \"Log in\", \"kind\": \"" + kind + "\"},"
			+ " \"execution\": {\"name\": \"Run 1\", \"prerequisite\": " + prerequisite + "}, \"executionSteps\": [" + steps + "],"
			+ " \"buggedStepId\": " + buggedStepId + "}", RemoteIssueContext.class);
		return new RemoteIssueContextFormatter(messages).buildDefaultDescription(context);
	}

	/**
	 * The header every case starts with, for test case "Log in" and execution "Run 1".
	 */
	private static final String HEADER = "> ## Test case: Log in\n> \n> Execution: Run 1\n> \n";

	@Test
	void standardStepsAreGivenUpToTheBuggedOne() throws Exception {
		String steps = "{\"type\": \"standard\", \"id\": 1, \"action\": \"Open\", \"expectedResult\": \"Shown\"},"
			+ "{\"type\": \"standard\", \"id\": 2, \"action\": \"Submit\", \"expectedResult\": \"Sent\"},"
			+ "{\"type\": \"standard\", \"id\": 3, \"action\": \"Leave\", \"expectedResult\": \"Gone\"}";
		// With step 2 of 3 bugged, steps 1 and 2 are written and step 3 is left out; the header
		// says "Step 2/3".
		assertEquals(HEADER + "> Issue reported at Step 2/3\n> \n> ### Description\n\n"
				+ "> ## Prerequisite\n> \n> A user exists\n\n"
				+ "> ## Step 1/3\n> \n> ### Action\n> \n> Open\n> ### Expected result\n> \n> Shown\n\n"
				+ "> ## Step 2/3\n> \n> ### Action\n> \n> Submit\n> ### Expected result\n> \n> Sent\n\n",
			describe("STANDARD", "\"A user exists\"", steps, 2L));
		// Without a bugged step the report covers the whole execution, and no step is written; an
		// empty prerequisite gives no Prerequisite section.
		assertEquals(HEADER + "> Issue reported on the whole execution\n> \n> ### Description\n\n",
			describe("STANDARD", "\"\"", steps, null));
	}

	@Test
	void keywordStepsAreAllGivenInOneCodeBlock() throws Exception {
		String steps = "{\"type\": \"keyword\", \"id\": 1, \"action\": \"Given a user\"},"
			+ "{\"type\": \"keyword\", \"id\": 2, \"action\": \"When he logs in\"},"
			+ "{\"type\": \"keyword\", \"id\": 3, \"action\": \"Then he is in\"}";
		// Keyword steps are all written in one code block even though step 1 is the bugged one; a
		// null prerequisite adds no section.
		assertEquals(HEADER + "> Issue reported at Step 1/3\n> \n> ### Description\n\n"
				+ "> ## Test steps\n> \n> ```\n> Given a user\n> When he logs in\n> Then he is in\n> ```\n\n",
			describe("KEYWORD", "null", steps, 1L));
	}

	@Test
	void gherkinPrerequisiteAndTheBuggedStepsScriptAreCodeBlocks() throws Exception {
		String steps = "{\"type\": \"scripted\", \"id\": 1, \"script\": \"Scenario: log in\\n  Given a user\"}";
		// For Gherkin the prerequisite becomes a Context code block, and the script is split on
		// its newlines, each line quoted with its indentation kept.
		assertEquals(HEADER + "> Issue reported at Step 1/1\n> \n> ### Description\n\n"
				+ "> ## Context\n> \n> ```\n> Background:\n>   Given a server\n> ```\n\n"
				+ "> ## Script\n> \n> ```\n> Scenario: log in\n>   Given a user\n> ```\n\n",
			describe("GHERKIN", "\"Background:\\n  Given a server\"", steps, 1L));
	}

	@Test
	void nonStandardStepInAStandardExecutionIsRefused() {
		String steps = "{\"type\": \"standard\", \"id\": 1, \"action\": \"Open\", \"expectedResult\": \"Shown\"},"
			+ "{\"type\": \"keyword\", \"id\": 2, \"action\": \"Given a user\"}";
		// A keyword step in a standard test case makes the formatter throw.
		assertThrows(RuntimeException.class, () -> describe("STANDARD", "null", steps, 2L));
	}
}
