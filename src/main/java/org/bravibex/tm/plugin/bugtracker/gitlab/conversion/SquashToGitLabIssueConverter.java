/*
 * Maps an AdvancedIssue to the GitLabIssueCreationParameters used to create a GitLab issue.
 * convert reads each field by its key through one static helper per parameter, while creation
 * date, merge request id and discussion id are always null. Unparsable numbers and dates become
 * null or empty lists through tryParseInteger and the date parser, rather than errors. An unknown
 * link type name still throws.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.conversion;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedIssue;
import org.bravibex.tm.bugtracker.advanceddomain.FieldValue;
import org.bravibex.tm.plugin.bugtracker.gitlab.domain.GitLabIssueCreationParameters;

public final class SquashToGitLabIssueConverter {
	public static GitLabIssueCreationParameters convert(AdvancedIssue advancedIssue) {
		Date createdAt = null;
		Integer mergeRequestToResolveId = null;
		Integer discussionToResolveId = null;
		return new GitLabIssueCreationParameters(
			extractProjectPath(advancedIssue),
			extractTitle(advancedIssue),
			extractDescription(advancedIssue),
			extractConfidential(advancedIssue),
			extractAssigneeIds(advancedIssue),
			extractMilestoneId(advancedIssue),
			extractLabels(advancedIssue),
			createdAt,
			extractDueDate(advancedIssue),
			mergeRequestToResolveId,
			discussionToResolveId,
			extractLinkedIssues(advancedIssue),
			extractEpicId(advancedIssue)
		);
	}

	private static Boolean extractConfidential(AdvancedIssue advancedIssue) {
		String scalar = advancedIssue.getFieldValue("confidential").getScalar();
		// Only the exact string "true" gives true, because equals is case-sensitive. Null, "TRUE"
		// or any other text gives false.
		return scalar != null && scalar.equals("true");
	}

	public static String extractProjectPath(AdvancedIssue advancedIssue) {
		// The project path is taken from the issue project's id; this method is public, unlike
		// most helpers here.
		return advancedIssue.getProject().getId();
	}

	private static String extractTitle(AdvancedIssue advancedIssue) {
		return advancedIssue.getFieldValue("summary").getScalar();
	}

	private static String extractDescription(AdvancedIssue advancedIssue) {
		return advancedIssue.getFieldValue("description").getScalar();
	}

	private static String extractLabels(AdvancedIssue advancedIssue) {
		// Each composite entry's scalar is joined with commas, so entries bug and ui give
		// "bug,ui". An empty composite gives the empty string.
		List<String> labelNames = Arrays.stream(advancedIssue.getFieldValue("labels").getComposite())
			.map(FieldValue::getScalar)
			.collect(Collectors.toList());
		return String.join(",", labelNames);
	}

	private static List<Integer> extractAssigneeIds(AdvancedIssue advancedIssue) {
		FieldValue fieldValue = advancedIssue.getFieldValue("assignees");

		// A non-empty composite holds several assignees, and ids that are not integers are
		// dropped. For example, ids "4", "x" and "9" give [4, 9].
		if (fieldValue.getComposite().length > 0) {
			// Assignees are composite, we have an array of assignee IDs
			return Arrays.stream(fieldValue.getComposite())
				// Aggregate assignee ID list from all assignee objects, using tryParseInteger to get the effective Integer value of ID String (and filter out null results)
				.map(FieldValue::getId)
				.map(SquashToGitLabIssueConverter::tryParseInteger)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
		}

		// Assignee is scalar, we have a single assignee ID
		Integer numericId = tryParseInteger(fieldValue.getId());
		// A null id also lands here, because Integer.parseInt(null) throws NumberFormatException,
		// which tryParseInteger turns into null.
		if (numericId == null) {
			return Collections.emptyList();
		}

		return Collections.singletonList(numericId);
	}

	private static Integer extractMilestoneId(AdvancedIssue advancedIssue) {
		String idAsString = advancedIssue.getFieldValue("milestone").getId();

		// A null or blank id means no milestone. A non-blank id that is not numeric also yields
		// null, through tryParseInteger.
		if (idAsString == null || StringUtils.isBlank(idAsString)) {
			return null;
		}

		return tryParseInteger(idAsString);
	}

	private static Date extractDueDate(AdvancedIssue advancedIssue) {
		try {
			// The text is read as midnight UTC of the given year-month-day. A null scalar becomes
			// the empty string, which fails with ParseException and so yields null.
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			return dateFormat.parse(StringUtils.defaultString(advancedIssue.getFieldValue("dueDate").getScalar()));
		} catch (IllegalArgumentException | ParseException ex) {
			// The field value is null, empty or cannot be parsed as a date
			return null;
		}
	}

	private static List<GitLabIssueCreationParameters.LinkedIssue> extractLinkedIssues(AdvancedIssue advancedIssue) {
		// RELATES is used when there is no linkedIssueType field. A present field's id must match
		// an enum constant name exactly, or valueOf throws IllegalArgumentException.
		GitLabIssueCreationParameters.LinkedIssueType linkType = GitLabIssueCreationParameters.LinkedIssueType.RELATES;

		FieldValue linkTypeValue = advancedIssue.getFieldValue("linkedIssueType");
		if (linkTypeValue != null) {
			linkType = GitLabIssueCreationParameters.LinkedIssueType.valueOf(linkTypeValue.getId());
		}

		FieldValue linkIssuesValue = advancedIssue.getFieldValue("linkedIssues");
		if (linkIssuesValue != null) {
			// Copied into an effectively final local so the lambda below can capture it; linkType
			// itself is reassigned and could not be captured.
			GitLabIssueCreationParameters.LinkedIssueType type = linkType;
			FieldValue[] values = linkIssuesValue.getComposite();
			if (values != null) {
				return Arrays.stream(values)
					.map(fieldValue -> new GitLabIssueCreationParameters.LinkedIssue(type, fieldValue.getScalar()))
					.collect(Collectors.toList());
			}
		}

		// A missing linkedIssues field or a null composite gives an empty list, never null.
		return Collections.emptyList();
	}

	private static Integer extractEpicId(AdvancedIssue advancedIssue) {
		FieldValue fieldValue = advancedIssue.getFieldValue("epic");
		// A missing epic field gives null, as does an id that is not a valid integer.
		if (fieldValue == null) {
			return null;
		}
		return tryParseInteger(fieldValue.getId());
	}

	/**
	 * Shared lenient parser: null, non-numeric text, or a value outside int range gives null
	 * instead of throwing. For example, "12" gives 12 and "12a" gives null.
	 */
	private static Integer tryParseInteger(String candidate) {
		try {
			return Integer.parseInt(candidate);
		} catch (NumberFormatException ex) {
			return null;
		}
	}
}
