// Replacement for the signing client library's signature types.
package org.talvivan.client.sign;

public enum TypeSign {
	ENVELOPED, ATTACHED
}
