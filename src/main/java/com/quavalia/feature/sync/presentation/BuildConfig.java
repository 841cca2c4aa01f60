package com.quavalia.feature.sync.presentation;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.quavalia.feature.sync.presentation";
  public static final String BUILD_TYPE = "environmentDevelopment";
  public static final String COPYRIGHT_HOLDER = "Example Vendor Inc";
  public static final String API_BASE_URL = "https://api.dev.vendor-backend.example/v2";
  public static final String SOCKET_BASE_URL = "https://api.dev.vendor-backend.example";
  public static final String SOCKET_PATH = "/v2/socket.io";
  public static final String UPDATES_MANIFEST_URL = "https://downloads.vendor-files.example/updates/rc-app-v2/manifest.development.json";
}
