package org.bravibex.tm.plugin.bugtracker.gitlab.service;

import gitlabbt.com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.plugin.bugtracker.gitlab.GitLabConfigurablePlugin;
import org.bravibex.tm.service.project.GenericProjectManagerService;

/**
 * This DAO persists and retrieves the plugin configuration of a TM project: the label mappings (scopes and plain
 * labels, for properties and statuses) of each linked GitLab project path.
 * <p>
 * The mappings are serialized as JSON and stored under the "mappings" key of the plugin configuration.
 */
@Service
@Transactional
public class ConfigurationDao {
	private final GenericProjectManagerService projectManager;

	public ConfigurationDao(GenericProjectManagerService projectManager) {
		this.projectManager = projectManager;
	}

	/**
	 * Immutable value: each with* method returns a new instance and leaves this one unchanged.
	 */
	@SuppressWarnings("unused") // stored via jackson
	@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
	public static final class Mappings {
		private final List<String> propertyScopes;
		private final List<String> propertyLabels;
		private final List<String> statusScopes;
		private final List<String> statusLabels;

		public Mappings(List<String> propertyScopes, List<String> propertyLabels, List<String> statusScopes, List<String> statusLabels) {
			this.propertyScopes = propertyScopes;
			this.propertyLabels = propertyLabels;
			this.statusScopes = statusScopes;
			this.statusLabels = statusLabels;
		}

		public static Mappings empty() {
			return new Mappings(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
		}

		public Mappings withPropertyScopes(List<String> propertyScopes) {
			return new Mappings(propertyScopes, propertyLabels, statusScopes, statusLabels);
		}

		public Mappings withPropertyLabels(List<String> propertyLabels) {
			return new Mappings(propertyScopes, propertyLabels, statusScopes, statusLabels);
		}

		public Mappings withStatusScopes(List<String> statusScopes) {
			return new Mappings(propertyScopes, propertyLabels, statusScopes, statusLabels);
		}

		public Mappings withStatusLabels(List<String> statusLabels) {
			return new Mappings(propertyScopes, propertyLabels, statusScopes, statusLabels);
		}

		public List<String> getPropertyScopes() {
			return propertyScopes;
		}

		public List<String> getPropertyLabels() {
			return propertyLabels;
		}

		public List<String> getStatusScopes() {
			return statusScopes;
		}

		public List<String> getStatusLabels() {
			return statusLabels;
		}

		public static boolean isEmpty(Mappings mappings) {
			// Assumes all four lists are non-null; a null list from a with* call throws
			// NullPointerException here.
			return mappings.propertyLabels.isEmpty() && mappings.propertyScopes.isEmpty() && mappings.statusLabels.isEmpty() && mappings.statusScopes.isEmpty();
		}

		// used by jackson deserialization
		public Mappings() {
			// Keeps fields missing from the stored JSON as empty lists, not null.
			this.propertyLabels = Collections.emptyList();
			this.propertyScopes = Collections.emptyList();
			this.statusLabels = Collections.emptyList();
			this.statusScopes = Collections.emptyList();
		}
	}

	public static final class PersistedConfiguration {
		private static final String MAPPINGS_KEY = "mappings";
		private final Map<String, Mappings> mappingsByProjectPath;

		/**
		 * Copies the map, so later changes to the argument are not seen. getMappings returns this
		 * internal copy, and callers change it in place before saving.
		 */
		public PersistedConfiguration(Map<String, Mappings> mappings) {
			Objects.requireNonNull(mappings);
			this.mappingsByProjectPath = new HashMap<>(mappings);
		}

		public static PersistedConfiguration empty() {
			return new PersistedConfiguration(new HashMap<>());
		}

		public Map<String, Mappings> getMappings() {
			return mappingsByProjectPath;
		}

		/**
		 * True only if at least one project path has a non-empty list. Entries whose four lists
		 * are all empty do not count.
		 */
		public boolean hasConfiguredMappings() {
			return mappingsByProjectPath.values().stream()
				.anyMatch( mappings -> !Mappings.isEmpty(mappings));
		}

		/**
		 * Builds the map that can be safely stored
		 *
		 * @throws IOException if the Mappings could not be transformed into a string
		 */
		public Map<String, String> asRawMap() throws IOException {
			// The whole map is stored as one JSON string under a single key, e.g. {"mappings":
			// "{\"group/app\": {...}}"}.
			String jsonMappings = new ObjectMapper().writeValueAsString(mappingsByProjectPath);
			return Collections.singletonMap(MAPPINGS_KEY, jsonMappings);
		}

		public static PersistedConfiguration fromRawMap(Map<String, String> rawConfiguration) throws IOException {
			Map<String, Mappings> mappings ;
			// A raw map without the mappings key reads as no mappings rather than an error.
			if (rawConfiguration.containsKey(MAPPINGS_KEY)) {
				mappings = new ObjectMapper().readValue(rawConfiguration.get(MAPPINGS_KEY), new TypeReference<HashMap<String, Mappings>>() {
				});
			} else {
				mappings = new HashMap<>();
			}
			return new PersistedConfiguration(mappings);
		}
	}

	/**
	 * Provides the persisted configuration, or the default (empty) one
	 *
	 * @param projectId a TM project id
	 * @throws IOException if the retrieved configuration string cannot be read as a <code>Map</code>
	 */
	public PersistedConfiguration loadOrGetDefaultConfiguration(Long projectId) throws IOException {
		Map<String, String> rawConfiguration = getRawConfiguration(projectId);
		// A null or empty stored configuration gives the empty default, so first-time callers
		// never fail here.
		if (rawConfiguration == null || rawConfiguration.isEmpty()) {
			return PersistedConfiguration.empty();
		}
		return PersistedConfiguration.fromRawMap(rawConfiguration);
	}

	/**
	 * Writes the provided configuration to the database
	 *
	 * @param projectId            a TM project id
	 * @throws IOException if the configuration could not be saved
	 */
	public void saveConfiguration(Long projectId, PersistedConfiguration persistedConfiguration) throws IOException {
		// Storing null instead of an empty JSON map means a configuration with no mapping left is
		// removed entirely.
		if(persistedConfiguration.hasConfiguredMappings()) {
			projectManager.setPluginConfiguration(projectId, GitLabConfigurablePlugin.CONFIGURING_WORKSPACE, "gitlab-bugtracker", persistedConfiguration.asRawMap());
		} else {
			// no mappings left: the plugin's configuration is removed
			projectManager.setPluginConfiguration(projectId, GitLabConfigurablePlugin.CONFIGURING_WORKSPACE, "gitlab-bugtracker", null);
		}
	}

	private Map<String, String> getRawConfiguration(Long projectId) {
		return projectManager.getPluginConfigurationWithoutCheck(projectId, GitLabConfigurablePlugin.CONFIGURING_WORKSPACE, "gitlab-bugtracker");
	}
}
