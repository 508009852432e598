/*
 * Integration tests of the three token services against the database: API tokens, rotating
 * refresh-token chains and one-time OAuth login codes. Each test starts with empty token tables
 * and a new plain user. It checks results only through the service interfaces, the refresh-token
 * DAO and the configuration holder. The login-code expiry test builds its own service on a mocked
 * clock so it can move time.
 */
package lcsb.mapviewer.services.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import lcsb.mapviewer.SpringTestBase;
import lcsb.mapviewer.common.Configuration;
import lcsb.mapviewer.common.MinervaConfigurationHolder;
import lcsb.mapviewer.model.user.AuthToken;
import lcsb.mapviewer.model.user.AuthTokenType;
import lcsb.mapviewer.model.user.RefreshToken;
import lcsb.mapviewer.model.user.User;
import lcsb.mapviewer.persist.dao.user.AuthTokenProperty;
import lcsb.mapviewer.persist.dao.user.RefreshTokenDao;
import lcsb.mapviewer.services.auth.exceptions.TokenConfigurationException;
import lcsb.mapviewer.services.auth.exceptions.TokenExpiredException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

class TokenServicesTest extends SpringTestBase {
  @Autowired
  private IAuthTokenService authTokenService;
  @Autowired
  private IRefreshTokenService refreshTokenService;
  @Autowired
  private IOAuthLoginCodeService oAuthLoginCodeService;
  @Autowired
  private RefreshTokenDao refreshTokenDao;
  @Autowired
  private MinervaConfigurationHolder configurationHolder;

  private User user;

  /**
   * Tokens left by earlier tests would spoil the counts asserted below; old users stay, but each
   * test works with its own.
   */
  @BeforeEach
  void setUp() {
    authTokenService.removeAll();
    refreshTokenService.removeAll();
    user = createUser(false, false);
  }

