/*
 * Holds the fixture shared by every test in the JVM. Static initialization starts the GitLabServer
 * application on a free port, then the host pointed at its URL, then a REST client rooted at the
 * host, and finally stores the token through the host's credentials endpoint. Because these are
 * static fields, they start once, the first time a test touches the class, and all tests share the
 * same applications, database and GitLab data. The helpers build JSON bodies by concatenation and
 * return JsonNode trees that callers navigate with get and at.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.bravibex.stubs.gitlab.GitLabServer;
import org.bravibex.tm.host.HostApplication;

/**
 * Starts, once per test JVM and on free ports, the GitLab stand-in and the host with this plug-in,
 * and stores the user's token through the host as a user would.
 */
final class HostAndGitLab {
	/**
	 * The same token is given to the GitLab server as its accepted token and stored through the
	 * host, so the host's calls to GitLab pass.
	 */
	static final String TOKEN = "test-token";
	/**
	 * Base of the host's endpoints for project 1; CONFIGURATION below is the plug-in's
	 * configuration base for the same project.
	 */
	static final String PROJECT = "/backend/host/projects/1";
	static final String CONFIGURATION = "/backend/plugin/gitlab-bugtracker/configuration/project/1";
	static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * Port 0 lets the embedded server choose a free port; the seed file on the classpath gives
	 * GitLab its projects, labels and issues.
	 */
	static final ConfigurableApplicationContext GITLAB = new SpringApplicationBuilder(GitLabServer.class)
		.properties("gitlab.token=" + TOKEN, "gitlab.seed=classpath:gitlab-seed.json").run("--server.port=0");
	/**
	 * Static fields initialize in text order, so GITLAB_URL is known before HOST starts and gets
	 * it as an argument.
	 */
	static final String GITLAB_URL = url(GITLAB);
	static final ConfigurableApplicationContext HOST = SpringApplication.run(HostApplication.class,
		"--server.port=0", "--host.bugtracker.url=" + GITLAB_URL);
	/**
	 * The root URI lets every helper pass paths relative to the host.
	 */
	static final TestRestTemplate REST = new TestRestTemplate(new RestTemplateBuilder().rootUri(url(HOST)));

	static {
		// Runs after the fields above, so REST exists; GitLab checks the token before the host
		// stores it.
		post("/backend/host/bugtrackers/1/credentials", "{\"token\": \"" + TOKEN + "\"}");
	}

	/** An execution of a standard test case whose issue is reported at its second step of three. */
	static final String STANDARD_CONTEXT = """
		{"testCase": {"name": "Log in", "kind": "STANDARD"},
		 "execution": {"name": "Log in - run 1", "prerequisite": "A user exists"},
		 "executionSteps": [
		  {"type": "standard", "id": 11, "action": "Open the page", "expectedResult": "The form shows"},
		  {"type": "standard", "id": 12, "action": "Submit", "expectedResult": "Logged in"},
		  {"type": "standard", "id": 13, "action": "Log out", "expectedResult": "Logged out"}],
		 "buggedStepId": 12}""";

	private HostAndGitLab() {
	}

	/**
	 * Reads the port the server actually bound, since port 0 left the choice to it at startup.
	 */
	private static String url(ConfigurableApplicationContext context) {
		return "http://localhost:" + ((WebServerApplicationContext) context).getWebServer().getPort();
	}

	/**
	 * Returns only the body; post returns the whole entity so tests can check status codes and
	 * error messages, which TestRestTemplate returns instead of throwing.
	 */
	static JsonNode get(String path) {
		return REST.getForObject(path, JsonNode.class);
	}

	static ResponseEntity<JsonNode> post(String path, String json) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		return REST.postForEntity(path, new HttpEntity<>(json, headers), JsonNode.class);
	}

	/** Reports a filled form through the host and returns the issue it gives back. */
	static JsonNode reportIssue(String projectPath, String fieldValuesJson) {
		// The project id sent is its path, not a number.
		return post(PROJECT + "/issues", "{\"project\": {\"id\": \"" + projectPath + "\"}, \"fieldValues\": " + fieldValuesJson + "}").getBody();
	}

	/** Reports an issue whose form was left empty but for its title, description and labels. */
	static JsonNode reportMinimalIssue(String projectPath, String summary, String... labels) {
		// For labels bug and ui this gives {"scalar": "bug"}, {"scalar": "ui"}; the separator is
		// added only once something is already written.
		StringBuilder composite = new StringBuilder();
		for (String label : labels) {
			composite.append(composite.length() > 0 ? ", " : "").append("{\"scalar\": \"").append(label).append("\"}");
		}
		// Empty ids and scalars stand for fields left unset in the form.
		return reportIssue(projectPath, "{\"summary\": {\"scalar\": \"" + summary + "\"}, \"description\": {\"scalar\": \"Steps...\"},"
			+ " \"labels\": {\"composite\": [" + composite + "]}, \"confidential\": {\"scalar\": \"false\"},"
			+ " \"assignees\": {\"id\": \"\"}, \"milestone\": {\"id\": \"\"}, \"dueDate\": {\"scalar\": \"\"}}");
	}

	/**
	 * additionalData is a JSON text inside the JSON response, so it is parsed a second time.
	 */
	static JsonNode issueKey(JsonNode issue) throws Exception {
		return JSON.readTree(issue.get("additionalData").asText());
	}

	/** The issue as the GitLab stand-in holds it, read over its REST API. */
	static JsonNode gitLabIssue(String project, int iid) {
		// Asks GitLab directly, not through the host, with the token header; the iids[] filter
		// answers with an array, whose first element is taken.
		HttpHeaders headers = new HttpHeaders();
		headers.set("PRIVATE-TOKEN", TOKEN);
		return new TestRestTemplate().exchange(GITLAB_URL + "/api/v4/projects/{project}/issues?iids[]={iid}", HttpMethod.GET,
			new HttpEntity<>(headers), JsonNode.class, project, iid).getBody().get(0);
	}

	/**
	 * The host's own JdbcTemplate, so tests can insert, read and delete ISSUE rows.
	 */
	static JdbcTemplate hostDatabase() {
		return HOST.getBean(JdbcTemplate.class);
	}

	/**
	 * Collects one field as text from each element, in array order.
	 */
	static List<String> values(JsonNode array, String field) {
		List<String> values = new ArrayList<>();
		array.forEach(node -> values.add(node.get(field).asText()));
		return values;
	}

	/**
	 * Searches the project's default scheme for a field id and returns null when absent, which
	 * tests use to assert that a field is left out.
	 */
	static JsonNode field(JsonNode project, String fieldId) {
		for (JsonNode field : project.at("/schemes/default")) {
			if (field.get("id").asText().equals(fieldId)) {
				return field;
			}
		}
		return null;
	}
}
