/*
 * Checks each job the plug-in offers, started at a host endpoint or at the plug-in's own web
 * endpoints, against the shared host and GitLab of HostAndGitLab. Reported issues are checked on
 * both sides where it matters: in GitLab through gitLabIssue and in the host database through
 * hostDatabase. Issues reported here stay in place, so assertions find issues by id and never rely
 * on counts of issues. Mappings posted by a test are removed at its end, since other tests expect
 * a project without mappings.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab;

import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.CONFIGURATION;
import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.GITLAB_URL;
import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.PROJECT;
import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.REST;
import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.STANDARD_CONTEXT;
import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.TOKEN;
import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.field;
import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.get;
import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.gitLabIssue;
import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.hostDatabase;
import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.issueKey;
import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.post;
import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.reportIssue;
import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.reportMinimalIssue;
import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

/**
 * One test per job, each started at its host endpoint or at the plug-in's own web endpoints.
 */
class JobsTest {
	@Test
	void bugTrackerKindGivesItsLabelHelpPathsAndTokenAuth() {
		// The first registered kind is taken as this plug-in's.
		JsonNode kind = get("/backend/host/bugtracker-kinds").get(0);
		assertEquals("gitlab.bugtracker", kind.get("kind").asText());
		assertEquals("GitLab Bugtracker REST connector", kind.get("label").asText());
		assertTrue(kind.get("projectHelpMessage").asText().contains("group/app"));
		assertTrue(kind.get("usePathToProjects").asBoolean());
		// toString gives compact JSON, so the array is compared as text.
		assertEquals("[\"TOKEN_AUTH\"]", kind.get("authProtocols").toString());
	}

	@Test
	void tokenIsCheckedOnGitLabBeforeItIsStored() {
		// GitLab refuses the wrong token with 401 and the host answers 500 with that text in its
		// message.
		ResponseEntity<JsonNode> refused = post("/backend/host/bugtrackers/1/credentials", "{\"token\": \"wrong\"}");
		assertEquals(500, refused.getStatusCodeValue());
		assertTrue(refused.getBody().get("message").asText().contains("401 Unauthorized"));
		// Storing the right token again leaves the shared host with working credentials for the
		// tests that follow.
		assertTrue(post("/backend/host/bugtrackers/1/credentials", "{\"token\": \"" + TOKEN + "\"}").getBody().get("stored").asBoolean());
	}

	@Test
	void remoteProjectIsFoundByPathOrIdWithTheFieldsOfAnIssue() {
		// The project is found by its path; its name joins GitLab's name and the path.
		JsonNode project = get(PROJECT + "/remote-project?path=group/app");
		assertEquals("group/app", project.get("id").asText());
		assertEquals("App (group/app)", project.get("name").asText());
		// The remote-project scheme has five fields, unlike the longer report-form scheme checked
		// in the next test.
		assertEquals(List.of("summary", "description", "assignee", "status", "priority"), values(project.at("/schemes/default"), "id"));
		// With byId=true the path parameter is read as GitLab's numeric id; 1 is group/app, the
		// same id gitLabIssue uses.
		assertEquals("group/app", get(PROJECT + "/remote-project?path=1&byId=true").get("id").asText());
	}

	@Test
	void reportFormOffersTheProjectsChoicesAndTheDefaultDescription() {
		// The report form is asked for with the context of a standard execution whose issue is at
		// step 2 of 3.
		JsonNode form = post(PROJECT + "/report-form?path=group/app", STANDARD_CONTEXT).getBody();
		JsonNode project = form.get("project");
		assertEquals(List.of("summary", "descriptionTemplate", "description", "labels", "assignees", "milestone", "dueDate",
			"confidential", "linkedIssueType", "linkedIssues", "epic"), values(project.at("/schemes/default"), "id"));
		assertTrue(field(project, "summary").at("/rendering/required").asBoolean());
		// The default template always comes first, then the template files found in the project's
		// repository.
		assertEquals(List.of("default-description-template", ".gitlab/issue_templates/Bug.md", ".gitlab/issue_templates/Feature.md"),
			values(field(project, "descriptionTemplate").get("possibleValues"), "id"));
		// The labels field carries a change command with the project path after "setlabels:"; the
		// commands test sends it back.
		assertEquals("setlabels:group/app", field(project, "labels").at("/rendering/inputType/onChangeCommand").asText());
		assertEquals(List.of("bug", "ui", "urgent", "priority::high", "priority::low", "status::doing", "status::done"),
			values(field(project, "labels").get("possibleValues"), "id"));
		assertEquals(List.of("Alice Martin", "Bob Stone"), values(field(project, "assignees").get("possibleValues"), "scalar"));
		// The milestone choices start with an empty id for "no milestone".
		assertEquals(List.of("", "21"), values(field(project, "milestone").get("possibleValues"), "id"));
		assertEquals(List.of("RELATES", "BLOCKS", "IS_BLOCKED_BY"), values(field(project, "linkedIssueType").get("possibleValues"), "id"));
		assertEquals(List.of("1", "2"), values(field(project, "epic").get("possibleValues"), "id"));
		// The default template is preselected and its description is the quoted text built by
		// RemoteIssueContextFormatter.
		assertEquals("default-description-template", form.at("/fieldValues/descriptionTemplate/id").asText());
		assertTrue(form.get("description").asText().startsWith("> ## Test case: Log in\n"));

		// A project in a user's namespace has no epic, and one without templates only the default.
		JsonNode userProject = post(PROJECT + "/report-form?path=alice/tools", STANDARD_CONTEXT).getBody().get("project");
		// A project in a user's namespace gets no epic field, and a project without template files
		// offers only the default.
		assertNull(field(userProject, "epic"));
		assertEquals(List.of("default-description-template"), values(field(userProject, "descriptionTemplate").get("possibleValues"), "id"));
	}

