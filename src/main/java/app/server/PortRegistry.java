package app.server;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Local ports the system lists as in use, so that the local web server does not pick them.
 */
public class PortRegistry {

  private static final String[] PROC_FILES = {"/proc/net/tcp", "/proc/net/tcp6", "/proc/net/udp", "/proc/net/udp6"};

  /**
   * Local ports of the sockets listed in /proc/net/tcp, tcp6, udp and udp6. A table the process
   * may not read is skipped, so the set can be empty.
   */
  public static Set<Integer> getUsedPort() {
    Set<Integer> ports = new HashSet<>();
    for (String procFile : PROC_FILES) {
      try (BufferedReader reader = new BufferedReader(new FileReader(procFile))) {
        String line = reader.readLine(); // column titles
        while ((line = reader.readLine()) != null) {
          // "  0: 0100007F:1F90 00000000:0000 0A ...": the second column is address:port in hex
          String[] columns = line.trim().split("\\s+");
          if (columns.length < 2) {
            continue;
          }
          int colon = columns[1].lastIndexOf(':');
          if (colon < 0) {
            continue;
          }
          try {
            ports.add(Integer.parseInt(columns[1].substring(colon + 1), 16));
          } catch (NumberFormatException ignored) {
            // not a port entry
          }
        }
      } catch (IOException | SecurityException e) {
        // table not readable here
      }
    }
    return ports;
  }
}
