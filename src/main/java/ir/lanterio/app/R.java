package ir.lanterio.app;

public final class R {
  private R() {}

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0d001c;
    public static int channel_announcements = 0x7f0d0024;
    public static int channel_classes = 0x7f0d0025;
    public static int channel_exams = 0x7f0d0026;
    public static int channel_payments = 0x7f0d0027;
    public static int channel_support = 0x7f0d0028;
    public static int download_failed = 0x7f0d003c;
    public static int download_saved = 0x7f0d003d;
    public static int download_started = 0x7f0d003e;
    public static int file_chooser_title = 0x7f0d0042;
    public static int no_app_to_open = 0x7f0d0043;
    public static int update_action = 0x7f0d0047;
    public static int update_allow_install = 0x7f0d0048;
    public static int update_body = 0x7f0d0049;
    public static int update_body_required = 0x7f0d004a;
    public static int update_downloading = 0x7f0d004b;
    public static int update_failed = 0x7f0d004c;
    public static int update_later = 0x7f0d004d;
    public static int update_title = 0x7f0d004e;
    public static int update_title_required = 0x7f0d004f;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_foreground = 0x7f070074;
    public static int ic_launcher_monochrome = 0x7f070075;
    public static int ic_stat_academy = 0x7f070076;
    public static int splash_icon = 0x7f070085;
  }

  public static final class color {
    private color() {}
    public static int focus_accent = 0x7f050043;
    public static int focus_background = 0x7f050044;
    public static int focus_dark = 0x7f050045;
    public static int focus_light = 0x7f050046;
    public static int ic_launcher_background = 0x7f05004b;
  }

  public static final class xml {
    private xml() {}
    public static int config = 0x7f100000;
    public static int file_paths = 0x7f100001;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f0e0005;
    public static int AppTheme_NoActionBar = 0x7f0e0006;
    public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
  }

  public static final class bool {
    private bool() {}
    public static int fcm_enabled = 0x7f040005;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
  }
}
