// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.bugtracker.advanceddomain;

/** A field's value: an id and a display scalar, or a composite of values. */
public class FieldValue {
	private String id;
	private String scalar;
	private FieldValue[] composite = new FieldValue[0];

	public FieldValue() {
	}

	public FieldValue(String id, String scalar) {
		this.id = id;
		this.scalar = scalar;
	}

	public String getId() {
		return id;
	}

	public String getScalar() {
		return scalar;
	}

	public FieldValue[] getComposite() {
		return composite;
	}

	public void setComposite(FieldValue[] composite) {
		this.composite = composite;
	}
}
