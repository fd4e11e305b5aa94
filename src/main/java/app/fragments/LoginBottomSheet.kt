package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.bindings.OtpBottomSheetBinding
import app.common.SessionUtility
import com.galridex.applicationlevel.ApplicationLevel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.spbmacademy.courses.R

/**
 * Asks a guest (or a buyer after paying for a live session) to log in: with password or phone, or
 * with a code sent by email. The host opens the chosen screen; the terms open as a link.
 */
class LoginBottomSheet : BottomSheetDialogFragment() {

    interface Listener {
        fun openLink(url: String, label: String)
        fun openLoginScreen()
        fun openEmailLoginScreen()
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val app = ApplicationLevel.getInstance()
        val binding = OtpBottomSheetBinding.inflate(inflater, container, false)
        val paid = requireArguments().getBoolean("IS_POST_PAYMENT")
        binding.titleText.text = if (paid) app.getLocalizedString(R.string.registration_successful, "registration_successful")
            else app.getLocalizedString(R.string.login_to_register, "login_to_register")
        binding.subTitleText.text = app.getLocalizedString(R.string.login_to_register_subtitle, "login_to_register_subtitle")
        binding.googleButton.text = app.getLocalizedString(R.string.login_with_password_or_phone, "login_with_password_or_phone")
        binding.emailOtpButton.text = app.getLocalizedString(R.string.login_with_email_otp, "login_with_email_otp")
        binding.termsText.text = app.getLocalizedString(R.string.by_continuing_you_agree_to_our_terms_of_service_and_privacy_policy,
            "by_continuing_you_agree_to_our_terms_of_service_and_privacy_policy")
        binding.googleButton.setOnClickListener { dismiss(); listener?.openLoginScreen() }
        binding.emailOtpButton.setOnClickListener { dismiss(); listener?.openEmailLoginScreen() }
        binding.termsText.setOnClickListener {
            listener?.openLink("https://" + SessionUtility.getInstance(requireContext()).getDomainName() + "/termsofuse?mobile",
                app.getLocalizedString(R.string.termsofuse, "termsofuse"))
        }
        return binding.root
    }

    companion object {
        fun newInstance(itemId: String, isPostPayment: Boolean) = LoginBottomSheet().apply {
            arguments = Bundle().apply {
                putString("ITEM_ID", itemId)
                putBoolean("IS_POST_PAYMENT", isPostPayment)
            }
        }
    }
}
