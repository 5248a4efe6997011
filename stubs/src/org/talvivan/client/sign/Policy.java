// Replacement for the signing client library's signature policy: format, type and parameters.
package org.talvivan.client.sign;

import java.util.HashMap;
import java.util.Map;

public class Policy {

	private TypeFormatSign typeFormatSign;
	private TypeSign typeSign;
	private final Map<String, String> parameters = new HashMap<String, String>();

	public TypeFormatSign getTypeFormatSign() {
		return typeFormatSign;
	}

	public void setTypeFormatSign(TypeFormatSign typeFormatSign) {
		this.typeFormatSign = typeFormatSign;
	}

	public TypeSign getTypeSign() {
		return typeSign;
	}

	public void setTypeSign(TypeSign typeSign) {
		this.typeSign = typeSign;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}
}
