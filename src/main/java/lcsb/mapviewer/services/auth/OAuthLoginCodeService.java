/*
 * Keeps short-lived, single-use login codes in process memory. issue creates a random URL-safe
 * code, stores its details under the code's SHA-256 hash and returns the raw code. exchange hashes
 * the presented code, removes the entry and returns it if it is still within its 60-second window.
 * Both calls purge expired entries first, which is the only cleanup the map gets, and nothing is
 * persisted beyond this instance.
 */
package lcsb.mapviewer.services.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lcsb.mapviewer.model.user.User;
import lcsb.mapviewer.services.auth.exceptions.TokenExpiredException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OAuthLoginCodeService implements IOAuthLoginCodeService {
  static final Duration CODE_VALIDITY = Duration.ofSeconds(60);

  /**
   * 32 random bytes encode to a 43-character Base64 URL string without padding.
   */
  private static final int CODE_BYTES = 32;

  private final SecureRandom secureRandom = new SecureRandom();
  private final Base64.Encoder base64Encoder = Base64.getUrlEncoder().withoutPadding();
  // codes are stored under their SHA-256 hash, never in raw form
  private final Map<String, OAuthLoginCode> codes = new ConcurrentHashMap<>();
  private final Clock clock;

  @Autowired
  public OAuthLoginCodeService() {
    this(Clock.systemUTC());
  }

  /**
   * Package-private constructor taking the Clock used for issue times, expiry checks and purging.
   */
  OAuthLoginCodeService(final Clock clock) {
    this.clock = clock;
  }

  @Override
  public String issue(final User user, final String sessionId) {
    removeExpiredCodes();

    final String rawCode = generateRawCode();
    codes.put(hash(rawCode), new OAuthLoginCode(user.getId(), sessionId, clock.instant().plus(CODE_VALIDITY)));
    return rawCode;
  }

  @Override
  public OAuthLoginCode exchange(final String rawCode) throws TokenExpiredException {
    removeExpiredCodes();

    // a code can be exchanged only once
    final OAuthLoginCode code = codes.remove(hash(rawCode));
    if (code == null) {
      throw new TokenExpiredException("Invalid OAuth login code");
    }
    // Expired entries were purged just before, so this branch only catches a code whose expiry
    // passed between the purge and this check. An expiry equal to now counts as expired.
    if (!code.getExpiresAt().isAfter(clock.instant())) {
      throw new TokenExpiredException("OAuth login code expired");
    }
    return code;
  }

  private void removeExpiredCodes() {
    final Instant now = clock.instant();
    codes.values().removeIf(code -> !code.getExpiresAt().isAfter(now));
  }

  private String generateRawCode() {
    final byte[] bytes = new byte[CODE_BYTES];
    secureRandom.nextBytes(bytes);
    return base64Encoder.encodeToString(bytes);
  }

  /**
   * The 32-byte digest becomes a 64-character hex key, so the same raw code always maps to the
   * same entry.
   */
  private String hash(final String rawCode) {
    try {
      final MessageDigest digest = MessageDigest.getInstance("SHA-256");
      final byte[] hashed = digest.digest(rawCode.getBytes(StandardCharsets.UTF_8));
      return HexFormat.of().formatHex(hashed);
    } catch (final NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 algorithm not available", e);
    }
  }
}
