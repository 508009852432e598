/*
 * Issues and rotates access/refresh token pairs. Each issue starts a new chain named by a random
 * UUID, stores the refresh token only as its SHA-256 hash, and stores the access token as an
 * ACCESS AuthToken linked to that refresh token's id. refresh finds the presented token by hash,
 * marks it revoked, deletes its linked access tokens and issues a new pair in the same chain, so
 * each refresh token works once. Presenting an already revoked token is treated as reuse and
 * revokes the whole chain.
 */
package lcsb.mapviewer.services.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Calendar;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lcsb.mapviewer.common.Configuration;
import lcsb.mapviewer.common.MinervaConfigurationHolder;
import lcsb.mapviewer.model.user.AuthToken;
import lcsb.mapviewer.model.user.AuthTokenType;
import lcsb.mapviewer.model.user.RefreshToken;
import lcsb.mapviewer.model.user.User;
import lcsb.mapviewer.persist.dao.user.AuthTokenDao;
import lcsb.mapviewer.persist.dao.user.RefreshTokenDao;
import lcsb.mapviewer.persist.dao.user.RefreshTokenProperty;
import lcsb.mapviewer.services.auth.commands.CreateAccessTokenCommand;
import lcsb.mapviewer.services.auth.exceptions.TokenConfigurationException;
import lcsb.mapviewer.services.auth.exceptions.TokenExpiredException;

import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Service
public class RefreshTokenService implements IRefreshTokenService {

  private static final int REFRESH_TOKEN_BYTES = 32;
  /**
   * Name given to every access token entity created by issueChain.
   */
  private static final String ACCESS_TOKEN_NAME = "access-token";

  private final SecureRandom secureRandom = new SecureRandom();
  private final Base64.Encoder base64Encoder = Base64.getUrlEncoder().withoutPadding();

  private final RefreshTokenDao refreshTokenDao;
  private final AuthTokenDao authTokenDao;
  private final CreateAccessTokenCommand createAccessTokenCommand;
  private final MinervaConfigurationHolder configurationHolder;

  @Autowired
  public RefreshTokenService(final RefreshTokenDao refreshTokenDao, final AuthTokenDao authTokenDao,
      final CreateAccessTokenCommand createAccessTokenCommand,
      final MinervaConfigurationHolder configurationHolder) {
    this.refreshTokenDao = refreshTokenDao;
    this.authTokenDao = authTokenDao;
    this.createAccessTokenCommand = createAccessTokenCommand;
    this.configurationHolder = configurationHolder;
  }

  @Override
  public TokenPair issue(final User user) throws TokenConfigurationException {
    // A fresh UUID starts a new chain; refresh passes the old chain id instead, so rotated tokens
    // stay grouped for revokeChain.
    return issueChain(user, UUID.randomUUID().toString());
  }

  @Override
  public TokenPair refresh(final String rawRefreshToken) throws TokenExpiredException, TokenConfigurationException {
    // Only hashes are stored, so the raw token is hashed again to find it. An unknown token is
    // rejected without touching any chain.
    final RefreshToken token = refreshTokenDao.getByTokenHash(hash(rawRefreshToken));
    if (token == null) {
      throw new TokenExpiredException("Invalid refresh token");
    }
    // reuse of an already rotated token revokes the whole chain
    if (token.isRevoked()) {
      revokeChain(token.getChainId());
      throw new TokenExpiredException("Refresh token reuse detected");
    }
    // Expiry is checked after the reuse check, so an expired token that was already rotated still
    // revokes its chain.
    if (token.getExpiresAt().before(Calendar.getInstance())) {
      throw new TokenExpiredException("Refresh token expired");
    }

    // The old token is revoked and its access tokens are deleted before the new pair is issued. As
    // a result, the previous access token stops working and a second use of this refresh token
    // hits the reuse branch.
    final User user = token.getUser();
    Hibernate.initialize(user);
    token.setRevoked(true);
    token.setLastUsedAt(Calendar.getInstance());
    refreshTokenDao.update(token);
    authTokenDao.deleteByRefreshTokenId(token.getId());
    return issueChain(user, token.getChainId());
  }

