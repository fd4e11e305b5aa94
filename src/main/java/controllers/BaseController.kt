/*
 * Base for controllers that holds their container and has a no-op init hook.
 */
package controllers

import app.meeting.MeetingComponent

abstract class BaseController(val controllerContainer: ControllerContainer): MeetingComponent() {

    open fun init(){}

}
