/*
 * Stores one refresh token as its hash, user, chain id and expiry, plus a revoked flag and a
 * last-use time. No constructor sets the revoked flag or the last-use time; they change only after
 * creation. Tokens rotated from one another share a chain id, so a whole chain can be found and
 * revoked together.
 */
package lcsb.mapviewer.model.user;

import java.util.Calendar;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

/**
 * One link of a rotating chain; only the SHA-256 hash of the raw token is stored.
 */
@Entity
public class RefreshToken {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private int id;

  @ManyToOne(fetch = FetchType.LAZY, optional = false)
  private User user;

  /**
   * Tokens are found by this hash, so each hash may occur only once.
   */
  @Column(unique = true, nullable = false)
  private String tokenHash;

  @Column(nullable = false)
  private String chainId;

  @Column(nullable = false)
  private Calendar expiresAt;

  /**
   * False for a new token, since no constructor sets it.
   */
  private boolean revoked;

  private Calendar lastUsedAt;

  protected RefreshToken() {
  }

  public RefreshToken(final User user, final String tokenHash, final String chainId, final Calendar expiresAt) {
    this.user = user;
    this.tokenHash = tokenHash;
    this.chainId = chainId;
    this.expiresAt = expiresAt;
  }

  public int getId() {
    return id;
  }

  public User getUser() {
    return user;
  }

  public String getChainId() {
    return chainId;
  }

  public Calendar getExpiresAt() {
    return expiresAt;
  }

  public boolean isRevoked() {
    return revoked;
  }

  public void setRevoked(final boolean revoked) {
    this.revoked = revoked;
  }

  public void setLastUsedAt(final Calendar lastUsedAt) {
    this.lastUsedAt = lastUsedAt;
  }
}
