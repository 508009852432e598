/*
 * Contract for pairing access tokens with rotating refresh tokens: issue starts a pair, refresh
 * trades a refresh token for a new pair, revoke and the remove methods retire them.
 */
package lcsb.mapviewer.services.auth;

import lcsb.mapviewer.model.user.User;
import lcsb.mapviewer.services.auth.exceptions.TokenConfigurationException;
import lcsb.mapviewer.services.auth.exceptions.TokenExpiredException;

public interface IRefreshTokenService {
  TokenPair issue(User user) throws TokenConfigurationException;

  TokenPair refresh(String rawRefreshToken) throws TokenExpiredException, TokenConfigurationException;

  void revoke(String rawRefreshToken);

  void removeAll();

  void removeExpiredTokens();
}
