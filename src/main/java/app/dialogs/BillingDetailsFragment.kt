/*
 * Collects billing and profile details before checkout and then hands control to the hosting
 * BillingDetailsActivity to start payment. onViewCreated first reads the saved user JSON and the
 * gateway settings. It then builds form rows into llMain: a name, email and phone field are
 * inserted ahead of the visible profile fields from the activity, and a GST state dropdown is
 * shown only for INR orders. Each generated row writes its current value into updateUserObj, the
 * one map that validateForm checks and that submit merges back into the stored user JSON. Error
 * views are found by a tag of tagPrefix plus the field key, and image fields go through a picker,
 * a crop result, a downscale and a background upload.
 */
package app.dialogs

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.descendants
import androidx.databinding.DataBindingUtil
import app.bindings.DateFieldBinding
import app.bindings.FileFieldBinding
import app.bindings.FragmentBillingDetailsBinding
import app.bindings.ListFieldBinding
import app.bindings.PhoneFieldBinding
import app.bindings.RadioFieldBinding
import app.bindings.TextFieldBinding
import app.common.AppUtils
import app.common.GstUtils
import app.common.ImageLoader
import app.common.PriceFormatter
import app.common.Analytics2
import app.config.ApiService
import app.config.DisplayUtils
import app.events.AppBootstrap
import app.fragments.BaseFragment
import app.models.UserProfileField
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rilixtech.widget.countrycodepicker.CountryCodePicker
import com.galridex.reader.activity.BillingDetailsActivity
import com.spbmacademy.courses.R
import java.text.SimpleDateFormat
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import api.client.ApiClient

class BillingDetailsFragment: BaseFragment() {
    private val logTag = "BillingDetailsFragment"
    private lateinit var binding: FragmentBillingDetailsBinding
    private lateinit var billingActivity: BillingDetailsActivity
    /**
     * Pending values keyed by field key. They are seeded from saved data while rows are built,
     * kept current by each row's listener, checked by validateForm and merged into userJson by
     * saveUserObjToPrefs.
     */
    private var updateUserObj = JSONObject()
    /**
     * Parsed saved user profile, set in loadUserData. It is the source of prefilled values and
     * stays null until that runs.
     */
    private var userJson: JSONObject? = null
    /**
     * Key of the most recently built file field. Each addFileField call overwrites it, and the
     * upload result is stored under whatever key it holds when the upload finishes.
     */
    private var currentFieldKey: String? = null
    /**
     * Error views get the tag tagPrefix + field key, so validateForm can hide them all by prefix
     * and show one by exact tag.
     */
    private var tagPrefix = "tag_"
    /**
     * True when the activity supplied at least one visible profile field before the name, email
     * and phone fields were inserted; it is passed to analytics.
     */
    private var hasExistingFields = false
    /**
     * Set in loadUserData for the listed gateways or for a subscription payment.
     */
    private var pgEnabled = false
    /**
     * When true, the phone row and validatePhoneField apply the length rule for numbers with or
     * without the +91 prefix.
     */
    private var enforceIndianPhoneLength = false

    /**
     * Views of the last file row built. handleCropResult loads the cropped image into
     * uploadImageView and hides uploadPlaceholder.
     */
    private var uploadImageView: AppCompatImageView? = null
    private var uploadPlaceholder: AppCompatTextView? = null

    /**
     * Set by addPhoneField and read by setupPhoneCountryCode and validatePhoneField. Both stay
     * null until a phone row is built.
     */
    private var phoneEditText: AppCompatEditText? = null
    private var countryCodePicker: CountryCodePicker? = null

