/*
 * Holds the app's custom push-message permission name as a constant.
 */
package com.quanotra.MobileCampus.xbmu;

public final class Manifest {

  public static final class permission {
    public static final String JPUSH_MESSAGE="com.quanotra.MobileCampus.xbmu.permission.JPUSH_MESSAGE";
  }
}
