/*
 * An immutable bundle of the values used to create one issue. GitLabApiWrapper.createIssue passes
 * most of them to gitlab4j's createIssue, then creates one link per LinkedIssue, and assigns the
 * issue to an epic when epicId is set. LinkedIssueType maps each kind of link to the text GitLab
 * expects, and LinkedIssue pairs a kind with a textual reference.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.domain;

import java.util.Date;
import java.util.List;

/**
 * The values that an issue is created with. A null value is not sent to GitLab.
 */
public class GitLabIssueCreationParameters {
	/**
	 * Full path with namespace, such as "group/app". The issue is created in this project, and
	 * references such as "#12" point into it.
	 */
	private final String projectPath;
	private final String title;
	private final String description;
	private final Boolean confidential;
	private final List<Integer> assigneeIds;
	private final Integer milestoneId;
	/**
	 * The labels as one string, passed unchanged to gitlab4j's createIssue.
	 */
	private final String labels;
	private final Date createdAt;
	private final Date dueDate;
	private final Integer mergeRequestToResolveId;
	private final Integer discussionToResolveId;
	/**
	 * createIssue loops over this list, so an issue with no links needs an empty list here, not
	 * null.
	 */
	private final List<LinkedIssue> linkedIssues;
	/**
	 * Id of an epic in the project's group; null means the issue joins no epic.
	 */
	private final Integer epicId;

	public GitLabIssueCreationParameters(String projectPath, String title, String description, Boolean confidential,
										 List<Integer> assigneeIds, Integer milestoneId, String labels, Date createdAt,
										 Date dueDate, Integer mergeRequestToResolveId, Integer discussionToResolveId,
										 List<LinkedIssue> linkedIssues, Integer epicId) {
		this.projectPath = projectPath;
		this.title = title;
		this.description = description;
		this.confidential = confidential;
		// The lists are stored as given, so later changes made to them by the caller show here.
		this.assigneeIds = assigneeIds;
		this.milestoneId = milestoneId;
		this.labels = labels;
		this.createdAt = createdAt;
		this.dueDate = dueDate;
		this.mergeRequestToResolveId = mergeRequestToResolveId;
		this.discussionToResolveId = discussionToResolveId;
		this.linkedIssues = linkedIssues;
		this.epicId = epicId;
	}

	public String getProjectPath() {
		return projectPath;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public Boolean getConfidential() {
		return confidential;
	}

	public List<Integer> getAssigneeIds() {
		return assigneeIds;
	}

	public Integer getMilestoneId() {
		return milestoneId;
	}

	public String getLabels() {
		return labels;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public Integer getMergeRequestToResolveId() {
		return mergeRequestToResolveId;
	}

	public Integer getDiscussionToResolveId() {
		return discussionToResolveId;
	}

	public List<LinkedIssue> getLinkedIssues() {
		return linkedIssues;
	}

	public Integer getEpicId() {
		return epicId;
	}

	/**
	 * The kinds of link between two issues, each with the link_type that GitLab takes.
	 */
	public enum LinkedIssueType {
		/**
		 * RELATES is sent as relates_to; the other two are sent as their names in lower case.
		 */
		RELATES("relates_to"),
		BLOCKS("blocks"),
		IS_BLOCKED_BY("is_blocked_by");

		private final String linkType;

		LinkedIssueType(String linkType) {
			this.linkType = linkType;
		}

		public String getLinkType() {
			return linkType;
		}
	}

	/**
	 * An issue to link the new one to. The reference is "#12" for the issue with iid 12 in the same
	 * project, or "group/other#12" for one in another project.
	 */
	public static final class LinkedIssue {
		private final LinkedIssueType type;
		/**
		 * Split at its last '#': the part before it is a project path and may be absent, and the
		 * part after it must be a number.
		 */
		private final String reference;

		public LinkedIssue(LinkedIssueType type, String reference) {
			this.type = type;
			this.reference = reference;
		}

		public LinkedIssueType getType() {
			return type;
		}

		public String getReference() {
			return reference;
		}
	}
}
