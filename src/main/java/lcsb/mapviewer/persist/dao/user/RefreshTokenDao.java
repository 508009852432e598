/*
 * Runs refresh-token queries: filtering by chain, lookup by stored hash, and bulk deletion of
 * expired rows.
 */
package lcsb.mapviewer.persist.dao.user;

import java.util.Calendar;

import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Root;

import lcsb.mapviewer.model.user.RefreshToken;
import lcsb.mapviewer.persist.dao.BaseDao;

import org.springframework.stereotype.Repository;

@Repository
public class RefreshTokenDao extends BaseDao<RefreshToken, RefreshTokenProperty> {
  public RefreshTokenDao() {
    super(RefreshToken.class);
  }

  @Override
  protected Path<?> getPath(final Root<RefreshToken> root, final RefreshTokenProperty property) {
    // CHAIN_ID is the only property, so every filter entry compares chainId.
    return root.get("chainId");
  }

  public RefreshToken getByTokenHash(final String tokenHash) {
    return getByProperty("tokenHash", tokenHash);
  }

  public void deleteExpired(final Calendar time) {
    // Expired rows are deleted whether or not they are revoked; one expiring exactly at the given
    // time stays.
    entityManager.createQuery("DELETE FROM RefreshToken WHERE expiresAt < :time")
        .setParameter("time", time).executeUpdate();
  }
}
