package resources;

/** String resource ids of the UI kit's participant grid. */
public final class DyteStrings {
  public static final int dytegrid_empty_stage_title_for_presenter = com.spbmacademy.courses.R.string.dytegrid_empty_stage_title_for_presenter;
  public static final int dytegrid_empty_stage_message = com.spbmacademy.courses.R.string.dytegrid_empty_stage_message;
  public static final int dytegrid_empty_stage_title_for_viewer = com.spbmacademy.courses.R.string.dytegrid_empty_stage_title_for_viewer;
}
