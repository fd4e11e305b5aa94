/*
 * Lists the given variants with PricingPlanAdapter and reports the one the user marked when Enroll
 * is tapped. setVariants clears each variant's isSelected flag and stores the list. onViewCreated
 * builds the adapter from that list. onEnrollClicked dismisses the sheet, scans the adapter's
 * dataList for a flagged entry and passes it, or null, to the callback. When shown, the sheet's
 * peek height is set to its content height so it opens showing everything.
 */
package app.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import app.bindings.VariantPickerBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galridex.applicationlevel.ApplicationLevel
import app.adapters.PricingPlanAdapter as PricingPlansAdapterNew
import com.galridex.reader.entities.ProductVariantOld
import com.spbmacademy.courses.R

/**
 * Bottom-sheet that lists [ProductVariantOld]s and lets the user
 * choose one to enroll in.
 *
 * Set the variants with [setVariants] and the callback with [setVariantCallback]
 * before showing it.
 */
class VariantPickerDialog : BottomSheetDialogFragment() {

    private lateinit var binding: VariantPickerBinding
    private val appLevel = ApplicationLevel.getInstance()
    private var variants: ArrayList<ProductVariantOld>? = null
    private var countryCode: String? = null
    /**
     * Reading this before setVariantCallback has run throws UninitializedPropertyAccessException,
     * which onEnrollClicked would hit.
     */
    lateinit var onVariantSelectedCallBack: (ProductVariantOld?) -> Unit

    companion object {
        fun createInstance() = VariantPickerDialog().apply { arguments = Bundle() }
    }

    fun setVariantCallback(onVariantSelectedCallBack: (ProductVariantOld?) -> Unit) {
        this.onVariantSelectedCallBack = onVariantSelectedCallBack
    }

    /**
     * Clearing isSelected changes the caller's own variant objects, so a list reused from an
     * earlier pick starts with nothing chosen; a null list is stored as is and leads to no adapter
     * being attached.
     */
    fun setVariants(variants: ArrayList<ProductVariantOld>?) {
        if(variants != null) {
            for (variant in variants) {
                variant.isSelected = false
            }
        }
        this.variants = variants
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener { onSheetShown(it) }
        return dialog
    }

    private fun onSheetShown(di: DialogInterface) {
        val sheet = (di as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
        val behavior = BottomSheetBehavior.from(sheet)
        // Peek height equals the content's measured height, so the sheet first appears with all of
        // its content visible.
        behavior.peekHeight = binding.sheetContent.height
    }



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = VariantPickerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        countryCode = appLevel.preferences.country

        binding.titleText.text   = appLevel.getLocalizedString(R.string.pick_a_plan, "pick_a_plan")
        binding.enrollButton.text = appLevel.getLocalizedString(R.string.enroll_now, "enroll_now")

        binding.closeButton.setOnClickListener { onCloseClicked(it) }

        // With a null or empty list no adapter is attached, so a later Enroll tap reports null.
        variants?.let { list ->
            if (list.isNotEmpty()) {
                val adapter = PricingPlansAdapterNew(requireContext(), list, appLevel.preferences.currencySymbol)
                binding.variantList.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
                binding.variantList.adapter = adapter
            }
        }

        binding.enrollButton.setOnClickListener { onEnrollClicked(it) }

        // Keeps the parent sheet from stealing scroll gestures from the list
        binding.variantList.setOnTouchListener(object : View.OnTouchListener {
            // Returning true consumes the event, so it is forwarded to the list's own onTouchEvent
            // to keep it scrolling; the disallow request is repeated on every event because a
            // parent ViewGroup clears that flag at the start of each new gesture.
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                view?.parent?.requestDisallowInterceptTouchEvent(true)
                view?.onTouchEvent(event)
                return true
            }
        })

    }

    private fun onCloseClicked(view: View) {
        dismiss()
    }

    private fun onEnrollClicked(view: View) {
        dismiss()
        // The first variant flagged isSelected wins; if none is flagged or no adapter is attached,
        // the callback receives null.
        var selectedVariant: ProductVariantOld? = null
        val adapter = (binding.variantList.adapter as? PricingPlansAdapterNew)
        for (v in adapter?.dataList.orEmpty()) {
            if (v.isSelected) {
                selectedVariant = v
                break
            }
        }
        onVariantSelectedCallBack(selectedVariant)
    }
}
