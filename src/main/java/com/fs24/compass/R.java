package com.fs24.compass;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int push = 0x7f0600d1;

    public static int splash = 0x7f0600e1;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0009;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001b;
  }

  public static final class style {
    private style() {}

    public static int DCloudActivityTheme = 0x7f0e00a4;
  }
}
