package app.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The payment option sheet's state: which way the user pays (Google Play or the store's gateway,
 * which starts chosen), and its confirm event; dismissEvent stays false until something closes it.
 */
class SavingsViewModel : ViewModel() {
    val isGooglePlay = MutableLiveData(false)
    val confirmEvent = MutableLiveData(false)
    val dismissEvent = MutableLiveData(false)

    fun choose(googlePlay: Boolean) {
        isGooglePlay.value = googlePlay
    }

    fun confirm() {
        confirmEvent.value = true
    }
}
