/*
 * Stand-in for the Facebook SDK (a sign-in service), not rebuilt: the token the stand-in's sign-in
 * hands out for its one local test user.
 */
package com.facebook;

public class AccessToken {
	private final String token;
	final String userId;

	public AccessToken(String token, String userId) {
		this.token = token;
		this.userId = userId;
	}

	public String getToken() {
		return token;
	}
}
