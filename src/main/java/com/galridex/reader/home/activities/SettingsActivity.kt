/*
 * Builds the settings screen. onCreate inflates the binding and then runs three steps in order:
 * setupViews localizes the labels, builds the terms and privacy URLs from the org domain and wires
 * each row to its handler; setupLanguageSpinner fills and preselects the language picker;
 * hideSsoRestrictedOptions hides the change-password row. The spinner's list and a shared Ref
 * holding the current language name go to LanguageSelectionListener. On a real change, the
 * listener stores the language code, applies the locale and restarts the app after one second.
 * deleteAccount calls the profile-delete endpoint and reports back through AccountDeleteDialog and
 * its deletionRequested flag.
 */
package com.galridex.reader.home.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import androidx.fragment.app.DialogFragment
import app.bindings.ActivitySettingsBinding
import common.AppUtils
import app.common.CourseNavigator
import app.common.LocaleHelper
import app.common.SessionUtility
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.ChangePasswordActivity
import com.galridex.reader.activity.WebviewActivity
import com.spbmacademy.courses.R
import app.errors.ApiClientProvider
import app.errors.ReaderApiService
import kotlin.jvm.internal.Ref
import dialogs.AccountDeleteDialog
import dialogs.DeleteTagDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import android.os.Handler
import android.os.Looper
import android.widget.AdapterView

class SettingsActivity : BaseActivity() {

    /**
     * These display names are both the spinner entries and the keys that LanguageSelectionListener
     * maps back to language codes, so each value must stay distinct.
     */
    private val english = "English"
    val korean = "한국인"
    val french = "français"
    val german = "Deutsche"
    val hindi = "हिंदी"
    val kannada = "ಕನ್ನಡ"
    val polish = "Polskie"
    val portuguese = "português"
    val spanish = "Español"
    val tamil = "தமிழ்"

    lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupViews()
        setupLanguageSpinner()
        hideSsoRestrictedOptions()
    }

    private fun hideSsoRestrictedOptions() {
        // The row and its divider are hidden when either the session flag ssoEnabled or the
        // UIConfig websiteV2 config flag is true. Both default to false, so a missing key keeps
        // the row visible.
        if (sessionUtility.getBoolean("ssoEnabled", false)
            || sessionUtility.getConfigBoolean("UIConfig", "websiteV2", false)
        ) {
            binding.changePasswordText.visibility = View.GONE
            binding.changePasswordDivider.divider.visibility = View.GONE
        }
    }

    private fun setupViews() {
        binding.versionText.text = applicationLevel
            .getLocalizedFormat(R.string.version_label, "version_label", AppUtils.getVersionName(this))
        AppUtils.setupToolbar(
            this,
            ApplicationLevel.getInstance().getLocalizedString(R.string.settings, "settings"),
            R.drawable.ic_settings_big_new
        )

        binding.blockedAccountsText.text = applicationLevel.getLocalizedString(R.string.blocked_accounts, "blocked_accounts")
        binding.changePasswordText.text = applicationLevel.getLocalizedString(R.string.changepassword, "changepassword")
        binding.privacyPolicyText.text = ApplicationLevel.getInstance().getLocalizedString(R.string.privacypolicy, "privacypolicy")
        binding.deleteAccountText.text = ApplicationLevel.getInstance().getLocalizedString(R.string.delete_account_text, "delete_account_text")
        binding.termsOfUseText.text = ApplicationLevel.getInstance().getLocalizedString(R.string.termsofuse, "termsofuse")

        var baseUrl = SessionUtility.getInstance(this).orgDomainName
        if (!baseUrl.startsWith("http")) {
            baseUrl = "https://${SessionUtility.getInstance(this).orgDomainName}"
        }

        // Both pages get the ?mobile query, and both URLs are captured by the click listeners
        // below.
        val termsUrl = "$baseUrl/termsofuse?mobile"
        val privacyUrl = "$baseUrl/privacypolicy?mobile"

        binding.termsOfUseText.setOnClickListener { openTermsOfUse(this, termsUrl, it) }
        binding.privacyPolicyText.setOnClickListener { openPrivacyPolicy(this, privacyUrl, it) }
        binding.blockedAccountsText.setOnClickListener { openBlockedAccounts(this, it) }
        binding.changePasswordText.setOnClickListener { openChangePassword(this, it) }
        binding.deleteAccountText.setOnClickListener { showDeleteAccountDialog(this, it) }

        // The delete row's icon, text and divider are shown or hidden together, so the layout
        // never shows half a row.
        if (sessionUtility.isDeleteAccountAllowed) {
            binding.deleteAccountIcon.visibility = View.VISIBLE
            binding.deleteAccountText.visibility = View.VISIBLE
            binding.deleteAccountDivider.divider.visibility = View.VISIBLE
        } else {
            binding.deleteAccountIcon.visibility = View.GONE
            binding.deleteAccountText.visibility = View.GONE
            binding.deleteAccountDivider.divider.visibility = View.GONE
        }
    }

    /**
     * Uses the opener from AppUtils when it returns one; otherwise it opens WebviewActivity with
     * TITLE and URL extras.
     */
    private fun openTermsOfUse(activity: SettingsActivity, termsOfUseUrl: String, view: View?) {
        val externalLinkOpener = AppUtils.getLinkOpener(activity)
        if (externalLinkOpener != null) {
            externalLinkOpener.a(activity, Uri.parse(termsOfUseUrl))
        } else {
            val intent = Intent(activity, WebviewActivity::class.java)
            // The title comes from getString directly, unlike the row labels, which go through
            // getLocalizedString.
            intent.putExtra("TITLE", activity.getString(R.string.termsofuse))
            intent.putExtra("URL", termsOfUseUrl)
            activity.startActivity(intent)
        }
    }

    /**
     * Same flow as openTermsOfUse, but for the privacy policy URL and title.
     */
    private fun openPrivacyPolicy(activity: SettingsActivity, privacyPolicyUrl: String, view: View?) {
        val externalLinkOpener = AppUtils.getLinkOpener(activity)
        if (externalLinkOpener != null) {
            externalLinkOpener.a(activity, Uri.parse(privacyPolicyUrl))
        } else {
            val intent = Intent(activity, WebviewActivity::class.java)
            intent.putExtra("TITLE", activity.getString(R.string.privacypolicy))
            intent.putExtra("URL", privacyPolicyUrl)
            activity.startActivity(intent)
        }
    }

    private fun openBlockedAccounts(activity: SettingsActivity, view: View?) {
        activity.startActivity(Intent(activity, BlockedUsersActivity::class.java))
    }

    private fun openChangePassword(activity: SettingsActivity, view: View?) {
        activity.startActivity(Intent(activity, ChangePasswordActivity::class.java))
    }

    private fun showDeleteAccountDialog(activity: SettingsActivity, view: View?) {
        val dialog: DialogFragment
        val tag: String
        // Users with an account login get AccountDeleteDialog; everyone else gets DeleteTagDialog.
        // Each dialog is shown under its own fragment tag.
        if (ApplicationLevel.getInstance().preferences.hasAccountLogin()) {
            dialog = AccountDeleteDialog()
            tag = "account_delete"
        } else {
            dialog = DeleteTagDialog()
            tag = "delete_tag"
        }
        dialog.show(activity.supportFragmentManager, tag)
    }

    private fun setupLanguageSpinner() {
        // The picker appears only when multilanguageSupport (default true) and canChooseLang
        // (default false) are both true.
        if (sessionUtility.getBoolean("multilanguageSupport", true) &&
            sessionUtility.getBoolean("canChooseLang", false)
        ) {
            // Index 0 is a prompt label, so the languages sit at indices 1 to 10 in this order.
            // The selectedIndex numbers below depend on this order.
            val languageList = arrayListOf(
                ApplicationLevel.getInstance().getLocalizedString(R.string.change_language_label, "change_language_label"),
                english, korean, french, german, hindi, kannada, polish, portuguese, spanish, tamil
            )
            val adapter = ArrayAdapter(this, R.layout.item_language, R.id.autoCompleteItem, languageList)
            binding.languageSpinner.adapter = adapter

            val currentLocale = LocaleHelper.getLanguage(this@SettingsActivity)
            // This mutable box is shared with the listener, so a language chosen there is what
            // later selections are compared against.
            val selectedLanguage = Ref.ObjectRef<String>()
            // The default of 1 selects English. Any locale not listed below, for example "ja",
            // ends up here with English as the current name.
            var selectedIndex = 1

            // For example, locale "fr" gives french and index 3, which matches its position in
            // languageList.
            when (currentLocale) {
                "ko" -> {
                    selectedLanguage.element = korean
                    selectedIndex = 2
                }
                "fr" -> {
                    selectedLanguage.element = french
                    selectedIndex = 3
                }
                "de" -> {
                    selectedLanguage.element = german
                    selectedIndex = 4
                }
                "hi" -> {
                    selectedLanguage.element = hindi
                    selectedIndex = 5
                }
                "kn" -> {
                    selectedLanguage.element = kannada
                    selectedIndex = 6
                }
                "pl" -> {
                    selectedLanguage.element = polish
                    selectedIndex = 7
                }
                "pt" -> {
                    selectedLanguage.element = portuguese
                    selectedIndex = 8
                }
                "es" -> {
                    selectedLanguage.element = spanish
                    selectedIndex = 9
                }
                "ta" -> {
                    selectedLanguage.element = tamil
                    selectedIndex = 10
                }
                else -> {
                    selectedLanguage.element = english
                }
            }

            // The selection is set before the listener is attached. If the spinner then reports
            // this preselected item, the listener skips it because the name already equals
            // selected.
            binding.languageSpinner.setSelection(selectedIndex)
            binding.languageLayout.visibility = View.VISIBLE

            binding.languageSpinner.onItemSelectedListener = LanguageSelectionListener(languageList, selectedLanguage, this)
        } else {
            // With the picker off, setLanguage is given an empty string and the whole language row
            // is hidden.
            sessionUtility.setLanguage("")
            binding.languageLayout.visibility = View.GONE
        }
    }

    /**
     * Turns a spinner pick into a stored language code and an app restart. It updates the shared
     * Ref so the same pick is not handled twice.
     */
    private inner class LanguageSelectionListener(
        private val list: ArrayList<String>,
        private val selected: Ref.ObjectRef<String>,
        private val activity: SettingsActivity
    ) : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
            // Position 0 is the prompt and is ignored. Picking the language already held in
            // selected (compared ignoring case) does nothing.
            if (position > 0 && !list[position].equals(selected.element, true)) {
                selected.element = list[position]
                // This is the reverse of the preselection mapping; English and any unmatched name
                // fall through to "en".
                val languageCode = when (selected.element) {
                    korean -> "ko"
                    french -> "fr"
                    german -> "de"
                    hindi -> "hi"
                    kannada -> "kn"
                    polish -> "pl"
                    portuguese -> "pt"
                    spanish -> "es"
                    tamil -> "ta"
                    else -> "en"
                }
                // The code is saved to the session first and then applied to the activity's
                // locale, so both are in place before the restart.
                activity.sessionUtility.setLanguage(languageCode)
                LocaleHelper.setLocale(activity, languageCode)

                // The restart is posted to the main looper and runs after 1000 ms rather than at
                // once.
                Handler(Looper.getMainLooper()).postDelayed({
                    restartApp(activity)
                }, 1000)
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}

        // Relaunches the app in a fresh process so the new locale takes effect
        private fun restartApp(activity: SettingsActivity) {
            val intent = Intent(activity, HomeActivity::class.java)
            // CLEAR_TASK together with NEW_TASK clears the existing task, so HomeActivity becomes
            // its only activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
            activity.finish()
            Runtime.getRuntime().exit(0)
        }
    }

    /**
     * Shows progress, sends deleteProfile for the current userId and hides the progress on every
     * outcome.
     */
    fun deleteAccount() {
        CourseNavigator.showProgress(this)
        ApiClientProvider.getInstance().create(ReaderApiService::class.java)
            .deleteProfile(ApplicationLevel.getInstance().userId)
            .enqueue(object : Callback<Void> {
                // On Android, Retrofit delivers these callbacks on the main thread, so dialogs and
                // views can be touched here.
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    if (response.isSuccessful) {
                        // On success, AccountDeleteDialog is shown again under the account_delete
                        // tag. An HTTP error leaves the dialog closed and resets deletionRequested
                        // to false.
                        AccountDeleteDialog().show(supportFragmentManager, "account_delete")
                    } else {
                        AccountDeleteDialog.deletionRequested = false
                    }
                    CourseNavigator.hideProgress()
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    // A network or conversion failure also resets deletionRequested, the same as
                    // an unsuccessful response.
                    AccountDeleteDialog.deletionRequested = false
                    CourseNavigator.hideProgress()
                }
            })
    }
}
