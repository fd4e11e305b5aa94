/*
 * Int constants, one per color name; as compile-time constants their values are copied into each
 * class that reads them, so a changed value reaches callers only once they are recompiled.
 */
package dyte.resources;

public final class DyteColors {
  public static final int black = 2131099692;

  public static final int colorAccent = 2131099723;

  public static final int colorPrimary = 2131099771;

  public static final int colorPrimary50 = 2131099778;

  public static final int colorPrimaryDark = 2131099786;

  public static final int defaultBgColor = 2131099861;

  public static final int defaultSeparator = 2131099862;

  public static final int dyte_blue = 2131099922;

  public static final int dyte_white = 2131099923;

  public static final int ic_launcher_background = 2131099956;

  public static final int purple_500 = 2131100523;

  public static final int purple_700 = 2131100524;

  public static final int teal_200 = 2131100575;

  public static final int teal_700 = 2131100576;

  /**
   * Like every constant here, this value can serve as a switch case label.
   */
  public static final int white = 2131100606;
}
