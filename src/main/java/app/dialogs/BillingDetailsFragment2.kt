/*
 * Collects the billing name, email and phone, plus a GST state when the session currency is INR,
 * and fills in and locks any field the session already knows. Every field's text watcher calls
 * updateContinueButton, which turns the host activity's pay button on or off. validateInputs
 * checks the fields in order and shows an alert for the first bad one. submitBilling copies the
 * form into the host activity, the cached userInfo JSON and updatedUserData. Logged-in users then
 * get a profile post through UpdateProfileTask, which starts checkout only on HTTP 200, while
 * guests start checkout at once.
 */
package app.dialogs

import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import api.client.ApiClient
import api.client.ApiResponse
import app.bindings.BillingDetailsBinding
import com.galridex.applicationlevel.ApplicationLevel
import app.common.AppUtils
import app.common.CourseNavigator
import app.common.SessionUtility
import com.galridex.reader.activity.OrderDetailsActivity
import com.spbmacademy.courses.R
import java.util.HashMap
import org.json.JSONObject

/**
 * Must be hosted by OrderDetailsActivity, because several methods cast activity to it and would
 * throw ClassCastException under any other host.
 */
class BillingDetailsFragment2 : Fragment() {

    companion object {
        /**
         * Attaches an empty argument bundle, since the fragment reads no arguments.
         */
        fun newInstance(): BillingDetailsFragment2 {
            return BillingDetailsFragment2()
                .also {
                    it.arguments = Bundle()
                }
        }
    }

    /**
     * Assigned in onCreateView, so it is usable only from onViewCreated onward.
     */
    lateinit var binding: BillingDetailsBinding
    private lateinit var sessionUtility: SessionUtility

