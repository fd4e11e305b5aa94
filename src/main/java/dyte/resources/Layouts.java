package dyte.resources;

/** Layout resource ids of the UI kit's image viewer and options sheet. */
public final class Layouts {
  public static final int activity_dyte_image_viewer = com.spbmacademy.courses.R.layout.activity_dyte_image_viewer;
  public static final int meeting_option = com.spbmacademy.courses.R.layout.meeting_option;
}