    companion object {
        fun newInstance() = BillingDetailsFragment().apply {
            arguments = Bundle()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_billing_details, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws if the fragment is hosted by any other activity. Every later step reads
        // gateway, fields and cart data from this activity.
        billingActivity = requireActivity() as BillingDetailsActivity

        // The order matters: userJson and enforceIndianPhoneLength must be set before buildFields
        // reads them while prefilling and configuring rows.
        loadUserData()
        setupGstUI()
        buildFields()
        setupButtons()
    }

    private fun loadUserData() {
        userJson = JSONObject(sessionUtility.userInfoJson)
        val pg = billingActivity.paymentGateway ?: ""
        // Enables the gateway flag when the gateway name occurs in the comma-separated list.
        // Failing that, a subscription payment also enables it.
        if ("payumoney,payubiz,traknpay,sslcommerz,shurjopay".contains(pg)) {
            pgEnabled = true
        } else if (billingActivity.isPayWithSubscription()) {
            if (!pgEnabled) {
                pgEnabled = true
            }
        }

        // Some builds require 10-digit Indian phone numbers
        if (getResources().getString(R.string.packageName).contains("vidyalankar")) {
            enforceIndianPhoneLength = true
        }

        // The payment gateway note is shown only for subscription payments and hidden otherwise.
        if (billingActivity.isPayWithSubscription()) {
            binding.tvPgNote.visibility = View.VISIBLE
        } else {
            binding.tvPgNote.visibility = View.GONE
        }
    }

    private fun setupGstUI() {
        Log.d(logTag, "setGstUI: ${sessionUtility.isFeatureEnabled("invoiceUserGSTSupport")}")
        // The whole GST block is shown only when the invoiceUserGSTSupport feature is on.
        // validateGstFields checks the same flag before reading these inputs.
        if (sessionUtility.isFeatureEnabled("invoiceUserGSTSupport")) {
            binding.gstContainer.visibility = View.VISIBLE

            // The checkbox toggles the GSTIN, company name and address inputs. Checking it also
            // scrolls down so the newly shown inputs are in view.
            binding.cbGst.setOnClickListener { v ->
                if ((v as CheckBox).isChecked) {
                    binding.gstFields.visibility = View.VISIBLE
                    // post defers the scroll until after the layout pass that makes gstFields
                    // visible, so fullScroll measures the taller content.
                    binding.scrollView.post { scrollToBottom() }
                } else {
                    binding.gstFields.visibility = View.GONE
                }
            }

            // The organisation's checkout message replaces the default hint only when it is
            // non-empty.
            val msgOnCheckout = sessionUtility.getOrgString("msgOnCheckout")
            if (msgOnCheckout.isNotEmpty()) {
                binding.tvGstHint.text = msgOnCheckout
            }

            // Each GST input outlines its own card while focused, using setFocusStroke.
            binding.edtGstin.setOnFocusChangeListener { v, hasFocus ->
                setFocusStroke(binding.cardGstin, hasFocus)
            }

            binding.edtCompanyAddress.setOnFocusChangeListener { v, hasFocus ->
                setFocusStroke(binding.cardAddress, hasFocus)
            }

            binding.edtCompanyName.setOnFocusChangeListener { v, hasFocus ->
                setFocusStroke(binding.cardCompany, hasFocus)
            }
        } else {
            binding.gstContainer.visibility = View.GONE
        }
    }

    private fun scrollToBottom() {
        binding.scrollView.fullScroll(View.FOCUS_DOWN)
    }

    /**
     * The stroke is the primary colour while focused and the neutral colour otherwise. The text
     * and phone rows apply the same rule inline.
     */
    private fun setFocusStroke(card: MaterialCardView, hasFocus: Boolean) {
        card.strokeColor = ContextCompat.getColor(
            billingActivity,
            if (hasFocus) us.zoom.videomeetings.R.color.colorPrimary else R.color.colorNeutral95
        )
    }

    private fun setupButtons() {
        // Submit runs only when validateForm returns true. Cancel finishes the activity without
        // saving anything.
        binding.btnSubmit.setOnClickListener { v -> if (validateForm()) submit() }
        binding.btnCancel.setOnClickListener { v -> billingActivity.finish() }
    }

    private fun buildFields() {
        // Computed before the name, email and phone fields are inserted, so it reflects only the
        // fields the activity supplied.
        hasExistingFields = !billingActivity.profileFields?.fields?.filter { it.visible == true }.isNullOrEmpty()

        // Both email and name are inserted at index 0, so the list becomes [name, email, ...].
        // ensurePhoneField then inserts phone at index 2, after them.
        addEmailField()
        addNameField()
        // The GST state field never enters the profile field list. It uses the fixed
        // suggestionField in the layout.
        addGstStateField()
        ensurePhoneField()

        // Iterates the visible fields, including the inserted ones. Required fields get "*"
        // appended to the shared field object's label before any row reads it.
        billingActivity.profileFields?.fields?.filter { it.visible == true }?.forEach { field ->
            if (field.required == true) {
                field.label += "*"
            }

            addDivider()

            // Text, number and email fields share one builder that chooses between a phone row and
            // a text row. A field of any other type gets only a divider and no row.
            when (field.type) {
                "text" -> addPhoneOrText(field)
                "date" -> addDateField(field)
                "list" -> addListField(field)
                "number" -> addPhoneOrText(field)
                "email" -> addPhoneOrText(field)
                "radio" -> addRadioField(field)
                "file" -> addFileField(field)
            }
        }
    }

    private fun addPhoneOrText(field: UserProfileField) {
        // A key of "phone" in any letter case gets the phone row with country picker; all other
        // keys get a plain text row.
        if (field.key.equals("phone", ignoreCase = true)) {
            addPhoneField(field)
        } else {
            addTextField(field)
        }
    }

    private fun addDivider() {
        // A 24dp spacer is added before every field row.
        val height = PriceFormatter.dpToPx(24)
        val divider = View(billingActivity)
        divider.layoutParams = LinearLayoutCompat.LayoutParams(
            LinearLayoutCompat.LayoutParams.MATCH_PARENT,
            height
        )
        binding.llMain.addView(divider)
    }

    private fun addDateField(field: UserProfileField) {
        val dateBinding = DateFieldBinding.inflate(layoutInflater)
        dateBinding.label.text = field.label
        dateBinding.label.setTextColor(ContextCompat.getColor(billingActivity, R.color.colorNeutral10))
        dateBinding.card.strokeColor = ContextCompat.getColor(billingActivity, R.color.colorNeutral95)
        dateBinding.card.strokeWidth = DisplayUtils.dpToPx(1.0f).toInt()
        dateBinding.errorText.tag = tagPrefix + field.key

        // A non-empty saved value is shown and seeded into updateUserObj. Only then is the input
        // locked by field.enabled, which defaults to enabled; with no saved value the input stays
        // enabled.
        val userValue = if (userJson != null) userJson!!.optString(field.key, "") else null
        if (!userValue.isNullOrEmpty()) {
            dateBinding.input.setText(userValue)
            updateUserObj.put(field.key, userValue)
            dateBinding.input.isEnabled = field.enabled ?: true
        }

        binding.llMain.addView(dateBinding.root)

        // Each click builds a new picker that starts on today's date in UTC.
        dateBinding.input.setOnClickListener { v ->
            val picker = MaterialDatePicker.Builder.datePicker()
                .setTitleText("Select date")
                .setSelection(MaterialDatePicker.todayInUtcMilliseconds())
                .build()

            picker.show(billingActivity.supportFragmentManager, "tag")

            picker.addOnPositiveButtonClickListener { selection ->
                val date = SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(selection)
                dateBinding.input.setText(date)
                updateUserObj.put(field.key, date)
                dateBinding.errorText.visibility = View.GONE
            }
        }
    }

    // region Email Field
    private fun addEmailField() {
        // Synthetic required email row, prefilled from the session email.
        val emailField = UserProfileField().apply {
            key = "userEmail"
            type = "email"
            visible = true
            value = sessionUtility.email
            required = true
            label = getString(R.string.email)
        }
        // Seeded up front so the required-field check passes even if the row is never edited.
        updateUserObj.put("userEmail", sessionUtility.email)

        // A null or empty list is replaced with a new one. If profileFields itself is null,
        // nothing is inserted and no email row is built.
        if (billingActivity.profileFields?.fields.isNullOrEmpty()) {
            billingActivity.profileFields?.fields = ArrayList()
        }
        billingActivity.profileFields?.fields?.add(0, emailField)
    }
    // endregion

    private fun addTextField(field: UserProfileField) {
        val textBinding = TextFieldBinding.inflate(layoutInflater)
        textBinding.errorText.tag = tagPrefix + field.key
        textBinding.label.text = field.label
        // The label already carries "*" for required fields, so the hint repeats it, for example
        // "Enter Your Name*".
        textBinding.input.hint = "Enter " + field.label
        // field.value holds the session value for the email and name rows; a saved value from
        // userJson overrides it below.
        textBinding.input.setText(field.value)

        when {
            field.type == "number" -> textBinding.input.inputType = InputType.TYPE_CLASS_NUMBER
            field.type == "email" -> textBinding.input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            else -> textBinding.input.inputType = InputType.TYPE_CLASS_TEXT
        }

        val userValue = if (userJson != null) userJson!!.optString(field.key, "") else null
        if (!userValue.isNullOrEmpty()) {
            textBinding.input.setText(userValue)
            updateUserObj.put(field.key, userValue)
            textBinding.input.isEnabled = field.enabled ?: true
        }

        // The email row is always read-only, whatever field.enabled says.
        if (field.key == "userEmail") {
            textBinding.input.isEnabled = false
        }

        textBinding.input.setOnFocusChangeListener { v, hasFocus ->
            textBinding.card.strokeColor = ContextCompat.getColor(
                billingActivity,
                if (hasFocus) us.zoom.videomeetings.R.color.colorPrimary else R.color.colorNeutral95
            )
        }

        binding.llMain.addView(textBinding.root)

        // Attached after the prefill setText calls, so prefilling fires no callback. Every later
        // edit is stored, including an empty string, which validateForm treats as missing; the
        // error view is hidden only once the text is non-empty.
        textBinding.input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateUserObj.put(field.key, textBinding.input.text.toString())
                if (textBinding.input.text.isNullOrEmpty().not()) {
                    textBinding.errorText.visibility = View.GONE
                }
            }
        })
    }

    // region Phone Field
    private fun addPhoneField(field: UserProfileField) {
        val phoneBinding = PhoneFieldBinding.inflate(layoutInflater)
        // Kept in fields so validatePhoneField and setupPhoneCountryCode can reach this row's
        // input and picker.
        phoneEditText = phoneBinding.input
        countryCodePicker = phoneBinding.countryCode

        binding.llMain.addView(phoneBinding.root)

        phoneBinding.label.text = field.label
        phoneBinding.label.setTextColor(ContextCompat.getColor(billingActivity, R.color.colorNeutral10))
        phoneBinding.card.strokeColor = ContextCompat.getColor(billingActivity, R.color.colorNeutral95)
        phoneBinding.errorText.tag = tagPrefix + field.key
        phoneBinding.card.strokeWidth = DisplayUtils.dpToPx(1.0f).toInt()

        if (enforceIndianPhoneLength) {
            // Applied only when the 10-digit rule is on.
            phoneBinding.input.setMaxEms(10)
        }

        phoneBinding.input.setOnFocusChangeListener { v, hasFocus ->
            phoneBinding.card.strokeColor = ContextCompat.getColor(
                billingActivity,
                if (hasFocus) us.zoom.videomeetings.R.color.colorPrimary else R.color.colorNeutral95
            )
        }

        // A non-empty number is stored as country code plus number with spaces removed, and
        // phoneVerified is reset to false because the number changed. For example, "+91" and
        // "98765 43210" give "+919876543210". An empty input stores "", which validation reports
        // as missing.
        phoneBinding.input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val phoneNumber = phoneBinding.input.text.toString()
                if (phoneNumber.isNotEmpty()) {
                    phoneBinding.errorText.visibility = View.GONE
                    val fullNumber = phoneBinding.countryCode.selectedCountryCodeWithPlus + phoneNumber
                    updateUserObj.put(field.key, fullNumber.replace(" ", ""))
                    updateUserObj.put("phoneVerified", false)
                } else {
                    updateUserObj.put(field.key, "")
                }
            }
        })

        // Runs after the watcher is attached, so the prefill's setText passes through the watcher
        // as well.
        setupPhoneCountryCode()
    }

    private fun ensurePhoneField() {
        // Only visible fields count. A hidden phone field still gets a visible phone row inserted.
        val phoneField = billingActivity.profileFields?.fields?.filter { it.visible == true }?.find { it.key == "phone" }
        if (phoneField == null) {
            val newField = UserProfileField().apply {
                key = "phone"
                type = "number"
                visible = true
                required = true
                label = getString(R.string.mobile)
            }
            if (billingActivity.profileFields?.fields.isNullOrEmpty()) {
                billingActivity.profileFields?.fields = ArrayList()
            }
            // Index 2 is valid because name and email were inserted first. For example, [name,
            // email, city] becomes [name, email, phone, city].
            billingActivity.profileFields?.fields?.add(2, newField)
        }
    }
    // endregion

    private fun addListField(field: UserProfileField) {
        val listBinding = ListFieldBinding.inflate(layoutInflater)
        binding.llMain.addView(listBinding.root)
        listBinding.errorText.tag = tagPrefix + field.key

        // The label, when present, is the first item and acts as a placeholder entry.
        val items = ArrayList<String>()
        if (field.label != null) items.add(field.label!!)

        // With null or empty options, the dropdown falls back to the country list.
        if (field.options.isNullOrEmpty()) {
            items.addAll(resources.getStringArray(R.array.countries))
        } else if (field.options != null) {
            items.addAll(field.options!!)
        }

        val adapter = ArrayAdapter(billingActivity, R.layout.item_field_list_item, items.toTypedArray())
        listBinding.input.setAdapter(adapter)
        // Shows the first item, which is the label if there is one. The false argument sets the
        // text without filtering the dropdown.
        listBinding.input.setText(items[0], false)

        val userValue = if (userJson != null) userJson!!.optString(field.key, "") else null
        if (!userValue.isNullOrEmpty()) {
            listBinding.input.setText(userValue, false)
            updateUserObj.put(field.key, userValue)
            listBinding.input.isEnabled = field.enabled ?: true
        }

        listBinding.input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Text equal to the label is the placeholder and is not stored as a value.
                if (listBinding.input.text.toString() != field.label) {
                    updateUserObj.put(field.key, listBinding.input.text.toString())
                }
                if (listBinding.input.text.isNullOrEmpty().not()) {
                    listBinding.errorText.visibility = View.GONE
                }
            }
        })
    }

    // region Name Field
    private fun addNameField() {
        val nameField = UserProfileField().apply {
            key = "fname"
            type = "text"
            visible = true
            required = true
            label = getString(R.string.your_name)
            // Prefilled from the session's fname trait and seeded into updateUserObj so an
            // unedited name still counts as present.
            value = sessionUtility.getTraitString("fname")
        }
        updateUserObj.put("fname", sessionUtility.getTraitString("fname"))

        if (billingActivity.profileFields?.fields.isNullOrEmpty()) {
            billingActivity.profileFields?.fields = ArrayList()
        }
        // Inserted at index 0, ahead of the email field that addEmailField already placed there.
        billingActivity.profileFields?.fields?.add(0, nameField)
    }
    // endregion

    // region File / Image Field
    private fun addFileField(field: UserProfileField) {
        currentFieldKey = field.key

        val fileBinding = FileFieldBinding.inflate(layoutInflater)
        fileBinding.card.setCardBackgroundColor(ContextCompat.getColor(billingActivity, R.color.colorNeutral95))
        // The placeholder carries the error tag, so validateForm hides it before checking and
        // shows it again when no file value is present.
        fileBinding.placeholder.tag = tagPrefix + field.key
        fileBinding.iconView.setImageResource(R.drawable.ic_add_image_billing)
        fileBinding.label.text = field.label
        fileBinding.label.setTextColor(ContextCompat.getColor(billingActivity, R.color.colorNeutral10))

        binding.llMain.addView(fileBinding.root)

        val savedFileName = userJson?.optString(field.key, "")
        if (!savedFileName.isNullOrEmpty()) {
            // Unlike the other rows, the default here is false, so a saved image locks the card
            // unless the field is explicitly enabled. With no saved file, the card stays
            // clickable.
            fileBinding.card.isEnabled = field.enabled ?: false
            // The auth parameter is joined with "&" when the saved name already has a "?v=" query,
            // and with "?" otherwise. For example, "a.png" becomes "a.png?authToken=" and
            // "a.png?v=2" becomes "a.png?v=2&authToken=".
            var imageUrl = if (savedFileName.contains("?v=")) {
                "$savedFileName&authToken="
            } else {
                "$savedFileName?authToken="
            }
            // Prefixes the profile image path and appends the session micro token, user id and
            // organisation id to build the image request.
            imageUrl = "https://academy.example/readerapi/profile/images/" + imageUrl +
                "${app.getSessionMicroToken()}&userId=${app.getUserId()}&orgId=${app.getOrganisationId()}&mobile=mobile"
            Log.d(logTag, "addUploadImageField: $savedFileName")
            ImageLoader.load(fileBinding.uploadImageView, imageUrl)
            // The saved name counts as the field value, so a required image need not be uploaded
            // again.
            updateUserObj.put(field.key, savedFileName)
        }

        // Only the last file row's views are tracked. With several file rows, results always land
        // in the last one.
        uploadImageView = fileBinding.uploadImageView
        uploadPlaceholder = fileBinding.placeholder

        fileBinding.card.setOnClickListener { v -> showImagePicker(v) }
    }

    private fun showImagePicker(v: View) {
        // Choosing item 0 requests the camera and any other item requests the gallery.
        // ImageLoader.pickImage receives the activity and the chosen request code.
        val options = arrayOf("Camera", "Gallery")
        MaterialAlertDialogBuilder(billingActivity, R.style.ThemeMaterialDialog)
            .setTitle("Select from")
            .setItems(options) { dialog: DialogInterface, which: Int ->
                val requestCode = if (which == 0) ImageLoader.cameraRequestCode else ImageLoader.galleryRequestCode
                ImageLoader.pickImage(billingActivity, requestCode)
            }
            .show()
    }

    /**
     * Registered in a property initializer, during construction and before the fragment is
     * created, which registerForActivityResult requires. It is public so that code outside the
     * fragment can launch it.
     */
    val cropLauncher: ActivityResultLauncher<CropImageContractOptions> = registerForActivityResult(
        CropImageContract()
    ) { result ->
        onCropResult(result)
    }

    private fun onCropResult(result: CropImageView.CropResult) {
        // A failed crop is only logged and leaves the form unchanged.
        if (result.isSuccessful) {
            handleCropResult(result)
        } else {
            Log.d(logTag, "Crop Error: ${result.error}")
        }
    }

    private fun handleCropResult(result: CropImageView.CropResult) {
        // A null content URI ends handling silently.
        val uri = result.uriContent ?: return
        Log.d(logTag, "onActivityResult: $uri")

        val filePath = ImageLoader.getPathFromUri(billingActivity, uri)
        Log.d(logTag, "onActivityResult: $filePath")

        // The preview loads and the placeholder hides even when the path is null, before any
        // upload is attempted.
        ImageLoader.load(uploadImageView, filePath)
        uploadPlaceholder?.visibility = View.GONE

        var fileName: String? = null
        var bitmap: Bitmap? = null

        if (!filePath.isNullOrEmpty()) {
            // The file name is the text after the last slash; for example, "/data/x/crop.png"
            // gives "crop.png".
            fileName = filePath.substring(filePath.lastIndexOf("/") + 1)

            // Two-pass decode: the first pass reads only the bounds, and the second decodes with a
            // sample size aimed at 120x120 and capped at 8. For example, a computed 16 becomes 8,
            // while 4 stays 4.
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(filePath, options)
            val sampleSize = AppUtils.calculateInSampleSize(options, 120, 120)
            options.inSampleSize = if (sampleSize > 8) 8 else sampleSize
            options.inJustDecodeBounds = false
            bitmap = BitmapFactory.decodeFile(filePath, options)
        }

        billingActivity.contentResolver.getType(ImageLoader.getCameraUri()!!)

        // The upload happens only when decoding produced a bitmap and both a file name and a
        // current field key exist. It is sent as "image/png" with compression quality 100.
        if (bitmap != null && !fileName.isNullOrEmpty()) {
            if (!currentFieldKey.isNullOrEmpty()) {
                uploadFile(currentFieldKey!!, fileName, "image/png", AppUtils.compressBitmap(bitmap, 100))
            }
        }
    }
    // endregion

    private fun addRadioField(field: UserProfileField) {
        val radioBinding = RadioFieldBinding.inflate(layoutInflater)
        radioBinding.label.text = field.label
        radioBinding.label.setTextColor(ContextCompat.getColor(billingActivity, R.color.colorNeutral10))
        radioBinding.errorText.tag = tagPrefix + field.key

        // The saved value decides which option starts checked and whether the options are locked.
        val userValue = if (userJson != null) userJson!!.optString(field.key, "") else null

        if (field.options != null) {
            for (item in field.options!!) {
                val radioButton = layoutInflater.inflate(
                    R.layout.item_field_radio_button_billing_details,
                    null
                ) as AppCompatRadioButton

                radioButton.setTextColor(ContextCompat.getColor(billingActivity, R.color.colorNeutral10))
                radioButton.id = View.generateViewId()
                radioButton.text = item
                radioBinding.radioGroup.addView(radioButton)

                // Checked before the listener is attached, so the value is stored here directly
                // and no callback fires.
                if (!userValue.isNullOrEmpty() && userValue == radioButton.text.toString()) {
                    radioButton.isChecked = true
                    updateUserObj.put(field.key, userValue)
                }

                // When a saved value exists, every option is enabled or disabled by field.enabled,
                // which defaults to enabled.
                if (!userValue.isNullOrEmpty()) {
                    radioButton.isEnabled = field.enabled ?: true
                }

                radioButton.setOnCheckedChangeListener { button, checked ->
                    onRadioCheckedChanged(field, radioButton, radioBinding, button, checked)
                }

                // The negative attribute means "not checked": unchecked buttons are tinted neutral
                // and checked buttons primary.
                val states = arrayOf(
                    intArrayOf(-android.R.attr.state_checked),
                    intArrayOf(android.R.attr.state_checked)
                )
                val colors = intArrayOf(
                    ContextCompat.getColor(billingActivity, R.color.colorNeutral95),
                    ContextCompat.getColor(billingActivity, us.zoom.videomeetings.R.color.colorPrimary)
                )
                radioButton.setSupportButtonTintList(ColorStateList(states, colors))
            }
        }

        binding.llMain.addView(radioBinding.root)
    }

    private fun onRadioCheckedChanged(
        field: UserProfileField,
        radioButton: AppCompatRadioButton,
        radioBinding: RadioFieldBinding,
        button: CompoundButton,
        checked: Boolean
    ) {
        // Only the newly checked button records its text. When the group unchecks the previous
        // button, that event arrives with checked false and is ignored.
        if (checked) {
            updateUserObj.put(field.key, radioButton.text.toString())
            radioBinding.errorText.visibility = View.GONE
        }
    }

    // region GST State List UI
    private fun addGstStateField() {
        // The GST state dropdown exists only for INR orders.
        if (billingActivity.currencyCode == "INR") {
            val gstField = UserProfileField().apply {
                key = "gstState"
                type = "list"
                // This field has no label, so the first item is the first entry of state_list.
                // validateForm treats that entry as "no state chosen".
                options = resources.getStringArray(R.array.state_list).toList()
            }
            setupSuggestionField(gstField)
        }
    }

    private fun setupSuggestionField(field: UserProfileField?) {
        binding.suggestionLayout.visibility = View.VISIBLE

        val items = ArrayList<String>()
        if (field != null && field.label != null) items.add(field.label!!)
        if (field != null && field.options != null) items.addAll(field.options!!)

        val adapter = ArrayAdapter(billingActivity, R.layout.item_field_list_item, items.toTypedArray())
        // Filled from the label, if any, followed by the options, and starts on the first item.
        binding.suggestionField.setAdapter(adapter)
        binding.suggestionField.setText(items[0], false)

        // Preselect the state saved in the user's profile
        if (field!!.key == "gstState" && userJson != null && userJson!!.has("gstState")) {
            val index = items.indexOfFirst { it == userJson?.getString("gstState") }
            if (index >= 0) {
                binding.suggestionField.setText(items[index], false)
                updateUserObj.put(field.key, items[index])
            }
        }

        binding.suggestionField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The label is null for gstState, so every text change is stored; any non-empty
                // text hides the state warning.
                if (binding.suggestionField.text.toString() != field?.label) {
                    updateUserObj.put(field!!.key, binding.suggestionField.text.toString())
                }
                if (binding.suggestionField.text.isNullOrEmpty().not()) {
                    binding.stateWarning.visibility = View.GONE
                }
            }
        })
    }
    // endregion

    // region Upload File
    private fun uploadFile(key: String, fileName: String?, mediaType: String, bitmapByte: ByteArray) {
        // onPreExecute shows the progress bar, doInBackground performs the upload off the main
        // thread, and onPostExecute hides the progress bar and records the result.
        object : AsyncTask<Void, Void, String>() {
            /**
             * Written in doInBackground and read in onPostExecute, which runs after it.
             */
            private var name: String? = null

            override fun doInBackground(vararg params: Void?): String {
                return try {
                    // Posts the bytes to the per-key uploadField endpoint with an empty map, the
                    // file name and the media type.
                    val response = ApiClient.uploadFile(
                        "/users/$key/uploadField",
                        HashMap<String, String>(),
                        bitmapByte,
                        fileName,
                        mediaType
                    )
                    // Only status 200 counts as success, and the server's file name is then read
                    // from the response body.
                    if (response.getStatusCode() == 200) {
                        name = JSONObject(response.getBody()).getString("fileName")
                        "true"
                    } else {
                        "false"
                    }
                } catch (e: Exception) {
                    // Any exception, including an unparsable body, reports failure.
                    e.printStackTrace()
                    "false"
                }
            }

            override fun onPostExecute(res: String) {
                super.onPostExecute(res)
                binding.progressBar.visibility = View.GONE
                if (res.equals("true", ignoreCase = true)) {
                    // The server file name is stored under currentFieldKey and replaces any saved
                    // name for that field.
                    updateUserObj.put(currentFieldKey, name)
                    Log.d(logTag, "onPostExecute: $name")
                } else {
                    // Failure shows a localized toast, and the field's previous value is kept.
                    PriceFormatter.showToast(app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"))
                }
            }

            override fun onPreExecute() {
                super.onPreExecute()
                binding.progressBar.visibility = View.VISIBLE
            }
        }.execute(null, null, null)
    }
    // endregion

    // region Submit Logic
    private fun submit() {
        // Runs before the GST check, so the collected values are saved even when that check stops
        // submission.
        saveUserObjToPrefs()

        // GST inputs are not part of validateForm; they are checked only here, after the required
        // fields pass.
        if (!validateGstFields()) return

        logAddToWishlist()
        val dataPayload = updateUserObj.toString()
        proceedToPayment(dataPayload)
    }

    private fun saveUserObjToPrefs() {
        try {
            // Every pending key overwrites the same key in userJson, and the merged JSON is saved
            // to the session.
            val keys = updateUserObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = updateUserObj.get(key)
                userJson?.put(key, value)
            }
            Log.d(logTag, "updateUserObjInPrefs: $userJson")
            sessionUtility.saveUserJson(userJson.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun proceedToPayment(dataPayload: String) {
        billingActivity.startPayment()
    }

    private fun logAddToWishlist() {
        // The item ids of every cart item in OrderDialogFragment's cart are collected into a JSON
        // array string for the event bundle.
        val itemIds = JSONArray()
        for (cartItemEntity in OrderDialogFragment.getInstance().cartItems) {
            itemIds.put(cartItemEntity.itemId)
        }

        val appBootstrap = AppBootstrap.get(billingActivity)
        val bundle = Bundle()
        bundle.putString("fb_content_id", itemIds.toString())
        bundle.putString("fb_content_type", "Product")
        bundle.putString("fb_currency", billingActivity.currency)

        // Logged under the order id with content ids, content type and currency.
        appBootstrap.logEvent("fb_mobile_add_to_wishlist", billingActivity.orderId, bundle)

        // The chosen GST state text, subscription, cart bundles, order id and environment go to
        // the second analytics call.
        val state = binding.suggestionField.text.toString()
        val subscription = billingActivity.subscription
        val shoppingCartBundles = billingActivity.cartBundles
        val orderId = billingActivity.orderId.toString()
        val environment = ApiService.currentEnvironment()

        Analytics2.trackAddToWishlist(hasExistingFields, state, subscription, shoppingCartBundles, orderId, environment)
    }
    // endregion

    private fun validateForm(): Boolean {
        // A missing gateway stops validation immediately with an alert.
        if (billingActivity.paymentGateway.isNullOrEmpty()) {
            AppUtils.showAlert(
                billingActivity,
                app.getLocalizedString(R.string.error, "error"),
                app.getLocalizedString(R.string.pgmissing, "pgmissing")
            )
            return false
        }

        // A recurring plan that is not free needs razorpay or stripe; free recurring plans skip
        // this check.
        if (billingActivity.isRecurring()) {
            if (!billingActivity.isFree()) {
                if (!billingActivity.paymentGateway.equals("razorpay", ignoreCase = true) &&
                    !billingActivity.paymentGateway.equals("stripe", ignoreCase = true)) {
                    AppUtils.showAlert(
                        billingActivity,
                        app.getLocalizedString(R.string.error, "error"),
                        app.getLocalizedFormat(R.string.recurring_pg_missing, "recurring_pg_missing", billingActivity.planName)
                    )
                    return false
                }
            }
        }

        // Error views are tagged with tagPrefix + field key
        binding.stateWarning.visibility = View.GONE
        // descendants walks the whole subtree, so every tagged error view from a previous attempt
        // is hidden before re-checking.
        binding.llMain.descendants.filter {
            val tag = it.tag?.toString()
            tag != null && tag.startsWith(tagPrefix)
        }.forEach { it.visibility = View.GONE }

        var isFormValid = true

        // Only fields that are both visible and required are checked, which includes the inserted
        // name, email and phone fields.
        val requiredFields = ArrayList(
            ArrayList(
                billingActivity.profileFields?.fields?.filter { it.visible == true } ?: emptyList()
            ).filter { it.required == true }
        )

        for (field in requiredFields) {
            // These helpers may show an error. Only the phone error is read back here; an empty
            // email already fails the emptiness check below.
            validateEmailField(field)
            validatePhoneField(field)
            if (field.key == "phone" && binding.llMain.findViewWithTag<View>(tagPrefix + field.key)?.visibility == View.VISIBLE) {
                isFormValid = false
            }

            // A field counts as empty when its key is missing or its value is an empty string.
            // getString also converts non-string values, such as booleans, to text.
            val isEmpty = when {
                updateUserObj.has(field.key) && updateUserObj.getString(field.key).isNotEmpty() -> false
                else -> true
            }

            if (isEmpty) {
                isFormValid = false
                // Shows the field's tagged error view; for a file field, that is its placeholder.
                binding.llMain.findViewWithTag<View>(tagPrefix + field.key)?.visibility = View.VISIBLE
            }
        }

        val gstStateText = binding.suggestionField.text.toString()
        val stateList = resources.getStringArray(R.array.state_list).toList()
        // Fails while the dropdown still shows the first state_list entry, the default set in
        // setupSuggestionField.
        if (gstStateText == stateList[0]) {
            isFormValid = false
            binding.stateWarning.visibility = View.VISIBLE
        }

        return isFormValid
    }

    private fun validateEmailField(field: UserProfileField) {
        // Only presence is checked here, not the address format.
        if (field.key == "userEmail" && AppUtils.isNullOrEmpty(if (updateUserObj.has("userEmail")) updateUserObj.getString("userEmail") else "")) {
            val errorView = binding.llMain.findViewWithTag<View>(tagPrefix + field.key) as AppCompatTextView
            errorView.text = app.getLocalizedString(R.string.valid_email_id_alert, "valid_email_id_alert")
            errorView.visibility = View.VISIBLE
        }
    }

    private fun validatePhoneField(field: UserProfileField) {
        if (field.key == "phone") {
            val phoneNumber = phoneEditText?.text.toString()
            // With the rule on, a number starting with "+91" must be 13 characters and any other
            // number 10. For example, "+919876543210" and "9876543210" pass, while "98765" fails.
            if (enforceIndianPhoneLength && (phoneNumber.startsWith("+91") && phoneNumber.length != 13 || !phoneNumber.startsWith("+91") && phoneNumber.length != 10)) {
                val errorView = binding.llMain.findViewWithTag<View>(tagPrefix + field.key) as AppCompatTextView
                errorView.text = app.getLocalizedString(R.string.valid_10_digit_phone_number_alert, "valid_10_digit_phone_number_alert")
                errorView.visibility = View.VISIBLE
            }
        }
    }

    private fun validateGstFields(): Boolean {
        // The check is skipped when the feature is off or the GST checkbox is unchecked.
        if (!sessionUtility.isFeatureEnabled("invoiceUserGSTSupport") || !binding.cbGst.isChecked) {
            return true
        }

        var errorMsg: String? = null
        // Only the first failing check is reported, in this order: empty GSTIN, empty company
        // name, empty address, then GSTIN format.
        if (binding.edtGstin.text.toString().isEmpty()) {
            errorMsg = app.getLocalizedString(R.string.valid_gstin_alert, "valid_gstin_alert")
        } else if (binding.edtCompanyName.text.toString().isEmpty()) {
            errorMsg = app.getLocalizedString(R.string.valid_company_name_alert, "valid_company_name_alert")
        } else if (binding.edtCompanyAddress.text.toString().isEmpty()) {
            errorMsg = app.getLocalizedString(R.string.valid_company_address_alert, "valid_company_address_alert")
        } else if (!GstUtils.isValidGstin(binding.edtGstin.text.toString())) {
            errorMsg = app.getLocalizedString(R.string.valid_gstin_alert, "valid_gstin_alert")
        }

        if (errorMsg != null) {
            PriceFormatter.showToast(errorMsg)
            return false
        }
        return true
    }

    private fun setupPhoneCountryCode() {
        // The picker starts on the country that AppUtils.getCountryCode returns for this activity.
        countryCodePicker?.setDefaultCountryUsingNameCodeAndApply(
            AppUtils.getCountryCode(requireActivity())
        )

        val phone = sessionUtility.getTraitString("phone")
        if (phone.isNotEmpty()) {
            val countryCode = countryCodePicker?.selectedCountryCodeWithPlus
            // A saved phone that starts with the selected code has the code removed. For example,
            // "+919876543210" with "+91" gives "9876543210".
            val phoneNumber = if (countryCode != null && phone.startsWith(countryCode)) {
                phone.replace(countryCode, "")
            } else {
                phone
            }
            // This setText fires the phone watcher, which stores the normalized number and sets
            // phoneVerified to false. The next put then overwrites phone with code plus number.
            phoneEditText?.setText(phoneNumber)

            updateUserObj.put(
                "phone",
                countryCodePicker?.selectedCountryCodeWithPlus.toString() + phoneNumber
            )
        }
    }

    /**
     * Returns the live binding.
     */
    fun getBinding(): FragmentBillingDetailsBinding {
        return binding
    }

    /**
     * Returns the same JSONObject the form writes into, so callers see later edits.
     */
    fun getUpdateUserObj(): JSONObject {
        return updateUserObj
    }
}
