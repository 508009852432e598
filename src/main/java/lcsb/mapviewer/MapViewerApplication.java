/*
 * Starts the Spring Boot application. It registers the injected websocket messenger as the handler
 * for the /websocket path, so every client connecting there is served by that single bean.
 */
package lcsb.mapviewer;

import lcsb.mapviewer.services.websockets.IWebSocketMessenger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

@SpringBootApplication
@EnableWebSocket
public class MapViewerApplication implements WebSocketConfigurer {
  @Autowired
  private IWebSocketMessenger webSocketMessenger;

  public static void main(final String[] args) {
    SpringApplication.run(MapViewerApplication.class, args);
  }

  /**
   * Only one path is mapped. The token and subject that the messenger needs travel in the query
   * string of this path.
   */
  @Override
  public void registerWebSocketHandlers(final WebSocketHandlerRegistry registry) {
    registry.addHandler(webSocketMessenger, "/websocket");
  }
}
