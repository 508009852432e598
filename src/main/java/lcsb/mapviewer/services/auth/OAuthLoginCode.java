/*
 * Immutable record of the user a login code was issued to, for which session, and until what
 * instant it may be exchanged.
 */
package lcsb.mapviewer.services.auth;

import java.time.Instant;

public class OAuthLoginCode {
  private final int userId;
  private final String sessionId;
  private final Instant expiresAt;

  public OAuthLoginCode(final int userId, final String sessionId, final Instant expiresAt) {
    this.userId = userId;
    this.sessionId = sessionId;
    this.expiresAt = expiresAt;
  }

  public int getUserId() {
    return userId;
  }

  public String getSessionId() {
    return sessionId;
  }

  public Instant getExpiresAt() {
    return expiresAt;
  }
}
