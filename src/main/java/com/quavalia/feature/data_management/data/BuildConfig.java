package com.quavalia.feature.data_management.data;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String LIBRARY_PACKAGE_NAME = "com.quavalia.feature.data_management.data";

  public static final String BUILD_TYPE = "environmentDevelopment";

  public static final String COPYRIGHT_HOLDER = "Acme Holdings Inc";

  public static final String API_BASE_URL = "https://api.dev.clocking-service.example/v2";

  public static final String SOCKET_BASE_URL = "https://api.dev.clocking-service.example";

  public static final String SOCKET_PATH = "/v2/socket.io";

  public static final String UPDATES_MANIFEST_URL = "https://downloads.vendor.example/updates/rc-app-v2/manifest.development.json";
}
