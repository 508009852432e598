/*
 * Checked exception for tokens and codes that are expired, revoked or not known.
 */
package lcsb.mapviewer.services.auth.exceptions;

public class TokenExpiredException extends Exception {
  private static final long serialVersionUID = 1L;

  public TokenExpiredException(final String message) {
    super(message);
  }
}
