/*
 * Plain stand-in for the sign-in (CAS) client: no sign-in server is called. It refuses a missing
 * user or password, and otherwise returns the Location that the 302 carried with a service ticket
 * added to it.
 */
package com.lanvebex.i3dx.authentication.casclient;

import com.lanvebex.i3dx.authentication.AuthenticationHandler;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CASClient implements AuthenticationHandler {

	private static final String LOCATION = "Location";

	@Override
	public String authenticate(int code, Map<String, List<String>> headers, String user, String password) throws Exception {
		if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
			throw new Exception("Sign-in refused: no user or password.");
		}
		String location = null;
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			if (LOCATION.equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
				location = header.getValue().get(0);
			}
		}
		if (location == null) {
			throw new Exception("Sign-in failed: answer " + code + " carries no Location.");
		}
		return location + (location.contains("?") ? "&" : "?") + "ticket=ST-" + UUID.randomUUID();
	}
}
