/*
 * Tests two static command handlers of DelegateCommands: set-labels, which drops an earlier scoped
 * label when a later one has the same scope, and set-description-template, which builds a
 * description ChangeSet from a command read from JSON, using a RemoteIssueContextFormatter backed
 * by the host-messages bundle.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.bravibex.tm.bugtracker.advanceddomain.ChangeSet;
import org.bravibex.tm.bugtracker.advanceddomain.DelegateCommand;
import org.bravibex.tm.bugtracker.advanceddomain.FieldValue;
import org.bravibex.tm.bugtracker.definition.context.RemoteIssueContext;
import org.bravibex.tm.plugin.bugtracker.gitlab.conversion.RemoteIssueContextFormatter;

class DelegateCommandsTest {
	/**
	 * A context with a test case and an execution. It is sent inside the command and also parsed
	 * on its own to build the expected description, so both sides use the same data.
	 */
	private static final String CONTEXT = "{\"testCase\": {\"name\": \"Log in\", \"kind\": \"STANDARD\"},"
		+ " \"execution\": {\"name\": \"Run 1\"}}";

	@Test
	void setLabelsKeepsTheLastLabelOfEachScopeWhichEndsAtTheLastSeparator() {
		List<String> chosen = List.of("priority::low", "bug", "a::b::c", "status::doing", "priority::high", "a::d", "bug");
		ChangeSet changeSet = DelegateCommands.executeSetLabelsCommand(new DelegateCommand("setlabels:group/app", chosen));
		assertEquals("labels", changeSet.getFieldId());
		// Worked example: a scope runs up to the last "::". So priority::low is dropped for the
		// later priority::high, while a::b::c (scope a::b) and a::d (scope a) both stay. Unscoped
		// bug is kept twice, and the kept labels stay in input order.
		assertEquals(List.of("bug", "a::b::c", "status::doing", "priority::high", "a::d", "bug"),
			Arrays.stream(changeSet.getNewValue().getComposite()).map(FieldValue::getId).collect(Collectors.toList()));
	}

	private static ChangeSet setTemplate(String json) throws Exception {
		RemoteIssueContextFormatter formatter = new RemoteIssueContextFormatter(messages());
		return DelegateCommands.executeSetDescriptionTemplateCommand(
			new ObjectMapper().readValue(json, DelegateCommand.class), null, formatter);
	}

	static ResourceBundleMessageSource messages() {
		ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
		messages.setBasename("host-messages");
		return messages;
	}

	@Test
	void blankTemplateEmptiesTheDescriptionAndTheDefaultOneIsBuiltFromTheContext() throws Exception {
		// An argument of a single space gives an empty description, not null.
		assertEquals("", setTemplate("{\"command\": \"set-description-template\", \"argument\": \" \"}").getNewValue().getScalar());

		ChangeSet byDefault = setTemplate("{\"command\": \"set-description-template\", \"argument\": \"default-description-template\","
			+ " \"context\": {\"reportForm\": {\"remoteIssueContext\": " + CONTEXT + "}}}");
		assertEquals("description", byDefault.getFieldId());
		// The expected text comes from the same formatter type and bundle, so a change of wording
		// in the bundle changes both sides alike.
		assertEquals(new RemoteIssueContextFormatter(messages()).buildDefaultDescription(new ObjectMapper().readValue(CONTEXT, RemoteIssueContext.class)),
			byDefault.getNewValue().getScalar());

		// With no context to build from, the handler returns no ChangeSet at all.
		assertNull(setTemplate("{\"command\": \"set-description-template\", \"argument\": \"default-description-template\"}"));
	}
}
