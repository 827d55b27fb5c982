package cn.valvavio.imsdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "cn.valvavio.imsdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "product";
}
