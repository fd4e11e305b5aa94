package controllers

import options.MeetingOptionsSink

/**
 * Passes the controller's meeting options to the given sink.
 */
private class ApplyConfigCallback(private val controller: Controller): (MeetingOptionsSink)->Unit {

    private fun apply(it: MeetingOptionsSink ){
        // Reads the controller's meeting config on every call, not once at construction.
        it.setMeetingOptions(this.controller.getMeetingConfig().getMeetingOptions())
    }

    override operator fun invoke(it: MeetingOptionsSink) {

        apply(it)

    }
}