  @Override
  public void revoke(final String rawRefreshToken) {
    // An unknown token is ignored; a known one revokes its whole chain, not only itself.
    final RefreshToken token = refreshTokenDao.getByTokenHash(hash(rawRefreshToken));
    if (token != null) {
      revokeChain(token.getChainId());
    }
  }

  @Override
  public void removeAll() {
    refreshTokenDao.deleteAll();
  }

  @Override
  public void removeExpiredTokens() {
    // One timestamp is shared by both deletions so they use the same cutoff.
    final Calendar now = Calendar.getInstance();
    authTokenDao.deleteExpiredAccessTokens(now);
    refreshTokenDao.deleteExpired(now);
  }

  private TokenPair issueChain(final User user, final String chainId) throws TokenConfigurationException {
    // Both validities are in seconds. For example, a session length of 3600 makes the refresh
    // token expire one hour from now, and TokenPair reports 3600 as its expires-in value.
    final int refreshTokenValidity = Configuration.getSessionLength();
    final Calendar refreshTokenExpiresAt = Calendar.getInstance();
    refreshTokenExpiresAt.add(Calendar.SECOND, refreshTokenValidity);

    final String rawRefreshToken = generateRawToken();
    // Only the hash is saved; the raw value leaves this method once, inside the TokenPair.
    final RefreshToken refreshToken = new RefreshToken(user, hash(rawRefreshToken), chainId, refreshTokenExpiresAt);
    refreshTokenDao.add(refreshToken);

    final int accessTokenValidity = configurationHolder.getAccessTokenValidity();
    final Calendar accessTokenExpiresAt = Calendar.getInstance();
    accessTokenExpiresAt.add(Calendar.SECOND, accessTokenValidity);
    final String accessToken = createAccessTokenCommand.execute(user, accessTokenExpiresAt);

    final AuthToken accessTokenEntity = new AuthToken(user, accessToken, accessTokenExpiresAt, AuthTokenType.ACCESS);
    accessTokenEntity.setName(ACCESS_TOKEN_NAME);
    // This link lets refresh and revokeChain delete the access token through
    // deleteByRefreshTokenId. The refresh token is added before its id is read here.
    accessTokenEntity.setRefreshTokenId(refreshToken.getId());
    authTokenDao.add(accessTokenEntity);

    return new TokenPair(accessToken, rawRefreshToken, accessTokenExpiresAt, refreshTokenExpiresAt, accessTokenValidity,
        refreshTokenValidity);
  }

  private void revokeChain(final String chainId) {
    // Every token in the chain loses its access tokens, but only tokens not yet revoked are
    // updated, so repeated revocation writes nothing extra.
    final List<RefreshToken> chain = refreshTokenDao.getAll(Map.of(RefreshTokenProperty.CHAIN_ID, chainId));
    for (final RefreshToken token : chain) {
      authTokenDao.deleteByRefreshTokenId(token.getId());
      if (!token.isRevoked()) {
        token.setRevoked(true);
        refreshTokenDao.update(token);
      }
    }
  }

  private String generateRawToken() {
    final byte[] bytes = new byte[REFRESH_TOKEN_BYTES];
    secureRandom.nextBytes(bytes);
    return base64Encoder.encodeToString(bytes);
  }

  /**
   * Uses the same SHA-256 hex encoding as at issue time, so getByTokenHash matches the stored
   * value.
   */
  private String hash(final String rawToken) {
    try {
      final MessageDigest digest = MessageDigest.getInstance("SHA-256");
      final byte[] hashed = digest.digest(rawToken.getBytes(StandardCharsets.UTF_8));
      return HexFormat.of().formatHex(hashed);
    } catch (final NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 algorithm not available", e);
    }
  }
}
