package cn.org.bjca.signet.component.ocr.activity;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.org.bjca.signet.component.ocr.activity";
  public static final String BUILD_TYPE = "release";
}
