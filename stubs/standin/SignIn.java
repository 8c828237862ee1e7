/*
 * Stand-in for the sign-in pages of Dropbox and Adobe, which can't be had: does what the user's
 * browser would, against the server named by the system property "cloudapi.server" (see
 * CloudServer): opens the authorize page, takes the code from its redirect and exchanges it for
 * tokens. Returns the token response as JSON.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class SignIn {

	private SignIn() {
	}

	public static JSONObject tokens(String defaultServer, String authPath, String tokenPath, String clientId, String clientSecret) throws IOException, JSONException {
		String server = System.getProperty("cloudapi.server", defaultServer);
		String redirect = "https://localhost/";
		HttpURLConnection authorize = (HttpURLConnection) new URL(server + authPath + "?response_type=code&client_id="
				+ URLEncoder.encode(clientId, "UTF-8") + "&redirect_uri=" + URLEncoder.encode(redirect, "UTF-8")).openConnection();
		authorize.setInstanceFollowRedirects(false);
		String location = authorize.getHeaderField("Location");
		if (authorize.getResponseCode() != 302 || location == null || !location.contains("code=")) {
			throw new IOException("sign-in refused: " + authorize.getResponseCode());
		}
		String code = location.substring(location.indexOf("code=") + 5);
		HttpURLConnection token = (HttpURLConnection) new URL(server + tokenPath).openConnection();
		token.setDoOutput(true);
		token.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = token.getOutputStream()) {
			out.write(("grant_type=authorization_code&code=" + URLEncoder.encode(code, "UTF-8") + "&client_id=" + URLEncoder.encode(clientId, "UTF-8")
					+ "&client_secret=" + URLEncoder.encode(String.valueOf(clientSecret), "UTF-8") + "&redirect_uri=" + URLEncoder.encode(redirect, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		if (token.getResponseCode() != 200) {
			throw new IOException("token refused: " + token.getResponseCode());
		}
		return new JSONObject(new String(token.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}
}
