/*
 * Outgoing direct text message between users: the constructor fixes the type to TEXT_MESSAGE and
 * keeps identifier, sender, receiver and text in final fields that are only read through getters.
 */
package lcsb.mapviewer.services.websockets.messages.outgoing;

public class WebSocketMessageTextMessage extends WebSocketMessage {

  private final String messageId;
  private final Integer senderUserId;
  private final Integer receiverUserId;
  private final String text;

  /**
   * Text comes third and the receiver last, so the argument order does not follow the field order.
   */
  public WebSocketMessageTextMessage(String messageId, Integer senderUserId, String text, Integer receiverUserId) {
    super(WebSocketMessageType.TEXT_MESSAGE);
    this.senderUserId = senderUserId;
    this.messageId = messageId;
    this.text = text;
    this.receiverUserId = receiverUserId;
  }

  public Integer getReceiverUserId() {
    return receiverUserId;
  }

  public String getText() {
    return text;
  }

  public String getMessageId() {
    return messageId;
  }

  public Integer getSenderUserId() {
    return senderUserId;
  }

}
