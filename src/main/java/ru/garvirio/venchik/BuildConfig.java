package ru.garvirio.venchik;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ru.garvirio.venchik";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "alpha";
  public static final String UPDATE_URL = "https://site.example/app/venchik/latest.json";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.5.2-alpha";
}
