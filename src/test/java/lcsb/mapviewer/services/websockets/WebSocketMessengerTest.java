/*
 * Opens real WebSocket connections to the running test server and checks which connected users
 * receive messages sent through the messenger: by subject, to one user, to one login on one
 * subject, and to admins and curators. Each Client queues incoming payloads and records how its
 * connection closed. Connecting waits until the server has registered the session, using "ready"
 * probes. Each scenario ends with "end" markers so that the exact sequence of received ids can be
 * compared. The tests also check closing sessions by token and the rejection of bad tokens.
 */
package lcsb.mapviewer.services.websockets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lcsb.mapviewer.SpringTestBase;
import lcsb.mapviewer.model.user.User;
import lcsb.mapviewer.services.auth.IAuthTokenService;
import lcsb.mapviewer.services.websockets.messages.outgoing.WebSocketMessageTextMessage;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import com.fasterxml.jackson.databind.ObjectMapper;

class WebSocketMessengerTest extends SpringTestBase {
  private static final ObjectMapper objectMapper = new ObjectMapper();

  @LocalServerPort
  private int port;
  @Autowired
  private IWebSocketMessenger messenger;
  @Autowired
  private IAuthTokenService authTokenService;

  private static class Client extends TextWebSocketHandler {
    /**
     * Unbounded queue that is filled on the socket thread and drained by the test thread with
     * timeouts.
     */
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    /**
     * Completes with the status once the connection closes, so tests can wait on it or check that
     * it has not closed.
     */
    private final CompletableFuture<CloseStatus> closed = new CompletableFuture<>();
    /**
     * Kept so that a test can later close every session opened with this token.
     */
    private String token;

    @Override
    protected void handleTextMessage(final WebSocketSession session, final TextMessage message) {
      messages.add(message.getPayload());
    }

    @Override
    public void afterConnectionClosed(final WebSocketSession session, final CloseStatus status) {
      closed.complete(status);
    }

    /**
     * Ids of the messages received up to the one with id "end", leaving out "ready".
     */
    private List<String> receivedUntilEnd() throws Exception {
      final List<String> result = new ArrayList<>();
      String id;
      do {
        id = objectMapper.readTree(messages.poll(10, TimeUnit.SECONDS)).get("messageId").asText();
        // Extra "ready" probes sent while connecting may still be queued, so they are dropped
        // here.
        if (!id.equals("ready")) {
          result.add(id);
        }
      } while (!id.equals("end"));
      return result;
    }
  }

  private static WebSocketMessageTextMessage message(final String id) {
    // Only the id varies, so received messages can be told apart by messageId alone.
    return new WebSocketMessageTextMessage(id, 1, "hi", 2);
  }

  private Client connect(final String token, final String subjectId) throws Exception {
    final Client client = new Client();
    client.token = token;
    // Template variables fill port, token and subject in order. The returned future completes when
    // the handshake ends, and a 10 second timeout fails the test.
    new StandardWebSocketClient().execute(client, "ws://localhost:{port}/websocket?token={token}&subject={subject}",
        port, token, subjectId).get(10, TimeUnit.SECONDS);
    return client;
  }

  private Client connect(final User user, final String subjectId) throws Exception {
    // The token stays valid for an hour, well beyond the test.
    final Client client = connect(authTokenService.add(user, "websocket", inSeconds(3600)).getToken(), subjectId);
    // the server may register the connection only after the client sees it open
    while (client.messages.poll(100, TimeUnit.MILLISECONDS) == null) {
      // A probe is broadcast every 100 ms until one arrives, which proves the server routes this
      // subject to the session.
      messenger.broadcast(subjectId, message("ready"));
    }
    return client;
  }

  @Test
  void messagesReachOnlyTheirReceivers() throws Exception {
    final User admin = createUser(true, false);
    final User curator = createUser(false, true);
    final User user = createUser(false, false);
    // Admin and user share subject s1, while the curator is alone on s2.
    final Client adminClient = connect(admin, "s1");
    final Client userClient = connect(user, "s1");
    final Client curatorClient = connect(curator, "s2");

    messenger.broadcast("s1", message("m1"));
    messenger.broadcastToAdminsAndCurators(message("m2"));
    messenger.sendMessageToUser(user.getId(), message("m3"));
    // The user has no session on s2, so m4 must reach nobody.
    messenger.sendMessage("s2", user.getLogin(), message("m4"));
    messenger.sendMessage("s1", user.getLogin(), message("m5"));
    // Later messages on a session are taken to arrive after earlier ones, so "end" shows that all
    // prior deliveries are done.
    messenger.broadcast("s1", message("end"));
    messenger.broadcast("s2", message("end"));

    // The admin gets m1 through its subject and m2 as an admin. The user gets the subject message
    // plus m3 and m5 addressed to it. The curator on s2 gets only m2.
    assertEquals(List.of("m1", "m2", "end"), adminClient.receivedUntilEnd());
    assertEquals(List.of("m1", "m3", "m5", "end"), userClient.receivedUntilEnd());
    assertEquals(List.of("m2", "end"), curatorClient.receivedUntilEnd());

    messenger.sendMessageToUser(admin.getId(), new WebSocketMessageTextMessage("m6", 1, "hi", 2));
    // Comparing parsed trees checks the JSON fields and values regardless of key order.
    assertEquals(objectMapper.readTree(
        "{\"type\":\"TEXT_MESSAGE\",\"messageId\":\"m6\",\"senderUserId\":1,\"receiverUserId\":2,\"text\":\"hi\"}"),
        objectMapper.readTree(adminClient.messages.poll(10, TimeUnit.SECONDS)));

    // Only the user's session was opened with this token, so the admin's connection must stay
    // open.
    messenger.closeSessionsForToken(userClient.token);
    userClient.closed.get(10, TimeUnit.SECONDS);
    assertFalse(adminClient.closed.isDone());
  }

  @Test
  void connectionWithoutValidTokenIsClosed() throws Exception {
    // The token expired 60 seconds ago.
    final String expiredToken = authTokenService.add(createUser(false, false), "old", inSeconds(-60)).getToken();
    for (final String token : List.of("unknown", expiredToken)) {
      // Both an unknown token and an expired one make the server close the connection with the
      // policy-violation code.
      assertEquals(CloseStatus.POLICY_VIOLATION.getCode(),
          connect(token, "s1").closed.get(10, TimeUnit.SECONDS).getCode());
    }
  }
}
