/*
 * Token service contract that adds token creation, per-user listing and token-to-user resolution
 * to the generic CRUD operations keyed by AuthTokenProperty.
 */
package lcsb.mapviewer.services.auth;

import java.util.Calendar;
import java.util.List;

import lcsb.mapviewer.model.user.AuthToken;
import lcsb.mapviewer.model.user.User;
import lcsb.mapviewer.persist.dao.user.AuthTokenProperty;
import lcsb.mapviewer.services.auth.exceptions.TokenConfigurationException;
import lcsb.mapviewer.services.auth.exceptions.TokenExpiredException;
import lcsb.mapviewer.services.interfaces.CrudService;

public interface IAuthTokenService extends CrudService<AuthToken, AuthTokenProperty> {
  /**
   * AuthTokenService returns null for an unknown token and throws for a revoked or expired one.
   */
  User getUserForToken(String token) throws TokenExpiredException;

  AuthToken add(User user, String name, Calendar expirationDate) throws TokenConfigurationException;

  List<AuthToken> getUserTokens(User user);
}
