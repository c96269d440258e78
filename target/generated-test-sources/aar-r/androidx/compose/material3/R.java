package androidx.compose.material3;

public final class R {
  public static final class integer {
      public static int m3c_window_layout_in_display_cutout_mode = 0x7e060002;
  }
  public static final class string {
      public static int m3c_bottom_sheet_collapse_description = 0x7e080004;
      public static int m3c_bottom_sheet_dismiss_description = 0x7e080005;
      public static int m3c_bottom_sheet_drag_handle_description = 0x7e080006;
      public static int m3c_bottom_sheet_expand_description = 0x7e080007;
      public static int m3c_bottom_sheet_pane_title = 0x7e080008;
      public static int m3c_date_input_headline = 0x7e080009;
      public static int m3c_date_input_headline_description = 0x7e08000a;
      public static int m3c_date_input_invalid_for_pattern = 0x7e08000b;
      public static int m3c_date_input_invalid_not_allowed = 0x7e08000c;
      public static int m3c_date_input_invalid_year_range = 0x7e08000d;
      public static int m3c_date_input_label = 0x7e08000e;
      public static int m3c_date_input_no_input_description = 0x7e08000f;
      public static int m3c_date_input_title = 0x7e080010;
      public static int m3c_date_picker_headline = 0x7e080011;
      public static int m3c_date_picker_headline_description = 0x7e080012;
      public static int m3c_date_picker_navigate_to_year_description = 0x7e080013;
      public static int m3c_date_picker_no_selection_description = 0x7e080014;
      public static int m3c_date_picker_scroll_to_earlier_years = 0x7e080015;
      public static int m3c_date_picker_scroll_to_later_years = 0x7e080016;
      public static int m3c_date_picker_switch_to_calendar_mode = 0x7e080017;
      public static int m3c_date_picker_switch_to_day_selection = 0x7e080018;
      public static int m3c_date_picker_switch_to_input_mode = 0x7e080019;
      public static int m3c_date_picker_switch_to_next_month = 0x7e08001a;
      public static int m3c_date_picker_switch_to_previous_month = 0x7e08001b;
      public static int m3c_date_picker_switch_to_year_selection = 0x7e08001c;
      public static int m3c_date_picker_title = 0x7e08001d;
      public static int m3c_date_picker_today_description = 0x7e08001e;
      public static int m3c_date_picker_year_picker_pane_title = 0x7e08001f;
      public static int m3c_date_range_input_invalid_range_input = 0x7e080020;
      public static int m3c_date_range_input_title = 0x7e080021;
      public static int m3c_date_range_picker_day_in_range = 0x7e080022;
      public static int m3c_date_range_picker_end_headline = 0x7e080023;
      public static int m3c_date_range_picker_scroll_to_next_month = 0x7e080024;
      public static int m3c_date_range_picker_scroll_to_previous_month = 0x7e080025;
      public static int m3c_date_range_picker_start_headline = 0x7e080026;
      public static int m3c_date_range_picker_title = 0x7e080027;
      public static int m3c_dialog = 0x7e080028;
      public static int m3c_dropdown_menu_collapsed = 0x7e080029;
      public static int m3c_dropdown_menu_expanded = 0x7e08002a;
      public static int m3c_dropdown_menu_toggle = 0x7e08002b;
      public static int m3c_search_bar_search = 0x7e08002c;
      public static int m3c_snackbar_dismiss = 0x7e08002d;
      public static int m3c_suggestions_available = 0x7e08002e;
      public static int m3c_time_picker_am = 0x7e08002f;
      public static int m3c_time_picker_hour = 0x7e080030;
      public static int m3c_time_picker_hour_24h_suffix = 0x7e080031;
      public static int m3c_time_picker_hour_selection = 0x7e080032;
      public static int m3c_time_picker_hour_suffix = 0x7e080033;
      public static int m3c_time_picker_hour_text_field = 0x7e080034;
      public static int m3c_time_picker_minute = 0x7e080035;
      public static int m3c_time_picker_minute_selection = 0x7e080036;
      public static int m3c_time_picker_minute_suffix = 0x7e080037;
      public static int m3c_time_picker_minute_text_field = 0x7e080038;
      public static int m3c_time_picker_period_toggle_description = 0x7e080039;
      public static int m3c_time_picker_pm = 0x7e08003a;
      public static int m3c_tooltip_long_press_label = 0x7e08003b;
      public static int m3c_tooltip_pane_description = 0x7e08003c;
  }
  public static final class style {
      public static int EdgeToEdgeFloatingDialogTheme = 0x7e090008;
      public static int EdgeToEdgeFloatingDialogWindowTheme = 0x7e090009;
  }
}
