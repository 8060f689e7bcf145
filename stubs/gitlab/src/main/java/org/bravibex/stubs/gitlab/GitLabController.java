// Stands in for a GitLab server: the REST calls under /api/v4 that the plug-in makes, over in-memory data.
package org.bravibex.stubs.gitlab;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/v4")
@SuppressWarnings("unchecked")
public class GitLabController {
	private final String acceptedToken;
	private final List<Map<String, Object>> groups;
	private final List<Map<String, Object>> projects;
	private final Map<String, byte[]> uploads = new HashMap<>();
	private int lastIssueId;

	public GitLabController(@Value("${gitlab.token}") String acceptedToken, @Value("${gitlab.seed}") Resource seed,
							ObjectMapper objectMapper) throws IOException {
		this.acceptedToken = acceptedToken;
		Map<String, Object> data = objectMapper.readValue(seed.getInputStream(), Map.class);
		groups = (List<Map<String, Object>>) data.get("groups");
		projects = (List<Map<String, Object>>) data.get("projects");
		lastIssueId = projects.stream().flatMap(p -> list(p, "issues").stream())
			.mapToInt(issue -> (Integer) issue.get("id")).max().orElse(0);
	}

	static final class GitLabError extends RuntimeException {
		private final HttpStatus status;

		GitLabError(HttpStatus status, String message) {
			super(message);
			this.status = status;
		}
	}

	@ExceptionHandler(GitLabError.class)
	ResponseEntity<Map<String, String>> error(GitLabError error) {
		return ResponseEntity.status(error.status).body(Map.of("message", error.getMessage()));
	}

	@ModelAttribute
	void checkToken(@RequestHeader(value = "PRIVATE-TOKEN", required = false) String token) {
		// Only the PRIVATE-TOKEN header is checked, against one fixed token. GitLab also accepts a
		// Bearer token in the Authorization header or a private_token parameter.
		if (!acceptedToken.equals(token)) {
			throw new GitLabError(HttpStatus.UNAUTHORIZED, "401 Unauthorized");
		}
	}

	private static List<Map<String, Object>> list(Map<String, Object> owner, String key) {
		return (List<Map<String, Object>>) owner.computeIfAbsent(key, k -> new ArrayList<>());
	}

	/** One page that holds every item, with the paging headers that clients read. */
	private static ResponseEntity<List<Map<String, Object>>> page(List<Map<String, Object>> items) {
		// Page and per_page requests are ignored, whereas GitLab splits lists into pages, twenty
		// items by default.
		return ResponseEntity.ok().header("X-Page", "1").header("X-Total-Pages", "1")
			.header("X-Per-Page", String.valueOf(Math.max(items.size(), 1))).header("X-Total", String.valueOf(items.size()))
			.body(items);
	}

	private static <T> T found(T item, String what) {
		if (item == null) {
			throw new GitLabError(HttpStatus.NOT_FOUND, "404 " + what + " Not Found");
		}
		return item;
	}

	/** A project by its number or its path with namespace. */
	private Map<String, Object> entry(String id) {
		return found(projects.stream().filter(p -> {
			Map<String, Object> project = (Map<String, Object>) p.get("project");
			return id.equals(String.valueOf(project.get("id"))) || id.equals(project.get("path_with_namespace"));
		}).findFirst().orElse(null), "Project");
	}

	private static Map<String, Object> info(Map<String, Object> entry) {
		return (Map<String, Object>) entry.get("project");
	}

	private static Map<String, Object> issue(Map<String, Object> entry, Object iid) {
		return found(list(entry, "issues").stream().filter(i -> String.valueOf(i.get("iid")).equals(String.valueOf(iid)))
			.findFirst().orElse(null), "Issue");
	}

	private static void checkRef(Map<String, Object> entry, String ref) {
		// Only the project's default branch, or no ref at all, is accepted. GitLab resolves any
		// branch, tag or commit SHA.
		if (ref != null && !ref.equals(info(entry).get("default_branch"))) {
			throw new GitLabError(HttpStatus.NOT_FOUND, "404 Commit Not Found");
		}
	}

	@GetMapping("/version")
	Map<String, String> version() {
		// Always reports the same fixed version, where GitLab reports its own.
		return Map.of("version", "13.12.0", "revision", "stand-in");
	}

