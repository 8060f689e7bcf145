/*
 * Static helpers that recognise and execute two kinds of delegate command and turn each into a
 * change set for an issue form. A set-labels command is recognised by its prefix, which is
 * followed by a remote project path. Executing it reads a label list from the command argument,
 * keeps only the last label of each scope, and returns a composite "labels" value. A
 * set-description-template command is matched by its exact name. Executing it sets "description"
 * to an empty value, to a default text built from the report context, or to template content
 * fetched from GitLab.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.extension;

import gitlabbt.org.gitlab4j.api.GitLabApiException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedIssueReportForm;
import org.bravibex.tm.bugtracker.advanceddomain.ChangeSet;
import org.bravibex.tm.bugtracker.advanceddomain.DelegateCommand;
import org.bravibex.tm.bugtracker.advanceddomain.FieldValue;
import org.bravibex.tm.plugin.bugtracker.gitlab.client.GitLabApiWrapper;
import org.bravibex.tm.plugin.bugtracker.gitlab.client.ScopedLabelHelper;
import org.bravibex.tm.plugin.bugtracker.gitlab.conversion.RemoteIssueContextFormatter;
import org.bravibex.tm.plugin.bugtracker.gitlab.domain.DeepSchemeBuilder;

public final class DelegateCommands {
	private static final Logger LOGGER = LoggerFactory.getLogger(DelegateCommands.class);

	private static final String SET_LABELS_COMMAND = "setlabels:";
	public static final String SET_DESCRIPTION_TEMPLATE_COMMAND = "set-description-template";

	/**
	 * Signals that the command passed as argument is a "set-labels" command
	 *
	 * @param command command to check
	 */
	public static boolean isSetLabelsCommand(DelegateCommand command) {
		// This is a prefix match, so the project path that buildSetLabelsCommand appends after the
		// prefix does not stop the command from being recognised.
		return command.getCommand().startsWith(SET_LABELS_COMMAND);
	}

	/**
	 * Builds a "Set-labels" command for the given project path
	 *
	 * @param projectPath remote path to the project
	 */
	public static DelegateCommand buildSetLabelsCommand(String projectPath) {
		// The command name is the prefix followed directly by the path. The argument starts out as
		// an empty string.
		return new DelegateCommand(SET_LABELS_COMMAND + projectPath, "");
	}

	/**
	 * Signals that the command passed as argument is a "set-description-template" command
	 *
	 * @param command command to check
	 */
	public static boolean isSetDescriptionTemplateCommand(DelegateCommand command) {
		return SET_DESCRIPTION_TEMPLATE_COMMAND.equals(command.getCommand());
	}

	public static ChangeSet executeSetLabelsCommand(DelegateCommand delegateCommand) {
		@SuppressWarnings("unchecked")
		final List<String> items = (List<String>) delegateCommand.getArgument();
		List<String> filtered = keepLastScopedLabels(items);
		FieldValue fieldValue = new FieldValue();
		// Each kept label is wrapped in a FieldValue that uses the label text for both constructor
		// arguments, in the order of the filtered list.
		fieldValue.setComposite(filtered.stream().map(item -> new FieldValue(item, item)).toArray(FieldValue[]::new));
		return ChangeSet.forNewValue("labels", fieldValue);
	}

	/**
	 * Groups scoped labels by the scope that ScopedLabelHelper reports and removes every label of
	 * a group except the last one. Labels without a scope are always kept. Example: for [x1, u,
	 * x2], where x1 and x2 share a scope and u has none, x1 is removed and the result is [u, x2].
	 */
	private static List<String> keepLastScopedLabels(List<String> items) {
		// Works on a copy, so the caller's list is never modified.
		List<String> copy = new ArrayList<>(items);
		Map<String, List<String>> labelsByScope = new HashMap<>();

		copy.forEach(item -> {
			String scope = ScopedLabelHelper.extractLabelScope(item);
			if (scope != null) {
				if (!labelsByScope.containsKey(scope)) {
					labelsByScope.put(scope, new ArrayList<>());
				}
				labelsByScope.get(scope).add(item);
			}
		});

		Stream<String> labelsToRemove = labelsByScope.values().stream()
			.flatMap(scopedLabels -> {
				if (scopedLabels.size() > 1) {
					return scopedLabels.subList(0, scopedLabels.size() - 1).stream();
				} else {
					return Stream.empty();
				}
			});

		// List.remove(Object) drops only the first equal element for each call. If a label appears
		// twice within the same scope group, one copy survives.
		labelsToRemove.forEach(copy::remove);

		return copy;
	}

	public static ChangeSet executeSetDescriptionTemplateCommand(DelegateCommand delegateCommand, GitLabApiWrapper gitLabApi,
																																RemoteIssueContextFormatter formatter) throws GitLabApiException {

		// The argument is expected to be a String (the template file id). Any other type fails
		// with a ClassCastException.
		final String templateFile = (String) delegateCommand.getArgument();

		// if the template file is empty, we send a change set that will empty the field
		if(templateFile == null || StringUtils.isBlank(templateFile)) {
			// A null or blank template id yields an empty description rather than no change.
			return ChangeSet.forNewValue("description", new FieldValue(null, ""));
		}

		String newContent;
		// This special id selects a description built locally from the issue declaration context
		// instead of a template stored on GitLab.
		if(templateFile.equals(DeepSchemeBuilder.SQUASH_DESCRIPTION_TEMPLATE_ID)) {
			final AdvancedIssueReportForm reportForm = delegateCommand.getContext().getReportForm();
			if (reportForm != null && reportForm.getRemoteIssueContext() != null) {
				newContent = formatter.buildDefaultDescription(reportForm.getRemoteIssueContext());
			} else {
				LOGGER.debug("Cannot build Squash default description as the issue declaration context was not provided.");
				// Without a report form or remote issue context, the method returns null instead
				// of a change set.
				return null;
			}
		} else {
			// Fetches the template from the command's remote project. A GitLabApiException from
			// this call propagates to the caller.
			newContent = gitLabApi.getDescriptionTemplateContent(delegateCommand.getContext().getRemoteProject(), templateFile);
		}

		return ChangeSet.forNewValue("description", new FieldValue(null, newContent));
	}

}
