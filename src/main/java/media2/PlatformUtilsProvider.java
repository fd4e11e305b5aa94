package media2;

import controllers.ControllerContainer;

/**
 * The platform's parts the meeting client uses. Callers read them as properties
 * (platformUtilsProvider.mediaUtils); a platform without media gives no video or media utilities.
 */
public interface PlatformUtilsProvider extends UtilsProvider {
    VideoUtils getVideoUtils();

    UiUtils getUiUtils();

    ControllerContainer getControllerContainer();

    PlatformUtils getPlatformUtils();

    void initialize(ControllerContainer controllerContainer);

    PermissionsUtils getPlatformPermissionsUtils();

    MediaUtils getMediaUtils();
}
