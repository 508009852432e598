/*
 * Contract for issuing a one-time login code tied to a user and session, then trading it back for
 * that data.
 */
package lcsb.mapviewer.services.auth;

import lcsb.mapviewer.model.user.User;
import lcsb.mapviewer.services.auth.exceptions.TokenExpiredException;

public interface IOAuthLoginCodeService {
  String issue(User user, String sessionId);

  OAuthLoginCode exchange(String rawCode) throws TokenExpiredException;
}
