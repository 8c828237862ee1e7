/*
 * Stand-in for the Facebook SDK (it can't be had: its packages need repositories this build
 * can't reach), under the names its callers use. The answer to a Graph request.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

	private final JSONObject json;
	private final FacebookRequestError error;

	GraphResponse(JSONObject json, FacebookRequestError error) {
		this.json = json;
		this.error = error;
	}

	/** The error, or null. */
	public FacebookRequestError a() {
		return error;
	}

	/** The answer's JSON object, or null. */
	public JSONObject b() {
		return json;
	}
}
