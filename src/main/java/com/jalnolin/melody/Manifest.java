/*
 * Permission names as string constants, one in the platform namespace and one under the
 * application id.
 */
package com.jalnolin.melody;

@SuppressWarnings("all")
public final class Manifest {
  public static final class permission {
    public static final java.lang.String MEDIA_CONTENT_CONTROL="android.permission.MEDIA_CONTENT_CONTROL";
    public static final java.lang.String C2D_MESSAGE="com.jalnolin.melody.permission.C2D_MESSAGE";
  }
}
