/*
 * Holds a fixed session length of 60 * 60 * 2 = 7200 seconds, which no property can change.
 */
package lcsb.mapviewer.common;

public final class Configuration {
  /**
   * Session length in seconds; it is also the lifetime of a refresh token.
   */
  private static final int DEFAULT_SESSION_LENGTH = 60 * 60 * 2;

  private Configuration() {
  }

  public static int getSessionLength() {
    return DEFAULT_SESSION_LENGTH;
  }
}