	@Test
	void commandsSetTheLabelsAndTheDescriptionOfATemplateFile() {
		// The command echoes the chosen labels as the new value of the field named by fieldId.
		JsonNode labels = post(PROJECT + "/commands", "{\"command\": \"setlabels:group/app\", \"argument\": [\"bug\", \"ui\"]}").getBody();
		assertEquals("labels", labels.get("fieldId").asText());
		assertEquals(List.of("bug", "ui"), values(labels.at("/newValue/composite"), "id"));

		// The template command reads the file from the project named in context.remoteProject and
		// returns its content as the new description.
		JsonNode template = post(PROJECT + "/commands", "{\"command\": \"set-description-template\","
			+ " \"argument\": \".gitlab/issue_templates/Bug.md\", \"context\": {\"remoteProject\": \"group/app\"}}").getBody();
		assertEquals("description", template.get("fieldId").asText());
		assertEquals("## Steps to reproduce\n\n## Expected behaviour\n", template.at("/newValue/scalar").asText());
	}

	@Test
	void reportedIssueIsCreatedOnGitLabAndKeptByTheHost() throws Exception {
		JsonNode issue = reportIssue("group/app", """
			{"summary": {"scalar": "Submit does nothing"}, "description": {"scalar": "Steps..."},
			 "labels": {"composite": [{"scalar": "bug"}, {"scalar": "priority::high"}]},
			 "assignees": {"composite": [{"id": "3"}, {"id": "7"}]}, "milestone": {"id": "21"},
			 "dueDate": {"scalar": "2027-01-15"}, "confidential": {"scalar": "true"},
			 "linkedIssueType": {"id": "BLOCKS"}, "linkedIssues": {"composite": [{"scalar": "#1"}, {"scalar": "group/app#1"}]},
			 "epic": {"id": "2"}}""");
		// additionalData holds the issue's key: the same id as the issue, its iid and its project
		// path.
		JsonNode key = issueKey(issue);
		assertEquals(issue.get("id").asInt(), key.get("id").asInt());
		assertEquals("group/app", key.get("projectPath").asText());

		// The iid is numbered within the project; "1" is group/app's numeric id.
		JsonNode created = gitLabIssue("1", key.get("iid").asInt());
		assertEquals(issue.get("id").asInt(), created.get("id").asInt());
		assertEquals("Submit does nothing", created.get("title").asText());
		assertEquals("Steps...", created.get("description").asText());
		assertEquals("[\"bug\",\"priority::high\"]", created.get("labels").toString());
		assertEquals(List.of("3", "7"), values(created.get("assignees"), "id"));
		assertEquals(21, created.at("/milestone/id").asInt());
		assertEquals("2027-01-15", created.get("due_date").asText());
		assertTrue(created.get("confidential").asBoolean());
		// Both references resolve to iid 1: "#1" is read in the reporting project and
		// "group/app#1" names it; both links get BLOCKS in lower case.
		assertEquals(List.of("blocks", "blocks"), values(created.get("links"), "link_type"));
		assertEquals(List.of("1", "1"), values(created.get("links"), "iid"));
		// The epic chosen by id 2 ends up as the issue's epic_iid.
		assertEquals(2, created.get("epic_iid").asInt());

		// The host keeps the same additionalData under the issue's id.
		assertEquals(issue.get("additionalData").asText(), hostDatabase().queryForObject(
			"SELECT ADDITIONAL_DATA FROM ISSUE WHERE REMOTE_ISSUE_ID = ?", String.class, issue.get("id").asText()));

		// dueDate and confidential sent as empty objects still give an issue, with a null due
		// date.
		JsonNode undated = reportIssue("group/app", """
			{"summary": {"scalar": "Undated"}, "description": {"scalar": "Steps..."}, "labels": {"composite": []},
			 "assignees": {"id": ""}, "milestone": {"id": ""}, "dueDate": {}, "confidential": {}}""");
		assertTrue(gitLabIssue("1", issueKey(undated).get("iid").asInt()).get("due_date").isNull());
	}

