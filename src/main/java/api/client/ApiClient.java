/*
 * Sends HTTPS requests to the reader service and wraps each reply as an ApiResponse holding the
 * body text and status code. get and post add the stored organisation id, user id and session
 * token plus device fields to the caller's map. They then build a query string or form body, and
 * when the body is exactly "Session time out" they call doLogin and repeat the request once with
 * the new token. doLogin posts stored credentials to the login service and writes the returned ids
 * and tokens into ApplicationLevel and SessionUtility. A 503 from get, getRaw or post opens the
 * maintenance screen and returns null, and the static loginInProgress flag lets other threads wait
 * for a login already running.
 */
package api.client;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.AppMaintenanceActivity;

import app.common.AnalyticsLogger;
import common.AppUtils;
import app.common.SessionUtility;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

	/** The reader API's address; the system property api.base.url points it elsewhere (tests, the start command). */
	public static final String BASE_URL = System.getProperty("api.base.url", "https://courses.example/readerapi/");

	/**
	 * Connect timeout for fetchBytes, get, getRaw, post and uploadFile; fetchStream uses its own
	 * 5000 ms value.
	 */
	private static int timeoutMillis = 10000; // milliseconds.

	/**
	 * True while doLogin runs; volatile so that threads polling in ensureLoggedIn and
	 * getEnsuringLogin see the value written by the thread that is logging in.
	 */
	private static volatile boolean loginInProgress;

	/**
	 * If the user id or session id is empty, either waits for another thread's login or runs
	 * doLogin on this thread. Returns true in every case, including after a failed login, so the
	 * result says nothing about whether a session now exists.
	 */
	public static boolean ensureLoggedIn() {
		ApplicationLevel sup = ApplicationLevel.getInstance();

		if (sup.getUserId().equals("") || sup.getSessionId().equals("")) {

			if (loginInProgress) {
				// Polls every 2 seconds until doLogin's finally block clears the flag or a session
				// id appears; an interrupt is only printed, so polling continues.
				while (loginInProgress && sup.getSessionId().equals("")) {

					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Clears the flag even when the loop ended because a session id appeared while
				// doLogin was still running.
				loginInProgress = false;
			} else {

				try {
					doLogin();
				} catch (JSONException e) {

					e.printStackTrace();
				}

			}
		}

		return true;
	}

	/**
	 * GET with credential and device fields put into params, so the caller's map is modified.
	 * Returns the raw bytes of the reply, read from the error stream when the status is not 200.
	 * It has no 503 branch and no session retry.
	 */
	public static byte[] fetchBytes(String service, Map<String, String> params) throws IOException {
		final ApplicationLevel sup  = ApplicationLevel.getInstance();

		params.put("orgId", sup.getOrganisationId());
		params.put("userId", sup.getUserId());
		params.put("authToken", sup.getSessionId());
		params.put("mobile", "mobile");
		params.put("os", "android");
		params.put("version", sup.getDeviceId());

		StringBuilder query = new StringBuilder(BASE_URL + service);
		query.append("?");
		for (Map.Entry<String, String> param : params.entrySet()) {

			// Each pair is written as key=value&, so the URL keeps a trailing ampersand; values
			// are URL-encoded but keys are not.
			query.append(param.getKey()).append("=").append(URLEncoder.encode(param.getValue())).append("&");
		}

		AnalyticsLogger.logError("URL=======", service);
		URL url = new URL(query.toString());
		HttpsURLConnection connection = null;
		try {
			connection = (HttpsURLConnection) url.openConnection();
			connection.setConnectTimeout(timeoutMillis);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Accept-Charset", "UTF-8");

			// Accepts the server only when its host name occurs as a substring of BASE_URL and the
			// platform's default verifier also accepts the session.
			connection.setHostnameVerifier(
				(hostname, session) -> BASE_URL.contains(hostname)
						&& HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));

			InputStream stream;
			int statusCode = connection.getResponseCode();
			if (statusCode == 200) {
				stream = connection.getInputStream();
			} else {
				stream = connection.getErrorStream();
			}
			return IOUtils.toByteArray(stream);

		} finally {
			// The body has already been copied into the returned array, so disconnecting here does
			// not affect the result.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Opens a GET to the given URL with no added fields and returns its live input stream, or null
	 * on any IOException, including a status such as 404 that makes getInputStream throw. On
	 * success the connection stays open, so the caller owns the returned stream.
	 */
	public static InputStream fetchStream(URL url) {

		HttpsURLConnection connection = null;
		try {
			connection = (HttpsURLConnection) url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Accept-Charset", "UTF-8");

			connection.setHostnameVerifier(
				(hostname, session) -> BASE_URL.contains(hostname)
						&& HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));

			connection.connect();
			InputStream stream = connection.getInputStream();

			return stream;
		} catch (IOException e) {
			e.printStackTrace();
			if (connection != null) {
				connection.disconnect();
			}
			return null;
		}
	}

	/**
	 * Builds a GET from service and params and returns the body and status, or null after showing
	 * the maintenance screen on 503. params is modified in place, and entries whose value is null
	 * are left out of the query.
	 */
	public static ApiResponse get(String service, Map<String, String> params) throws IOException {

		final ApplicationLevel sup  = ApplicationLevel.getInstance();
		// A service containing t/api/ is resolved against BASE_URL with its readerapi/ segment
		// removed; this local shadows the constant, while the hostname verifiers below read
		// ApiClient.BASE_URL directly.
		boolean isQuickNote = service.contains("t/api/");
		String BASE_URL = ApiClient.BASE_URL;

		if (isQuickNote){
			BASE_URL = BASE_URL.replace("readerapi/", "");
		}

		// Credentials are added for a relative service or for an absolute URL whose host matches
		// BASE_URL's host; other absolute URLs get only the device fields.
		final boolean withCredentials = !service.startsWith("http") || isServiceHost(service);
		if (withCredentials) {
			params.put("orgId", sup.getOrganisationId());
			params.put("userId", sup.getUserId());
			params.put("authToken", sup.getSessionId());
		}
		params.put("mobile", "mobile");
		params.put("os", "android");


		params.put("version", sup.getDeviceId());
		StringBuilder query;
		// An absolute service is used as the whole URL, so neither the base nor the t/api/
		// adjustment applies to it.
		if (service.startsWith("http")) {
			query = new StringBuilder(service);
		}
		else
			query = new StringBuilder(BASE_URL + service);
		query.append("?");

		// Pairs follow the map's iteration order; for example, with only os=android and version=d1
		// the result is service?os=android&version=d1& with the trailing ampersand kept.
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (param.getValue() != null)
				query.append(param.getKey()).append("=").append(URLEncoder.encode(param.getValue())).append("&");
		}

		AnalyticsLogger.logError("URL=======", service);
		HttpsURLConnection connection = null;
		try {
			URL url = new URL(query.toString());
			connection = (HttpsURLConnection) url.openConnection();
			connection.setConnectTimeout(timeoutMillis);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Accept-Charset", "UTF-8");

			// Accepts a host found in either form of the base, with or without readerapi/, as long
			// as the default verifier also accepts it.
			connection.setHostnameVerifier(
				(hostname, session) -> (ApiClient.BASE_URL.replace("readerapi/", "").contains(hostname)
						|| ApiClient.BASE_URL.contains(hostname))
						&& HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));

			BufferedReader reader;
			int statusCode = connection.getResponseCode();

			if (statusCode == 200) {
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
			} else if (statusCode == 503) {
				showMaintenance();
				return null;
			} else {
				reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8));
			}

			String body = IOUtils.toString(reader);
			AnalyticsLogger.logEvent("URL=======Response", body);
			// Only a body exactly equal to this text triggers a fresh login and a single retry;
			// whatever the retry returns is passed back without further checks.
			if (body.equals("Session time out")) {
				try {
					doLogin();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Only authToken and userId are refreshed from the new session; orgId keeps the
				// value it had before login.
				if (withCredentials) {
					params.put("authToken", sup.getSessionId());
					params.put("userId", sup.getUserId());
				}
				query = new StringBuilder(service.startsWith("http") ? service : BASE_URL + service);
				query.append("?");

				for (Map.Entry<String, String> param : params.entrySet()) {
					if (param.getValue() != null)
						query.append(param.getKey()).append("=").append(URLEncoder.encode(param.getValue())).append("&");
				}

				url = new URL(query.toString());
				connection = (HttpsURLConnection) url.openConnection();
				connection.setConnectTimeout(timeoutMillis);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Accept-Charset", "UTF-8");

				connection.setHostnameVerifier(
					(hostname, session) -> ApiClient.BASE_URL.contains(hostname)
							&& HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));

				// The retry has no 503 branch, so any non-200 status, including 503, is read from
				// the error stream and returned.
				statusCode = connection.getResponseCode();

				reader = new BufferedReader(new InputStreamReader(statusCode == 200 ? connection.getInputStream() : connection.getErrorStream(), StandardCharsets.UTF_8));

				body = IOUtils.toString(reader);

				return new ApiResponse(body, statusCode);
			} else {
				return new ApiResponse(body, statusCode);
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * When ensureLogin is true and the user id or session id is empty, waits or logs in in the
	 * same way as ensureLoggedIn. Every branch then delegates to get, so a failed login still
	 * sends the request with whatever session is stored.
	 */
	public static ApiResponse getEnsuringLogin(String service, Map<String, String> params, boolean ensureLogin)
			throws IOException {

		final ApplicationLevel sup  = ApplicationLevel.getInstance();

		if (ensureLogin && (sup.getUserId().equals("") || sup.getSessionId().equals(""))) {

			if (loginInProgress) {
				while (loginInProgress && sup.getSessionId().equals("")) {

					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				loginInProgress = false;

				return get(service, params);
			} else {

				try {
					doLogin();

				} catch (JSONException e) {

					e.printStackTrace();
				}
				return get(service, params);

			}
		}
		return get(service, params);
	}

	/**
	 * Sends query as the complete URL with no added fields and no session retry; a 503 shows the
	 * maintenance screen and returns null.
	 */
	public static ApiResponse getRaw(String query) throws IOException {

		AnalyticsLogger.logError("URL=======", query);
		HttpsURLConnection connection = null;
		try {
			URL url = new URL(query);
			connection = (HttpsURLConnection) url.openConnection();
			connection.setConnectTimeout(timeoutMillis);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Accept-Charset", "UTF-8");

			connection.setHostnameVerifier(
				(hostname, session) -> BASE_URL.contains(hostname)
						&& HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));

			BufferedReader reader;
			int statusCode = connection.getResponseCode();

			if (statusCode == 200) {
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
			} else if (statusCode == 503) {
				showMaintenance();
				return null;
			} else {
				reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8));
			}

			String body = IOUtils.toString(reader);
			return new ApiResponse(body, statusCode);

		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	// Set once a POST goes to an absolute URL outside the service base.
	private static boolean allowAnyHost = false;


	/**
	 * Picks credentials in this order: the SSO token when ssoEnabled is set, then the stored login
	 * type with loginToken (phone for otp, email otherwise), then the saved email and password. On
	 * a 200 reply it stores the returned ids and tokens. The finally block resets loginInProgress
	 * even when parsing throws.
	 */
	public static void doLogin() throws JSONException {

		loginInProgress = true;

		// If post throws, this initial value stays in place, so the success branch runs only when
		// AppUtils.DEFAULT_STATUS_CODE equals 200.
		ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_STATUS_CODE);
		ApplicationLevel apl = ApplicationLevel.getInstance();

		boolean isSSOLogin = false;

		SessionUtility sessionUtility = SessionUtility.getInstance(apl.getApplicationContext());

		HashMap<String, String> userInfo = sessionUtility.getUserDetails();

		Map<String, String> params = new HashMap<>();
		// Both tokens are cleared before the request, so they stay empty when the login does not
		// succeed.
		apl.setSessionAuthToken("");
		apl.setSessionMicroToken("");

		if (sessionUtility.getBoolean("ssoEnabled", false)) {
			params.put("email", sessionUtility.getSsoToken());
			params.put("password", "");
			params.put("group", "SSOTOKEN");
			isSSOLogin = true;
		} else if (!TextUtils.isEmpty(sessionUtility.getLoginType())) {
			if (sessionUtility.getLoginType().equals("otp")) {
				params.put("group", "otp");
				params.put("phone", sessionUtility.getPhone());
			} else
				params.put("email", sessionUtility.getEmail());

			params.put("loginToken", sessionUtility.getString("loginToken"));
		} else {
			params.put("email", userInfo.get("email"));
			params.put("password", userInfo.get("password"));
		}
		params.put("app", "android");

		params.put("deviceId", AppUtils.getDeviceId(apl.getApplicationContext()));
		params.put("model", apl.getDeviceInfo());
		params.put("osversion", apl.getAppVersion());

		if (sessionUtility.getPubId().length() > 0) {
			params.put("pubId", sessionUtility.getPubId());
		}

		try {
			// post also adds orgId, userId and authToken taken from ApplicationLevel before they
			// are replaced. It returns null on 503, which the null check below covers.
			response = ApiClient.post("login", params);
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			if (response != null && response.getStatusCode() == 200) {
				JSONObject data = new JSONObject(response.getResponseBody());
				String emailId = "";
				if (data.has("userEmail"))
					emailId = data.getString("userEmail");

				// getString throws JSONException when _id, userId or authToken is missing; the
				// exception reaches the caller after finally has run, and the fields set earlier
				// keep their new values.
				apl.setOrganisationId(data.getString("_id"));
				apl.setUserId(data.getString("userId"));
				apl.setSessionAuthToken(data.getString("authToken"));
				apl.setCommunityToken(data.optString("communityToken"));
				apl.setSessionMicroToken(data.optString("microserviceAuthToken"));
				if (data.has("downloadedBooks")) {
					sessionUtility.saveDownloadedBooks(data.getJSONArray("downloadedBooks").toString());
					sessionUtility.syncBooks(apl.getApplicationContext(), data.getString("userId"));
				}
				Log.d("ApiClient", "doLoginTask: "+emailId);
				// The SSO path saves an empty password and reads the ids back from
				// ApplicationLevel; the other path saves the stored password and takes the ids
				// from the reply.
				if (isSSOLogin) {
					sessionUtility.saveLoginSession(emailId, "", data.optString("phone", ""), "", apl.getUserId(), apl.getSessionId());
				} else {
					sessionUtility.saveLoginSession(emailId, userInfo.get("password"), data.optString("phone", ""), "", data.getString("userId"), data.getString("authToken"));
				}
			}
		} finally {
			loginInProgress = false;
		}
	}

	/**
	 * Sends params as a form-encoded POST body instead of a query string. Credential selection and
	 * t/api/ handling match get, except that a mobile entry the caller already set is kept.
	 */
	public static ApiResponse post(String service, Map<String, String> params) throws IOException {
		final ApplicationLevel application  = ApplicationLevel.getInstance();

		boolean isQuickNote = service.contains("t/api/");
		String baseURL = BASE_URL;

		if (isQuickNote){
			baseURL = baseURL.replace("readerapi/", "");
		}

		final boolean withCredentials = !service.startsWith("http") || isServiceHost(service);
		if (withCredentials) {
			params.put("orgId", application.getOrganisationId());
			params.put("userId", application.getUserId());
			params.put("authToken", application.getSessionId());
		}
		if(!params.containsKey("mobile")){
			params.put("mobile", "mobile");
		}
		params.put("os", "android");
		params.put("version", application.getDeviceId());

		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if(param.getValue()!=null&&param.getValue()!=null)
			query.append(param.getKey()).append("=").append(URLEncoder.encode(param.getValue())).append("&");
		}

		HttpsURLConnection connection = null;
		try {
			String target = service;
			if (!service.startsWith("http")) {
				target = baseURL + service;
			} else {
				allowAnyHost = true;
			}

			AnalyticsLogger.logEvent("URL=======", target);

			URL url = new URL(target);

			connection = (HttpsURLConnection) url.openConnection();

			connection.setConnectTimeout(timeoutMillis);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			connection.setDoInput(true);
			connection.setDoOutput(true);

			connection.setHostnameVerifier(
				(hostname, session) -> (allowAnyHost || BASE_URL.contains(hostname))
						&& HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));

			// The body must be written and flushed before getResponseCode, which completes the
			// request and reads the status.
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
			outputStreamWriter.write(query.toString());
			outputStreamWriter.flush();

			BufferedReader reader;
			int statusCode = connection.getResponseCode();
			if (statusCode == 200) {
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
			} else if (statusCode == 503) {
				showMaintenance();
				return null;
			} else {
				reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8));
			}

			String body = IOUtils.toString(reader);

			AnalyticsLogger.logEvent("URL=======Response Code === ", statusCode + "");
			AnalyticsLogger.logEvent("URL=======Response=== ", body);
			// On a session time out, only authToken is refreshed before the body is rebuilt and
			// posted again to the same URL object; unlike get, this retry keeps the 503 branch.
			if (body.equals("Session time out")) {
				try {
					doLogin();

				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (withCredentials) {
					params.put("authToken", application.getSessionId());
				}

				query = new StringBuilder();

				for (Map.Entry<String, String> param : params.entrySet()) {
					if (param.getValue() != null) {
						query.append(param.getKey()).append("=").append(URLEncoder.encode(param.getValue())).append("&");
					}
				}

				connection = (HttpsURLConnection) url.openConnection();

				connection.setConnectTimeout(timeoutMillis);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;  charset=UTF-8");
				connection.setDoInput(true);
				connection.setDoOutput(true);

				connection.setHostnameVerifier(
					(hostname, session) -> BASE_URL.contains(hostname)
							&& HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));

				outputStreamWriter = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
				outputStreamWriter.write(query.toString());
				outputStreamWriter.flush();

				statusCode = connection.getResponseCode();

				if (statusCode == 200) {
					reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				} else if (statusCode == 503) {
					showMaintenance();
					return null;
				} else {
					reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8));
				}

				body = IOUtils.toString(reader);
				return new ApiResponse(body, statusCode);

			} else {
				return new ApiResponse(body, statusCode);
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Sends data as a multipart POST, with the file part first and then each params entry as a
	 * text/plain part. Credentials go into the URL query without URL-encoding, and there is no 503
	 * branch or session retry.
	 */
	public static ApiResponse uploadFile(String service, Map<String, String> params, byte[] data, String fileName,
										 String mimeType) throws IOException {

		final ApplicationLevel application  = ApplicationLevel.getInstance();

		StringBuilder urlBuilder = new StringBuilder(BASE_URL + service);
		urlBuilder.append("?").append("orgId=").append(application.getOrganisationId()).append("&");
		urlBuilder.append("userId=").append(application.getUserId()).append("&");
		urlBuilder.append("authToken=").append(application.getSessionId()).append("&");
		urlBuilder.append("mobile=mobile").append("&");
		urlBuilder.append("version=").append(application.getDeviceId());

		String urlString = urlBuilder.toString();
		AnalyticsLogger.logError("URL=======", service);

		URL url = new URL(urlString);
		HttpsURLConnection connection = null;
		try {
			connection = (HttpsURLConnection) url.openConnection();
			connection.setConnectTimeout(timeoutMillis);
			connection.setUseCaches(false);
			connection.setDoOutput(true);

			connection.setHostnameVerifier(
				(hostname, session) -> BASE_URL.contains(hostname)
						&& HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Cache-Control", "no-cache");
			String BOUNDARY = "*****";
			connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

			DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
			// Each part opens with --boundary and a line break, and the body ends with
			// --boundary-- after the last part.
			outputStream.writeBytes("--" + BOUNDARY + "\r\n");
			outputStream.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\""
					+ fileName + "\"" + "\r\n");
			outputStream.writeBytes("Content-Type:" + mimeType + "\r\n");
			outputStream.writeBytes("\r\n");
			outputStream.write(data);
			outputStream.writeBytes("\r\n");
			Iterator<String> iterator = params.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String value = params.get(key);
				outputStream.writeBytes("--" + BOUNDARY + "\r\n");
				outputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
				outputStream.writeBytes("Content-Type: " + "text/plain" + "\r\n");
				outputStream.writeBytes("\r\n");
				// DataOutputStream.writeBytes keeps only the low byte of each char, so each value
				// is sent as single-byte text.
				outputStream.writeBytes(value);
				outputStream.writeBytes("\r\n");
			}
			outputStream.writeBytes("--" + BOUNDARY + "--" + "\r\n");
			outputStream.flush();
			outputStream.close();

			BufferedReader reader;
			int statusCode = connection.getResponseCode();
			if (statusCode == 200) {
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
			} else {
				reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8));
			}

			String body = IOUtils.toString(reader);
			return new ApiResponse(body, statusCode);

		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

	}

	/**
	 * Compares only the host parts, ignoring case, scheme, port and path. For example, an address
	 * on BASE_URL's host with any other path returns true, and an unparsable address throws
	 * MalformedURLException.
	 */
	private static boolean isServiceHost(String address) throws IOException {
		String host = new URL(address).getHost();
		return host != null && host.equalsIgnoreCase(new URL(BASE_URL).getHost());
	}

	private static void showMaintenance() {
		final ApplicationLevel application  = ApplicationLevel.getInstance();
		final Context context = application.getApplicationContext();
		final Intent intent1 = new Intent(context, AppMaintenanceActivity.class);
		// NEW_TASK is required to start an activity from the application context, and CLEAR_TASK
		// removes the task's existing activities so that only the maintenance screen remains.
		intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent1);
	}

}
