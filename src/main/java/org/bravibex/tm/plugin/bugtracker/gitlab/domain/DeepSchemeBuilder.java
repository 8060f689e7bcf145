/*
 * Builds the form for reporting a new issue in one GitLab project: a single scheme of fields in a
 * fixed order, with the choices of several fields filled from live GitLab calls through the given
 * GitLabApiWrapper. Labels, members and milestones must load, or the whole build fails with
 * BugTrackerRemoteException. Templates and epics are optional and fall back to none when GitLab
 * fails. Field labels come from the plugin message source in the current locale. The template and
 * labels fields carry commands that the host runs when their value changes.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.domain;

import gitlabbt.org.gitlab4j.api.GitLabApiException;
import gitlabbt.org.gitlab4j.api.models.Epic;
import gitlabbt.org.gitlab4j.api.models.Project;
import gitlabbt.org.gitlab4j.api.models.TreeItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import javax.inject.Named;

import org.apache.commons.collections.map.MultiValueMap;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;
import org.bravibex.csp.core.bugtracker.core.BugTrackerRemoteException;
import org.bravibex.tm.bugtracker.advanceddomain.Field;
import org.bravibex.tm.bugtracker.advanceddomain.FieldValue;
import org.bravibex.tm.bugtracker.advanceddomain.InputType;
import org.bravibex.tm.plugin.bugtracker.gitlab.client.GitLabApiWrapper;
import org.bravibex.tm.plugin.bugtracker.gitlab.extension.DelegateCommands;

/**
 * Builds the report form of a project, with the labels, members, milestones, description
 * templates and group epics read from GitLab.
 */
@Component("squash.tm.plugin.bugtracker.gitlab.DeepSchemeBuilder")
public class DeepSchemeBuilder {
	/**
	 * The description template whose content is built from the execution context rather than read
	 * from a GitLab file.
	 */
	public static final String SQUASH_DESCRIPTION_TEMPLATE_ID = "default-description-template";

	/**
	 * Namespace kind of a project that sits in a group; only projects of this kind are offered
	 * epics.
	 */
	private static final String GROUP_NAMESPACE_KIND = "group";

	private final MessageSource messageSource;

