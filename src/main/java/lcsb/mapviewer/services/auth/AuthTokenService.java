/*
 * Manages stored authentication tokens through AuthTokenDao inside Spring transactions. New tokens
 * get their string from CreateTokenCommand, are marked active and saved; lookups by id or by token
 * string load the owning User before returning. Removal and user resolution both depend on the
 * active flag and the expiration date: a still valid token is only switched off and stays stored,
 * so it is later reported as revoked, while an inactive or expired one is deleted. Per-user
 * listing returns only API type tokens.
 */
package lcsb.mapviewer.services.auth;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import lcsb.mapviewer.common.exception.NotImplementedException;
import lcsb.mapviewer.model.user.AuthToken;
import lcsb.mapviewer.model.user.AuthTokenType;
import lcsb.mapviewer.model.user.User;
import lcsb.mapviewer.persist.dao.user.AuthTokenDao;
import lcsb.mapviewer.persist.dao.user.AuthTokenProperty;
import lcsb.mapviewer.services.auth.commands.CreateTokenCommand;
import lcsb.mapviewer.services.auth.exceptions.TokenConfigurationException;
import lcsb.mapviewer.services.auth.exceptions.TokenExpiredException;

import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Service
public class AuthTokenService implements IAuthTokenService {

  private final AuthTokenDao authTokenDao;
  private final CreateTokenCommand createTokenCommand;

  @Autowired
  public AuthTokenService(final AuthTokenDao authTokenDao, final CreateTokenCommand createTokenCommand) {
    this.authTokenDao = authTokenDao;
    this.createTokenCommand = createTokenCommand;
  }

  @Override
  public Page<AuthToken> getAll(final Map<AuthTokenProperty, Object> filter, final Pageable pageable) {
    throw new NotImplementedException();
  }

  @Override
  public AuthToken getById(final int id) {
    // Hibernate.initialize forces the user association to load while the transaction is open, so
    // callers can read token.getUser() afterwards; an unknown id returns null untouched.
    final AuthToken token = authTokenDao.getById(id);
    if (token != null) {
      Hibernate.initialize(token.getUser());
    }
    return token;
  }

  @Override
  public void update(final AuthToken object) {
    authTokenDao.update(object);
  }

  @Override
  public void remove(final AuthToken authToken) {
    // still valid tokens are only deactivated, inactive or expired ones are deleted
    if (authToken.isActive() && authToken.getExpirationDate().after(Calendar.getInstance())) {
      authToken.setActive(false);
      update(authToken);
    } else {
      authTokenDao.delete(authToken);
    }
  }

  @Override
  public long getCount(final Map<AuthTokenProperty, Object> filterOptions) {
    return authTokenDao.getCount(filterOptions);
  }

  @Override
  public void add(final AuthToken object) {
    authTokenDao.add(object);
  }

  @Override
  public AuthToken add(final User user, final String name, final Calendar expirationDate)
      throws TokenConfigurationException {
    // The entity is marked active here because getUserForToken rejects inactive tokens.
    final String token = createTokenCommand.execute(user, expirationDate);
    final AuthToken authToken = new AuthToken(user, token, expirationDate);
    authToken.setName(name);
    authToken.setActive(true);
    add(authToken);
    return authToken;
  }

  @Override
  public List<AuthToken> getUserTokens(final User user) {
    // Filtering on type API leaves out the ACCESS tokens that RefreshTokenService stores for the
    // same user.
    final Map<AuthTokenProperty, Object> filter = Map.of(AuthTokenProperty.USER_ID, user.getId(),
        AuthTokenProperty.TYPE, AuthTokenType.API);
    return authTokenDao.getAll(filter);
  }

  @Override
  public User getUserForToken(final String token) throws TokenExpiredException {
    // Unknown tokens yield null, and known but unusable ones throw. The revoked check runs first,
    // so a token that is both inactive and expired reports revocation.
    final AuthToken authToken = authTokenDao.getByToken(token);
    if (authToken == null) {
      return null;
    }
    if (!authToken.isActive()) {
      throw new TokenExpiredException("Token has been revoked.");
    }
    if (authToken.getExpirationDate().before(Calendar.getInstance())) {
      throw new TokenExpiredException("Token has expired.");
    }

    Hibernate.initialize(authToken.getUser());
    return authToken.getUser();
  }

  @Override
  public void removeAll() {
    authTokenDao.deleteAll();
  }
}
