/*
 * Int constants, one per drawable name, declared so that the values rise in the same order as the
 * names run alphabetically. Being compile-time constants, they are copied into each class that
 * reads them and can serve as switch case labels, so editing a value here does not reach already
 * compiled callers.
 */
package dyte.resources;

public final class DyteDrawables {
  public static final int auto_layout = 2131230888;

  public static final int bg_chat_options = 2131230911;

  public static final int bg_empty_chat = 2131230928;

  public static final int bg_initials = 2131230933;

  public static final int bg_leave_button = 2131230934;

  public static final int bg_rounded_bottomsheet = 2131230945;

  public static final int bg_rounded_corner_4 = 2131230947;

  public static final int bg_video = 2131230968;

  public static final int edittext_background = 2131231096;

  public static final int exit_full_screen = 2131231171;

  public static final int fullscreen = 2131231502;

  /**
   * The six ic_baseline constants take the consecutive values 2131231667 through 2131231672.
   */
  public static final int ic_baseline_close_24 = 2131231667;

  public static final int ic_baseline_fiber_manual_record_24 = 2131231668;

  public static final int ic_baseline_navigate_before_24 = 2131231669;

  public static final int ic_baseline_navigate_next_24 = 2131231670;

  public static final int ic_baseline_videocam_24 = 2131231671;

  public static final int ic_baseline_videocam_off_24 = 2131231672;

  public static final int ic_camera_off_24 = 2131231715;

  public static final int ic_camera_on_24 = 2131231716;

  public static final int ic_cameraswitch = 2131231717;

  public static final int ic_chat = 2131231746;

  public static final int ic_chat_option_attachment_24 = 2131231755;

  public static final int ic_chat_option_image_24 = 2131231756;

  public static final int ic_chat_options_24 = 2131231757;

  public static final int ic_chat_send_24 = 2131231758;

  public static final int ic_check = 2131231760;

  public static final int ic_close_24 = 2131231778;

  public static final int ic_cross_24 = 2131231817;

  public static final int ic_download_24 = 2131231854;

  public static final int ic_dyte_logo_dark = 2131231875;

  /**
   * ic_join_stage_24 and ic_joinstage are separate constants with values 2131231982 and
   * 2131231983; similar names do not share a value.
   */
  public static final int ic_join_stage_24 = 2131231982;

  public static final int ic_joinstage = 2131231983;

  public static final int ic_kick = 2131231989;

  public static final int ic_leave_call_24 = 2131231999;

  public static final int ic_leave_stage_24 = 2131232001;

  /**
   * Gaps occur even between neighbours: ic_mic is 2131232053 but ic_mic_off is 2131232055, so one
   * constant cannot be found from another by adding an offset.
   */
  public static final int ic_mic = 2131232053;

  public static final int ic_mic_off = 2131232055;

  public static final int ic_mic_off_24 = 2131232056;

  public static final int ic_mic_on_24 = 2131232057;

  public static final int ic_minus_24 = 2131232061;

  public static final int ic_more = 2131232065;

  public static final int ic_mute_all = 2131232084;

  public static final int ic_participant = 2131232155;

  public static final int ic_pin = 2131232179;

  public static final int ic_plugin_24 = 2131232201;

  public static final int ic_plugins = 2131232202;

  public static final int ic_poll = 2131232203;

  public static final int ic_record = 2131232236;

  public static final int ic_screen_share = 2131232271;

  public static final int ic_search = 2131232272;

  /**
   * ic_setting and ic_settings differ by one letter and by one in value, 2131232286 and
   * 2131232287, so mixing up the names still compiles and silently picks the other constant.
   */
  public static final int ic_setting = 2131232286;

  public static final int ic_settings = 2131232287;

  public static final int ic_unpin = 2131232348;

  public static final int ic_video = 2131232361;

  public static final int ic_video_off = 2131232363;

  public static final int ic_viewer = 2131232366;

  /**
   * livestream and livestream_live are consecutive, 2131232439 and 2131232440.
   */
  public static final int livestream = 2131232439;

  public static final int livestream_live = 2131232440;

  /**
   * red_dot sorts last and holds the largest value, 2131232580.
   */
  public static final int red_dot = 2131232580;
}