  /**
   * Rebuilds the stored form of a raw refresh token, lowercase hex SHA-256 of its UTF-8 bytes.
   * Tests can then plant rows through the DAO and find issued tokens by hash.
   */
  private static String hash(final String rawToken) throws Exception {
    return HexFormat.of().formatHex(
        MessageDigest.getInstance("SHA-256").digest(rawToken.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Tokens made directly for users through authTokenService.add.
   */
  @Nested
  class ApiTokens {
    @Test
    void addStoresActiveNamedTokenOfTheUser() throws Exception {
      // The second argument becomes the token's name; the expiry is one hour ahead.
      final AuthToken token = authTokenService.add(user, "my token", inSeconds(3600));

      final AuthToken stored = authTokenService.getById(token.getId());
      assertEquals("my token", stored.getName());
      assertTrue(stored.isActive());
      assertEquals(AuthTokenType.API, stored.getType());
      assertEquals(user.getLogin(), stored.getUser().getLogin());
      // The stored token string resolves back to the same user.
      assertEquals(user.getId(), authTokenService.getUserForToken(token.getToken()).getId());
      // Filtering by USER_ID finds exactly this one token.
      assertEquals(1, authTokenService.getCount(Map.of(AuthTokenProperty.USER_ID, user.getId())));
    }

    @Test
    void addWithoutValidSecretStoresNothing() {
      // The secret is swapped by reflection and restored in finally, because the holder is a
      // shared singleton and later tests need the real secret.
      final String secret = configurationHolder.getTokenSecret();
      try {
        // An empty secret and a 31-character one both fall below the 32-character minimum.
        for (final String badSecret : List.of("", "a secret of thirty-one chars...")) {
          ReflectionTestUtils.setField(configurationHolder, "tokenSecret", badSecret);
          assertThrows(TokenConfigurationException.class, () -> authTokenService.add(user, "t", inSeconds(60)));
        }
      } finally {
        ReflectionTestUtils.setField(configurationHolder, "tokenSecret", secret);
      }
      // A failed add leaves no row behind.
      assertEquals(0, authTokenService.getCount(Map.of()));
    }

    @Test
    void getUserForTokenRefusesUnknownAndExpiredTokens() throws Exception {
      // An unknown token gives null rather than an exception.
      assertNull(authTokenService.getUserForToken("unknown"));
      // add accepts an expiry one minute in the past, which gives a ready-made expired token.
      final AuthToken expired = authTokenService.add(user, "old", inSeconds(-60));
      final TokenExpiredException e = assertThrows(TokenExpiredException.class,
          () -> authTokenService.getUserForToken(expired.getToken()));
      // The exact message text is part of the contract being tested.
      assertEquals("Token has expired.", e.getMessage());
    }

    @Test
    void getUserTokensListsOnlyThatUsersApiTokens() throws Exception {
      final AuthToken own = authTokenService.add(user, "own", inSeconds(3600));
      authTokenService.add(createUser(false, false), "other", inSeconds(3600));
      // Issuing a pair creates an ACCESS token for the same user, which must not show up in the
      // list.
      refreshTokenService.issue(user);

      // Comparing id lists checks both that the own token is there and that it is the only entry.
      assertEquals(List.of(own.getId()), authTokenService.getUserTokens(user).stream().map(AuthToken::getId).toList());
    }

    @Test
    void removeRevokesValidTokenAndDeletesExpiredOrInactiveOnes() throws Exception {
      final AuthToken valid = authTokenService.add(user, "valid", inSeconds(3600));
      final AuthToken expired = authTokenService.add(user, "expired", inSeconds(-60));
      // A still valid token is only deactivated, while an expired one is deleted outright.
      authTokenService.remove(valid);
      authTokenService.remove(expired);

      final TokenExpiredException e = assertThrows(TokenExpiredException.class,
          () -> authTokenService.getUserForToken(valid.getToken()));
      // A deactivated token is refused with its own message, different from the expiry message.
      assertEquals("Token has been revoked.", e.getMessage());
      assertNull(authTokenService.getById(expired.getId()));

      final AuthToken inactive = authTokenService.getById(valid.getId());
      assertFalse(inactive.isActive());
      // Removing a token that is already inactive deletes its row.
      authTokenService.remove(inactive);
      assertNull(authTokenService.getById(valid.getId()));

      authTokenService.add(user, "another", inSeconds(3600));
      // removeAll clears tokens of every owner and state; the empty filter then counts all rows.
      authTokenService.removeAll();
      assertEquals(0, authTokenService.getCount(Map.of()));
    }
  }

  /**
   * Access and refresh tokens issued together as a pair and rotated on each refresh.
   */
  @Nested
  class RefreshTokenChains {
    @Test
    void issueAndRefreshRotateThePair() throws Exception {
      final TokenPair first = refreshTokenService.issue(user);
      assertEquals(user.getId(), authTokenService.getUserForToken(first.getAccessToken()).getId());
      // The lifetimes in the pair come from configuration: the configured access-token validity
      // and the fixed session length.
      assertEquals(configurationHolder.getAccessTokenValidity(), first.getAccessTokenExpiresIn());
      assertEquals(Configuration.getSessionLength(), first.getRefreshTokenExpiresIn());

      // Refreshing hands out a new pair, and the old access token then resolves to null like an
      // unknown token.
      final TokenPair second = refreshTokenService.refresh(first.getRefreshToken());
      assertNull(authTokenService.getUserForToken(first.getAccessToken()));
      assertEquals(user.getId(), authTokenService.getUserForToken(second.getAccessToken()).getId());
    }

    @Test
    void reusingRotatedTokenRevokesTheChain() throws Exception {
      final TokenPair first = refreshTokenService.issue(user);
      final TokenPair second = refreshTokenService.refresh(first.getRefreshToken());

      // Presenting the first refresh token again after rotation counts as reuse: it is refused and
      // the whole chain is revoked.
      assertThrows(TokenExpiredException.class, () -> refreshTokenService.refresh(first.getRefreshToken()));
      // The second access token, though never misused, stops working too.
      assertNull(authTokenService.getUserForToken(second.getAccessToken()));
      // The newest refresh token of the chain is refused as well.
      assertThrows(TokenExpiredException.class, () -> refreshTokenService.refresh(second.getRefreshToken()));
    }

    @Test
    void refreshRefusesUnknownAndExpiredTokens() throws Exception {
      // An unknown token fails with TokenExpiredException, the same type as an expired one.
      assertThrows(TokenExpiredException.class, () -> refreshTokenService.refresh("unknown"));
      // Planted with a past expiry; its raw value is the literal string hashed here, so refresh
      // can present it.
      refreshTokenDao.add(new RefreshToken(user, hash("expired"), "chain", inSeconds(-60)));
      final TokenExpiredException e = assertThrows(TokenExpiredException.class,
          () -> refreshTokenService.refresh("expired"));
      assertEquals("Refresh token expired", e.getMessage());
    }

    /**
     * revoke gives no error for an unknown token, and revoking any member of a chain ends the
     * newest pair too.
     */
    @Test
    void revokeRevokesTheChainAndIgnoresUnknownTokens() throws Exception {
      final TokenPair first = refreshTokenService.issue(user);
      final TokenPair second = refreshTokenService.refresh(first.getRefreshToken());
      refreshTokenService.revoke("unknown");
      // The first refresh token was already rotated away, yet revoking it still revokes the chain.
      refreshTokenService.revoke(first.getRefreshToken());

      assertNull(authTokenService.getUserForToken(second.getAccessToken()));
      assertThrows(TokenExpiredException.class, () -> refreshTokenService.refresh(second.getRefreshToken()));
    }

    @Test
    void removeExpiredTokensKeepsValidOnes() throws Exception {
      // The valid pair must survive beside an expired API token, an expired access token and an
      // expired refresh token.
      final TokenPair valid = refreshTokenService.issue(user);
      authTokenService.add(user, "expired api token", inSeconds(-60));
      // Built by hand because add with a user, a name and a date always makes API tokens; this add
      // takes the entity itself.
      authTokenService.add(new AuthToken(user, "expired access token", inSeconds(-60), AuthTokenType.ACCESS));
      refreshTokenDao.add(new RefreshToken(user, hash("expired"), "chain", inSeconds(-60)));

      refreshTokenService.removeExpiredTokens();
      // The expired API token is kept because the cleanup deletes only ACCESS tokens.
      assertEquals(1, authTokenService.getCount(Map.of(AuthTokenProperty.TYPE, AuthTokenType.API)));
      assertEquals(user.getId(), authTokenService.getUserForToken(valid.getAccessToken()).getId());
      // The one remaining ACCESS token is the valid pair's; the expired one is gone.
      assertEquals(1, authTokenService.getCount(Map.of(AuthTokenProperty.TYPE, AuthTokenType.ACCESS)));
      // The expired refresh row is deleted while the valid pair's row remains.
      assertNull(refreshTokenDao.getByTokenHash(hash("expired")));
      assertNotNull(refreshTokenDao.getByTokenHash(hash(valid.getRefreshToken())));

      // removeAll ignores expiry and deletes the valid chain as well.
      refreshTokenService.removeAll();
      assertNull(refreshTokenDao.getByTokenHash(hash(valid.getRefreshToken())));
    }
  }

  /**
   * One-time codes that bind a user to a session id.
   */
  @Nested
  class LoginCodes {
    @Test
    void codeIsExchangedOnce() throws Exception {
      final String code = oAuthLoginCodeService.issue(user, "session");
      // Issued codes always have this fixed length of 43 characters.
      assertEquals(43, code.length());

      // Exchanging a code returns the user id and session id it was issued for.
      final OAuthLoginCode exchanged = oAuthLoginCodeService.exchange(code);
      assertEquals(user.getId(), exchanged.getUserId());
      assertEquals("session", exchanged.getSessionId());
      // A second exchange of the same code fails, so each code works once.
      final TokenExpiredException e = assertThrows(TokenExpiredException.class,
          () -> oAuthLoginCodeService.exchange(code));
      assertEquals("Invalid OAuth login code", e.getMessage());
    }

    @Test
    void codeIsRefusedFromSixtySecondsAfterIssue() throws Exception {
      // Held in an array so the stub below reads the current value each time the test moves the
      // time.
      final Instant[] now = { Instant.now() };
      final Clock clock = mock(Clock.class);
      // Every instant() call returns whatever now[0] holds at that moment.
      when(clock.instant()).thenAnswer(invocation -> now[0]);
      // Built by hand rather than injected, so the mocked clock governs both issuing and expiry.
      final OAuthLoginCodeService service = new OAuthLoginCodeService(clock);
      // Both codes are issued at the same instant; two are needed because an exchanged code cannot
      // be tried again.
      final String early = service.issue(user, "session");
      final String late = service.issue(user, "session");

      // 59 seconds after issue the first code still works.
      now[0] = now[0].plusSeconds(59);
      assertEquals("session", service.exchange(early).getSessionId());
      // At 60 seconds the other code is refused, so a code lives strictly less than 60 seconds.
      now[0] = now[0].plusSeconds(1);
      assertThrows(TokenExpiredException.class, () -> service.exchange(late));
    }
  }
}
