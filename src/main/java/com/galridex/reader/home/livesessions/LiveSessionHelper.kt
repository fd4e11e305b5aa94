package com.galridex.reader.home.livesessions

import android.view.View
import android.widget.TextView
import com.galridex.applicationlevel.ApplicationLevel
import com.google.android.material.chip.Chip
import com.spbmacademy.courses.R

/** The landing page's chip and register button for a session's status, price and the user's registration. */
object LiveSessionHelper {

    private const val DAY_MILLIS = 24 * 60 * 60 * 1000L

    /** Lapsed sessions say so; one starting within a day says it begins soon; others show no chip. */
    fun bindLapsedChip(app: ApplicationLevel, chip: Chip, recordingCompleted: Boolean, sessionStatus: String, startTimeMillis: Long) {
        val status = LiveSessionStatus.fromValue(sessionStatus)
        if (status == LiveSessionStatus.EXPIRED) {
            chip.text = app.getSpString(R.string.webinar_lapsed, "webinar_lapsed")
            chip.setChipIconResource(R.drawable.ic_lapsed_session)
            chip.visibility = View.VISIBLE
        } else if (status == LiveSessionStatus.UPCOMING && startTimeMillis - System.currentTimeMillis() in 0..DAY_MILLIS) {
            chip.text = app.getSpString(R.string.webinar_will_begin_soon, "webinar_will_begin_soon")
            chip.visibility = View.VISIBLE
        } else {
            chip.visibility = View.GONE
        }
    }

    fun bindRegisterButton(app: ApplicationLevel, button: TextView, hurryUpLabel: TextView, recordingCompleted: Boolean, isPaid: Boolean,
                           isUserRegistered: Boolean, priceText: String, sessionStatus: String, startTimeMillis: Long) {
        val label = resolveButtonLabel(app, recordingCompleted, isPaid, isUserRegistered, priceText, sessionStatus, startTimeMillis)
        val hidden = label == app.getSpString(com.paytm.pgsdk.R.string.hide, "hide")
        button.text = label
        button.visibility = if (hidden) View.GONE else View.VISIBLE
        if (hidden) hurryUpLabel.visibility = View.GONE
    }

    /**
     * What the register button offers: a lapsed session its recording once recorded (watch it when
     * registered, else claim or buy it) or nothing ("hide"); a live one joining when registered; an
     * upcoming one the waiting room when registered; else a free seat or the paid registration.
     */
    fun resolveButtonLabel(app: ApplicationLevel, recordingCompleted: Boolean, isPaid: Boolean, isUserRegistered: Boolean,
                           priceText: String?, sessionStatus: String?, startTimeMillis: Long): String =
        when (LiveSessionStatus.fromValue(sessionStatus)) {
            LiveSessionStatus.EXPIRED -> when {
                !recordingCompleted -> app.getSpString(com.paytm.pgsdk.R.string.hide, "hide")
                isUserRegistered -> app.getSpString(R.string.watch_recording, "watch_recording")
                isPaid -> app.getLocalizedFormat(R.string.paid_recording_label, "paid_recording_label", priceText)
                else -> app.getSpString(R.string.access_free_recording, "access_free_recording")
            }
            else -> when {
                isUserRegistered && LiveSessionStatus.fromValue(sessionStatus) == LiveSessionStatus.LIVE -> app.getSpString(R.string.join_now, "join_now")
                isUserRegistered -> app.getSpString(R.string.join_waiting_room, "join_waiting_room")
                isPaid -> app.getLocalizedFormat(R.string.paid_registration_label, "paid_registration_label", priceText)
                else -> app.getSpString(R.string.claim_free_seat, "claim_free_seat")
            }
        }

    /** The confirmation sheet's note under a registration: when the session can be joined. */
    fun resolvePaymentLink(app: ApplicationLevel, buttonLabel: String): String =
        if (buttonLabel == app.getSpString(R.string.join_waiting_room, "join_waiting_room"))
            app.getSpString(R.string.you_will_be_able_to_join_the_webinar_once_it_is_started, "you_will_be_able_to_join_the_webinar_once_it_is_started")
        else ""
}
