package com.quavalia.feature.activation.presentation;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.quavalia.feature.activation.presentation";
  public static final String BUILD_TYPE = "environmentDevelopment";
  public static final String COPYRIGHT_HOLDER = "Acme Systems Inc";

  public static final String API_BASE_URL = "https://service.timekeeper.example/v2";

  public static final String UPDATES_MANIFEST_URL = "https://files.acme.example/updates/rc-app-v2/manifest.development.json";

  public static final String SOCKET_BASE_URL = "https://service.timekeeper.example";

  public static final String SOCKET_PATH = "/v2/socket.io";
}
