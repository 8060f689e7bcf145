// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.bugtracker.advanceddomain;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bravibex.tm.bugtracker.definition.RemoteIssue;

/** A remote issue whose values are kept by field id; summary and description are fields too. */
public class AdvancedIssue implements RemoteIssue {
	private String id;
	private String bugtracker;
	private AdvancedProject project;
	private String currentScheme;
	private String additionalData;
	private Map<String, FieldValue> fieldValues = new LinkedHashMap<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRemoteKey() {
		return id;
	}

	public String getBugtracker() {
		return bugtracker;
	}

	public void setBugtracker(String bugtracker) {
		this.bugtracker = bugtracker;
	}

	public AdvancedProject getProject() {
		return project;
	}

	public void setProject(AdvancedProject project) {
		this.project = project;
	}

	public String getCurrentScheme() {
		return currentScheme;
	}

	public void setCurrentScheme(String currentScheme) {
		this.currentScheme = currentScheme;
	}

	public String getAdditionalData() {
		return additionalData;
	}

	public void setAdditionalData(String additionalData) {
		this.additionalData = additionalData;
	}

	public Map<String, FieldValue> getFieldValues() {
		return fieldValues;
	}

	public FieldValue getFieldValue(String fieldId) {
		return fieldValues.get(fieldId);
	}

	public void setFieldValue(String fieldId, FieldValue value) {
		fieldValues.put(fieldId, value);
	}

	private String getScalar(String fieldId) {
		FieldValue value = getFieldValue(fieldId);
		return value == null ? null : value.getScalar();
	}

	public String getSummary() {
		return getScalar("summary");
	}

	public void setSummary(String summary) {
		setFieldValue("summary", new FieldValue("summary", summary));
	}

	public String getDescription() {
		return getScalar("description");
	}

	public void setDescription(String description) {
		setFieldValue("description", new FieldValue("description", description));
	}
}
