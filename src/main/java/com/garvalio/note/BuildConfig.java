package com.garvalio.note;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
