package dyte.resources;

/** Layout resource ids of the UI kit's screens. */
public final class DyteLayouts {
  public static final int fragment_dyte_chat = com.spbmacademy.courses.R.layout.fragment_dyte_chat;
}
