/*
 * Builds and signs a JWT for a user. The subject is the login, the expiry is the given date, and
 * the type claim comes from getType(), which subclasses override. The secret is read on every
 * call, so a changed setting takes effect at once. A missing or too short secret stops signing
 * with a checked exception before any token exists.
 */
package lcsb.mapviewer.services.auth.commands;

import java.util.Calendar;
import java.util.UUID;

import lcsb.mapviewer.common.MinervaConfigurationHolder;
import lcsb.mapviewer.model.user.AuthTokenType;
import lcsb.mapviewer.model.user.User;
import lcsb.mapviewer.services.auth.exceptions.TokenConfigurationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

/**
 * Creates a JWT signed with the configured secret (HMAC-SHA256), for the user's login and the given
 * expiry. A random id makes every token unique.
 */
@Primary
@Component
public class CreateTokenCommand {
  /**
   * HMAC-SHA256 wants a key of at least 256 bits.
   */
  static final int MIN_SECRET_LENGTH = 32;

  private final MinervaConfigurationHolder configurationHolder;

  @Autowired
  public CreateTokenCommand(final MinervaConfigurationHolder configurationHolder) {
    this.configurationHolder = configurationHolder;
  }

  public String execute(final User user, final Calendar expirationDate) throws TokenConfigurationException {
    final String secret = configurationHolder.getTokenSecret();
    // Length is counted in characters: a 31-character secret is refused and a 32-character one is
    // accepted.
    if (secret == null || secret.length() < MIN_SECRET_LENGTH) {
      throw new TokenConfigurationException(
          "Token secret is not set or shorter than " + MIN_SECRET_LENGTH + " characters");
    }
    return JWT.create()
        .withSubject(user.getLogin())
        .withExpiresAt(expirationDate.getTime())
        .withJWTId(UUID.randomUUID().toString())
        .withClaim("type", getType().name())
        .sign(Algorithm.HMAC256(secret));
  }

  /**
   * Overridden to change the type claim; the base class signs API tokens.
   */
  protected AuthTokenType getType() {
    return AuthTokenType.API;
  }
}
