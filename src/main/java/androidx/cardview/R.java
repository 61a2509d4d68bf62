package androidx.cardview;

public final class R {
  private R() {}

  public static final class attr {
    public static final int cardBackgroundColor = 0x7f03009b;
    public static final int cardCornerRadius = 0x7f03009c;
    public static final int cardElevation = 0x7f03009d;
    public static final int cardMaxElevation = 0x7f03009f;
    public static final int cardPreventCornerOverlap = 0x7f0300a0;
    public static final int cardUseCompatPadding = 0x7f0300a1;
    public static final int cardViewStyle = 0x7f0300a2;
    public static final int contentPadding = 0x7f030143;
    public static final int contentPaddingBottom = 0x7f030144;
    public static final int contentPaddingLeft = 0x7f030146;
    public static final int contentPaddingRight = 0x7f030147;
    public static final int contentPaddingTop = 0x7f030149;

    private attr() {}
  }

  public static final class color {
    public static final int cardview_dark_background = 0x7f05002a;
    public static final int cardview_light_background = 0x7f05002b;
    public static final int cardview_shadow_end_color = 0x7f05002c;
    public static final int cardview_shadow_start_color = 0x7f05002d;

    private color() {}
  }

  public static final class dimen {
    public static final int cardview_compat_inset_shadow = 0x7f060052;
    public static final int cardview_default_elevation = 0x7f060053;
    public static final int cardview_default_radius = 0x7f060054;

    private dimen() {}
  }

  public static final class style {
    public static final int Base_CardView = 0x7f110010;
    public static final int CardView = 0x7f110120;
    public static final int CardView_Dark = 0x7f110121;
    public static final int CardView_Light = 0x7f110122;

    private style() {}
  }

  public static final class styleable {
    public static final int[] CardView;
    public static final int CardView_android_minHeight = 1;
    public static final int CardView_android_minWidth = 0;
    public static final int CardView_cardBackgroundColor = 2;
    public static final int CardView_cardCornerRadius = 3;
    public static final int CardView_cardElevation = 4;
    public static final int CardView_cardMaxElevation = 5;
    public static final int CardView_cardPreventCornerOverlap = 6;
    public static final int CardView_cardUseCompatPadding = 7;
    public static final int CardView_contentPadding = 8;
    public static final int CardView_contentPaddingBottom = 9;
    public static final int CardView_contentPaddingLeft = 10;
    public static final int CardView_contentPaddingRight = 11;
    public static final int CardView_contentPaddingTop = 12;

    static {
      CardView = new int[]{
        android.R.attr.minWidth, android.R.attr.minHeight, androidx.cardview.R.attr.cardBackgroundColor,
        androidx.cardview.R.attr.cardCornerRadius, androidx.cardview.R.attr.cardElevation,
        androidx.cardview.R.attr.cardMaxElevation, androidx.cardview.R.attr.cardPreventCornerOverlap,
        androidx.cardview.R.attr.cardUseCompatPadding, androidx.cardview.R.attr.contentPadding,
        androidx.cardview.R.attr.contentPaddingBottom, androidx.cardview.R.attr.contentPaddingLeft,
        androidx.cardview.R.attr.contentPaddingRight, androidx.cardview.R.attr.contentPaddingTop
      };
    }

    private styleable() {}
  }
}