	@GetMapping("/projects/{id}")
	Map<String, Object> project(@PathVariable String id) {
		return info(entry(id));
	}

	@GetMapping("/projects/{id}/labels")
	ResponseEntity<List<Map<String, Object>>> labels(@PathVariable String id) {
		return page(list(entry(id), "labels"));
	}

	@GetMapping("/projects/{id}/members/all")
	ResponseEntity<List<Map<String, Object>>> members(@PathVariable String id) {
		return page(list(entry(id), "members"));
	}

	@GetMapping("/projects/{id}/milestones")
	ResponseEntity<List<Map<String, Object>>> milestones(@PathVariable String id, @RequestParam(required = false) String state) {
		return page(list(entry(id), "milestones").stream().filter(m -> state == null || state.equals(m.get("state")))
			.collect(Collectors.toList()));
	}

	@GetMapping("/projects/{id}/repository/tree")
	ResponseEntity<List<Map<String, Object>>> tree(@PathVariable String id, @RequestParam String path,
												   @RequestParam(required = false) String ref) {
		Map<String, Object> entry = entry(id);
		checkRef(entry, ref);
		// Lists only files directly under the path, never subfolders as tree entries as GitLab
		// does. The id is a hash of the file path rather than a git object id.
		List<Map<String, Object>> items = ((Map<String, String>) entry.get("files")).keySet().stream()
			.filter(file -> file.startsWith(path + "/") && file.indexOf('/', path.length() + 1) < 0)
			.map(file -> Map.<String, Object>of("id", Integer.toHexString(file.hashCode()), "type", "blob", "mode", "100644",
				"path", file, "name", file.substring(path.length() + 1)))
			.collect(Collectors.toList());
		return page(found(items.isEmpty() ? null : items, "Tree"));
	}

