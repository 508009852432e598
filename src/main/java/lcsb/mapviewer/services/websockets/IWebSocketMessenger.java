package lcsb.mapviewer.services.websockets;

import lcsb.mapviewer.services.websockets.messages.outgoing.WebSocketMessage;
import lcsb.mapviewer.services.websockets.messages.outgoing.WebSocketMessageTextMessage;

import org.springframework.web.socket.WebSocketHandler;

/**
 * Extends Spring's WebSocketHandler, so one implementation both handles socket connection events
 * and sends outgoing messages. sendMessageToUser accepts only a text message, while the other send
 * methods accept any WebSocketMessage.
 */
public interface IWebSocketMessenger extends WebSocketHandler {

  /**
   * Send message to all users on given subject.
   * 
   * @param subjectId
   *          subject id
   * @param message
   *          message to send
   */
  void broadcast(String subjectId, WebSocketMessage message);

  /**
   * Send message to all admins and curators.
   * 
   * @param message
   *          message object to send
   */
  void broadcastToAdminsAndCurators(WebSocketMessage message);

  /**
   * Sends message to user.
   * 
   * @param receiverUserId
   *          identifier of user to send message to
   * @param message
   *          message object to send
   */
  void sendMessageToUser(Integer receiverUserId, WebSocketMessageTextMessage message);

  /**
   * Sends message to user with given login.
   * 
   * @param subjectId
   *          subject identifier
   * @param login
   *          user login
   * @param message
   *          message object
   */
  void sendMessage(String subjectId, String login, WebSocketMessage message);

  /**
   * Closes all sessions of the token.
   * 
   * @param token
   *          token to invalidate
   */
  void closeSessionsForToken(String token);  
}
