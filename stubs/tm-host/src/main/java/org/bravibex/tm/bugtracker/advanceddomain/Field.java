// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.bugtracker.advanceddomain;

public class Field {
	private final String id;
	private final String label;
	private Rendering rendering;
	private FieldValue[] possibleValues = new FieldValue[0];

	public Field(String id, String label) {
		this.id = id;
		this.label = label;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public Rendering getRendering() {
		return rendering;
	}

	public void setRendering(Rendering rendering) {
		this.rendering = rendering;
	}

	public FieldValue[] getPossibleValues() {
		return possibleValues;
	}

	public void setPossibleValues(FieldValue[] possibleValues) {
		this.possibleValues = possibleValues;
	}
}