	@GetMapping("/projects/{id}/repository/files/{file}")
	Map<String, Object> file(@PathVariable String id, @PathVariable String file, @RequestParam String ref) {
		Map<String, Object> entry = entry(id);
		checkRef(entry, ref);
		String content = found(((Map<String, String>) entry.get("files")).get(file), "File");
		// GitLab also returns size, blob and commit ids; this answer has only the name, path, ref,
		// encoding and content.
		return Map.of("file_name", file.substring(file.lastIndexOf('/') + 1), "file_path", file, "ref", ref,
			"encoding", "base64", "content", Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)));
	}

	@GetMapping("/projects/{id}/issues")
	synchronized ResponseEntity<List<Map<String, Object>>> issues(@PathVariable String id,
																  @RequestParam(name = "iids[]", required = false) List<String> iids) {
		// Filters on iids[] only. Other query parameters that GitLab would apply, such as state or
		// labels, are ignored.
		return page(list(entry(id), "issues").stream().filter(i -> iids == null || iids.contains(String.valueOf(i.get("iid"))))
			.collect(Collectors.toList()));
	}

	/** The issue gets the next global id and the next iid of its project. */
	@PostMapping("/projects/{id}/issues")
	synchronized ResponseEntity<Map<String, Object>> createIssue(@PathVariable String id, @RequestParam MultiValueMap<String, String> form) {
		Map<String, Object> entry = entry(id);
		List<Map<String, Object>> issues = list(entry, "issues");
		List<String> assigneeIds = Objects.requireNonNullElse(form.get("assignee_ids[]"), List.of());
		String labels = Objects.requireNonNullElse(form.getFirst("labels"), "");
		String dueDate = form.getFirst("due_date");
		Map<String, Object> issue = new LinkedHashMap<>();
		issue.put("id", ++lastIssueId);
		issue.put("iid", issues.stream().mapToInt(i -> (Integer) i.get("iid")).max().orElse(0) + 1);
		issue.put("project_id", info(entry).get("id"));
		if (form.getFirst("title") == null) {
			throw new GitLabError(HttpStatus.BAD_REQUEST, "400 Bad request - title is missing");
		}
		issue.put("title", form.getFirst("title"));
		issue.put("description", form.getFirst("description"));
		issue.put("state", "opened");
		issue.put("confidential", Boolean.parseBoolean(form.getFirst("confidential")));
		issue.put("labels", Arrays.stream(labels.split(",")).map(String::trim).filter(l -> !l.isEmpty()).collect(Collectors.toList()));
		issue.put("assignees", list(entry, "members").stream().filter(m -> assigneeIds.contains(String.valueOf(m.get("id"))))
			.collect(Collectors.toList()));
		issue.put("milestone", list(entry, "milestones").stream()
			.filter(m -> String.valueOf(m.get("id")).equals(form.getFirst("milestone_id"))).findFirst().orElse(null));
		issue.put("due_date", dueDate == null ? null : dueDate.substring(0, 10));
		issues.add(issue);
		return ResponseEntity.status(HttpStatus.CREATED).body(issue);
	}

	@PutMapping("/projects/{id}/issues/{iid}")
	synchronized Map<String, Object> updateIssue(@PathVariable String id, @PathVariable String iid,
												 @RequestParam MultiValueMap<String, String> form) {
		Map<String, Object> issue = issue(entry(id), iid);
		// Only the description is changed. GitLab would also apply the title, labels, state and
		// the other fields sent.
		if (form.containsKey("description")) {
			issue.put("description", form.getFirst("description"));
		}
		return issue;
	}

	@PostMapping("/projects/{id}/uploads")
	synchronized ResponseEntity<Map<String, String>> upload(@PathVariable String id, @RequestParam MultipartFile file) throws IOException {
		entry(id);
		String url = "/uploads/" + UUID.randomUUID().toString().replace("-", "") + "/" + file.getOriginalFilename();
		// The bytes are kept in memory, but no route here serves them back, whereas GitLab lets
		// the returned url be downloaded.
		uploads.put(url, file.getBytes());
		return ResponseEntity.status(HttpStatus.CREATED).body(Map.of("alt", file.getOriginalFilename(), "url", url,
			"markdown", "[" + file.getOriginalFilename() + "](" + url + ")"));
	}

	@PostMapping("/projects/{id}/issues/{iid}/links")
	synchronized ResponseEntity<Map<String, Object>> link(@PathVariable String id, @PathVariable String iid,
														  @RequestParam("target_project_id") String targetProject,
														  @RequestParam("target_issue_iid") String targetIid,
														  @RequestParam(name = "link_type", defaultValue = "relates_to") String linkType) {
		Map<String, Object> entry = entry(id);
		Map<String, Object> source = issue(entry, iid);
		Map<String, Object> target = issue(entry(URLDecoder.decode(targetProject, StandardCharsets.UTF_8)), targetIid);
		Map<String, Object> link = new LinkedHashMap<>();
		Arrays.asList("id", "iid", "project_id", "title").forEach(key -> link.put(key, target.get(key)));
		link.put("link_type", linkType);
		// The link is recorded on the source issue only, while GitLab shows it from both issues.
		list(source, "links").add(link);
		return ResponseEntity.status(HttpStatus.CREATED).body(Map.of("source_issue", source, "target_issue", target, "link_type", linkType));
	}

	private Map<String, Object> group(String id) {
		return found(groups.stream().filter(g -> id.equals(String.valueOf(g.get("id"))) || id.equals(g.get("path")))
			.findFirst().orElse(null), "Group");
	}

	@GetMapping("/groups/{id}/epics")
	ResponseEntity<List<Map<String, Object>>> epics(@PathVariable String id) {
		return page(list(group(id), "epics"));
	}

	@PostMapping("/groups/{id}/epics/{epicIid}/issues/{issueId}")
	synchronized ResponseEntity<Map<String, Object>> assignToEpic(@PathVariable String id, @PathVariable String epicIid,
																  @PathVariable String issueId) {
		Map<String, Object> epic = found(list(group(id), "epics").stream()
			.filter(e -> String.valueOf(e.get("iid")).equals(epicIid)).findFirst().orElse(null), "Epic");
		Map<String, Object> issue = found(projects.stream().flatMap(p -> list(p, "issues").stream())
			.filter(i -> String.valueOf(i.get("id")).equals(issueId)).findFirst().orElse(null), "Issue");
		issue.put("epic_iid", epic.get("iid"));
		issue.put("epic", epic);
		return ResponseEntity.status(HttpStatus.CREATED).body(issue);
	}
}
