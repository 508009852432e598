/*
 * Tracks authenticated websocket connections and pushes JSON messages to chosen ones. When a
 * connection opens, its token and subject query parameters are read and the token is resolved to a
 * user. Failure closes the session; success stores a Connection record in a concurrent map keyed
 * by session. Each sending method builds a predicate over those records and hands it to send. send
 * serializes the message once and writes it to every open session that matches. Sessions leave the
 * map when the framework reports them closed, and closeSessionsForToken closes every connection
 * opened with a given token.
 */
package lcsb.mapviewer.services.websockets;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import lcsb.mapviewer.model.user.User;
import lcsb.mapviewer.services.auth.IAuthTokenService;
import lcsb.mapviewer.services.auth.exceptions.TokenExpiredException;
import lcsb.mapviewer.services.websockets.messages.outgoing.WebSocketMessage;
import lcsb.mapviewer.services.websockets.messages.outgoing.WebSocketMessageTextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;
import org.springframework.web.util.UriComponentsBuilder;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Keeps the open connections of /websocket?token=AUTH_TOKEN&amp;subject=SUBJECT_ID and sends
 * messages to them as JSON text. A connection whose token gives no valid user is closed.
 */
@Service
public class WebSocketMessenger extends TextWebSocketHandler implements IWebSocketMessenger {
  private static final Logger logger = LoggerFactory.getLogger(WebSocketMessenger.class);

  /**
   * Snapshot taken at connect time: the user is not reloaded, so later changes to login or admin
   * and curator flags do not reach open connections.
   */
  private record Connection(String token, String subjectId, User user) {
  }

  /**
   * Concurrent because sessions are added and removed on framework threads while other threads
   * iterate it to send.
   */
  private final Map<WebSocketSession, Connection> connections = new ConcurrentHashMap<>();
  private final IAuthTokenService authTokenService;
  private final ObjectMapper objectMapper;

  @Autowired
  public WebSocketMessenger(final IAuthTokenService authTokenService, final ObjectMapper objectMapper) {
    this.authTokenService = authTokenService;
    this.objectMapper = objectMapper;
  }

  @Override
  public void afterConnectionEstablished(final WebSocketSession session) throws IOException {
    // getFirst gives null for a missing parameter, so an absent token or subject is passed on as
    // null.
    final MultiValueMap<String, String> parameters = UriComponentsBuilder.fromUri(session.getUri()).build()
        .getQueryParams();
    final String token = parameters.getFirst("token");
    User user = null;
    try {
      user = authTokenService.getUserForToken(token);
    } catch (final TokenExpiredException e) {
      logger.debug("Websocket connection refused: " + e.getMessage());
    }
    if (user == null) {
      // POLICY_VIOLATION is WebSocket close code 1008.
      session.close(CloseStatus.POLICY_VIOLATION);
    } else {
      connections.put(session, new Connection(token, parameters.getFirst("subject"), user));
    }
  }

  @Override
  public void afterConnectionClosed(final WebSocketSession session, final CloseStatus status) {
    connections.remove(session);
  }

  @Override
  public void broadcast(final String subjectId, final WebSocketMessage message) {
    // Objects.equals lets a null subjectId match connections that gave no subject.
    send(connection -> Objects.equals(subjectId, connection.subjectId()), message);
  }

  @Override
  public void broadcastToAdminsAndCurators(final WebSocketMessage message) {
    send(connection -> connection.user().isAdmin() || connection.user().isCurator(), message);
  }

  @Override
  public void sendMessageToUser(final Integer receiverUserId, final WebSocketMessageTextMessage message) {
    // The Integer is compared with the boxed int id, so a null receiver matches no connection.
    send(connection -> Objects.equals(receiverUserId, connection.user().getId()), message);
  }

  @Override
  public void sendMessage(final String subjectId, final String login, final WebSocketMessage message) {
    send(connection -> Objects.equals(subjectId, connection.subjectId())
        && Objects.equals(login, connection.user().getLogin()), message);
  }

  @Override
  public void closeSessionsForToken(final String token) {
    // One token may back several connections, so all of them are visited.
    connections.forEach((session, connection) -> {
      if (Objects.equals(token, connection.token())) {
        try {
          // The entry stays in the map until the framework reports the close through
          // afterConnectionClosed.
          session.close();
        } catch (final IOException e) {
          logger.warn("Websocket connection could not be closed", e);
        }
      }
    });
  }

  private void send(final Predicate<Connection> receivers, final WebSocketMessage message) {
    final TextMessage textMessage;
    try {
      // Serialized once before the loop, so every receiver gets the same text and a message that
      // cannot be serialized fails before anything is sent.
      textMessage = new TextMessage(objectMapper.writeValueAsString(message));
    } catch (final JsonProcessingException e) {
      throw new IllegalArgumentException("Message cannot be written as JSON", e);
    }
    connections.forEach((session, connection) -> {
      // Sessions already closed but still in the map are skipped.
      if (session.isOpen() && receivers.test(connection)) {
        // a session takes one message at a time
        synchronized (session) {
          try {
            session.sendMessage(textMessage);
          } catch (final IOException e) {
            // A failed send is only logged; the loop goes on to the other receivers and the
            // session stays registered.
            logger.warn("Websocket message could not be sent", e);
          }
        }
      }
    });
  }
}
