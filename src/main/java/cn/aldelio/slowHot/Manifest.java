/*
 * Declares the custom permission name this app uses for receiving JPush messages.
 */
package cn.aldelio.slowHot;

public final class Manifest {
  public static final class permission {
    /**
     * Allows an application to receive JPush service messages.
     */
    public static final String JPUSH_MESSAGE="cn.aldelio.slowHot.permission.JPUSH_MESSAGE";
  }
}
