package com.selvirio.common.rest.api;

/**
 * The entity of an error response.
 */
public class RequestError {

	private String errorMessage;

	public RequestError() {
	}

	public RequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * @return The message of the error.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
