package im.qingyu.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131034207;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_source = 2131165328;
  }

  public static final class id {
    private id() {}

    public static int pdfClose = 2131231033;

    public static int pdfNext = 2131231034;

    public static int pdfPage = 2131231035;

    public static int pdfPageLabel = 2131231036;

    public static int pdfPrev = 2131231037;

    public static int pdfTitle = 2131231038;

    public static int updateProgress = 2131231166;

    public static int updateProgressText = 2131231167;

    public static int webView = 2131231176;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;

    public static int activity_pdf_preview = 2131427357;

    public static int dialog_update_progress = 2131427374;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_foreground = 2131558401;

    public static int ic_launcher_round = 2131558402;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689500;
  }

  public static final class style {
    private style() {}

    public static int Theme_Qingyu = 2131755636;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131886080;

    public static int network_security_config = 2131886081;
  }
}