	/**
	 * Overrides getFilename so each multipart part is sent as a named file.
	 */
	private static ByteArrayResource file(String name, String content) {
		return new ByteArrayResource(content.getBytes()) {
			@Override
			public String getFilename() {
				return name;
			}
		};
	}

	@Test
	void attachmentsAreUploadedThenShownOrLinkedInTheDescription() throws Exception {
		JsonNode issue = reportMinimalIssue("group/app", "With attachments");
		LinkedMultiValueMap<String, Object> files = new LinkedMultiValueMap<>();
		// Both files go under the same "files" key, in this order.
		files.add("files", file("shot.PNG", "png"));
		files.add("files", file("run.log", "log"));
		assertEquals(200, REST.postForEntity(PROJECT + "/issues/" + issue.get("id").asText() + "/attachments", files, String.class)
			.getStatusCodeValue());

		String description = gitLabIssue("1", issueKey(issue).get("iid").asInt()).get("description").asText();
		// The original text is followed by an image tag for shot.PNG, whose upper-case extension
		// still counts as an image, then a plain link for run.log, each followed by a blank line;
		// \w+ matches the upload folder GitLab generates.
		assertTrue(description.matches("Steps\\.\\.\\.\n!\\[shot\\.PNG]\\(/uploads/\\w+/shot\\.PNG\\)\n\n\\[run\\.log]\\(/uploads/\\w+/run\\.log\\)\n\n"),
			description);
	}

	@Test
	void viewUrlUsesTheProjectPathAndTheIid() throws Exception {
		JsonNode issue = reportMinimalIssue("group/app", "To view");
		// The view URL is built from GitLab's URL, the project path and the iid, not the global
		// id.
		assertEquals(GITLAB_URL + "/group/app/issues/" + issueKey(issue).get("iid").asInt(),
			get(PROJECT + "/issues/" + issue.get("id").asText() + "/url").get("url").asText());
	}

	@Test
	void existingIssueIsSearchedByProjectAndNumberThenAttached() {
		JsonNode form = get(PROJECT + "/issue-search-form");
		// The search form has two fields; the project choices are the host's linked project paths
		// in their order.
		assertEquals(List.of("projectPath", "issueId"), values(form.get("fields"), "id"));
		assertEquals(List.of("group/app", "alice/tools", "group/missing"), values(form.at("/fields/0/possibleValues"), "id"));
		assertTrue(form.at("/fields/1/rendering/required").asBoolean());

		// Searching group/app for iid 1 gives GitLab's global id 101 and the key #1.
		JsonNode issue = post(PROJECT + "/issue-search", "{\"projectPath\": \"group/app\", \"issueId\": \"1\"}").getBody();
		assertEquals("101", issue.get("id").asText());
		assertEquals("#1", issue.get("remoteKey").asText());
		assertEquals("Login fails", issue.get("summary").asText());
		assertEquals("3", issue.at("/fieldValues/assignee/id").asText());
		assertEquals("alice", issue.at("/fieldValues/assignee/scalar").asText());
		// The found issue is attached, so the host holds at least one ISSUE row for it.
		assertTrue(hostDatabase().queryForObject("SELECT COUNT(*) FROM ISSUE WHERE REMOTE_ISSUE_ID = '101'", Integer.class) > 0);
	}

	@Test
	void issuesAreReadByTheirKeys() {
		String first = reportMinimalIssue("group/app", "First").get("id").asText();
		String second = reportMinimalIssue("group/app", "Second").get("id").asText();
		// Keys are comma separated, and results come back in the order of the keys.
		assertEquals(List.of("First"), values(get(PROJECT + "/issues?keys=" + first), "summary"));
		JsonNode both = get(PROJECT + "/issues?keys=" + first + "," + second);
		assertEquals(List.of("First", "Second"), values(both, "summary"));
		assertEquals(List.of(first, second), values(both, "id"));
	}

