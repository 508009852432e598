/*
 * Checked, so every caller of token creation must handle a missing or short secret.
 */
package lcsb.mapviewer.services.auth.exceptions;

public class TokenConfigurationException extends Exception {
  private static final long serialVersionUID = 1L;

  public TokenConfigurationException(final String message) {
    super(message);
  }
}
