package com.ixlevio.spoofingapi;

/**
 * An error from the Spoofing API, or a network failure. Network failures have code 0 and the
 * exception's message.
 */
public class SpoofingAPIError {
	
	private int code;
	private String message;
	
	public SpoofingAPIError(int code, String message) {
		this.code = code;
		this.message = message;
	}
	
	public int getCode() {
		return code;
	}
	
	public String getMessage() {
		return message;
	}
}
