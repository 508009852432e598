/*
 * Persisted record of an issued token string, tying it to its user, expiry, kind and optional
 * label. Revoking a token clears the active flag instead of deleting the row. API tokens come from
 * the three-argument constructor, and access tokens pass ACCESS. Access tokens carry the id of
 * their refresh token, so they can be bulk-deleted with it.
 */
package lcsb.mapviewer.model.user;

import java.util.Calendar;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

@Entity
public class AuthToken {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private int id;

  @ManyToOne(fetch = FetchType.LAZY, optional = false)
  private User user;

  /**
   * Tokens are looked up by their full value, so the value must be unique; the 1024-character
   * column leaves room for a signed JWT.
   */
  @Column(unique = true, nullable = false, length = 1024)
  private String token;

  @Column(nullable = false)
  private Calendar expirationDate;

  /**
   * Stored by constant name, so renaming an enum constant orphans existing rows; the API default
   * matters only for the no-argument constructor.
   */
  @Enumerated(EnumType.STRING)
  @Column(nullable = false)
  private AuthTokenType type = AuthTokenType.API;

  private String name;

  /**
   * New tokens are active until they are revoked.
   */
  private boolean active = true;

  /**
   * Set only on access tokens: the refresh token that they were issued with.
   */
  private Integer refreshTokenId;

  /**
   * Needed by JPA to load rows; application code uses the public constructors.
   */
  protected AuthToken() {
  }

  /**
   * Shorthand for a user-created API token.
   */
  public AuthToken(final User user, final String token, final Calendar expirationDate) {
    this(user, token, expirationDate, AuthTokenType.API);
  }

  public AuthToken(final User user, final String token, final Calendar expirationDate, final AuthTokenType type) {
    this.user = user;
    this.token = token;
    this.expirationDate = expirationDate;
    this.type = type;
  }

  public int getId() {
    return id;
  }

  public User getUser() {
    return user;
  }

  public String getToken() {
    return token;
  }

  public Calendar getExpirationDate() {
    return expirationDate;
  }

  public AuthTokenType getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(final boolean active) {
    this.active = active;
  }

  public void setRefreshTokenId(final Integer refreshTokenId) {
    this.refreshTokenId = refreshTokenId;
  }
}
