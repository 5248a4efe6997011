// Replacement for the signing client library's policy parameter keys: the six the app reads.
package org.talvivan.client.sign;

public enum PolicyParams {
	DIGITALIZED_SIGN_ALIAS("digitalizedSignAlias"),
	DIGITALIZED_SIGN_PASS("digitalizedSignPass"),
	DIGITALIZED_SIGN_HELP_TEXT("digitalizedSignHelpText"),
	DIGITALIZED_SIGN_BIOMETRIC_CRYPTO_PEM("digitalizedSignBiometricCryptoPem"),
	DIGITALIZED_SIGN_BIOMETRIC_ALIAS("digitalizedSignBiometricAlias"),
	DIGITALIZED_SIGN_BIOMETRIC_PASS("digitalizedSignBiometricPass");

	private final String key;

	PolicyParams(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
