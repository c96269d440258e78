package androidx.compose.foundation;

public final class R {
  public static final class string {
      public static int tooltip_description = 0x7e080002;
      public static int tooltip_label = 0x7e080003;
  }
}
