// Replacement for the signing client library's file types.
package org.talvivan.client.sign;

public enum TypeFile {
	PDF;

	public String getName() {
		return name();
	}
}
