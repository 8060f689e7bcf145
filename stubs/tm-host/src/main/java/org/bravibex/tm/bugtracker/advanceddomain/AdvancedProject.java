// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.bugtracker.advanceddomain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.apache.commons.collections.map.MultiValueMap;

/** A remote project; its schemes map a scheme name to the fields of its form. */
@JsonIgnoreProperties(value = "schemes", allowGetters = true)
public class AdvancedProject {
	private String id;
	private String name;
	private MultiValueMap schemes;

	public AdvancedProject() {
	}

	public AdvancedProject(String id, String name, MultiValueMap schemes) {
		this.id = id;
		this.name = name;
		this.schemes = schemes;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public MultiValueMap getSchemes() {
		return schemes;
	}
}
