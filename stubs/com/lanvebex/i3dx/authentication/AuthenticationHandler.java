/*
 * Stand-in for the sign-in (CAS) client library that Http calls when a call is answered 302.
 * Only the member that Http uses.
 */
package com.lanvebex.i3dx.authentication;

import java.util.List;
import java.util.Map;

public interface AuthenticationHandler {

	/**
	 * Signs in for an answer with the given code and headers, and returns the URL to call again.
	 */
	String authenticate(int code, Map<String, List<String>> headers, String user, String password) throws Exception;
}
