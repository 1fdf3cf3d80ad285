package cn.org.bjca.signet.unify.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.org.bjca.signet.unify.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "product";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.1.0";
  // Fields from build type: release
  public static final String BASE_URL = "https://server.vendor.example:7676/ASMSServer";
  public static final String EXPLAIN = "Online";
  public static final String QRSHORTCODE_URL = "https://api.vendor.example";
  public static final String SIGNETCLOUD_H5PREFIX = "/handCertProdApi";
}
