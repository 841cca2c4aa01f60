package com.quavalia.core.api;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String API_BASE_URL = "https://backend.staging.vendor.example/v2";

  public static final String SOCKET_BASE_URL = "https://backend.staging.vendor.example";

  public static final String SOCKET_PATH = "/v2/socket.io";

  public static final String LIBRARY_PACKAGE_NAME = "com.quavalia.core.api";

  public static final String BUILD_TYPE = "environmentDevelopment";

  public static final String UPDATES_MANIFEST_URL = "https://files.vendor.example/updates/app-v2/manifest.development.json";

  public static final String COPYRIGHT_HOLDER = "Example Vendor Company";
}