    private var currency: String? = null
    private val TAG = "BillingDetailsFragment"
    /**
     * Holds only the fields that the profile post sends as its single "userData" parameter, and
     * each put overwrites the earlier value for that key.
     */
    private val updatedUserData = JSONObject()
    /**
     * Null for guests, so every userInfo?.put below does nothing for them.
     */
    private var userInfo: JSONObject? = null // Will only be available for logged in user

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_billing_details_checkout_v2, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as OrderDetailsActivity).binding.progressBar.visibility = View.GONE

        sessionUtility = SessionUtility.getInstance(requireActivity())
        // The currency code decides whether the GST state section is shown in setupStateField.
        currency = sessionUtility.getCurrencyCode()

        if (sessionUtility.isLoggedIn()) {
            userInfo = JSONObject(sessionUtility.getUserInfoJson())
        }

        // The watchers attached in these setups fire while prefilled text is set, before all
        // fields and the state visibility are ready. The final updateContinueButton call therefore
        // works out the button from the finished form.
        setupNameField()
        setupEmailField()
        setupStateField()
        setupPhoneField()

        updateContinueButton()
    }

    /**
     * Added to the dropdown at position 1 by setupStateField and treated as a valid choice by
     * findStateIndex.
     */
    private var defaultState = "Outside India"
    /**
     * Returns the index of a case-insensitive match in the raw state_list resource, 1 for
     * defaultState, or 0 when nothing matches. A match on the resource's first entry also returns
     * 0, so validateInputs rejects both unknown text and that entry.
     */
    private fun findStateIndex(state: String): Int {

        val stateList = resources.getStringArray(R.array.state_list)

        // defaultState is inserted into the dropdown separately, so it is matched here before the
        // resource is scanned.
        if (state == defaultState) return 1

        stateList.forEachIndexed { index, s ->
            if (s.equals(state, true)) {
                return index
            }
        }

        return 0

    }

    private fun setupEmailField() {

        binding.edtEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, j: Int, k: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, j: Int, k: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                updateContinueButton()
            }
        })

        // getLocalizedString gets the resource id and a key string, which mirrors the resource
        // name.
        binding.edtEmail.hint = ApplicationLevel.getInstance().getLocalizedString(R.string.enter_email, "enter_email")

        val sessionEmail = sessionUtility.getEmail()

        // A stored session email is shown read-only so the billing email matches the account.
        if (!sessionEmail.isNullOrEmpty()) {

            binding.edtEmail.setText(sessionEmail)
            binding.edtEmail.isEnabled = false

        }


    }

    private fun setupNameField() {

        binding.edtName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, j: Int, k: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, j: Int, k: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                updateContinueButton()
            }
        })

        binding.edtName.hint = ApplicationLevel.getInstance().getLocalizedString(R.string.enter_name, "enter_name")

        // The name is read from the session trait "fname", the same key saveCheckoutDetails writes
        // back.
        val sessionName = sessionUtility.getTraitString("fname")
        // Setting logged in user name
        if (!sessionName.isNullOrEmpty()) {
            binding.edtName.setText(sessionName)
            binding.edtName.isEnabled = false
        }

    }

    private fun setupPhoneField() {

        // Linking the number field lets the picker treat its text as the carrier number for the
        // chosen country. The default country comes from AppUtils.getCountryCode.
        binding.countryCodePicker.registerCarrierNumberEditText(binding.edtPhoneNumber)
        binding.countryCodePicker.setDefaultCountryUsingNameCodeAndApply(AppUtils.getCountryCode(requireActivity()))

        binding.edtPhoneNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, j: Int, k: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, j: Int, k: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                updateContinueButton()
            }

        })

        val sessionPhone = sessionUtility.getTraitString("phone")

        // Retrieving country code from current selected code
        val countryCode = binding.countryCodePicker.selectedCountryCodeWithPlus

        if (sessionPhone.isNotEmpty()) {

            var populatedPhoneNumber = sessionPhone

            // Drops the picker's dial prefix so it is not shown twice. With "+91" selected, a
            // stored "+919876543210" becomes "9876543210".
            if (sessionPhone.startsWith(countryCode)) {
                populatedPhoneNumber = sessionPhone.replace(countryCode, "")
            }

            binding.edtPhoneNumber.hint = ApplicationLevel.getInstance().getLocalizedString(R.string.enter_phone_number, "enter_phone_number")

            binding.edtPhoneNumber.setText(populatedPhoneNumber)
            binding.edtPhoneNumber.isEnabled = false
            // The picker is locked together with the number so a locked number cannot be paired
            // with another prefix.
            binding.countryCodePicker.isEnabled = false

        }

    }

    private fun setupStateField() {

        // The state is asked for only with INR. In other cases the section stays hidden and no
        // adapter is set, and the visibility checks in updateContinueButton and validateInputs
        // skip the state rules.
        if (currency == "INR") {
            binding.gstStateLayout.visibility = View.VISIBLE
        } else {
            binding.gstStateLayout.visibility = View.GONE
            return
        }

        val stateArray = ArrayList<String>()

        stateArray.addAll(resources.getStringArray(R.array.state_list))
        // A state_list of [A, B, C] becomes [A, Outside India, B, C] in the dropdown.
        stateArray.add(1, defaultState)

        val adapter = ArrayAdapter(requireActivity(), R.layout.item_field_list_item, stateArray.toTypedArray<String?>())

        binding.stateActv?.setAdapter(adapter)

        binding.stateActv.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, j: Int, k: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, j: Int, k: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                updateContinueButton()
            }
        })

        // Preselecting the first state of the list
        binding.stateActv.setText(stateArray[0], false)

        // Setting state of logged in users
        if (userInfo?.has("gstState") == true) {
            val sessionState = userInfo?.getString("gstState")
            if (!sessionState.isNullOrEmpty()) {
                binding.stateActv.setText(userInfo!!.getString("gstState"))
                binding.stateActv.isEnabled = false
            }

        }


    }

    private fun saveCheckoutDetails() {

        // The number is stored with its dial prefix, for example "+91" + "9876543210" gives
        // "+919876543210".
        val phoneNumber = binding.countryCodePicker.selectedCountryCodeWithPlus + binding.edtPhoneNumber.text

        (requireActivity() as OrderDetailsActivity).userPhone = phoneNumber
        userInfo?.put("phone", phoneNumber)
        updatedUserData.put("phone", phoneNumber)

        userInfo?.put("fname", binding.edtName.text.toString())
        updatedUserData.put("fname", binding.edtName.text.toString())

        (requireActivity() as OrderDetailsActivity).userName = binding.edtName.text.toString()
        (requireActivity() as OrderDetailsActivity).userEmail = binding.edtEmail.text.toString()

        (requireActivity() as OrderDetailsActivity).gstState = binding.stateActv.text.toString()

        // Read back from the activity, which was just set from the state field; an empty value
        // leaves "gstState" out of both JSON objects.
        val gstState = (requireActivity() as OrderDetailsActivity).gstState
        if (!gstState.isNullOrEmpty()) {
            updatedUserData.put("gstState", (requireActivity() as OrderDetailsActivity).gstState)
            userInfo?.put("gstState", (requireActivity() as OrderDetailsActivity).gstState)
        }

        // Sent with every profile post along with the billing fields.
        updatedUserData.put("checkout", true)

    }

    /**
     * For logged-in users, navigation waits for the profile post; guests start checkout at once.
     */
    fun submitBilling() {

        saveCheckoutDetails()

        // User details need to save with profile api. Navigation forward will be driven from the completion of this task
        if (sessionUtility.isLoggedIn()) {

            // The session copy of the user JSON is overwritten with the edited userInfo before the
            // server answers.
            sessionUtility.saveUserJson(userInfo.toString())

            UpdateProfileTask().execute()

        } else { // For guest users nothing needs to be saved, can be continued further

            (requireActivity() as OrderDetailsActivity).startCheckout()

        }


    }

    /**
     * An inner class, so it can read the fragment's bindings, updatedUserData and activity.
     */
    inner class UpdateProfileTask : AsyncTask<Void, Void, String>() {

        /**
         * Starts with a default status, so a post that throws still leaves a response whose status
         * decides the result.
         */
        private var response: ApiResponse? = ApiResponse("", AppUtils.DEFAULT_STATUS)

        override fun doInBackground(vararg voids: Void): String {

            try {

                val urlParams = HashMap<String, String?>()

                // Refills updatedUserData from the current field values before it is serialized.
                saveCheckoutDetails()

                urlParams["userData"] = updatedUserData.toString()

                // The profile endpoint path is built from the current user id.
                response = ApiClient.post("/users/" + ApplicationLevel.getInstance().getUserId() + "/profile", urlParams)

                Log.d(TAG, "UpdateUserProfile: " + response?.statusCode?.toString() + " : " + response?.body)


            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Returns "true" only for HTTP 200, and onPostExecute compares against that string.
            return if (response!!.statusCode == 200) "true" else "false"

        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)

            // The progress indicator is hidden whatever the result, but checkout starts only on
            // "true".
            CourseNavigator.hideProgress()

            if (result == "true") {

                (activity as OrderDetailsActivity).startCheckout()

            }


        }
    }

    /**
     * With the state section shown, an empty name, phone or state disables the pay button and
     * returns, and a full form enables it. With the section hidden, an empty name or phone returns
     * without touching the button, and a full form enables it. The email is not checked here;
     * validateInputs checks it.
     */
    fun updateContinueButton() {

        if (binding.gstStateLayout.visibility == View.VISIBLE) {

            if (binding.edtName.text.toString().isEmpty() || binding.edtPhoneNumber.text.toString().isEmpty() || binding.edtPhoneNumber.text.toString().isEmpty()) {
                (activity as OrderDetailsActivity).setPayButtonEnabled(false)
                return
            }

            if (binding.stateActv.text.toString().isEmpty()) {
                (activity as OrderDetailsActivity).setPayButtonEnabled(false)
                return
            }

        } else {

            if (binding.edtName.text.toString().isEmpty() || binding.edtPhoneNumber.text.toString().isEmpty() || binding.edtPhoneNumber.text.toString().isEmpty()) {
                return
            }

        }


        (activity as OrderDetailsActivity).setPayButtonEnabled(true)

    }

    /**
     * Checks email format, then a phone that is not blank, then a known state when the section is
     * shown. The first failure shows a localized alert and returns false. For example, typed text
     * that matches no state gives index 0 and fails the state check.
     */
    fun validateInputs(): Boolean {

        if (!AppUtils.isValidEmail(binding.edtEmail.text.toString())) {

            AppUtils.showAlert(requireActivity(), ApplicationLevel.getInstance().getLocalizedString(R.string.error, "error"), ApplicationLevel.getInstance().getLocalizedString(R.string.valid_email_id_alert, "valid_email_id_alert"))

            return false

        } else if (binding.edtPhoneNumber.text.toString().trim { it <= ' ' }.isEmpty()) {

            AppUtils.showAlert(requireActivity(), ApplicationLevel.getInstance().getLocalizedString(R.string.error, "error"), ApplicationLevel.getInstance().getLocalizedString(R.string.valid_phone_number_alert, "valid_phone_number_alert"))

            return false

        } else if (binding.gstStateLayout.visibility == View.VISIBLE &&
                (binding.stateActv.text.toString().isEmpty() || findStateIndex(binding.stateActv.text.toString()) == 0)) {

            AppUtils.showAlert(requireActivity(), ApplicationLevel.getInstance().getLocalizedString(R.string.error, "error"), ApplicationLevel.getInstance().getLocalizedString(R.string.valid_state_alert, "valid_state_alert"))

            return false

        }

        return true
    }
}
