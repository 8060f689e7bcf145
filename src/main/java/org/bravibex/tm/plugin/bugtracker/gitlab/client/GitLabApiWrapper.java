/*
 * Wraps one gitlab4j GitLabApi client and exposes the GitLab calls the connector makes, most of
 * them passing a project path such as "group/app" straight to gitlab4j. Every method forwards
 * GitLabApiException unchanged, and addProjectUploads also turns local file errors into it.
 * createIssue chains several requests: the issue is created first, and the links and the epic
 * assignment then refer to it by its iid and its id. The wrapper owns the client, so no method may
 * be called after close().
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.client;

import gitlabbt.org.gitlab4j.api.AbstractApi;
import gitlabbt.org.gitlab4j.api.Constants;
import gitlabbt.org.gitlab4j.api.GitLabApi;
import gitlabbt.org.gitlab4j.api.GitLabApiException;
import gitlabbt.org.gitlab4j.api.GitLabApiForm;
import gitlabbt.org.gitlab4j.api.models.Epic;
import gitlabbt.org.gitlab4j.api.models.FileUpload;
import gitlabbt.org.gitlab4j.api.models.Issue;
import gitlabbt.org.gitlab4j.api.models.IssueFilter;
import gitlabbt.org.gitlab4j.api.models.Label;
import gitlabbt.org.gitlab4j.api.models.Member;
import gitlabbt.org.gitlab4j.api.models.Milestone;
import gitlabbt.org.gitlab4j.api.models.Project;
import gitlabbt.org.gitlab4j.api.models.TreeItem;
import gitlabbt.org.gitlab4j.api.models.Version;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.bravibex.tm.bugtracker.definition.Attachment;
import org.bravibex.tm.plugin.bugtracker.gitlab.domain.GitLabIssueCreationParameters;

/**
 * The GitLab calls of this plugin, over one {@link GitLabApi} client that {@link #close()} closes.
 */
public class GitLabApiWrapper implements AutoCloseable {
	/**
	 * Folder relative to the repository root. getDescriptionTemplateFiles lists it, and the file
	 * paths it returns are what getDescriptionTemplateContent takes.
	 */
	public static final String DESCRIPTION_TEMPLATES_PATH = ".gitlab/issue_templates";

	private final GitLabApi gitLabApi;

	public GitLabApiWrapper(GitLabApi gitLabApi) {
		this.gitLabApi = gitLabApi;
	}

	public Project getProject(String projectPath) throws GitLabApiException {
		return gitLabApi.getProjectApi().getProject(projectPath);
	}

	/**
	 * @param issueId the iid of the issue in its project, as a user types it
	 */
	public List<Issue> getIssues(String projectPath, String issueId) throws GitLabApiException {
		// Scope ALL keeps the search from being narrowed to the authenticated user's issues, so
		// the list holds the matching issue or is empty.
		IssueFilter issueFilter = new IssueFilter();
		// The filter takes a list of iids; iids are unique within a project, so one value such as
		// "12" matches at most one issue.
		issueFilter.setIids(Collections.singletonList(issueId));
		issueFilter.setScope(Constants.IssueScope.ALL);
		return getIssues(projectPath, issueFilter);
	}

	public List<Issue> getIssues(String projectPath, IssueFilter issueFilter) throws GitLabApiException {
		return gitLabApi.getIssuesApi().getIssues(projectPath, issueFilter);
	}

	/**
	 * Creates the issue, then links it to each linked issue, then assigns it to the epic of the
	 * project's group when an epic is given.
	 */
	public Issue createIssue(GitLabIssueCreationParameters parameters) throws GitLabApiException {
		String projectPath = parameters.getProjectPath();
		// The issue is created first because the links and the epic assignment below need its iid
		// and id.
		Issue issue = gitLabApi.getIssuesApi().createIssue(projectPath, parameters.getTitle(), parameters.getDescription(),
			parameters.getConfidential(), parameters.getAssigneeIds(), parameters.getMilestoneId(), parameters.getLabels(),
			parameters.getCreatedAt(), parameters.getDueDate(), parameters.getMergeRequestToResolveId(),
			parameters.getDiscussionToResolveId());

		// One helper serves every link and is built on the same client, so it uses the same server
		// and credentials.
		IssueLinksApi issueLinksApi = new IssueLinksApi(gitLabApi);
		for (GitLabIssueCreationParameters.LinkedIssue linkedIssue : parameters.getLinkedIssues()) {
			// "#12" points into the same project, "group/other#12" into another one.
			String reference = linkedIssue.getReference();
			// For "group/other#12" the last '#' is at 11, which gives project "group/other" and
			// iid 12. For "#12" it is at 0, which is not above 0, so the new issue's own project
			// is used with iid 12. A reference with no '#' gives -1, so the whole text is parsed
			// as the iid.
			int separator = reference.lastIndexOf('#');
			String targetProjectPath = separator > 0 ? reference.substring(0, separator) : projectPath;
			Integer targetIid = Integer.valueOf(reference.substring(separator + 1));
			// One request per link, in list order, from the new issue to the target, with the
			// GitLab link_type of its LinkedIssueType. A failure stops the loop, and the issue
			// stays created.
			issueLinksApi.createIssueLink(projectPath, issue.getIid(), targetProjectPath, targetIid,
				linkedIssue.getType().getLinkType());
		}

		// Epics belong to groups, so the project's namespace id is used as the group id, at the
		// cost of one more project lookup. The issue is passed by its global id, not by its iid.
		if (parameters.getEpicId() != null) {
			Integer groupId = getProject(projectPath).getNamespace().getId();
			gitLabApi.getEpicsApi().assignIssue(groupId, parameters.getEpicId(), issue.getId());
		}
		return issue;
	}

