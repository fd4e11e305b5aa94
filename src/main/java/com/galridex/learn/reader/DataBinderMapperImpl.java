/*
 * Maps layout resource ids to binding objects for a fixed set of 48 layouts, for the androidx data
 * binding library. A static table maps each R.layout id to a local index from 1 to 48.
 * getDataBinder looks the id up, checks that the root view's tag is exactly "layout/<layout
 * name>_0", and builds the matching binding class from that view. getLayoutId works the other way:
 * it turns such a tag back into a resource id by reflection on R.layout and reports only ids that
 * are in the table. collectDependencies returns three further mappers, and convertBrIdToString
 * knows only the catch-all id 0.
 */
package com.galridex.learn.reader;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.bindings.DialogCodeAppliedBinding;
import app.bindings.ReaderSettingLayoutNewBinding;
import app.bindings.ItemFieldRadioGroupBinding;
import app.bindings.DialogLoginRequiredBinding;
import app.bindings.AddReviewBottomSheetBinding;
import app.bindings.FragmentLibraryBinding;
import app.bindings.ItemFieldUploadImageBinding;
import app.bindings.ActivityBillingDetailsNewBinding;
import app.bindings.DialogMarketingConsentBinding;
import app.bindings.ActivityBlockedUsersBinding2;
import app.bindings.DialogMembershipBinding;
import app.bindings.ItemMembershipChecklistBinding;
import app.bindings.BottomsheetAddRemoveBookmarkBinding;
import app.bindings.FragmentPaymentDetailsBinding;
import app.bindings.ItemBlockedUserBinding;
import app.bindings.DialogReportBlockBinding;
import app.bindings.BottomsheetCertificateLockedBinding;
import app.bindings.FragmentPaymentFailedBinding;
import app.bindings.DownloadQualityBottomSheetBinding;
import app.bindings.BottomsheetChapterLockedBinding;
import app.bindings.ItemFieldDateBinding;
import app.bindings.ActivityCreateNewAccountBinding;
import app.bindings.FragmentPromoCodesBinding;
import app.bindings.BottomsheetCourseReviewBinding;
import app.bindings.ItemFieldInputLayoutBillingDetailsBinding;
import app.bindings.ActivityCustomFieldsBinding;
import app.bindings.FragmentAlreadyEnrolledBinding2;
import app.bindings.BottomsheetDownloadConfirmationBinding;
import app.bindings.ItemFieldInputLayoutBinding;
import app.bindings.ActivityDyteLiveClassBinding;
import app.bindings.FragmentBillingDetailsBinding;
import app.bindings.BottomsheetLibraryFilterBinding;
import app.bindings.FragmentStoreOldBinding;
import app.bindings.ItemFieldListPickerBillingDetailsBinding;
import app.bindings.ActivityEmailPhoneLoginBinding;
import app.bindings.FragmentBillingDetailsCheckoutV2Binding;
import app.bindings.LayoutProgressLightBinding;
import app.bindings.BottomsheetPaymentOptionBinding;
import app.bindings.FragmentWebinarSearchBinding2;
import app.bindings.ItemFieldListPickerBinding;
import app.bindings.FragmentCommunityBinding;
import app.bindings.BottomsheetPickPlanBinding;
import app.bindings.ItemFieldPhoneNumberBinding;
import app.bindings.FragmentCommunityLockedBinding;
import app.bindings.ItemFieldRadioButtonBillingDetailsBinding;
import app.bindings.MoreMenuBindingImpl;
import app.bindings.RadioButtonBindingImpl;
import app.bindings.ActivityReportBlockBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no instance fields. The only shared state is the static layoutIds table, which is filled
 * once when the class initialises and only read after that, so any instance gives the same
 * answers.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    // Maps each layout resource id to a local index used by the switch below.
    private static final SparseIntArray layoutIds = new SparseIntArray(48);

    static {
        // Indices start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 must
        // mean "not one of these layouts" in getLayoutId and getDataBinder. Entries run in
        // alphabetical order of layout name. Each index must be unique and must equal the case
        // number of the same layout in getDataBinder. A new layout needs an entry here with the
        // next free index, 49, and a matching case; without both, the lookup returns null or
        // builds the wrong binding.
        layoutIds.put(com.spbmacademy.courses.R.layout.activity_billing_details_new, 1);
        layoutIds.put(com.spbmacademy.courses.R.layout.activity_blocked_users, 2);
        layoutIds.put(com.spbmacademy.courses.R.layout.activity_create_new_account, 3);
        layoutIds.put(com.spbmacademy.courses.R.layout.activity_custom_fields, 4);
        layoutIds.put(com.spbmacademy.courses.R.layout.activity_dyte_live_class, 5);
        layoutIds.put(com.spbmacademy.courses.R.layout.activity_email_phone_login, 6);
        layoutIds.put(com.spbmacademy.courses.R.layout.activity_report_block, 7);
        layoutIds.put(com.spbmacademy.courses.R.layout.add_review_bottom_sheet, 8);
        layoutIds.put(com.spbmacademy.courses.R.layout.bottomsheet_add_remove_bookmark, 9);
        layoutIds.put(com.spbmacademy.courses.R.layout.bottomsheet_certificate_locked, 10);
        layoutIds.put(com.spbmacademy.courses.R.layout.bottomsheet_chapter_locked, 11);
        layoutIds.put(com.spbmacademy.courses.R.layout.bottomsheet_course_review, 12);
        layoutIds.put(com.spbmacademy.courses.R.layout.bottomsheet_download_confirmation, 13);
        layoutIds.put(com.spbmacademy.courses.R.layout.bottomsheet_library_filter, 14);
        layoutIds.put(com.spbmacademy.courses.R.layout.bottomsheet_payment_option, 15);
        layoutIds.put(com.spbmacademy.courses.R.layout.bottomsheet_pick_plan, 16);
        layoutIds.put(com.spbmacademy.courses.R.layout.dialog_code_applied, 17);
        layoutIds.put(com.spbmacademy.courses.R.layout.dialog_login_required, 18);
        layoutIds.put(com.spbmacademy.courses.R.layout.dialog_marketing_consent, 19);
        layoutIds.put(com.spbmacademy.courses.R.layout.dialog_membership, 20);
        layoutIds.put(com.spbmacademy.courses.R.layout.dialog_report_block, 21);
        layoutIds.put(com.spbmacademy.courses.R.layout.download_quality_bottom_sheet, 22);
        layoutIds.put(com.spbmacademy.courses.R.layout.fragment_already_enrolled, 23);
        layoutIds.put(com.spbmacademy.courses.R.layout.fragment_billing_details, 24);
        layoutIds.put(com.spbmacademy.courses.R.layout.fragment_billing_details_checkout_v2, 25);
        layoutIds.put(com.spbmacademy.courses.R.layout.fragment_community, 26);
        layoutIds.put(com.spbmacademy.courses.R.layout.fragment_community_locked, 27);
        layoutIds.put(com.spbmacademy.courses.R.layout.fragment_drawer, 28);
        layoutIds.put(com.spbmacademy.courses.R.layout.fragment_library, 29);
        layoutIds.put(com.spbmacademy.courses.R.layout.fragment_payment_details, 30);
        layoutIds.put(com.spbmacademy.courses.R.layout.fragment_payment_failed, 31);
        layoutIds.put(com.spbmacademy.courses.R.layout.fragment_promo_codes, 32);
        layoutIds.put(com.spbmacademy.courses.R.layout.fragment_store_old, 33);
        layoutIds.put(com.spbmacademy.courses.R.layout.fragment_webinar_search, 34);
        layoutIds.put(com.spbmacademy.courses.R.layout.item_blocked_user, 35);
        layoutIds.put(com.spbmacademy.courses.R.layout.item_field_date, 36);
        layoutIds.put(com.spbmacademy.courses.R.layout.item_field_input_layout, 37);
        layoutIds.put(com.spbmacademy.courses.R.layout.item_field_input_layout_billing_details, 38);
        layoutIds.put(com.spbmacademy.courses.R.layout.item_field_list_picker, 39);
        layoutIds.put(com.spbmacademy.courses.R.layout.item_field_list_picker_billing_details, 40);
        layoutIds.put(com.spbmacademy.courses.R.layout.item_field_phone_number, 41);
        layoutIds.put(com.spbmacademy.courses.R.layout.item_field_radio_button, 42);
        layoutIds.put(com.spbmacademy.courses.R.layout.item_field_radio_button_billing_details, 43);
        layoutIds.put(com.spbmacademy.courses.R.layout.item_field_radio_group, 44);
        layoutIds.put(com.spbmacademy.courses.R.layout.item_field_upload_image, 45);
        layoutIds.put(com.spbmacademy.courses.R.layout.item_membership_checklist, 46);
        layoutIds.put(com.spbmacademy.courses.R.layout.layout_progress_light, 47);
        // With this last entry the table holds 48 keys, the same as the initial capacity given to
        // the SparseIntArray, so filling it never has to grow the arrays.
        layoutIds.put(com.spbmacademy.courses.R.layout.reader_setting_layout_new, 48);
    }

    /**
     * Returns the R.layout id named by a root view tag. It returns 0 when the tag is null or
     * malformed, names no R.layout field, or names a layout that has no entry in the table.
     */
    @Override
    public int getLayoutId(String tag) {
        // DataBindingUtil.bind asks for the layout of a root that carries "layout/<layout name>_0".
        if (tag == null || !tag.startsWith("layout/") || !tag.endsWith("_0")) {
            // The shortest tag that passes both checks is "layout/_0", nine characters, because
            // the slash and the underscore cannot overlap. So the substring below always has a
            // valid range. A null tag, an empty tag, or one ending in "_1" ends here with 0.
            return 0;
        }
        try {
            // Strips the seven-character "layout/" prefix and the two-character "_0" suffix, then
            // reads the static int field of that name from R.layout. getInt(null) works because
            // the field is static. For "layout/fragment_library_0", which is 25 characters long,
            // this is substring(7, 23), giving "fragment_library".
            int layoutId = com.spbmacademy.courses.R.layout.class
                    .getField(tag.substring("layout/".length(), tag.length() - 2)).getInt(null);
            // A layout resource that exists but has no entry above maps to index 0 and is reported
            // as 0. fragment_library maps to index 29, so its resource id is returned unchanged.
            return layoutIds.get(layoutId) > 0 ? layoutId : 0;
        } catch (ReflectiveOperationException e) {
            // Catches both a field name that does not exist, such as the empty name cut from
            // "layout/_0", and a field that cannot be read; both count as "not one of these
            // layouts".
            return 0;
        }
    }

    /**
     * Any id other than 0 gives null, so no named variable id is known to this mapper.
     */
    @Override
    public String convertBrIdToString(int localId) {
        // These layouts declare no variables, so the only BR id is 0, which stands for all.
        return localId == 0 ? "_all" : null;
    }

    /**
     * Each call builds a new list holding newly created mapper instances; nothing is cached
     * between calls.
     */
    @Override
    public List<DataBinderMapper> collectDependencies() {
        // Capacity 3 matches the three add calls below, and the list keeps them in the order they
        // are added.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(3);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        result.add(new com.community.DataBinderMapperImpl());
        result.add(new paytm.assist.easypay.easypay.appinvoke.DataBinderMapperImpl());
        return result;
    }

    /**
     * Builds the binding for one root view. The layout id must be in the table, and the view's tag
     * must be exactly that layout's tag. An id outside the table gives null. A known id whose view
     * has no tag, or the wrong tag, throws instead of returning null.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // For example, the resource id of item_field_date gives 36. An id with no entry gives 0
        // and skips straight to the final return null.
        int localizedLayoutId = layoutIds.get(layoutId);
        if (localizedLayoutId > 0) {
            // The tag is read only after the id is found, so views of unknown layouts are never
            // checked for a tag.
            final Object tag = view.getTag();
            if (tag == null) {
                // A known layout on an untagged view cannot be matched to its binding, so this
                // stops with an exception instead of returning null.
                throw new RuntimeException("view must have a tag");
            }
            // Each case compares the tag with a string literal using equals, so a tag that is not
            // a String, or the tag of a different layout, falls through to that case's throw. The
            // message names the expected layout and shows the tag that was received.
            switch (localizedLayoutId) {
                case  1: {
                    // With the id of activity_billing_details_new and tag
                    // "layout/activity_billing_details_new_0", this returns a new
                    // ActivityBillingDetailsNewBinding. With tag "layout/fragment_library_0" it
                    // throws, even though that tag is correct for another layout: id and tag must
                    // agree.
                    if ("layout/activity_billing_details_new_0".equals(tag)) {
                        return new ActivityBillingDetailsNewBinding(bindingComponent, view);
                    }
                    // Every wrong-tag failure in this switch is an IllegalArgumentException, while
                    // a missing tag raises a plain RuntimeException. Catching
                    // IllegalArgumentException therefore catches only the wrong-tag case.
                    throw new IllegalArgumentException("The tag for activity_billing_details_new is invalid. Received: " + tag);
                }
                case  2: {
                    if ("layout/activity_blocked_users_0".equals(tag)) {
                        // This case pairs activity_blocked_users with
                        // ActivityBlockedUsersBinding2. The pairing exists only here, so renaming
                        // either the layout or the class means changing this line and the tag
                        // literal together.
                        return new ActivityBlockedUsersBinding2(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_blocked_users is invalid. Received: " + tag);
                }
                case  3: {
                    if ("layout/activity_create_new_account_0".equals(tag)) {
                        return new ActivityCreateNewAccountBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_create_new_account is invalid. Received: " + tag);
                }
                case  4: {
                    if ("layout/activity_custom_fields_0".equals(tag)) {
                        return new ActivityCustomFieldsBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_custom_fields is invalid. Received: " + tag);
                }
                case  5: {
                    if ("layout/activity_dyte_live_class_0".equals(tag)) {
                        return new ActivityDyteLiveClassBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_dyte_live_class is invalid. Received: " + tag);
                }
                case  6: {
                    if ("layout/activity_email_phone_login_0".equals(tag)) {
                        return new ActivityEmailPhoneLoginBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_email_phone_login is invalid. Received: " + tag);
                }
                case  7: {
                    if ("layout/activity_report_block_0".equals(tag)) {
                        return new ActivityReportBlockBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_report_block is invalid. Received: " + tag);
                }
                case  8: {
                    // The tag literal is the layout name with "layout/" in front and "_0" after.
                    // This is the same shape getLayoutId strips, so the two methods agree on every
                    // layout in the table.
                    if ("layout/add_review_bottom_sheet_0".equals(tag)) {
                        return new AddReviewBottomSheetBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for add_review_bottom_sheet is invalid. Received: " + tag);
                }
                case  9: {
                    if ("layout/bottomsheet_add_remove_bookmark_0".equals(tag)) {
                        return new BottomsheetAddRemoveBookmarkBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for bottomsheet_add_remove_bookmark is invalid. Received: " + tag);
                }
                case  10: {
                    if ("layout/bottomsheet_certificate_locked_0".equals(tag)) {
                        return new BottomsheetCertificateLockedBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for bottomsheet_certificate_locked is invalid. Received: " + tag);
                }
                case  11: {
                    if ("layout/bottomsheet_chapter_locked_0".equals(tag)) {
                        return new BottomsheetChapterLockedBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for bottomsheet_chapter_locked is invalid. Received: " + tag);
                }
                case  12: {
                    if ("layout/bottomsheet_course_review_0".equals(tag)) {
                        return new BottomsheetCourseReviewBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for bottomsheet_course_review is invalid. Received: " + tag);
                }
                case  13: {
                    // bottomsheet_download_confirmation (13) and download_quality_bottom_sheet
                    // (22) are unrelated entries. Alphabetical ordering is what places them far
                    // apart, not any grouping.
                    if ("layout/bottomsheet_download_confirmation_0".equals(tag)) {
                        return new BottomsheetDownloadConfirmationBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for bottomsheet_download_confirmation is invalid. Received: " + tag);
                }
                case  14: {
                    if ("layout/bottomsheet_library_filter_0".equals(tag)) {
                        return new BottomsheetLibraryFilterBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for bottomsheet_library_filter is invalid. Received: " + tag);
                }
                case  15: {
                    if ("layout/bottomsheet_payment_option_0".equals(tag)) {
                        return new BottomsheetPaymentOptionBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for bottomsheet_payment_option is invalid. Received: " + tag);
                }
                case  16: {
                    if ("layout/bottomsheet_pick_plan_0".equals(tag)) {
                        return new BottomsheetPickPlanBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for bottomsheet_pick_plan is invalid. Received: " + tag);
                }
                case  17: {
                    if ("layout/dialog_code_applied_0".equals(tag)) {
                        return new DialogCodeAppliedBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for dialog_code_applied is invalid. Received: " + tag);
                }
                case  18: {
                    if ("layout/dialog_login_required_0".equals(tag)) {
                        return new DialogLoginRequiredBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for dialog_login_required is invalid. Received: " + tag);
                }
                case  19: {
                    if ("layout/dialog_marketing_consent_0".equals(tag)) {
                        return new DialogMarketingConsentBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for dialog_marketing_consent is invalid. Received: " + tag);
                }
                case  20: {
                    if ("layout/dialog_membership_0".equals(tag)) {
                        return new DialogMembershipBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for dialog_membership is invalid. Received: " + tag);
                }
                case  21: {
                    if ("layout/dialog_report_block_0".equals(tag)) {
                        return new DialogReportBlockBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for dialog_report_block is invalid. Received: " + tag);
                }
                case  22: {
                    if ("layout/download_quality_bottom_sheet_0".equals(tag)) {
                        return new DownloadQualityBottomSheetBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for download_quality_bottom_sheet is invalid. Received: " + tag);
                }
                case  23: {
                    // Like cases 2 and 34, this case pairs a layout with a binding class whose
                    // name carries a trailing 2. The index, the tag literal and the class are all
                    // written out here.
                    if ("layout/fragment_already_enrolled_0".equals(tag)) {
                        return new FragmentAlreadyEnrolledBinding2(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_already_enrolled is invalid. Received: " + tag);
                }
                case  24: {
                    if ("layout/fragment_billing_details_0".equals(tag)) {
                        return new FragmentBillingDetailsBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_billing_details is invalid. Received: " + tag);
                }
                case  25: {
                    // fragment_billing_details (24) and fragment_billing_details_checkout_v2 (25)
                    // have separate entries and tags. Because equals compares whole strings,
                    // "layout/fragment_billing_details_0" never matches this longer literal.
                    if ("layout/fragment_billing_details_checkout_v2_0".equals(tag)) {
                        return new FragmentBillingDetailsCheckoutV2Binding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_billing_details_checkout_v2 is invalid. Received: " + tag);
                }
                case  26: {
                    if ("layout/fragment_community_0".equals(tag)) {
                        return new FragmentCommunityBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_community is invalid. Received: " + tag);
                }
                case  27: {
                    if ("layout/fragment_community_locked_0".equals(tag)) {
                        return new FragmentCommunityLockedBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_community_locked is invalid. Received: " + tag);
                }
                case  28: {
                    // The tag is checked against fragment_drawer, but the object built is
                    // MoreMenuBindingImpl. Searching the bindings by layout name will not find it;
                    // this case is the only place that pairs them.
                    if ("layout/fragment_drawer_0".equals(tag)) {
                        return new MoreMenuBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_drawer is invalid. Received: " + tag);
                }
                case  29: {
                    if ("layout/fragment_library_0".equals(tag)) {
                        return new FragmentLibraryBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_library is invalid. Received: " + tag);
                }
                case  30: {
                    if ("layout/fragment_payment_details_0".equals(tag)) {
                        return new FragmentPaymentDetailsBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_payment_details is invalid. Received: " + tag);
                }
                case  31: {
                    if ("layout/fragment_payment_failed_0".equals(tag)) {
                        return new FragmentPaymentFailedBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_payment_failed is invalid. Received: " + tag);
                }
                case  32: {
                    if ("layout/fragment_promo_codes_0".equals(tag)) {
                        return new FragmentPromoCodesBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_promo_codes is invalid. Received: " + tag);
                }
                case  33: {
                    if ("layout/fragment_store_old_0".equals(tag)) {
                        return new FragmentStoreOldBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_store_old is invalid. Received: " + tag);
                }
                case  34: {
                    // The tag literal here has no trailing 2 even though the class name does. The
                    // tag follows the layout name, not the class.
                    if ("layout/fragment_webinar_search_0".equals(tag)) {
                        return new FragmentWebinarSearchBinding2(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_webinar_search is invalid. Received: " + tag);
                }
                case  35: {
                    if ("layout/item_blocked_user_0".equals(tag)) {
                        return new ItemBlockedUserBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_blocked_user is invalid. Received: " + tag);
                }
                case  36: {
                    if ("layout/item_field_date_0".equals(tag)) {
                        return new ItemFieldDateBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_field_date is invalid. Received: " + tag);
                }
                case  37: {
                    // item_field_input_layout (37) and item_field_input_layout_billing_details
                    // (38) are separate layouts with separate binding classes. A view inflated
                    // from one cannot be bound through the other's id.
                    if ("layout/item_field_input_layout_0".equals(tag)) {
                        return new ItemFieldInputLayoutBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_field_input_layout is invalid. Received: " + tag);
                }
                case  38: {
                    if ("layout/item_field_input_layout_billing_details_0".equals(tag)) {
                        return new ItemFieldInputLayoutBillingDetailsBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_field_input_layout_billing_details is invalid. Received: " + tag);
                }
                case  39: {
                    if ("layout/item_field_list_picker_0".equals(tag)) {
                        return new ItemFieldListPickerBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_field_list_picker is invalid. Received: " + tag);
                }
                case  40: {
                    if ("layout/item_field_list_picker_billing_details_0".equals(tag)) {
                        return new ItemFieldListPickerBillingDetailsBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_field_list_picker_billing_details is invalid. Received: " + tag);
                }
                case  41: {
                    if ("layout/item_field_phone_number_0".equals(tag)) {
                        return new ItemFieldPhoneNumberBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_field_phone_number is invalid. Received: " + tag);
                }
                case  42: {
                    // item_field_radio_button is bound by RadioButtonBindingImpl, a class not
                    // named after the layout. This case, like 28, is the only record of that
                    // pairing.
                    if ("layout/item_field_radio_button_0".equals(tag)) {
                        return new RadioButtonBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_field_radio_button is invalid. Received: " + tag);
                }
                case  43: {
                    if ("layout/item_field_radio_button_billing_details_0".equals(tag)) {
                        return new ItemFieldRadioButtonBillingDetailsBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_field_radio_button_billing_details is invalid. Received: " + tag);
                }
                case  44: {
                    if ("layout/item_field_radio_group_0".equals(tag)) {
                        return new ItemFieldRadioGroupBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_field_radio_group is invalid. Received: " + tag);
                }
                case  45: {
                    if ("layout/item_field_upload_image_0".equals(tag)) {
                        return new ItemFieldUploadImageBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_field_upload_image is invalid. Received: " + tag);
                }
                case  46: {
                    if ("layout/item_membership_checklist_0".equals(tag)) {
                        return new ItemMembershipChecklistBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_membership_checklist is invalid. Received: " + tag);
                }
                case  47: {
                    // Each case returns or throws, so nothing falls from one case into the next,
                    // even though there are no break statements.
                    if ("layout/layout_progress_light_0".equals(tag)) {
                        return new LayoutProgressLightBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for layout_progress_light is invalid. Received: " + tag);
                }
                case  48: {
                    // Case 48 is the highest index. A new table entry with index 49 also needs a
                    // case 49 here, because an index with no case leaves the switch and reaches
                    // return null.
                    if ("layout/reader_setting_layout_new_0".equals(tag)) {
                        return new ReaderSettingLayoutNewBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for reader_setting_layout_new is invalid. Received: " + tag);
                }
            }
        }
        // Reached only when the layout id has no entry in the table. Every index from 1 to 48 has
        // a case that either returns or throws.
        return null;
    }

    /**
     * Takes an array of root views for one layout id and reads the tag of views[0] only.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // A null or empty array returns null before the table is consulted, so views[0] below
        // always exists.
        if (views == null || views.length == 0) {
            return null;
        }
        // Same table lookup as the single-view method: index 0 means the layout is not in this
        // table.
        int localizedLayoutId = layoutIds.get(layoutId);
        if (localizedLayoutId > 0) {
            // Only the first view's tag is checked. A known layout whose first view has no tag
            // throws, just as the single-view method does.
            final Object tag = views[0].getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }
}
