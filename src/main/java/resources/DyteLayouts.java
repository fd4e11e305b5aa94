package resources;

/** Layout resource ids of the UI kit's participant grid. */
public final class DyteLayouts {
  public static final int view_grid_2 = com.spbmacademy.courses.R.layout.view_grid_2;
}
