/*
 * Bottom sheet that takes a credit code, submits it, and on acceptance refreshes the user's
 * balance. The Apply button drives the flow: onApplyClicked checks the input, puts the button into
 * a disabled progress state and calls CategoryDataLoader.redeemCoupon. A true "response" leads to
 * fetchUserCredits, which reads the new balance, reports it to the registered BalanceListener and
 * dismisses the sheet. Failures in either request and a rejected code end in showMessage, which
 * restores the button so the user can retry. The binding is created in onCreateView and is later
 * read by the show listener and the request callbacks.
 */
package app.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import app.bindings.RedeemCouponBinding
import app.common.CategoryDataLoader
import app.errors.ApiError
import com.github.razir.progressbutton.bindProgressButton
import com.github.razir.progressbutton.hideProgress
import com.github.razir.progressbutton.showProgress
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galridex.applicationlevel.ApplicationLevel
import com.spbmacademy.courses.R
import org.json.JSONObject

class RedeemCouponDialog : BottomSheetDialogFragment() {

    /**
     * Receives the balance read after a successful redemption; it is called just before the sheet
     * dismisses itself.
     */
    interface BalanceListener {
        fun onBalanceUpdated(balance: Long)
    }

    companion object {
        @JvmStatic
        fun createInstance() = RedeemCouponDialog().apply { arguments = Bundle() }
    }

    private lateinit var binding: RedeemCouponBinding
    private var listener: BalanceListener? = null

    /**
     * A null argument is ignored, so once a listener is set this method cannot clear it.
     */
    fun setListener(listener: BalanceListener?) {
        if (listener != null) {
            this.listener = listener
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener { onSheetShown(it) }
        return dialog
    }

    private fun onSheetShown(di: DialogInterface) {
        val sheet = (di as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
        val behavior = BottomSheetBehavior.from(sheet)
        // Matching the peek height to the content's measured height makes the sheet open showing
        // all of its content rather than a partial peek; this runs on show, after onCreateView has
        // assigned binding.
        behavior.peekHeight = binding.sheetContent.height
    }

    // ---------------- UI ----------------

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = RedeemCouponBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        /* Localised strings */
        binding.titleText.text = ApplicationLevel.getInstance().getSpString(R.string.redeem_credit_code, "redeem_credit_code")
        binding.codeInput.hint = ApplicationLevel.getInstance().getSpString(R.string.enter_credit_code, "enter_credit_code")
        binding.btnApply.text = ApplicationLevel.getInstance().getSpString(R.string.apply, "apply")

        binding.btnApply.setOnClickListener { onApplyClicked(it) }
    }

    // ---------------- Logic ----------------

    private fun onApplyClicked(view: View) {
        val code = binding.codeInput.text.toString()
        // Only an empty string is rejected, so input made only of spaces is still sent as a code.
        if (code.isEmpty()) {
            Toast.makeText(activity, ApplicationLevel.getInstance().getSpString(R.string.enter_credit_code_msg, "enter_credit_code_msg"), Toast.LENGTH_SHORT).show()
            return
        }
        // The button has to be bound before showProgress so the library can swap its label for the
        // spinner; disabling it stops a second tap from sending another request while this one is
        // pending.
        bindProgressButton(binding.btnApply)
        binding.btnApply.apply {
            isPressed = true
            showProgress {
                progressColor = Color.WHITE
                gravity = 2
            }

            isEnabled = false
        }

        CategoryDataLoader.redeemCoupon(code, object : CategoryDataLoader.RedeemCallback {
            override fun onSuccess(response: String) {
                val jsonResponse = JSONObject(response)

                // A missing or non-boolean "response" counts as false; the server's "error" text
                // is shown when present, otherwise a generic message.
                if (jsonResponse.optBoolean("response", false)) {
                    fetchUserCredits()
                } else {
                    when {
                        jsonResponse.has("error") -> {
                            showMessage(jsonResponse.getString("error"))
                        }
                        else -> {
                            showMessage(getString(R.string.somethingwentwrong))
                        }
                    }
                }
            }

            override fun onError(error: ApiError) {
                if (!isAdded) return
                showMessage(getString(R.string.somethingwentwrong))
            }
        })
    }

    private fun fetchUserCredits() {
        // Requests one record starting at offset 0, and onSuccess reads only that first entry.
        val params = hashMapOf("limit" to "1", "skip" to "0")

        CategoryDataLoader.getUserCredits(params, object : CategoryDataLoader.BalanceCallback {

            override fun onSuccess(response: String) {
                val obj = JSONObject(response)
                // A missing "balance" field yields 0, and that 0 is still passed to the listener.
                val balance = obj
                    .getJSONArray("data")
                    .getJSONObject(0)
                    .optLong("balance", 0L)

                showMessage(ApplicationLevel.getInstance().getSpString(R.string.redeem_coupon_success_msg, "redeem_coupon_success_msg"))
                listener?.onBalanceUpdated(balance)
                // The dismissal goes through even if the activity has already saved its state by
                // the time the response arrives.
                dismissAllowingStateLoss()
            }

            override fun onError(error: ApiError) {
                if (!isAdded) return
                showMessage(getString(R.string.somethingwentwrong))
            }
        })
    }

    /**
     * The button is re-enabled and its localized label restored before the toast, so after any
     * message the user can edit the code and try again.
     */
    private fun showMessage(msg: String) {
        binding.btnApply.isEnabled = true
        binding.btnApply.hideProgress(
            ApplicationLevel.getInstance().getSpString(R.string.apply, "apply")
        )
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }
}
