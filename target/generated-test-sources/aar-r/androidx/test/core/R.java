package androidx.test.core;

public final class R {
  public static final class id {
      public static int view_tree_lifecycle_owner = 0x7e010056;
  }
  public static final class style {
      public static int WhiteBackgroundDialogTheme = 0x7e09000d;
      public static int WhiteBackgroundTheme = 0x7e09000e;
  }
}