	public DeepSchemeBuilder(@Named("gitlabConnectorMessageSource") MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	/**
	 * Always offered as the first template choice. Its id is a constant, while every template file
	 * path starts with ".gitlab/issue_templates", so the two kinds of id never collide. Its label
	 * is read in the current locale.
	 */
	public FieldValue buildDefaultDescriptionTemplateValue() {
		return new FieldValue(SQUASH_DESCRIPTION_TEMPLATE_ID,
			messageSource.getMessage("interface.report.description-template.default", null, LocaleContextHolder.getLocale()));
	}

	public MultiValueMap buildSchemes(Project project, GitLabApiWrapper gitLabApi) {
		String projectPath = project.getPathWithNamespace();
		List<Field> fields = new ArrayList<>();
		try {
			Field summary = field("summary", "interface.report.summary.label", InputType.TypeName.TEXT_FIELD);
			// Summary is the only required field, because buildField makes every field optional.
			summary.getRendering().setRequired(true);
			fields.add(summary);

			Field descriptionTemplate = field("descriptionTemplate", "interface.report.description-template.label", InputType.TypeName.DROPDOWN_LIST);
			descriptionTemplate.getRendering().getInputType().setOnChangeCommand(DelegateCommands.SET_DESCRIPTION_TEMPLATE_COMMAND);
			// The default template comes first, so the list has at least one choice even when the
			// project has no template folder. Each file is offered with its path as value and its
			// name as text, so ".gitlab/issue_templates/bug.md" is shown as "bug.md".
			descriptionTemplate.setPossibleValues(Stream.concat(
				Stream.of(buildDefaultDescriptionTemplateValue()),
				findDescriptionTemplateFiles(project, gitLabApi).stream().map(file -> new FieldValue(file.getPath(), file.getName()))
			).toArray(FieldValue[]::new));
			fields.add(descriptionTemplate);

			fields.add(field("description", "interface.report.description.label", InputType.TypeName.TEXT_AREA));

			Field labels = field("labels", "interface.report.labels.label", InputType.TypeName.TAG_LIST);
			// The command is built from this project's path, so it belongs to the project the form
			// was built for.
			labels.getRendering().getInputType().setOnChangeCommand(DelegateCommands.buildSetLabelsCommand(projectPath).getCommand());
			// Each label name serves as both value and text, so the value sent back is the name
			// itself.
			labels.setPossibleValues(gitLabApi.getProjectLabels(projectPath).stream()
				.map(label -> new FieldValue(label.getName(), label.getName()))
				.toArray(FieldValue[]::new));
			fields.add(labels);

			Field assignees = field("assignees", "interface.report.assignee.label", InputType.TypeName.MULTI_SELECT);
			// Members are offered by their numeric id as text, such as "42", shown with their
			// display name.
			assignees.setPossibleValues(gitLabApi.getProjectMembers(projectPath).stream()
				.map(member -> new FieldValue(String.valueOf(member.getId()), member.getName()))
				.toArray(FieldValue[]::new));
			fields.add(assignees);

			Field milestone = field("milestone", "interface.report.milestone.label", InputType.TypeName.DROPDOWN_LIST);
			// The leading empty choice lets the user pick no milestone. Only active milestones are
			// listed, by id and title.
			milestone.setPossibleValues(Stream.concat(
				Stream.of(new FieldValue("", "")),
				gitLabApi.getActiveMilestones(projectPath).stream().map(m -> new FieldValue(String.valueOf(m.getId()), m.getTitle()))
			).toArray(FieldValue[]::new));
			fields.add(milestone);
		} catch (GitLabApiException e) {
			throw new BugTrackerRemoteException(e);
		}

		// The fields from here on need no GitLab call, except the epic lookup, which handles its
		// own errors.
		Field dueDate = field("dueDate", "interface.report.due-date.label", InputType.TypeName.DATE_PICKER);
		// The date picker uses year-month-day order with a four-digit year.
		dueDate.getRendering().getInputType().setFormat("yyyy-MM-dd");
		fields.add(dueDate);

		fields.add(field("confidential", "interface.report.confidential.label", InputType.TypeName.CHECKBOX));

		Field linkedIssueType = field("linkedIssueType", "interface.report.linked-issue-type.label", InputType.TypeName.DROPDOWN_LIST);
		// The choices are the enum names, such as IS_BLOCKED_BY, not the link_type text that
		// GitLab receives.
		linkedIssueType.setPossibleValues(Arrays.stream(GitLabIssueCreationParameters.LinkedIssueType.values())
			.map(type -> new FieldValue(type.name(), type.name()))
			.toArray(FieldValue[]::new));
		fields.add(linkedIssueType);

		// Free tags accept values that are in no list, such as "#12" or "group/other#12".
		fields.add(field("linkedIssues", "interface.report.linked-issues.label", InputType.TypeName.FREE_TAG_LIST));

		List<Epic> epics = findGroupEpics(project, gitLabApi);
		// A null result leaves out the epic field entirely, while an empty list still shows the
		// field with no choices.
		if (epics != null) {
			Field epic = field("epic", "interface.report.epic.label", InputType.TypeName.DROPDOWN_LIST);
			epic.setPossibleValues(epics.stream()
				.map(e -> new FieldValue(String.valueOf(e.getIid()), e.getTitle()))
				.toArray(FieldValue[]::new));
			fields.add(epic);
		}

		MultiValueMap schemes = new MultiValueMap();
		// Every field goes under DEFAULT_SCHEME, and putAll appends the fields to that key's list
		// in this order.
		schemes.putAll(ShallowSchemeBuilder.DEFAULT_SCHEME, fields);
		return schemes;
	}

	private Field field(String id, String labelKey, InputType.TypeName typeName) {
		return ShallowSchemeBuilder.buildField(messageSource, id, labelKey, typeName);
	}

	/**
	 * A project without a templates folder has no templates.
	 */
	private List<TreeItem> findDescriptionTemplateFiles(Project project, GitLabApiWrapper gitLabApi) {
		try {
			List<TreeItem> files = new ArrayList<>(gitLabApi.getDescriptionTemplateFiles(project));
			// Keeps only files, since subfolders of the template folder also appear in the tree.
			files.removeIf(item -> item.getType() != TreeItem.Type.BLOB);
			return files;
		} catch (GitLabApiException e) {
			// Any GitLab error, such as a project without the folder, gives no templates instead
			// of failing the form.
			return Collections.emptyList();
		}
	}

	/**
	 * @return the epics of the project's group, or null when the project is not in a group or
	 * GitLab refuses the epics
	 */
	private List<Epic> findGroupEpics(Project project, GitLabApiWrapper gitLabApi) {
		// User namespaces have no epics, so GitLab is not asked.
		if (!GROUP_NAMESPACE_KIND.equals(project.getNamespace().getKind())) {
			return null;
		}
		try {
			return gitLabApi.getGroupEpics(project.getNamespace().getId());
		} catch (GitLabApiException e) {
			// Any GitLab error drops the epic field rather than failing the form.
			return null;
		}
	}
}
