// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.bugtracker.advanceddomain;

/** A change that a command's answer applies to the report form: one field gets a new value. */
public class ChangeSet {
	private final String fieldId;
	private final FieldValue newValue;

	private ChangeSet(String fieldId, FieldValue newValue) {
		this.fieldId = fieldId;
		this.newValue = newValue;
	}

	public static ChangeSet forNewValue(String fieldId, FieldValue newValue) {
		return new ChangeSet(fieldId, newValue);
	}

	public String getFieldId() {
		return fieldId;
	}

	public FieldValue getNewValue() {
		return newValue;
	}
}
