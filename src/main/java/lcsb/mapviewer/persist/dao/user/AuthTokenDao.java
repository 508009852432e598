/*
 * Runs AuthToken queries: filtering by owner id or by type, lookup by token string, and bulk
 * deletion of the access tokens tied to one refresh token or of expired ones.
 */
package lcsb.mapviewer.persist.dao.user;

import java.util.Calendar;

import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Root;

import lcsb.mapviewer.model.user.AuthToken;
import lcsb.mapviewer.model.user.AuthTokenType;
import lcsb.mapviewer.persist.dao.BaseDao;

import org.springframework.stereotype.Repository;

@Repository
public class AuthTokenDao extends BaseDao<AuthToken, AuthTokenProperty> {
  public AuthTokenDao() {
    super(AuthToken.class);
  }

  @Override
  protected Path<?> getPath(final Root<AuthToken> root, final AuthTokenProperty property) {
    // Any property other than USER_ID maps to type; USER_ID follows the user relation to its id.
    return property == AuthTokenProperty.USER_ID ? root.get("user").get("id") : root.get("type");
  }

  public AuthToken getByToken(final String token) {
    return getByProperty("token", token);
  }

  /**
   * Touches only rows whose refreshTokenId equals the argument; API tokens leave that column null
   * and are never matched.
   */
  public void deleteByRefreshTokenId(final int refreshTokenId) {
    entityManager.createQuery("DELETE FROM AuthToken WHERE refreshTokenId = :refreshTokenId")
        .setParameter("refreshTokenId", refreshTokenId).executeUpdate();
  }

  /**
   * Deletes the ACCESS tokens that expired before the given time; API tokens stay.
   */
  public void deleteExpiredAccessTokens(final Calendar time) {
    // The comparison is strict, so a token expiring exactly at the given time stays.
    entityManager.createQuery("DELETE FROM AuthToken WHERE type = :type AND expirationDate < :time")
        .setParameter("type", AuthTokenType.ACCESS).setParameter("time", time).executeUpdate();
  }
}
