/*
 * API tokens are made for users directly; ACCESS tokens belong to refresh-token chains.
 */
package lcsb.mapviewer.model.user;

public enum AuthTokenType {
  API, ACCESS
}
