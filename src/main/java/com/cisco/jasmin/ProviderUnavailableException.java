package com.cisco.jasmin;

/**
 * Thrown when a Provider can't be created or initialized.
 */
public class ProviderUnavailableException extends Exception {

	public ProviderUnavailableException(String message) {
		super(message);
	}

	public ProviderUnavailableException(Throwable cause) {
		super(cause);
	}
}
