// Replacement for the signing client library's signature formats.
package org.talvivan.client.sign;

public enum TypeFormatSign {
	PAdES_BASIC, PAdES_BES, CAdES_BES, XAdES_BES, XAdES_EPES;

	public String getName() {
		return name();
	}
}
