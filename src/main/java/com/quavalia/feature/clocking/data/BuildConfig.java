package com.quavalia.feature.clocking.data;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.quavalia.feature.clocking.data";
  public static final String BUILD_TYPE = "debug";

  public static final String API_BASE_URL = "https://api.dev.attendance-service.example/v2";

  public static final String SOCKET_BASE_URL = "https://api.dev.attendance-service.example";

  public static final String SOCKET_PATH = "/v2/socket.io";

  public static final String UPDATES_MANIFEST_URL = "https://downloads.vendor-files.example/updates/rc-app-v2/manifest.development.json";

  public static final String COPYRIGHT_HOLDER = "Example Software Pty Ltd";
}
