/*
 * Checks SquashToGitLabIssueConverter.convert, which turns the host's AdvancedIssue form into
 * GitLabIssueCreationParameters, without any server. The convert helper builds a group/app form
 * with every field the report form sends left empty, then sets the chosen fields, so each
 * assertion isolates how one field is read. Numeric ids are kept, non-numeric ones are dropped or
 * read as null, and unreadable dates and booleans fall back to null or false.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.conversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedIssue;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedProject;
import org.bravibex.tm.bugtracker.advanceddomain.FieldValue;
import org.bravibex.tm.plugin.bugtracker.gitlab.domain.GitLabIssueCreationParameters;
import org.bravibex.tm.plugin.bugtracker.gitlab.domain.GitLabIssueCreationParameters.LinkedIssueType;

class SquashToGitLabIssueConverterTest {

	/**
	 * Each id is used as both id and scalar; with no ids the composite is an empty array.
	 */
	private static FieldValue composite(String... ids) {
		FieldValue value = new FieldValue();
		value.setComposite(List.of(ids).stream().map(id -> new FieldValue(id, id)).toArray(FieldValue[]::new));
		return value;
	}

	/** A form whose fields are all left empty, then given the values passed as id, value pairs. */
	private static GitLabIssueCreationParameters convert(Object... fieldIdsAndValues) {
		AdvancedIssue issue = new AdvancedIssue();
		issue.setProject(new AdvancedProject("group/app", "App", null));
		issue.setSummary("Title");
		issue.setDescription("Text");
		issue.setFieldValue("labels", composite());
		issue.setFieldValue("assignees", new FieldValue("", ""));
		issue.setFieldValue("milestone", new FieldValue("", ""));
		issue.setFieldValue("dueDate", new FieldValue("", ""));
		issue.setFieldValue("confidential", new FieldValue("", ""));
		// Values are read as id, value pairs after the defaults are set, so a pair can override an
		// empty field.
		for (int i = 0; i < fieldIdsAndValues.length; i += 2) {
			issue.setFieldValue((String) fieldIdsAndValues[i], (FieldValue) fieldIdsAndValues[i + 1]);
		}
		return SquashToGitLabIssueConverter.convert(issue);
	}

	@Test
	void emptyFormGivesOnlyTheTitleDescriptionAndProject() {
		GitLabIssueCreationParameters parameters = convert();
		assertEquals("group/app", parameters.getProjectPath());
		assertEquals("Title", parameters.getTitle());
		assertEquals("Text", parameters.getDescription());
		// Empty labels give an empty string, an empty confidential gives false, and absent
		// linkedIssues and epic give an empty list and null.
		assertEquals("", parameters.getLabels());
		assertEquals(List.of(), parameters.getAssigneeIds());
		assertNull(parameters.getMilestoneId());
		assertNull(parameters.getDueDate());
		assertFalse(parameters.getConfidential());
		assertEquals(List.of(), parameters.getLinkedIssues());
		assertNull(parameters.getEpicId());
	}

	@Test
	void assigneesComeFromTheCompositeOrElseTheScalarIdAndDropNonNumericIds() {
		// From ids 3, bob and 7, the non-numeric bob is dropped and order is kept: [3, 7].
		assertEquals(List.of(3, 7), convert("assignees", composite("3", "bob", "7")).getAssigneeIds());
		// Without a composite, the scalar field's id is used: "5" gives [5], while "eve" gives
		// nothing.
		assertEquals(List.of(5), convert("assignees", new FieldValue("5", "Eve")).getAssigneeIds());
		assertEquals(List.of(), convert("assignees", new FieldValue("eve", "Eve")).getAssigneeIds());
	}

	@Test
	void milestoneDueDateConfidentialLabelsAndEpicAreRead() {
		assertEquals(21, convert("milestone", new FieldValue("21", "1.0")).getMilestoneId());
		// A non-numeric milestone id is read as null.
		assertNull(convert("milestone", new FieldValue("next", "next")).getMilestoneId());
		// A yyyy-MM-dd scalar is read as midnight UTC of that day; text such as "soon" gives null.
		assertEquals(Instant.parse("2027-01-15T00:00:00Z"), convert("dueDate", new FieldValue(null, "2027-01-15")).getDueDate().toInstant());
		assertNull(convert("dueDate", new FieldValue(null, "soon")).getDueDate());
		assertTrue(convert("confidential", new FieldValue(null, "true")).getConfidential());
		// Only "true" counts as true; "yes" gives false.
		assertFalse(convert("confidential", new FieldValue(null, "yes")).getConfidential());
		// Labels are joined with commas and no spaces.
		assertEquals("bug,priority::high", convert("labels", composite("bug", "priority::high")).getLabels());
		assertEquals(2, convert("epic", new FieldValue("2", "Accessibility")).getEpicId());
		assertNull(convert("epic", new FieldValue("", "")).getEpicId());
	}

	@Test
	void linkedIssuesTakeTheChosenTypeOrRelates() {
		// Without a linkedIssueType field every reference, kept verbatim, gets RELATES.
		List<GitLabIssueCreationParameters.LinkedIssue> relates = convert("linkedIssues", composite("#1", "group/other#4")).getLinkedIssues();
		assertEquals(List.of("#1", "group/other#4"), relates.stream().map(GitLabIssueCreationParameters.LinkedIssue::getReference).collect(Collectors.toList()));
		assertEquals(List.of(LinkedIssueType.RELATES, LinkedIssueType.RELATES), relates.stream().map(GitLabIssueCreationParameters.LinkedIssue::getType).collect(Collectors.toList()));
		// A chosen type applies to the linked issues.
		assertEquals(LinkedIssueType.IS_BLOCKED_BY, convert("linkedIssues", composite("#1"),
			"linkedIssueType", new FieldValue("IS_BLOCKED_BY", "IS_BLOCKED_BY")).getLinkedIssues().get(0).getType());
	}
}
