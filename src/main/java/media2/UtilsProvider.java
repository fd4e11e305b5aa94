package media2;

import controllers.ControllerContainer;

/** What the media utilities need of the platform provider. */
public interface UtilsProvider {
    ControllerContainer getControllerContainer();

    PlatformUtils getPlatformUtils();
}
