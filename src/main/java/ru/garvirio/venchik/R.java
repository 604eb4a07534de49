package ru.garvirio.venchik;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int game_bg = 0x7f020004;
    public static int icon_bg = 0x7f020005;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_foreground = 0x7f080001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;
    public static int update_failed = 0x7f09000a;
    public static int update_later = 0x7f09000b;
    public static int update_loading = 0x7f09000c;
    public static int update_ok = 0x7f09000d;
    public static int update_text = 0x7f09000e;
    public static int update_title = 0x7f09000f;
    public static int update_yes = 0x7f090010;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0a0000;
  }

  public static final class xml {
    private xml() {}

    public static int update_paths = 0x7f0c0000;
  }
}
