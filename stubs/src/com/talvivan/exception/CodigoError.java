// Replacement for the signing client library's status codes: the ones the app sends.
package com.talvivan.exception;

public enum CodigoError {
	STATUS_CLIENT_READY, STATUS_CLIENT_READY_WITHOUT_CERT, STATUS_CLIENT_SEND;

	public String getName() {
		return name();
	}
}
