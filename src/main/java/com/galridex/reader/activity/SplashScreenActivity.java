/*
 * Decides where a launch of the app goes and gates it on device checks. onCreate sends
 * pending-cart users to a login screen and unwelcomed users of the flagged build to a welcome
 * screen. Otherwise it shows the splash art and fetches organisation config on a worker thread:
 * OrganizationCheckTask on a regular launch, DomainCheckTask on a first launch or version upgrade.
 * Success leads to checkDeviceSecurity, which checks for clones, screen casting and rooting and
 * may wait for a Play Integrity or SafetyNet result. Passing leads through openHomeScreenOrLink
 * and handleDeepLink, which pick startTab, to proceedToLogin, which re-logs in through LoginTask
 * or opens home, login or the no-connection screen. The flow shares startTab, isFirstLaunch,
 * appVersionCode, fcmToken, dataString and isBackPressed across these steps.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.hardware.display.DisplayManagerCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.segment.analytics.Analytics;
import com.segment.analytics.Traits;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.onboarding.activities.CreateNewAccountActivity;
import com.galridex.reader.onboarding.activities.EmailPhoneLoginActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.galridex.reader.utility.AttestationStatement;
import com.spbmacademy.courses.R;

import com.google.android.gms.tasks.Task;

import integrity.IntegrityManagerFactory;
import integrity.IntegrityTokenRequest;
import integrity.IntegrityTokenResponse;

import playservices.GoogleApiAvailability;
import playservices.GooglePlayServicesNotAvailableException;
import playservices.GooglePlayServicesRepairableException;

import security.ProviderInstaller;

import app.common.SessionUtility;
import app.common.AnalyticsLogger;
import common.AppUtils;
import common.AttestationParser;
import app.common.RemoteInboundStats;
import app.common.ReportField;
import common.ErrorReporter;
import app.common.Analytics2;
import app.common.CategoryDataLoader;
import app.errors.ApiError;

import api.client.ApiClient;
import api.client.ApiResponse;

import tabs.StoreTab;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import dynamiclinks.FirebaseDynamicLinks;
import dynamiclinks.PendingDynamicLinkData;

import firebase.FirebaseApp;
import firebase.FirebaseOptions;

public class SplashScreenActivity extends AppCompatActivity {
	private InstallReferrerClient referrerClient;
	/**
	 * Holds at most one running re-login; proceedToLogin and handleDeepLink cancel any earlier
	 * task before replacing it.
	 */
	private SplashScreenActivity.LoginTask loginTask;
	/**
	 * Credential map read from the session just before a re-login; its email, password,
	 * organisation_id and user_id fill the four LoginTask arguments in that order.
	 */
	private HashMap<String, String> sessionData;
	/**
	 * Tab requested for the next screen; handleDeepLink may set it, proceedToLogin fills a default
	 * when it is still null, and it travels on as the GO_TO_TAB extra.
	 */
	private String startTab;
	private ApplicationLevel appLevel;
	/**
	 * isBackPressed lets late async results skip navigation after the user leaves; isFirstLaunch
	 * is set in onCreate when setup was never completed and later selects the country lookup and
	 * restart handling in DomainCheckTask and the welcome routing in proceedToLogin.
	 */
	private boolean isBackPressed = false, isFirstLaunch = false, isGalridexApp;
	/**
	 * Installed versionCode, left at 0 if the package lookup fails; compared with the stored code
	 * to detect an upgrade and passed to applyOrgConfig.
	 */
	int appVersionCode = 0;
	/**
	 * Written by the Firebase Messaging listener on the main thread and read later by
	 * OrganizationCheckTask on a worker thread; it stays null when no token arrived.
	 */
	private String fcmToken = null;
	/**
	 * Intent data captured once in onCreate; handleDeepLink falls back to it when no explicit link
	 * is given.
	 */
	private String dataString;
	private SessionUtility session;


	@Override
	public void onBackPressed() {
		// Set before super so that LoginTask results and proceedToLogin, which may finish after
		// this, can see the user already left.
		isBackPressed = true;
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		ImageView splashScreenBgImageView = findViewById(R.id.splash_screen_bg);
		// checkDeviceSecurity tests this same window flag; if it were not set here, every launch
		// would end on the cloned-app alert.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);

		appLevel = ApplicationLevel.getInstance();
		session = SessionUtility.getInstance(getApplicationContext());
		String cachedDeviceCategory = session.getSetting("device_category");
		// The device category is computed only when nothing is stored yet, so later launches reuse
		// the cached value.
		if (cachedDeviceCategory.isEmpty()) {
			session.saveSetting("device_category", AppUtils.getDeviceCategory(this));
		}
		// A non-zero result means Play services are missing or outdated, so the user is prompted
		// to fix them; onResume repeats the same check.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) != 0)
			GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);

		isGalridexApp = getResources().getBoolean(R.bool.is_galridex_app);

		// A saved cart bundle together with a cart response means a purchase is awaiting sign-in.
		// With the websiteV2 UI flag the email OTP login opens in post-payment mode with email,
		// course and tab copied from the saved bundle; otherwise account creation opens. The
		// splash then finishes.
		if (session.getCartBundle() != null && session.getCartResponse() != null) {
			Intent loginIntent;
			if (session.getUiConfigFlag("UIConfig", "websiteV2", false)) {
				Bundle bundle = session.getCartBundle();
				loginIntent = new Intent(this, EmailPhoneLoginActivity.class);
				loginIntent.putExtra("is_login_with_email_otp", true);
				loginIntent.putExtra("is_from_login_page", false);
				loginIntent.putExtra("IS_POST_PAYMENT", true);
				loginIntent.putExtra("SHOW_NAME_FIELD", false);
				loginIntent.putExtra("EMAIL_ID", bundle.getString("EMAIL_ID"));
				loginIntent.putExtra("COURSE_ID", bundle.getString("COURSE_ID"));
				loginIntent.putExtra("GO_TO_TAB", bundle.getString("GO_TO_TAB"));
				loginIntent.putExtra("IS_SIGN_UP", false);
			} else {
				loginIntent = new Intent(this, CreateNewAccountActivity.class);
			}
			startActivity(loginIntent);
			finish();
		} else if (isGalridexApp && session.getWelcomeFlag().isEmpty()) {
			startActivity(new Intent(this, CourseWelcomeScreenActivity.class));
			finish();
		} else {
			if (isGalridexApp) {
				try {
					// Firebase is started by hand only when no app instance exists, using config
					// JSON stored in the session. apiKey, appId, projectId, messagingSenderId and
					// storageBucket are required, and a missing one throws JSONException, which is
					// printed and leaves Firebase uninitialised; databaseURL defaults to an empty
					// string.
					if (FirebaseApp.getApps(this).isEmpty()) {
						JSONObject firebaseConfig = new JSONObject(session.getFirebaseConfig());
						FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
								.setApiKey(firebaseConfig.getString("apiKey"))
								.setApplicationId(firebaseConfig.getString("appId"))
								.setProjectId(firebaseConfig.getString("projectId"))
								.setDatabaseUrl(firebaseConfig.optString("databaseURL", ""))
								.setGcmSenderId(firebaseConfig.getString("messagingSenderId"))
								.setStorageBucket(firebaseConfig.getString("storageBucket"))
								.build());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			dataString = getIntent().getDataString();
			// No data plus the brought-to-front flag means an existing task was only raised. The
			// splash just finishes, first opening the community chat tab when the source extra
			// marks a chat notification.
			if ((dataString == null || dataString.isEmpty()) && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
				if (isCommunityChatSource()) {
					openHomeScreen(StoreTab.COMMUNITY_CHAT.name());
				}
				finish();
			} else {
				// The same string resource also decides below whether the config fetch waits five
				// seconds, so the animated splash gets time to play.
				if (getString(R.string.is_gif_splash_image).equalsIgnoreCase("true"))
					Glide.with(this).load(R.drawable.spb_splash_screen).into(splashScreenBgImageView);
				else
					splashScreenBgImageView.setImageResource(R.drawable.spb_splash_screen);

				ImageView splashImageView = findViewById(R.id.SplashImageView);
				// A full-page splash hides the separate foreground image; otherwise Glide loads it
				// and it is shown.
				if (getResources().getString(R.string.is_full_page_splash_image).equalsIgnoreCase("true"))
					splashImageView.setVisibility(View.GONE);
				else {
					Glide.with(this).load(R.drawable.bg_splash_screen).into(splashImageView);
					splashImageView.setVisibility(View.VISIBLE);
				}

				if (session.isFeatureEnabled("isGalridexBranding"))
					findViewById(R.id.galridex_branding_layout).setVisibility(View.VISIBLE);

				try {
					// The deprecated int versionCode is what gets compared with the stored version
					// code below.
					appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				appLevel.setDeviceInfo(AppUtils.getDeviceInfo());
				appLevel.setAppVersion(AppUtils.getAppVersion());

				// The security provider is updated before any network request starts.
				installSecurityProvider();
				// A BOOK_TYPE extra starts a reader and finishes this activity, and the
				// isFinishing check then stops the rest of the startup flow.
				this.openBookFromIntent();
				if (isFinishing())
					return;
				// A session that never completed setup counts as a first launch; the session's
				// first-launch, first-session and first-open flags are set and the install
				// referrer is read once.
				if (!session.hasCompletedSetup())
					isFirstLaunch = true;

				if (isFirstLaunch) {
					session.setFirstLaunch(true);
					session.setFirstSession(true);
					session.setFirstOpen(true);
					trackInstallReferrer();
				}

				// Regular launch: not the first, and the installed version is not newer than the
				// stored one. Example: stored 40 and installed 40 takes this branch, while
				// installed 41 takes the upgrade branch below. Offline, cached settings go
				// straight to the security check; online, the organisation is refreshed first.
				if (!(isFirstLaunch || appVersionCode > session.getStoredVersionCode())) {
					boolean online = AppUtils.isNetworkAvailable(getApplicationContext());
					if (!online) {
						checkDeviceSecurity();
					} else {
						// With no stored push token a new one is requested; it arrives
						// asynchronously and is registered only if it is already set when the
						// organisation fetch succeeds.
						if (!isFirstLaunch && session.getPushToken().isEmpty())
							FirebaseMessaging.getInstance().getToken().addOnCompleteListener(tokenResult -> onFcmTokenReceived(tokenResult));
						if (!getResources().getString(R.string.is_gif_splash_image).equalsIgnoreCase("true")) {
							new OrganizationCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							// The Handler is bound to the main looper, so the delayed call starts
							// the task from the UI thread after 5000 ms.
							Handler handler = new Handler();
							handler.postDelayed(() -> runOrganizationCheck(), 5000L);
						}
					}
				} else {
					// A first launch or upgrade cannot go on from cached config, so being offline
					// leads straight to the no-connection screen; online, session state is reset
					// before the domain fetch.
					boolean online = AppUtils.isNetworkAvailable(getApplicationContext());
					if (!online) {
						openNoConnectionScreen();
					} else {
						session.resetState();
						if (!getResources().getString(R.string.is_gif_splash_image).equalsIgnoreCase("true")) {
							new DomainCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							Handler handler = new Handler();
							handler.postDelayed(() -> runDomainCheck(), 5000L);
						}
					}
				}
			}
		}
	}

	/**
	 * A failed token request leaves fcmToken null, so OrganizationCheckTask skips registration.
	 */
	private void onFcmTokenReceived(Task<String> tokenResult) {
		if (!tokenResult.isSuccessful())
			return;
		fcmToken = tokenResult.getResult();
	}

	private void runOrganizationCheck() {
		new OrganizationCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void runDomainCheck() {
		new DomainCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Updates the security provider through Play services. A repairable failure shows the Play
	 * services error notification and startup continues; a missing Play services install is
	 * ignored.
	 */
	private void installSecurityProvider() {
		try {
			ProviderInstaller.installIfNeeded(this);
		} catch (GooglePlayServicesRepairableException e) {
			GoogleApiAvailability.getInstance()
					.showErrorNotification(this, e.getConnectionStatusCode());
		} catch (GooglePlayServicesNotAvailableException e) {
			// nothing can be done without Play services
		}
	}

	/**
	 * True only when the source extra is present, non-empty and equal to "howler".
	 */
	private boolean isCommunityChatSource() {
		return getIntent().hasExtra("source") && !TextUtils.isEmpty(getIntent().getStringExtra("source")) &&
				getIntent().getStringExtra("source").equals("howler");
	}

	/**
	 * Returns true after showing a finishing alert when another display is on. Example: built-in
	 * screen plus an external display named "HDMI Screen" that is on gives displayNames ",HDMI
	 * Screen", which becomes "HDMI Screen" in the alert. With one display, or only the listed
	 * system displays, it returns false.
	 */
	private boolean checkScreenCasting() {
		if (DisplayManagerCompat.getInstance(this).getDisplays().length > 1) {
			boolean isScreencasting = false;
			String displayNames = "";
			for (Display display : DisplayManagerCompat.getInstance(this).getDisplays()) {
				// Any active display other than the built-in and system ones counts as a cast target.
				if (display.getState() == Display.STATE_ON && !display.getName().contains("Built-in")
						&& !display.getName().equalsIgnoreCase("Digital Pen off-screen display")
						&& !display.getName().equalsIgnoreCase("screencap")) {
					displayNames += "," + display.getName();
					isScreencasting = true;
				}
			}
			if (isScreencasting) {
				// Strips the leading comma left by the loop.
				displayNames = displayNames.substring(1);
				showAlertAndFinish(getString(R.string.screen_cast_alert, displayNames));
				return true;
			}
		}
		return false;
	}

	/**
	 * Applies device checks before anything opens, ending in either an alert that finishes the
	 * activity or the next navigation step. Offline launches call this directly; online ones call
	 * it after a successful organisation fetch. The screenshot setting is passed to
	 * setOfflineMode, and analytics are enabled when either screenshot setting is on; the
	 * content-screen one defaults to true, so with nothing stored it is enabled.
	 */
	public void checkDeviceSecurity() {
		boolean screenshot;
		screenshot = session.getBooleanSetting("blockScreenshotsCompApp", false);
		appLevel.setOfflineMode(screenshot);
		appLevel.setAnalyticsEnabled(session.getBooleanSetting("blockScreenshotsCompApp", false) ||
				session.getBooleanSetting("blockScreenshotsContentScreen", true));
		String msg = null;
		// Passes for the flagged build or a non-cloned install, and only while FLAG_SECURE from
		// onCreate is still set; otherwise the cloned-app alert is shown.
		if ((isGalridexApp || !isAppCloned()) && (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0) {
			// Casting is checked only when screenshot blocking is on; checkScreenCasting has
			// already shown its alert, so this just stops.
			if (screenshot && checkScreenCasting()) {
				return;
			}
			boolean isGalridexAppSupportEnabled = session.isFeatureEnabled("galridexAndroidAppSupport");
			// Access is allowed for the flagged build, for non-coaching sites, or for coaching
			// sites with app support enabled; any other case gets the contact-admin alert.
			if (isGalridexApp || !session.isCoachingSite() || isGalridexAppSupportEnabled) {
				appLevel.setOrganisationId(session.getSalt());
				boolean isDeviceBlocked = session.isDeviceBlocked();
				// For a package name containing this substring, missing Play services is logged as
				// error 101 and shown to the user as code 002.
				if (getString(R.string.packageName).contains("learnhub") && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) != 0) {
					logRootedDeviceError("101", "Google Play Services unavailable for student or learner account.");
					msg = getString(R.string.rooted_device_alert_msg, session.getConfigValue("supportEmailBCC"), "002");
				} else if (session.isStoreEnabled() && !isDeviceBlocked && !session.getBooleanSetting("allowRootedDevices", false) &&
						GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == 0) {
					// Attestation is attempted only when the store is on, the device is not
					// blocked, rooted devices are not allowed and Play services are available. A
					// device that the local root check flags logs error 102 and falls through to
					// user code 001.
					if (!AppUtils.isDeviceRooted(this)) {
						boolean frameworkSecurityEnabled = session.getBooleanSetting("playIntegrityAPIsEnabled", false);
						// The nonce ties the request to the organisation salt and the current
						// time, and buildAttestationNonce puts 24 random bytes in front.
						String nonce = session.getSalt() + System.currentTimeMillis();

						byte[] decodedNonce = buildAttestationNonce(nonce);
						// The playIntegrityAPIsEnabled setting picks Play Integrity, which takes
						// the nonce as a URL-safe, unpadded, unwrapped Base64 string, over
						// SafetyNet, which takes the raw bytes and the key from resources.
						if (frameworkSecurityEnabled) {

							byte[] encodedNonce = Base64.encode(decodedNonce, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

							Task<IntegrityTokenResponse> integrityTokenResponse =
									IntegrityManagerFactory.create(getApplicationContext())
											.requestToken(IntegrityTokenRequest.builder().setNonce(new String(encodedNonce))
											.build());

							integrityTokenResponse.addOnSuccessListener(tokenResponse -> onPlayIntegrityTokenReady(tokenResponse));
							integrityTokenResponse.addOnFailureListener(error -> onPlayIntegrityFailure(error));

						} else {
							Task<SafetyNetApi.AttestationResponse> task = SafetyNet.getClient(this).attest(decodedNonce, getString(R.string.safety_net_key));
							task.addOnSuccessListener(this, attestationResponse -> onSafetyNetAttestationResult(attestationResponse))
									.addOnFailureListener(this, error -> onSafetyNetFailure(error));
						}
						// Returning here leaves the decision to the success and failure listeners,
						// so no alert is shown yet.
						return;
					} else {
						logRootedDeviceError("102", "Device is rooted");
					}

					msg = getString(R.string.rooted_device_alert_msg, session.getConfigValue("supportEmailBCC"), "001");

				} else {
					// When no attestation applies, the flow moves straight to link handling and
					// navigation.
					openHomeScreenOrLink();
					return;
				}
			} else {
				msg = getString(R.string.contact_app_admin_msg, session.getConfigValue("supportEmailBCC"));
			}
		} else {
			msg = getString(R.string.app_cloned_alert);
		}
		// Each path that set a message ends here, and the dialog's button finishes the activity.
		showAlertAndFinish(msg);
	}

	/**
	 * An ApiException from Play services lets startup continue; any other error logs 103 and
	 * blocks with user code 003.
	 */
	private void onPlayIntegrityFailure(Exception error) {
		if (error instanceof ApiException) {
			openHomeScreenOrLink();
		} else {
			logRootedDeviceError("103", "Integrity Token Response failure");
			showAlertAndFinish(getString(R.string.rooted_device_alert_msg,
					session.getConfigValue("supportEmailBCC"), "003"));
		}
	}

	private void onPlayIntegrityTokenReady(IntegrityTokenResponse tokenResponse) {
		String token = tokenResponse.token();
		// The token is checked on the server by PlayIntegrityTask rather than on the device.
		new PlayIntegrityTask().execute(token);
	}

	/**
	 * Parses the SafetyNet JWS on the device. It passes only with basic integrity and an APK
	 * package name equal to the packageName resource; otherwise it logs 104 and blocks with code
	 * 002.
	 */
	private void onSafetyNetAttestationResult(SafetyNetApi.AttestationResponse response) {
		String res = response.getJwsResult();
		AttestationStatement statement = AttestationParser.parse(res);
		if (statement.hasBasicIntegrity() && statement.getApkPackageName() != null &&
				statement.getApkPackageName().equals(getString(R.string.packageName))) {
			session.setIntegrityVerified();
			openHomeScreenOrLink();
		} else {
			logRootedDeviceError("104", "APK package name mismatch.");
			showAlertAndFinish(getString(R.string.rooted_device_alert_msg,
					session.getConfigValue("supportEmailBCC"), "002"));
		}
	}

	/**
	 * Returns 24 SecureRandom bytes followed by the salt's bytes in the platform charset. Example:
	 * a 4-character salt plus 13 digits of milliseconds gives 17 bytes, so the result is 41 bytes.
	 * It returns null only if the stream write throws.
	 */
	private byte[] buildAttestationNonce(String salt) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		byte[] rnd = new byte[24];
		SecureRandom sr = new SecureRandom();
		sr.nextBytes(rnd);
		try {
			byteStream.write(rnd);
			byteStream.write(salt.getBytes());
		} catch (IOException e) {
			return null;
		}
		return byteStream.toByteArray();
	}

	/**
	 * Same split as the Play Integrity failure: an ApiException lets startup continue, and any
	 * other error logs 105 and blocks with code 003.
	 */
	private void onSafetyNetFailure(Exception error) {
		if (error instanceof ApiException) {
			openHomeScreenOrLink();
		} else {
			logRootedDeviceError("105", "Safetynet api response failure.");
			showAlertAndFinish(getString(R.string.rooted_device_alert_msg,
					session.getConfigValue("supportEmailBCC"), "003"));
		}
	}

	/**
	 * A data_url extra is handled directly as a VIEW link. Otherwise a pending Firebase dynamic
	 * link is looked up only while the screen is interactive. A non-interactive screen or a failed
	 * lookup passes empty strings, so handleDeepLink falls back to the launch intent.
	 */
	private void openHomeScreenOrLink() {
		if (getIntent().hasExtra("data_url")) {
			handleDeepLink(Intent.ACTION_VIEW, getIntent().getStringExtra("data_url"));
		} else {
			boolean interactive = true;
			PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			if (powerManager != null) {
				interactive = powerManager.isInteractive();
			}
			if (interactive) {
				FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
						.addOnSuccessListener(this, data -> handleDynamicLinkResult(data))
						.addOnFailureListener(this, error -> onDynamicLinkFailure(error));
			} else {
				handleDeepLink("", "");
			}
		}
	}

	private void onDynamicLinkFailure(Exception error) {
		handleDeepLink("", "");
	}

	/**
	 * Unwraps a dynamic link to its target. Example: a link ending "?link=X&apn=Y" keeps the text
	 * after "link=", giving "X&apn=Y", and then the text before "&apn=", giving "X". A referCode
	 * link is passed on whole, and a null link or null data falls back to the launch intent.
	 */
	private void handleDynamicLinkResult(PendingDynamicLinkData data) {
		String deepLink = null;
		Uri deepLinkUri = (data != null) ? data.getLink() : null;
		if (deepLinkUri != null) {
			deepLink = deepLinkUri.toString();
			if (deepLink.contains("?link=")) {
				deepLink = deepLink.split("/?link=")[1];
				if (deepLink.contains("&apn=")) {
					deepLink = deepLink.split("&apn=")[0];
				}
			} else if (deepLink.contains("?referCode=")) {
				// referral links are passed on unchanged
			}
			if (deepLink != null) {
				handleDeepLink(Intent.ACTION_VIEW, deepLink);
				return;
			}
		}
		handleDeepLink("", "");
	}

	/**
	 * Sends a ROOTED_DEVICE_ERROR event with the code, reason, app name and device id. The codes
	 * 101 to 107 mark where a check failed and are separate from the 001 to 003 codes shown to the
	 * user.
	 */
	private void logRootedDeviceError(String deviceErrorType, String logMessage) {

		Bundle bundle = new Bundle();
		bundle.putString(ReportField.ERROR_CODE.name(), deviceErrorType);
		bundle.putString(ReportField.ERROR_REASON.name(), logMessage);
		bundle.putString(ReportField.APP_NAME.name(), getString(com.razorpay.R.string.app_name));
		bundle.putString(ReportField.DEVICE_ID.name(), AppUtils.getDeviceId(this));
		ErrorReporter.logEvent(this, bundle, RemoteInboundStats.ROOTED_DEVICE_ERROR.name());
	}

	/**
	 * Opens a reader straight from notification-style extras and finishes. "fixed" and "pdf"
	 * (case-insensitive) choose their readers, and any other type uses the reflow reader. The
	 * download flag defaults to true and sample mode is off. The web URL is copied only when
	 * present, except for PDFs, where it is always copied.
	 */
	private void openBookFromIntent() {
		if (getIntent().hasExtra("BOOK_TYPE")) {
			String bookType = getIntent().getStringExtra("BOOK_TYPE");
			Intent intent;
			if (bookType.equalsIgnoreCase("fixed")) {
				intent = new Intent(SplashScreenActivity.this, FixedFormatReaderActivity.class);
				intent.putExtra("BOOK_ID_EXIST", getIntent().getStringExtra("BOOK_ID_EXIST"));
				intent.putExtra("BOOK_TITLE", getIntent().getStringExtra("BOOK_TITLE"));
				intent.putExtra("BOOK_DOWNLOAD_FLAG", getIntent().getBooleanExtra("BOOK_DOWNLOAD_FLAG", true));
				intent.putExtra("IS_SAMPLE", false);
				if (getIntent().getStringExtra("BOOK_WEB_URL") != null) {
					intent.putExtra("BOOK_WEB_URL", getIntent().getStringExtra("BOOK_WEB_URL"));
				}

			} else if (bookType.equalsIgnoreCase("pdf")) {
				intent = new Intent(SplashScreenActivity.this, MainPdfReaderActivity.class);
				intent.putExtra("BOOK_ID_EXIST", getIntent().getStringExtra("BOOK_ID_EXIST"));
				intent.putExtra("BOOK_TITLE", getIntent().getStringExtra("BOOK_TITLE"));
				intent.putExtra("BOOK_WEB_URL", getIntent().getStringExtra("BOOK_WEB_URL"));

			} else {
				intent = new Intent(SplashScreenActivity.this, ReflowReaderActivity.class);
				intent.putExtra("BOOK_ID_EXIST", getIntent().getStringExtra("BOOK_ID_EXIST"));
				intent.putExtra("BOOK_TITLE", getIntent().getStringExtra("BOOK_TITLE"));
				intent.putExtra("BOOK_DOWNLOAD_FLAG", getIntent().getBooleanExtra("BOOK_DOWNLOAD_FLAG", true));
				intent.putExtra("IS_SAMPLE", false);
				if (getIntent().getStringExtra("BOOK_WEB_URL") != null) {
					intent.putExtra("BOOK_WEB_URL", getIntent().getStringExtra("BOOK_WEB_URL"));
				}
			}
			this.startActivity(intent);
			finish();
		}
	}

	/**
	 * Runs once on first launch. The referrer client connects asynchronously, and only the OK
	 * response is parsed; the unsupported and unavailable responses are ignored.
	 */
	private void trackInstallReferrer() {
		referrerClient = InstallReferrerClient.newBuilder(this).build();
		referrerClient.startConnection(new InstallReferrerStateListener() {
			@Override
			public void onInstallReferrerSetupFinished(int responseCode) {
				switch (responseCode) {
					case InstallReferrerClient.InstallReferrerResponse.OK:

						try {
							String referrer = referrerClient.getInstallReferrer().getInstallReferrer();
							if (referrer != null) {
								String source = "", medium = "", content = "", campaignName = "";
								boolean isMarketingSource = false;
								JSONObject utmParams = new JSONObject();
								// The whole referrer is URL-decoded and split on "&". A part with
								// "=", or with neither "=" nor "-", splits on "="; otherwise it
								// splits on "-". Example: "utm_campaign-spring" gives key
								// utm_campaign and value spring.
								String[] referrerArray = URLDecoder.decode(referrer, "UTF-8").split("&");
								for (String param : referrerArray) {
									if (!TextUtils.isEmpty(param)) {
										String separator = (param.contains("=") || !param.contains("-")) ? "=" : "-";
										String[] keyValue = param.split(separator);
										if (keyValue.length > 1) {
											String key = URLDecoder.decode(keyValue[0], "UTF-8");
											String value = URLDecoder.decode(keyValue[1], "UTF-8");
											if (key.equals("utm_source")) {
												// A source without "marketing-coms" is saved as
												// utm_source and parsing stops, so parameters after
												// it are ignored; a marketing source marks the
												// referrer as marketing and parsing goes on.
												if (!value.contains("marketing-coms")) {
													source = value;
													session.saveSetting("utm_source", value);
													break;
												}
												utmParams.put("utm_source", value);
												source = value;
												isMarketingSource = true;
											}
											if (key.equals("utm_medium")) {
												utmParams.put("utm_medium", value);
												medium = value;
											}
											if (key.equals("utm_content")) {
												// The utm_content value itself is dropped and
												// recorded as "appInstalled".
												content = "appInstalled";
												utmParams.put("utm_content", content);
											}
											if (key.equals("utm_campaign")) {
												utmParams.put("utm_campaign", value);
												campaignName = value;
											}
										}
									}
								}

								// Only marketing referrers store their UTM JSON and request
								// categories, and the callback's results are not used here.
								if (isMarketingSource) {
									session.saveSetting("utm_params", utmParams.toString());
									CategoryDataLoader.INSTANCE.fetchCategories(source, medium, content, campaignName,
											new CategoryDataLoader.Callback() {
												@Override
												public void onSuccess(String categories) {

												}

												@Override
												public void onError(ApiError error) {

												}
											});
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The connection is ended only on the OK path, after parsing or after a
						// caught failure.
						referrerClient.endConnection();
						break;
					case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
						break;
					case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
						break;

					default: {

					}
				}

			}

			@Override
			public void onInstallReferrerServiceDisconnected() {

			}
		});
	}


	/**
	 * No dialog is shown on an activity that is already finishing. Because the dialog cannot be
	 * cancelled, the OK button is the only way out, and it finishes the activity.
	 */
	private void showAlertAndFinish(String msg) {
		if (isFinishing()) {
			return;
		}
		new AlertDialog.Builder(this)
				.setMessage(msg).setCancelable(false)
				.setPositiveButton(getString(us.zoom.core.R.string.ok),
						(dialog, which) -> onRootedDialogOk(dialog, which))
				.show();
	}

	private void onRootedDialogOk(DialogInterface dialog, int which) {
		dialog.dismiss();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent first means later getIntent reads in deep-link handling and
		// navigation see the new extras and data.
		setIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repeats the Play services prompt each time the screen returns to the foreground.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) != 0)
			GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
		// When the application object still has no device id, the device info and app version are
		// set again.
		if (appLevel.getDeviceId().length() <= 0) {
			appLevel.setDeviceInfo(AppUtils.getDeviceInfo());
			appLevel.setAppVersion(AppUtils.getAppVersion());
		}

	}

	private boolean hasWelcomeScreenImages() {

		return getResources().getString(R.string.has_welcome_screen_images).equalsIgnoreCase("true");
	}

	private boolean isAppCloned() {
		// The flagged build is never treated as cloned.
		boolean isGalridex = getResources().getBoolean(R.bool.is_galridex_app);
		if (isGalridex) {
			return false;
		}
		String filesPath = getFilesDir().getPath();
		String appUrl = session.getConfigValue("androidAppUrl");
		String expectedPackage;
		// With a store details URL in config, the expected package is the id parameter up to the
		// next "&". Example: "id=a.b.c&hl=en" gives "a.b.c". Without one, the packageName resource
		// is used, and the comparison below ignores case.
		if (!appUrl.isEmpty() && appUrl.contains("play.google.com/store/apps/details")) {
			expectedPackage = appUrl.split("id=")[1];
			if (expectedPackage.contains("&")) {
				expectedPackage = expectedPackage.split("&")[0];
			}
		} else {
			expectedPackage = getString(R.string.packageName);
		}
		// a foreign package name or a files path under user 999 (dual app profile) means a cloned install
		return !expectedPackage.equalsIgnoreCase(getPackageName()) || filesPath.contains("/999/");
	}

	/**
	 * Refreshes organisation config on a regular online launch and returns "true", "false",
	 * "no_internet" or "restart" for onPostExecute.
	 */
	private class OrganizationCheckTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... voids) {
			Map<String, String> params = new HashMap<String, String>();
			// If the request throws, this placeholder stays and its status code decides the
			// outcome.
			ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_ENCODING);
			params.clear();
			params.put("domainName", appLevel.getOrgDomainName());
			try {
				response = ApiClient.get("/organizations/domainName", params);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (response.getStatusCode() == 200) {
				try {
					// applyOrgConfig reports whether this is the first config for the org, and
					// only then is the country looked up; unparsable config returns "false".
					boolean firstTime = session.applyOrgConfig(response.getBody(), appVersionCode);
					// Analytics are flushed here only when there is no logged-in user id yet.
					if (TextUtils.isEmpty(appLevel.userId)) {
						Analytics2.INSTANCE.flush();
					}
					if (firstTime) {
						try {
							params.put("token", "YOUR_IP_COUNTRY_TOKEN");
							params.put("orgId", appLevel.getOrgDomainName());
							response = ApiClient.get("/ip/country/get", params);
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (response.getStatusCode() == 200) {
							session.saveCountryInfo(response.getBody());
						}
					}
				} catch (JSONException e) {
					return "false";
				}

				// Registration runs on this worker thread and only when the token arrived before
				// this point.
				if (fcmToken != null) {
					if (!fcmToken.isEmpty()) {
						registerFcmToken(fcmToken);
					}
				}

				if (session.needsRestart(SplashScreenActivity.this)) {
					return "restart";
				} else {
					return "true";
				}
			}
			// A non-200 response is reported as "false" while the network is up and as
			// "no_internet" otherwise.
			if (AppUtils.isNetworkAvailable(SplashScreenActivity.this)) {
				return "false";
			} else {
				return "no_internet";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// "false" shows an error and opens the no-connection screen. "no_internet" only shows
			// a toast and leaves the splash open. "restart" opens the no-connection screen in
			// restart mode with IS_FIRST false and does not finish this activity.
			switch (result) {
				case "true":
					checkDeviceSecurity();
					break;
				case "false":
					Toast.makeText(SplashScreenActivity.this, getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
					openNoConnectionScreen();
					break;
				case "no_internet":
					Toast.makeText(SplashScreenActivity.this, getString(R.string.nointernet), Toast.LENGTH_LONG).show();
					break;
				case "restart":
					Intent intent = new Intent(SplashScreenActivity.this, NoConnectionActivity.class);
					intent.putExtra("restart", true);
					intent.putExtra("IS_FIRST", false);
					startActivity(intent);
					break;
			}
		}
	}

	/**
	 * Fetches organisation config on a first launch or upgrade. Here a config parse error is
	 * printed and the flow still returns "true", and any non-200 response returns "false".
	 */
	private class DomainCheckTask extends AsyncTask<Void, Void, String> {

		ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_ENCODING);

		@Override
		protected String doInBackground(Void... voids) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("domainName", appLevel.getOrgDomainName());
			try {
				response = ApiClient.get("/organizations/domainName", params);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (response.getStatusCode() == 200) {
				try {
					session.applyOrgConfig(response.getBody(), appVersionCode);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Country lookup and restart apply only to a true first launch, not to an upgrade.
				if (isFirstLaunch && session.needsCountryLookup()) {
					try {
						// Params are cleared so the country request carries only the token and
						// orgId.
						params.clear();
						params.put("token", "YOUR_IP_COUNTRY_TOKEN");
						params.put("orgId", appLevel.getOrgDomainName());
						response = ApiClient.get("/ip/country/get", params);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (response.getStatusCode() == 200) {
						session.saveCountryInfo(response.getBody());
					}
				}

				return (isFirstLaunch && session.needsRestart(SplashScreenActivity.this)) ? "restart" : "true";
			}
			return "false";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// "restart" opens the no-connection screen with IS_FIRST true; anything other than
			// "true" or "restart" opens the plain no-connection screen.
			if (result.equals("true")) {
				checkDeviceSecurity();
			} else if (result.equals("restart")) {
				Intent i = new Intent(SplashScreenActivity.this, NoConnectionActivity.class);
				i.putExtra("restart", true);
				i.putExtra("IS_FIRST", true);
				SplashScreenActivity.this.startActivity(i);
			} else openNoConnectionScreen();
		}
	}

	/**
	 * Re-authenticates a stored session. The arguments are email, password, organisation id and
	 * user id. It returns "login" when credentials are missing, "true" on full success, "false" on
	 * a mismatched or incomplete login, "403" with errorMessage, or "" for any other failure.
	 */
	public class LoginTask extends AsyncTask<String, String, String> {
		/**
		 * Server message from a 403 body, passed to the login screen; isSso records which
		 * credential mode was used so onPostExecute can treat SSO differently.
		 */
		String errorMessage;
		ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_ENCODING);
		boolean isSso = false;

		@Override
		protected String doInBackground(String... strings) {
			String password = "";
			Map<String, String> params = new HashMap<String, String>();
			appLevel.setOrganisationId(strings[2]);
			appLevel.setUserId(strings[3]);
			String loginKey = "password";
			// There are three credential modes. SSO (non-flagged build with ssoEnabled) sends the
			// stored SSO token as email under the SSOTOKEN group. A stored login type sends the
			// saved loginToken, keyed with phone for "otp" and with email otherwise. The default
			// sends email and the stored password under "password".
			if (!isGalridexApp && session.getSsoEnabled("ssoEnabled", false)) {
				isSso = true;
				if (session.getSsoToken().isEmpty()) {
					return "login";
				}
				params.put("email", session.getSsoToken());
				params.put("password", "");
				params.put("group", "SSOTOKEN");
			} else if (!TextUtils.isEmpty(session.getLoginType())) {
				if (session.getLoginType().equals("otp")) {
					loginKey = "loginToken";
					params.put("group", "otp");
					params.put("phone", session.getPhone());
				} else {
					loginKey = "loginToken";
					if (session.getEmail().isEmpty()) {
						return "login";
					}
					params.put("email", session.getEmail());
				}
				password = session.getString("loginToken");
				params.put(loginKey, password);
			} else {
				if (session.getEmail().isEmpty()) {
					return "login";
				}
				params.put("email", session.getEmail());
				params.put(loginKey, strings[1]);
			}
			params.put("app", "android");
			params.put("deviceId", AppUtils.getDeviceId(SplashScreenActivity.this));
			params.put("model", appLevel.getDeviceInfo());
			params.put("osversion", appLevel.getAppVersion());
			if (session.getPubId().length() > 0)
				params.put("pubId", session.getPubId());
			try {
				response = ApiClient.post("login", params);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (response.getStatusCode() == 200) {
					JSONObject userObj = new JSONObject(response.getBody());
					// The response _id must equal the stored organisation_id passed as strings[2];
					// a mismatch skips the session setup and returns "false".
					if (userObj.getString("_id").equals(strings[2])) {
						appLevel.setOrganisationId(userObj.getString("_id"));
						appLevel.setUserId(userObj.getString("userId"));
						appLevel.setSessionAuthToken(userObj.getString("authToken"));
						appLevel.setSessionMicroToken(userObj.optString("microserviceAuthToken"));
						appLevel.setCommunityToken(userObj.optString("communityToken"));
						Analytics2.INSTANCE.flush();
						// Reading positions are saved when present. Downloaded books win over
						// downloaded courses, which are saved only when the books key is absent.
						if (userObj.has("booksLastReadLocation")) {
							JSONObject booksLLR = userObj.getJSONObject("booksLastReadLocation");
							session.saveLastReadLocation(booksLLR.toString());
						}

						if (userObj.has("downloadedBooks")) {
							session.saveDownloadedBooks(userObj.getJSONArray("downloadedBooks").toString());
							session.syncBooks(SplashScreenActivity.this, userObj.getString("userId"));
						} else if (userObj.has("downloadedCourses")) {
							session.saveDownloadedCourses(userObj.getJSONArray("downloadedCourses").toString());
						}

						logUserForCrashlytics(strings[0]);
						try {
							params.clear();
							// For builds whose package name contains this substring, the Widevine
							// id is posted to the user's profile before the user is loaded.
							if (getString(R.string.packageName).contains("tutorpoint")) {
								JSONObject properties = new JSONObject();
								properties.put("cwidevineid", AppUtils.getWidevineId());
								params.put("userData", properties.toString());
								ApiClient.post("/users/" + appLevel.getUserId() + "/profile", params);
							}
							params.clear();
							// Success needs this user lookup to answer 200 as well; a failure or
							// exception here falls through to "false".
							response = ApiClient.get("/user/getById", params);
							if (response.getStatusCode() == 200) {
								Log.e("User_object", response.getBody());
								session.saveUserJson(response.getBody());
								// SSO logins also save a login session, so the email comes from
								// the response instead of the stored credentials.
								if (isSso) {
									String email = userObj.has("userEmail") ? userObj.getString("userEmail") : "";
									session.saveLoginSession(email, "", userObj.optString("phone", ""), "",
											appLevel.getUserId(), appLevel.getSessionId());
								}
								return "true";
							}
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
					return "false";
				} else if (response.getStatusCode() == 403) {
					// A 403 body's message, or an empty string, is kept for the login screen.
					errorMessage = new JSONObject(response.getBody()).optString("message", "");
					return "403";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any other status code or exception ends with an empty result.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// "login" and "true" are ignored after Back and drop to the last branch, which
				// only shows a toast and leaves the activity as it is. "false" clears the login
				// error and finishes.
				if (result.equalsIgnoreCase("login") && !isBackPressed) {
					session.setLoginError(getString(R.string.login_again_msg));
					SplashScreenActivity.this.finish();
				} else if (result.equalsIgnoreCase("true") && !isBackPressed) {
					Intent i = new Intent(SplashScreenActivity.this, HomeActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("GO_TO_TAB", startTab);
					i.putExtras(SplashScreenActivity.this.getIntent());
					SplashScreenActivity.this.startActivity(i);
					SplashScreenActivity.this.finish();
				} else if (result.equalsIgnoreCase("false")) {
					session.setLoginError("");
					SplashScreenActivity.this.finish();
				} else if (result.equals("403") && !SplashScreenActivity.this.isFinishing()) {
					// A 403 on SSO only records the bg_sso_login error and returns without
					// finishing. Otherwise the session is cleared and the login screen opens with
					// the server message.
					if (isSso) {
						session.setLoginError("bg_sso_login");
						return;
					}
					Intent i = new Intent(SplashScreenActivity.this, LoginActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("IS_CART_READY", "false");
					i.putExtra("GO_TO_TAB", startTab);
					i.putExtra("IS_SIGN_UP", AppUtils.isSignUp(SplashScreenActivity.this));
					i.putExtra("ERROR_MESSAGE", errorMessage);
					session.clearSession();
					SplashScreenActivity.this.startActivity(i);
					SplashScreenActivity.this.finish();
				} else {
					if (isBackPressed) {
						Toast.makeText(SplashScreenActivity.this, getString(R.string.somethingwentwrong),
								Toast.LENGTH_SHORT).show();
						return;
					} else {
						// An empty result on SSO clears the error. Otherwise it becomes the
						// password-changed message when online, or the localized no-internet text
						// when offline.
						if (isSso) {
							session.setLoginError("");
						} else {
							session.setLoginError(AppUtils.isNetworkAvailable(SplashScreenActivity.this) ? getString(R.string.password_changed_alert) : appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"));
						}
					}
					SplashScreenActivity.this.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Final routing step, reached from handleDeepLink or after a failed book lookup. Non-flagged
	 * coaching sites on first launch go to the welcome screen when welcome images exist, and to
	 * login otherwise.
	 */
	private void proceedToLogin() {
		if (!isGalridexApp && session.isCoachingSite() && isFirstLaunch) {
			Intent intent;
			if (hasWelcomeScreenImages()) {
				intent = new Intent(SplashScreenActivity.this, CourseWelcomeScreenActivity.class);
			} else {
				intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
				intent.putExtra("IS_SIGN_UP", AppUtils.isSignUp(SplashScreenActivity.this));
			}
			startActivity(intent);
			finish();
			return;
		}

		// Default tab: site type "coaching" uses the coaching tab, other coaching sites use the
		// default tab, and the rest use STORE.
		if (startTab == null) {
			startTab = session.getSiteType().equals("coaching") ? AppUtils.getCoachingTab(this) : session.isCoachingSite() ? AppUtils.getDefaultTab(this) : StoreTab.STORE.name();
		}
		if (session.isLoggedIn()) {
			AnalyticsLogger.logError("SplashScreenActivity", "within proceedToLogin >> session.isLoggedIn() true");
			sessionData = session.getLoginCredentials();
			// Online, a logged-in user is re-authenticated by LoginTask, and this returns without
			// finishing because the task's onPostExecute does that.
			if (AppUtils.isNetworkAvailable(getApplicationContext())) {
				AppUtils.offlineMode = false;
				String[] strings = new String[4];
				strings[0] = sessionData.get("email");
				strings[1] = sessionData.get("password");
				strings[2] = sessionData.get("organisation_id");
				strings[3] = sessionData.get("user_id");
				if (loginTask != null) {
					loginTask.cancel(true);
				}
				loginTask = new LoginTask();
				loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strings);
				return;
			} else {
				// Offline, the stored ids are restored with empty tokens and home opens. GO_TO_TAB
				// is set after copying the launch extras, so STORE (or LIBRARY when the store is
				// off) wins over any incoming tab.
				AppUtils.offlineMode = true;
				appLevel.setUserId(sessionData.get("user_id"));
				appLevel.setOrganisationId(sessionData.get("organisation_id"));
				appLevel.setSessionAuthToken("");
				appLevel.setSessionMicroToken("");
				appLevel.setCommunityToken("");
				Intent i = new Intent(SplashScreenActivity.this, HomeActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtras(this.getIntent());

				i.putExtra("GO_TO_TAB", session.isStoreEnabled() ?
						StoreTab.STORE.name() :
						StoreTab.LIBRARY.name());
				startActivity(i);
			}
		} else {
			if (AppUtils.isNetworkAvailable(getApplicationContext())) {
				AppUtils.offlineMode = false;
				// && binds tighter than ||, so login opens for site type "coaching", or for a
				// coaching site heading to LIBRARY. Example: a non-coaching site with startTab
				// STORE opens home.
				if (session.getSiteType().equals("coaching") || session.isCoachingSite() && startTab.equalsIgnoreCase(StoreTab.LIBRARY.name())) {
					openLoginScreen();
				} else {
					openHomeScreen(startTab);
				}
			} else {
				AppUtils.offlineMode = true;
				// Offline guests in the referrer flow can still see the REFERRERS tab; others see
				// the no-connection screen unless they already pressed Back.
				if (session.isReferrerFlow()) {
					startTab = StoreTab.REFERRERS.name();
					openHomeScreen(startTab);
					finish();
				} else {
					if (!isBackPressed) {
						openNoConnectionScreen();
					}
				}
			}
		}
		// Each path that did not return finishes the splash after starting its next screen.
		finish();
	}

	/**
	 * A null tab means STORE. REFERRERS clears the whole task, and other tabs clear only the
	 * activities above home. GO_TO_TAB is written before the launch extras are copied, so an
	 * incoming GO_TO_TAB replaces it. The caller decides whether to finish.
	 */
	private void openHomeScreen(String tab) {
		if (tab == null) {
			tab = StoreTab.STORE.name();
		}
		Intent i = new Intent(SplashScreenActivity.this, HomeActivity.class);
		int flag = Intent.FLAG_ACTIVITY_CLEAR_TOP;
		if (tab.equals(StoreTab.REFERRERS.name())) {
			flag = Intent.FLAG_ACTIVITY_CLEAR_TASK;
		}
		i.addFlags(flag);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("GO_TO_TAB", tab);
		i.putExtras(this.getIntent());
		startActivity(i);
	}

	//Opening login screen if the user is not logged into the app
	private void openLoginScreen() {
		// Does not finish the splash; proceedToLogin finishes after calling it.
		Intent i = new Intent(SplashScreenActivity.this, LoginActivity.class);
		i.putExtra("IS_CART_READY", "false");
		i.putExtra("IS_SIGN_UP", AppUtils.isSignUp(SplashScreenActivity.this));
		i.putExtra("GO_TO_TAB", startTab);
		startActivity(i);
	}

	private void openNewsDetail(String id, String link, String title, String cleanRegex, String pubDate,
								boolean isFromBlog, boolean isCover) {
		// The title doubles as the description. For a blog cover, cleanRegex carries JSON with the
		// image height and width; otherwise it is stored as the item's clean regex. The only call
		// here passes false for both flags.
		Intent intent = new Intent(this, NewsDetailActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		RSSItem item = new RSSItem();
		item.setTitle(title);
		item.setLink(link);
		item.setPubdate(pubDate);
		item.setDescription(title);
		item.setId(id);
		item.setCover(isCover);

		if (isCover && isFromBlog) {
			try {
				JSONObject imgJson = new JSONObject(cleanRegex);
				item.setImgHeight(imgJson.getInt("height"));
				item.setImgWidth(imgJson.getInt("width"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else
			item.setCleanRegex(cleanRegex);
		intent.putExtra("ITEM", item);
		intent.putExtra("IS_OFFLINE", false);
		intent.putExtra("IS_FROM_BLOG", isFromBlog);
		startActivity(intent);
	}

	/**
	 * Empty action and uri mean the launch intent's action and the data captured in onCreate are
	 * used. A chat source wins over a GO_TO_TAB extra, which wins over the URL patterns. Branches
	 * that return have started their own navigation; the rest set startTab and end in
	 * proceedToLogin.
	 */
	private void handleDeepLink(String action, String uri) {
		Intent intent = getIntent();
		if (action.equals("") && uri.equals("")) {
			action = intent.getAction();
			uri = dataString;
		}

		if (isCommunityChatSource()) {
			Log.d("SplashScreenActivity", "checkForDeepLinks: Commuity");
			startTab = StoreTab.COMMUNITY_CHAT.name();

		} else if (intent.hasExtra("GO_TO_TAB")) {
			startTab = intent.getStringExtra("GO_TO_TAB");
		} else if (Intent.ACTION_VIEW.equals(action) && uri != null && uri.length() > 0) {
			if (uri.contains("/store/eBooks/read")) {
				// The book id is the last path segment; for example,
				// ".../store/eBooks/read/abc123" gives "abc123".
				String id = uri.substring(uri.lastIndexOf("/") + 1);
				openBookFromDeepLink(id);
				return;
			} else if (uri.contains("/static/offers")) {
				startTab = StoreTab.REFERRERS.name();
			} else if (uri.contains("/library/books") || uri.contains("/library/assessments") || uri.contains("/library/videos")) {
				startTab = StoreTab.LIBRARY.name();
			} else if (uri.contains("/static/news") && !uri.contains("/static/news/description")) {
				startTab = StoreTab.REFERRERS.name();
			} else if (uri.contains("/discussion")) {
				// A discussion link re-logs in only for a logged-in user online; otherwise
				// startTab is unchanged and proceedToLogin decides.
				if (AppUtils.isNetworkAvailable(this) && session.isLoggedIn()) {
					sessionData = session.getLoginCredentials();
					startTab = StoreTab.COMMUNITY.name();
					AppUtils.offlineMode = false;
					String[] strings = new String[4];
					strings[0] = sessionData.get("email");
					strings[1] = sessionData.get("password");
					strings[2] = sessionData.get("organisation_id");
					strings[3] = sessionData.get("user_id");
					if (loginTask != null) {
						loginTask.cancel(true);
					}
					loginTask = new LoginTask();
					loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strings);
					return;
				}
			} else if (uri.contains("/static/news/description")) {
				// News detail links carry a page URL, title, clean regex and date as query
				// parameters, each URL-decoded before the detail screen opens.
				HashMap<String, String> params = AppUtils.parseQueryParams(uri);
				try {
					String pageUrl = URLDecoder.decode(params.get("page_url"), "UTF-8");
					String title = URLDecoder.decode(params.get("title"), "UTF-8");
					String cleanRegex = URLDecoder.decode(params.get("clean_regex"), "UTF-8");
					String pubdate = URLDecoder.decode(params.get("pub_date"), "UTF-8");
					openNewsDetail("", pageUrl, title, cleanRegex, pubdate, false, false);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				finish();
				return;
			} else if (uri.contains("?referCode=")) {
				if (!session.isLoggedIn()) {
					// The code is the text after "referCode=", for example "AB12" from
					// "...?referCode=AB12", and it is kept only for users not yet logged in.
					String referCode = uri.split("/?referCode=")[1];
					session.saveReferCode(referCode);
				}
			} else {
				// Any other VIEW link is handed to AppUtils.openExternalUrl and the splash
				// finishes.
				AppUtils.openExternalUrl(this, uri, true);
				finish();
				return;
			}
		}
		proceedToLogin();
	}

	/**
	 * Called from OrganizationCheckTask's worker thread, so it blocks on the request. The token is
	 * saved in the session only after a 200, and a thrown request leaves response null so nothing
	 * is saved.
	 */
	private void registerFcmToken(String token) {
		Map<String, String> params = new HashMap<>();
		params.put("token", token);
		params.put("platform", "ANDROID");
		ApiResponse response = null;
		try {
			response = ApiClient.post("fcm/token", params);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (response != null) {
			if (response.getStatusCode() == 200) {
				session.saveFcmToken(token);
			}
		}
	}

	public void openNoConnectionScreen() {
		// Both calls run in this order so the splash leaves the back stack once the no-connection
		// screen is started.
		startActivity(new Intent(this, NoConnectionActivity.class));
		finish();
	}

	/**
	 * Runs on LoginTask's worker thread with the stored email. It does nothing without an email or
	 * a user id, and it identifies the user to Segment only when Segment is enabled.
	 */
	private void logUserForCrashlytics(String emailId) {
		if (emailId == null || emailId.isEmpty()) {
			return;
		}
		if (appLevel.getUserId().isEmpty()) {
			return;
		}
		AnalyticsLogger.logError("SplashScreenActivity", "within logUserForCrashalytics >> doInBackground start");
		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		crashlytics.setCustomKey("email", emailId);
		crashlytics.setUserId(appLevel.getUserId());
		if (appLevel.isSegmentEnabled()) {
			Analytics.with(SplashScreenActivity.this).identify(appLevel.getUserId(), new Traits().putEmail(emailId), null);
		}
	}

	private void openBookFromDeepLink(String bookId) {
		// Looks up the book and opens it in sample mode with downloading off, using the fixed
		// reader for "fixed" and the reflow reader otherwise. A failed lookup or parse returns
		// null, and the launch continues through proceedToLogin with the current startTab.
		new AsyncTask<Void, Void, BookEntity>() {

			@Override
			protected BookEntity doInBackground(Void... voids) {
				ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_ENCODING);
				Map<String, String> params = new HashMap<String, String>();
				try {
					// The id is URL-encoded so that characters from the link cannot change the
					// request path.
					response = ApiClient.get("books/description/" + URLEncoder.encode(bookId, "UTF-8"), params);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (response.getStatusCode() == 200) {
					try {
						JSONObject jsonObject = new JSONObject(response.getBody());
						// Only the first entry of the data array is used, parsed as an eBook.
						return AppUtils.parseBook(jsonObject.getJSONArray("data").getJSONObject(0), "eBooks",
								null);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(BookEntity result) {
				super.onPostExecute(result);
				if (result != null) {
					Intent intent = null;
					if (!result.getBookType().equals("fixed")) {
						intent = new Intent(SplashScreenActivity.this, ReflowReaderActivity.class);
					} else if (result.getBookType().equals("fixed")) {
						intent = new Intent(SplashScreenActivity.this, FixedFormatReaderActivity.class);
					}
					if (intent != null) {
						intent.putExtra("BOOK_ID_EXIST", result.getBookIdExist());
						intent.putExtra("BOOK_TITLE", result.getTitle());
						intent.putExtra("BOOK_DOWNLOAD_FLAG", false);
						intent.putExtra("IS_SAMPLE", true);
						intent.putExtra("BOOK_WEB_URL", result.getWebUrlId());
						startActivity(intent);
					}
					finish();
				} else {
					proceedToLogin();
				}
			}
		}.execute(null, null, null);
	}

	/**
	 * Sends the Play Integrity token to the server and maps the verdict to "true", "false" or
	 * "no_internet".
	 */
	private class PlayIntegrityTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... strings) {
			Map<String, String> params = new HashMap<String, String>();
			ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_ENCODING);
			boolean isDeviceIntegrityVerified = false;
			params.put("integrityToken", strings[0]);
			try {
				response = ApiClient.post("t/api/appbuilder/public/android/play-integrity/validate", params);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (response.getStatusCode() == 200) {
				try {
					JSONObject responseObj = new JSONObject(response.getBody());
					// A missing or unparsable deviceIntegrityVerified leaves the flag false, so it
					// is logged as 106 and returns "false".
					isDeviceIntegrityVerified = responseObj.getBoolean("deviceIntegrityVerified");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (isDeviceIntegrityVerified) {
					return "true";
				} else {
					logRootedDeviceError("106", "Device integrity verification failed");
				}
			} else {
				// A non-200 response while online is logged as 107; offline returns "no_internet",
				// which only shows a toast and leaves the splash open.
				if (AppUtils.isNetworkAvailable(SplashScreenActivity.this)) {
					logRootedDeviceError("107", "Get token Api failure");
				} else {
					return "no_internet";
				}
			}
			return "false";
		}

		@Override
		protected void onPostExecute(String result) {
			switch (result) {
				case "true":
					// A server-approved device is marked verified in the session before navigation
					// continues; "false" blocks with user code 002.
					session.setIntegrityVerified();
					openHomeScreenOrLink();
					break;
				case "false":
					showAlertAndFinish(getString(R.string.rooted_device_alert_msg, session.getConfigValue("supportEmailBCC"), "002"));
					break;
				case "no_internet":
					Toast.makeText(SplashScreenActivity.this, getString(R.string.nointernet), Toast.LENGTH_LONG).show();
					break;
			}
		}
	}
}
