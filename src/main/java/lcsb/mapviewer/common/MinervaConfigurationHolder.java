/*
 * Spring fills both token settings from the minerva.access-token-validity and minerva.token-secret
 * placeholders when it creates this component. The placeholders have no defaults, so a missing
 * property stops the context from starting.
 */
package lcsb.mapviewer.common;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Settings read from application.properties, which lets the environment override them.
 */
@Component
public class MinervaConfigurationHolder {
  @Value("${minerva.access-token-validity}")
  private int accessTokenValidity;

  @Value("${minerva.token-secret}")
  private String tokenSecret;

  /**
   * Lifetime of an access token in seconds.
   */
  public int getAccessTokenValidity() {
    return accessTokenValidity;
  }

  public String getTokenSecret() {
    return tokenSecret;
  }
}
