package br.com.quametia.edify.students;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.quametia.edify.students";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2102;
  public static final String VERSION_NAME = "2.30.9";
}