	@Test
	void knownIssuesShowTheirMappedPriority() {
		String id = reportMinimalIssue("group/app", "Known", "bug", "priority::low").get("id").asText();
		// A mapping with the priority scope and no plain labels drops bug and turns priority::low
		// into "low".
		post(CONFIGURATION + "/priority-mappings", "{\"projectPath\": \"group/app\", \"scopes\": [\"priority\"], \"labels\": []}");
		try {
			// Returns at the first match; reaching the end means the issue was not listed.
			for (JsonNode issue : get(PROJECT + "/known-issues")) {
				if (issue.get("id").asText().equals(id)) {
					assertEquals("low", issue.at("/fieldValues/priority/scalar").asText());
					// at() on a missing node gives empty text too, so this holds whether status is
					// absent or empty.
					assertEquals("", issue.at("/fieldValues/status/scalar").asText());
					return;
				}
			}
			throw new AssertionError("The reported issue is not among the known ones");
		} finally {
			post(CONFIGURATION + "/remove-mappings", "{\"projectPath\": \"group/app\"}");
		}
	}

	@Test
	void interfaceLabelsComeFromTheBundle() {
		// The labels come from the message bundle for the given locale.
		JsonNode labels = get(PROJECT + "/interface?locale=en");
		assertEquals("Title", labels.get("reportSummaryLabel").asText());
		assertEquals("Unassigned", labels.get("tableNoAssigneeLabel").asText());
		assertTrue(labels.get("supportsRichDescription").asBoolean());
	}

	@Test
	void pluginIsValidOnlyOnceMappingsAreDefined() {
		// With no mapping defined, the plug-in is reported with a validation message instead of as
		// valid.
		JsonNode plugin = get(PROJECT + "/plugins").get(0);
		assertEquals("gitlab-bugtracker", plugin.get("id").asText());
		assertEquals("GitLab bug tracker", plugin.get("name").asText());
		assertEquals("Bug tracker", plugin.get("type").asText());
		assertEquals("CAMPAIGN_WORKSPACE", plugin.get("workspace").asText());
		assertEquals("plugin/gitlab-bugtracker/configuration/project/1", plugin.get("configurationPath").asText());
		assertEquals("No defined mappings", plugin.get("validationMessage").asText());

		// A single plain label with no scope is enough to make the plug-in valid.
		post(CONFIGURATION + "/status-mappings", "{\"projectPath\": \"group/app\", \"scopes\": [], \"labels\": [\"bug\"]}");
		assertTrue(get(PROJECT + "/plugins").get(0).get("valid").asBoolean());
		post(CONFIGURATION + "/remove-mappings", "{\"projectPath\": \"group/app\"}");
	}

	@Test
	void configurationPageListsEachPathWithItsScopesAndLabels() {
		JsonNode page = get(CONFIGURATION);
		// The token stored by HostAndGitLab means the page asks for no authentication.
		assertFalse(page.get("authenticationRequired").asBoolean());
		assertEquals("[\"group/app\",\"alice/tools\",\"group/missing\"]", page.get("linkedProjectPaths").toString());
		// "~1" is the JSON Pointer escape of "/", so this reads the "group/app" key.
		assertEquals("[\"priority\",\"status\"]", page.at("/availableLabels/group~1app/scopes").toString());
		// Scoped labels appear only as their scope names and plain labels apart; a project GitLab
		// lacks is flagged as unavailable.
		assertEquals("[\"bug\",\"ui\",\"urgent\"]", page.at("/availableLabels/group~1app/labels").toString());
		assertFalse(page.at("/availableLabels/group~1missing/projectAvailable").asBoolean());
	}

	@Test
	void mappingsAreSetThenRemoved() {
		post(CONFIGURATION + "/priority-mappings", "{\"projectPath\": \"group/app\", \"scopes\": [\"priority\"], \"labels\": [\"urgent\"]}");
		post(CONFIGURATION + "/status-mappings", "{\"projectPath\": \"group/app\", \"scopes\": [\"status\"], \"labels\": []}");
		// Both posts land in one entry for the project; setting status mappings leaves the
		// priority ones in place.
		assertEquals("{\"priorityScopes\":[\"priority\"],\"priorityLabels\":[\"urgent\"],\"statusScopes\":[\"status\"],\"statusLabels\":[]}",
			get(CONFIGURATION).at("/configuredMappings/group~1app").toString());

		post(CONFIGURATION + "/remove-mappings", "{\"projectPath\": \"group/app\"}");
		// Removing the project's mappings empties the whole map, as no other project has mappings.
		assertEquals("{}", get(CONFIGURATION).get("configuredMappings").toString());
	}

	@Test
	void configurationPageIsServed() {
		// The page is served outside the backend prefix, and its body refers to the configuration
		// endpoint base.
		ResponseEntity<String> page = REST.getForEntity("/plugin/gitlab-bugtracker/index", String.class);
		assertEquals(200, page.getStatusCodeValue());
		assertTrue(page.getBody().contains("backend/plugin/gitlab-bugtracker/configuration/project/"));
	}
}
