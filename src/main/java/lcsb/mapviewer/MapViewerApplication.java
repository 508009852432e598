package lcsb.mapviewer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class MapViewerApplication {
  public static void main(final String[] args) {
    SpringApplication.run(MapViewerApplication.class, args);
  }
}
