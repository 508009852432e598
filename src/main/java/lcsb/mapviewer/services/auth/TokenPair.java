/*
 * Holds in final fields the result of issuing or refreshing tokens: the raw access and refresh
 * token strings, their absolute expiry times, and the validity lengths in seconds used to compute
 * those times.
 */
package lcsb.mapviewer.services.auth;

import java.util.Calendar;

public class TokenPair {
  private final String accessToken;
  private final String refreshToken;
  private final Calendar accessTokenExpiresAt;
  private final Calendar refreshTokenExpiresAt;
  /**
   * This is the same number of seconds that was added to the current time to get
   * accessTokenExpiresAt; refreshTokenExpiresIn relates to refreshTokenExpiresAt the same way.
   */
  private final int accessTokenExpiresIn;
  private final int refreshTokenExpiresIn;

  public TokenPair(final String accessToken, final String refreshToken, final Calendar accessTokenExpiresAt,
      final Calendar refreshTokenExpiresAt, final int accessTokenExpiresIn,
      final int refreshTokenExpiresIn) {
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
    this.accessTokenExpiresAt = accessTokenExpiresAt;
    this.refreshTokenExpiresAt = refreshTokenExpiresAt;
    this.accessTokenExpiresIn = accessTokenExpiresIn;
    this.refreshTokenExpiresIn = refreshTokenExpiresIn;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public String getRefreshToken() {
    return refreshToken;
  }

  public Calendar getAccessTokenExpiresAt() {
    return accessTokenExpiresAt;
  }

  public Calendar getRefreshTokenExpiresAt() {
    return refreshTokenExpiresAt;
  }

  public int getAccessTokenExpiresIn() {
    return accessTokenExpiresIn;
  }

  public int getRefreshTokenExpiresIn() {
    return refreshTokenExpiresIn;
  }
}
