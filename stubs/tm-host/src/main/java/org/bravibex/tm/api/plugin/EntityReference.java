// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.api.plugin;

public class EntityReference {
	private final EntityType type;
	private final Long id;

	public EntityReference(EntityType type, Long id) {
		this.type = type;
		this.id = id;
	}

	public EntityType getType() {
		return type;
	}

	public Long getId() {
		return id;
	}
}
