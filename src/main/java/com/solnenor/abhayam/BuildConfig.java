package com.solnenor.abhayam;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
