package com.quavalia.feature.home.presentatiojn;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.quavalia.feature.home.presentatiojn";
  public static final String BUILD_TYPE = "debug";
  /** 当前环境的 API 基础 URL */
  public static final String API_BASE_URL = "https://api.dev.app-backend.example/v2";
  /** 当前环境的 Android APK 更新 manifest URL */
  public static final String UPDATES_MANIFEST_URL = "https://downloads.vendor-site.example/updates/app-v2/manifest.development.json";
}
