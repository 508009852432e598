/*
 * Base of outgoing messages: every subclass must pass its type, which Jackson writes out through
 * getType as the type field.
 */
package lcsb.mapviewer.services.websockets.messages.outgoing;

/**
 * A message sent to websocket clients as JSON, built from its getters.
 */
public abstract class WebSocketMessage {
  private final WebSocketMessageType type;

  public WebSocketMessage(final WebSocketMessageType type) {
    this.type = type;
  }

  public WebSocketMessageType getType() {
    return type;
  }
}
