package androidx.compose.ui;

public final class R {
  public static final class color {
      public static int vector_tint_color = 0x7e030005;
      public static int vector_tint_theme_color = 0x7e030006;
  }
  public static final class id {
      public static int accessibility_custom_action_0 = 0x7e010004;
      public static int accessibility_custom_action_1 = 0x7e010005;
      public static int accessibility_custom_action_10 = 0x7e010006;
      public static int accessibility_custom_action_11 = 0x7e010007;
      public static int accessibility_custom_action_12 = 0x7e010008;
      public static int accessibility_custom_action_13 = 0x7e010009;
      public static int accessibility_custom_action_14 = 0x7e01000a;
      public static int accessibility_custom_action_15 = 0x7e01000b;
      public static int accessibility_custom_action_16 = 0x7e01000c;
      public static int accessibility_custom_action_17 = 0x7e01000d;
      public static int accessibility_custom_action_18 = 0x7e01000e;
      public static int accessibility_custom_action_19 = 0x7e01000f;
      public static int accessibility_custom_action_2 = 0x7e010010;
      public static int accessibility_custom_action_20 = 0x7e010011;
      public static int accessibility_custom_action_21 = 0x7e010012;
      public static int accessibility_custom_action_22 = 0x7e010013;
      public static int accessibility_custom_action_23 = 0x7e010014;
      public static int accessibility_custom_action_24 = 0x7e010015;
      public static int accessibility_custom_action_25 = 0x7e010016;
      public static int accessibility_custom_action_26 = 0x7e010017;
      public static int accessibility_custom_action_27 = 0x7e010018;
      public static int accessibility_custom_action_28 = 0x7e010019;
      public static int accessibility_custom_action_29 = 0x7e01001a;
      public static int accessibility_custom_action_3 = 0x7e01001b;
      public static int accessibility_custom_action_30 = 0x7e01001c;
      public static int accessibility_custom_action_31 = 0x7e01001d;
      public static int accessibility_custom_action_4 = 0x7e01001e;
      public static int accessibility_custom_action_5 = 0x7e01001f;
      public static int accessibility_custom_action_6 = 0x7e010020;
      public static int accessibility_custom_action_7 = 0x7e010021;
      public static int accessibility_custom_action_8 = 0x7e010022;
      public static int accessibility_custom_action_9 = 0x7e010023;
      public static int androidx_compose_ui_view_composition_context = 0x7e010046;
      public static int compose_view_saveable_id_tag = 0x7e010047;
      public static int consume_window_insets_tag = 0x7e010048;
      public static int hide_in_inspector_tag = 0x7e010049;
      public static int inspection_slot_table_set = 0x7e01004a;
      public static int wrapped_composition_tag = 0x7e01004b;
  }
  public static final class string {
      public static int close_drawer = 0x7e08003d;
      public static int close_sheet = 0x7e08003e;
      public static int default_error_message = 0x7e08003f;
      public static int default_popup_window_title = 0x7e080040;
      public static int dropdown_menu = 0x7e080041;
      public static int in_progress = 0x7e080042;
      public static int indeterminate = 0x7e080043;
      public static int navigation_menu = 0x7e080044;
      public static int not_selected = 0x7e080045;
      public static int range_end = 0x7e080046;
      public static int range_start = 0x7e080047;
      public static int selected = 0x7e080048;
      public static int state_empty = 0x7e080049;
      public static int state_off = 0x7e08004a;
      public static int state_on = 0x7e08004b;
      public static int switch_role = 0x7e08004c;
      public static int tab = 0x7e08004d;
      public static int template_percent = 0x7e08004e;
  }
  public static final class style {
      public static int DialogWindowTheme = 0x7e09000a;
      public static int FloatingDialogTheme = 0x7e09000b;
      public static int FloatingDialogWindowTheme = 0x7e09000c;
  }
}
