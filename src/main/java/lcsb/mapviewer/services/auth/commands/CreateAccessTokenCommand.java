/*
 * Signs tokens exactly as its parent does, but its type claim says ACCESS. As a separate bean it
 * can be injected by its own class. Injection of plain CreateTokenCommand still resolves to the
 * @Primary parent.
 */
package lcsb.mapviewer.services.auth.commands;

import lcsb.mapviewer.common.MinervaConfigurationHolder;
import lcsb.mapviewer.model.user.AuthTokenType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates the short-lived access tokens of refresh-token chains.
 */
@Component
public class CreateAccessTokenCommand extends CreateTokenCommand {
  @Autowired
  public CreateAccessTokenCommand(final MinervaConfigurationHolder configurationHolder) {
    super(configurationHolder);
  }

  @Override
  protected AuthTokenType getType() {
    return AuthTokenType.ACCESS;
  }
}