	/**
	 * Uploads each attachment to the project under its own name.
	 *
	 * @return the uploads, in the order of the attachments
	 */
	public Map<Attachment, FileUpload> addProjectUploads(String projectPath, List<Attachment> attachments) throws GitLabApiException {
		// The LinkedHashMap keeps insertion order, which is what returns the uploads in the order
		// of the attachments.
		Map<Attachment, FileUpload> uploadByAttachment = new LinkedHashMap<>();
		for (Attachment attachment : attachments) {
			try {
				// Each attachment gets a fresh temporary directory, so it can carry its own name
				// without clashing with another attachment of the same name.
				Path directory = Files.createTempDirectory("gitlab-upload");
				// getFileName keeps only the last segment, so an attachment named "logs/run.txt"
				// is written as run.txt inside the temporary directory.
				Path file = directory.resolve(Path.of(attachment.getName()).getFileName());
				// The content is written to disk because uploadFile takes a File.
				Files.copy(attachment.getStreamContent(), file, StandardCopyOption.REPLACE_EXISTING);
				try {
					uploadByAttachment.put(attachment, gitLabApi.getProjectApi().uploadFile(projectPath, file.toFile()));
				} finally {
					// Runs whether or not the upload succeeded; the file is deleted before its
					// directory, which must be empty to be deleted.
					Files.delete(file);
					Files.delete(directory);
				}
			} catch (IOException e) {
				// Local file errors are rethrown as GitLabApiException so that callers handle one
				// exception type. Attachments already uploaded stay in GitLab, and the partly
				// filled map is not returned.
				throw new GitLabApiException(e);
			}
		}
		return uploadByAttachment;
	}

	public void setIssueDescription(String projectPath, Integer issueIid, String description) throws GitLabApiException {
		// Every argument except the project, the iid and the description is null, so the call
		// carries only the new description.
		gitLabApi.getIssuesApi().updateIssue(projectPath, issueIid, null, description, null, null, null, null, null, null, null);
	}

	public Version getVersion() throws GitLabApiException {
		return gitLabApi.getVersion();
	}

	public List<Label> getProjectLabels(String projectPath) throws GitLabApiException {
		return gitLabApi.getLabelsApi().getProjectLabels(projectPath);
	}

	public List<Member> getProjectMembers(String projectPath) throws GitLabApiException {
		return gitLabApi.getProjectApi().getAllMembers(projectPath);
	}

	public List<Milestone> getActiveMilestones(String projectPath) throws GitLabApiException {
		return gitLabApi.getMilestonesApi().getMilestones(projectPath, Constants.MilestoneState.ACTIVE);
	}

	/**
	 * The files under ".gitlab/issue_templates" at the project's default branch.
	 */
	public List<TreeItem> getDescriptionTemplateFiles(Project project) throws GitLabApiException {
		// Reads the folder at the project's default branch only, so templates on other branches
		// are not seen. The tree it returns may hold subfolders as well as files.
		return gitLabApi.getRepositoryApi().getTree(project.getPathWithNamespace(), DESCRIPTION_TEMPLATES_PATH, project.getDefaultBranch());
	}

	public String getDescriptionTemplateContent(String projectPath, String templateFile) throws GitLabApiException {
		// The project is looked up again only to learn its default branch, so each call makes two
		// requests.
		String defaultBranch = getProject(projectPath).getDefaultBranch();
		// The repository file API returns the content base64-encoded; getDecodedContentAsString
		// turns it back into text.
		return gitLabApi.getRepositoryFileApi().getFile(projectPath, templateFile, defaultBranch).getDecodedContentAsString();
	}

	public List<Epic> getGroupEpics(Integer groupId) throws GitLabApiException {
		return gitLabApi.getEpicsApi().getEpics(groupId);
	}

	@Override
	public void close() {
		// Closes the shared client, after which no method of this wrapper can be used.
		gitLabApi.close();
	}

	/**
	 * gitlab4j's own createIssueLink sends no link type, so this one sends link_type itself.
	 */
	private static final class IssueLinksApi extends AbstractApi {
		IssueLinksApi(GitLabApi gitLabApi) {
			super(gitLabApi);
		}

		void createIssueLink(String projectPath, Integer issueIid, String targetProjectPath, Integer targetIssueIid,
							 String linkType) throws GitLabApiException {
			// The two target parameters are marked required, so gitlab4j rejects a null for either
			// before sending anything; a null link_type is left out of the form.
			GitLabApiForm formData = new GitLabApiForm()
				.withParam("target_project_id", getProjectIdOrPath(targetProjectPath), true)
				.withParam("target_issue_iid", targetIssueIid, true)
				.withParam("link_type", linkType);
			// Posts to projects/{project}/issues/{iid}/links, with the path encoded by
			// getProjectIdOrPath, and expects 201 Created; any other status raises
			// GitLabApiException.
			post(Response.Status.CREATED, formData, "projects", getProjectIdOrPath(projectPath), "issues", issueIid, "links");
		}
	}
}
