/*
 * Filter keys for AuthTokenDao: the owner's user id or the token type.
 */
package lcsb.mapviewer.persist.dao.user;

public enum AuthTokenProperty {
  USER_ID, TYPE
}
