/*
 * Builds the refer-and-earn screen: it shows the user's referral code, renders the reward terms
 * from the session's "referEarnSettings" as an HTML page in a WebView, and shares a plain-text
 * invitation when the button is tapped. onCreate must run before any share, because it sets
 * applicationLevel3 and the code view that shareReferral reads. The screen and the share message
 * parse the same settings object separately. The share path reads the referee amounts as strings
 * and parses them, while the page reads them with optInt/getInt. So the two can disagree on
 * malformed values.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.home.activities.BaseActivity;
import com.spbmacademy.courses.R;

import common.AppUtils;
import app.common.SessionUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferNEarnActivity extends BaseActivity {

	private Button moreOptionsButton;
	private ApplicationLevel applicationLevel3;
	private WebView webView;
	private TextView referralCodeView;
	private TextView pageTitleView;

	/**
	 * Joins up to three localized sentences with single spaces: a heading built from the code
	 * currently shown in referralCodeView, an optional reward sentence, and a download link. The
	 * result goes out through a plain-text send intent.
	 */
	private void shareReferral(final SessionUtility sessionUtility, final String authorName, View view) {
		final StringBuilder referralMessage = new StringBuilder();
		referralMessage.append(applicationLevel3.getLocalizedFormat(
				R.string.referral_message_heading, "referral_message_heading",
				referralCodeView.getText(), getString(com.razorpay.R.string.app_name)));

		try {
			JSONObject referEarnSettings = sessionUtility.getSettings().getJSONObject("referEarnSettings");

			// Zero means no reward. Because the checks below test for > 0, a negative amount is
			// treated the same as an absent one.
			int newSignupAmount = 0;
			int transactionAmount = 0;

			if (referEarnSettings.has("newSignup") && !referEarnSettings.getJSONObject("newSignup").getString("referee").isEmpty()) {
				newSignupAmount = Integer.parseInt(referEarnSettings.getJSONObject("newSignup").getString("referee"));
			}

			if (referEarnSettings.has("firstTransaction") && !referEarnSettings.getJSONObject("firstTransaction").getString("referee").isEmpty()) {
				transactionAmount = Integer.parseInt(referEarnSettings.getJSONObject("firstTransaction").getString("referee"));
			}

			// Picks one reward sentence. For example, signup "50" and first transaction "" give
			// signupAmount 50 and transactionAmount 0, so only the signup message is added. If
			// both amounts are positive, the combined message carries both amounts, each followed
			// by the credit name.
			if (newSignupAmount > 0 && transactionAmount > 0) {
				referralMessage.append(" ");
				referralMessage.append(applicationLevel3.getLocalizedFormat(
						R.string.referral_message, "referral_message",
						newSignupAmount, authorName, transactionAmount, authorName));
			} else if (newSignupAmount > 0) {
				referralMessage.append(" ");
				referralMessage.append(applicationLevel3.getLocalizedFormat(
						R.string.referral_message_signup, "referral_message_signup",
						newSignupAmount, authorName));
			} else if (transactionAmount > 0) {
				referralMessage.append(" ");
				referralMessage.append(applicationLevel3.getLocalizedFormat(
						R.string.referral_message_first_transaction, "referral_message_first_transaction",
						transactionAmount, authorName)); // Use First Transaction Message
			}
		} catch (JSONException | NumberFormatException e) {
			// A JSONException or a non-integer amount here only drops the reward sentence. The
			// heading and the link are still shared.
			e.printStackTrace();
		}

		// Fall back to the store listing when no deep link is configured
		String buildDeepLinkUrl = (sessionUtility.getUserValue("referCodeDeepLink").length() > 0) ? sessionUtility.getUserValue("referCodeDeepLink") : "https://play.google.com/store/apps/details?id=" + getResources().getString(R.string.packageName);
		referralMessage.append(" ");
		referralMessage.append(applicationLevel3.getLocalizedFormat(
				R.string.app_download_link, "app_download_link",
				buildDeepLinkUrl)); // Use Deep Link

		// The intent goes straight to startActivity without a chooser. It carries only EXTRA_TEXT.
		Intent foobar = new Intent(Intent.ACTION_SEND);
		foobar.setType("text/plain");
		foobar.putExtra(Intent.EXTRA_TEXT, referralMessage.toString());
		startActivity(foobar);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.refer_n_earn_fragment);

		referralCodeView = (TextView) findViewById(R.id.refral_code);
		// The title is fetched through ApplicationLevel.getInstance() directly, because
		// applicationLevel3 is not assigned until a few lines later.
		AppUtils.setupToolbar(this, ApplicationLevel.getInstance().getLocalizedString(R.string.referearn, "referearn"), R.drawable.ic_refer_and_earn_big_new);

		webView = (WebView) findViewById(R.id.webview);
		// UTF-8 is set here as well as in loadDataWithBaseURL, so that localized text in the
		// generated HTML decodes consistently.
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		pageTitleView = (TextView) findViewById(R.id.page_title);
		moreOptionsButton = (Button) findViewById(R.id.more_options_button);

		applicationLevel3 = ApplicationLevel.getInstance();

		pageTitleView.setText(applicationLevel3.getLocalizedString(
				R.string.rne_page_heading, "rne_page_heading"));
		moreOptionsButton.setText(applicationLevel3.getLocalizedString(
				R.string.invite_friends, "invite_friends"));
		final SessionUtility sessionUtility = SessionUtility
				.getInstance(ReferNEarnActivity.this);
		referralCodeView.setText(sessionUtility.getUserValue("referCode"));
		// The credit name is passed as authorName into every reward sentence, both in the share
		// message and in the HTML terms.
		final String authorName = sessionUtility.getCreditName();

		// The listener captures this session and credit name. A share therefore uses the values
		// from onCreate, not values read at tap time.
		moreOptionsButton.setOnClickListener(v -> shareReferral(sessionUtility, authorName, v));

		StringBuilder referralWebsite = null;
		// Any JSONException in this block stops the build, and nothing is loaded into the WebView.
		// Missing keys such as maxReferralCount or walletSettings cause this, because they are
		// read with getInt/getJSONObject.
		try {
			JSONObject referEarnSettings = sessionUtility.getSettings().getJSONObject("referEarnSettings");

			referralWebsite = new StringBuilder("<html><body><p><b>"
					+ applicationLevel3.getLocalizedString(
					R.string.term_n_condition, "term_n_condition")
					+ "</b></p>");
			referralWebsite.append("<ul ><li style=\"margin-top: 15px;\">"
					+ applicationLevel3.getLocalizedFormat(
					R.string.refer_a_friend_message,
					"refer_a_friend_message",
					referEarnSettings.getInt("maxReferralCount"))
					+ "</li>");
			referralWebsite
					.append("<li style=\"margin-top: 15px;\">"
							+ applicationLevel3.getLocalizedString(
							R.string.unique_device_label,
							"unique_device_label") + "</li>");
			// One list item is opened when either the referrer or the referee reward is positive.
			// Then the referrer sentence and the referee sentence are appended in that order, each
			// only if its own amount is positive.
			if (referEarnSettings.has("newSignup")) {
				JSONObject newSignup = referEarnSettings
						.getJSONObject("newSignup");
				if (newSignup.optInt("referrer", 0) > 0
						|| newSignup.optInt("referee", 0) > 0) {
					referralWebsite
							.append("<li style=\"margin-top: 15px;\">");
					referralWebsite.append(applicationLevel3
							.getLocalizedString(R.string.new_signup_msg,
									"new_signup_msg"));
				}
				if (newSignup.optInt("referrer", 0) > 0) {
					referralWebsite.append(applicationLevel3
							.getLocalizedFormat(R.string.referrer_msg,
									"referrer_msg",
									newSignup.getInt("referrer"), authorName));
				}
				if (newSignup.optInt("referee", 0) > 0) {
					referralWebsite.append(applicationLevel3
							.getLocalizedFormat(R.string.referee_msg,
									"referee_msg", newSignup.getInt("referee"),
									authorName));
					referralWebsite.append("</li>");
				}
			}

			// Same pattern as the signup block, with the first-transaction label as the item's
			// lead text.
			if (referEarnSettings.has("firstTransaction")) {
				JSONObject firstTransaction = referEarnSettings
						.getJSONObject("firstTransaction");
				if (firstTransaction.optInt("referrer", 0) > 0
						|| firstTransaction.optInt("referee", 0) > 0) {
					referralWebsite
							.append("<li style=\"margin-top: 15px;\">");
					referralWebsite
							.append(applicationLevel3.getLocalizedString(
									R.string.rne_first_transaction_label,
									"rne_first_transaction_label"));
				}
				if (firstTransaction.optInt("referrer", 0) > 0) {
					referralWebsite.append(applicationLevel3
							.getLocalizedFormat(R.string.referrer_msg,
									"referrer_msg",
									firstTransaction.getInt("referrer"),
									authorName));
				}
				if (firstTransaction.optInt("referee", 0) > 0) {
					referralWebsite.append(applicationLevel3
							.getLocalizedFormat(R.string.referee_msg,
									"referee_msg",
									firstTransaction.getInt("referee"),
									authorName));
					referralWebsite.append("</li>");

				}
			}

			// An empty currency code falls back to "INR". The code is used both to look up the
			// credit value and to pick the symbol.
			String currencyCode = sessionUtility.getCurrencyCode().isEmpty() ? "INR" : sessionUtility.getCurrencyCode();
			double creditVal = 1;

			// The credit value defaults to 1 when walletSettings has no creditValue object, or
			// when that object has no entry for the currency. For example, creditValue {"INR":0.5}
			// with an empty code gives 0.5.
			if(sessionUtility.getSettings().getJSONObject("walletSettings").has("creditValue")){
				JSONObject creditValueData = sessionUtility.getSettings().getJSONObject("walletSettings").getJSONObject("creditValue");
				creditVal = creditValueData.optDouble(currencyCode, 1);
			}

			// creditVal is a double, so string concatenation prints the default as "1.0", not "1".
			referralWebsite.append("<li style=\"margin-top: 15px;\"><b>1 " + sessionUtility.getCreditName() + " = " + AppUtils.getCurrencySymbol(currencyCode) + creditVal + "</b>");

			webView.loadDataWithBaseURL("https://academy.example/readerapi/", referralWebsite.toString(), "text/html", "UTF-8", null);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
