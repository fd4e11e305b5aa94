// Stand-in for the country code picker widget (com.rilixtech CountryCodePicker), which no registry
// serves: it shows the chosen country's calling code ("+91"), taken from libphonenumber's tables.
package com.rilixtech.widget.countrycodepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public class CountryCodePicker extends AppCompatTextView {
    private String countryCode = "";

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Chooses the country by its region code ("IN"). */
    public void setDefaultCountryUsingNameCodeAndApply(String nameCode) {
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(nameCode == null ? "" : nameCode.toUpperCase(Locale.US));
        countryCode = code == 0 ? "" : "+" + code;
        setText(countryCode);
    }

    public String getSelectedCountryCodeWithPlus() {
        return countryCode;
    }

    /** The field the number is typed in. */
    public void registerCarrierNumberEditText(EditText editText) {
    }
}
