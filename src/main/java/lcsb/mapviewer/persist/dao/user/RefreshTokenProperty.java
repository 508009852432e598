/*
 * Sole filter key for RefreshTokenDao, matching a token's chain id.
 */
package lcsb.mapviewer.persist.dao.user;

public enum RefreshTokenProperty {
  CHAIN_ID
}
