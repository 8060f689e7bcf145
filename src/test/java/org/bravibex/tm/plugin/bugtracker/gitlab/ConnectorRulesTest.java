/*
 * Checks the connector's rules end to end through the host's HTTP endpoints, using the shared
 * applications and helpers of HostAndGitLab. The tests report issues, insert host ISSUE rows or
 * post mappings, then read known issues, search results or report forms and compare their JSON
 * values and messages. The host and its database are shared by every test class in the JVM, so the
 * test that posts mappings and inserts rows undoes both in a finally block. Leftover mappings or
 * rows would change what other tests read from the known-issues list.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab;

import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.CONFIGURATION;
import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.PROJECT;
import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.STANDARD_CONTEXT;
import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.get;
import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.hostDatabase;
import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.post;
import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.reportMinimalIssue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

/**
 * The connector's rules for known issues, searches and unknown projects, through the host.
 */
class ConnectorRulesTest {
	/**
	 * Inserts a host ISSUE row directly, so the host knows an issue that GitLab may lack.
	 * ADDITIONAL_DATA has the same id, iid and projectPath shape that issueKey reads from reported
	 * issues. Project and bug tracker id 1 match PROJECT and the credentials path. The JSON is
	 * built by concatenation, so projectPath must contain no quote.
	 */
	private static void keepIssue(String remoteId, int iid, String projectPath) {
		hostDatabase().update("INSERT INTO ISSUE (PROJECT_ID, BUGTRACKER_ID, REMOTE_ISSUE_ID, ADDITIONAL_DATA) VALUES (1, 1, ?, ?)",
			remoteId, "{\"id\":" + remoteId + ",\"iid\":" + iid + ",\"projectPath\":\"" + projectPath + "\"}");
	}

	@Test
	void knownIssuesMapPlainAndScopedLabelsAndStubWhatGitLabLacks() {
		// The mapped issue carries plain labels and scoped ones; the other issue lives in a
		// project that gets no mapping.
		String mapped = reportMinimalIssue("group/app", "Mapped", "bug", "ui", "status::doing", "priority::high").get("id").asText();
		String unmapped = reportMinimalIssue("alice/tools", "Unmapped", "bug").get("id").asText();
		// 900001 points at group/app, which exists, with an iid the seeded project lacks; 900002
		// points at group/missing, which GitLab does not know.
		keepIssue("900001", 900, "group/app");
		keepIssue("900002", 5, "group/missing");
		// Trace for the mapped issue: plain labels bug and ui are listed, so they are kept as they
		// are; status::doing has the listed scope, so only its value after "::" is kept, giving
		// "bug, ui, doing".
		post(CONFIGURATION + "/status-mappings", "{\"projectPath\": \"group/app\", \"scopes\": [\"status\"], \"labels\": [\"bug\", \"ui\"]}");
		post(CONFIGURATION + "/priority-mappings", "{\"projectPath\": \"group/app\", \"scopes\": [\"priority\"], \"labels\": [\"bug\"]}");
		try {
			Map<String, JsonNode> known = new HashMap<>();
			get(PROJECT + "/known-issues").forEach(issue -> known.put(issue.get("id").asText(), issue));

			assertEquals("bug, ui, doing", known.get(mapped).at("/fieldValues/status/scalar").asText());
			// The priority mapping lists only bug, so ui and status::doing drop out, and
			// priority::high gives "high": "bug, high".
			assertEquals("bug, high", known.get(mapped).at("/fieldValues/priority/scalar").asText());
			// A project without mappings gets no status entry at all, not an empty one.
			assertNull(known.get(unmapped).get("fieldValues").get("status"));

			// The project is found but the issue is not: the key still comes from the iid with
			// "#", the summary is fixed text, and the project name is read from GitLab.
			JsonNode missingIssue = known.get("900001");
			assertEquals("#900", missingIssue.get("remoteKey").asText());
			assertEquals("This issue cannot be found in GitLab.", missingIssue.get("summary").asText());
			assertEquals("App (group/app)", missingIssue.at("/project/name").asText());

			JsonNode missingProject = known.get("900002");
			assertEquals("#5", missingProject.get("remoteKey").asText());
			// When the project itself is missing, the summary changes and the project name falls
			// back to "-".
			assertEquals("The GitLab project of this issue cannot be found.", missingProject.get("summary").asText());
			assertEquals("-", missingProject.at("/project/name").asText());
		} finally {
			// Removing mappings and deleting both rows keeps the shared host as the other tests
			// expect it.
			post(CONFIGURATION + "/remove-mappings", "{\"projectPath\": \"group/app\"}");
			hostDatabase().update("DELETE FROM ISSUE WHERE REMOTE_ISSUE_ID IN ('900001', '900002')");
		}
	}

	@Test
	void searchNeedsBothTermsAndTellsAnIssueThatIsNotFound() {
		// A blank issueId counts as missing; the message carries the exception class name before
		// its text.
		ResponseEntity<JsonNode> missingTerm = post(PROJECT + "/issue-search", "{\"projectPath\": \"group/app\", \"issueId\": \" \"}");
		assertEquals("java.lang.IllegalArgumentException: The search terms should contain projectPath and issueId.",
			missingTerm.getBody().get("message").asText());
		// A known project without that issue number answers with status 404.
		assertEquals(404, post(PROJECT + "/issue-search", "{\"projectPath\": \"group/app\", \"issueId\": \"77\"}").getStatusCodeValue());
		// An unknown project gives a message naming its path rather than a plain 404 check.
		assertEquals("No such issue was found in the GitLab project group/missing.",
			post(PROJECT + "/issue-search", "{\"projectPath\": \"group/missing\", \"issueId\": \"1\"}").getBody().get("message").asText());
	}

	@Test
	void unknownProjectIsNotFoundOnlyWhenItsPathHasANamespace() {
		// A path with a namespace that GitLab does not know is reported as not found or not
		// reachable.
		assertEquals("The GitLab project group/missing was not found, or it cannot be reached with your credentials.",
			post(PROJECT + "/report-form?path=group/missing", STANDARD_CONTEXT).getBody().get("message").asText());
		// "app" has no slash and "/app" has an empty namespace; both get the form message instead
		// of the not-found one.
		for (String path : new String[] {"app", "/app"}) {
			assertEquals("The project path " + path + " is not in the form namespace/project, such as group/app.",
				post(PROJECT + "/report-form?path=" + path, STANDARD_CONTEXT).getBody().get("message").asText());
		}
	}
}
