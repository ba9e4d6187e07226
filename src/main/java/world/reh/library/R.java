package world.reh.library;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */
public final class R {
  private R() {}

  public static final class drawable {
    public static int app_icon=0x7f040000;

    public static int howard_portrait=0x7f040016;

    public static int icon_foreground=0x7f040017;

    public static int notification_icon=0x7f04001f;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f080000;

    private mipmap() {}
  }

  public static final class string {
    public static int gcm_defaultSenderId=0x7f0a0013;

    public static int google_api_key=0x7f0a0014;

    public static int google_app_id=0x7f0a0015;

    public static int google_crash_reporting_api_key=0x7f0a0016;

    public static int google_storage_bucket=0x7f0a0017;

    public static int project_id=0x7f0a0018;

    private string() {}
  }

  public static final class style {
    public static int AppTheme=0x7f0b0000;

    public static int BaseTheme=0x7f0b0001;

    private style() {}
  }
}
