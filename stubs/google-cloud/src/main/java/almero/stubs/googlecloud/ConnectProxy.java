// Stand-in for the HTTP proxy between the connector and Google Cloud: tunnels every CONNECT to
// the Google Cloud stand-in's TLS server on this machine, whatever host it names.
package almero.stubs.googlecloud;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class ConnectProxy implements Closeable {
  private final ServerSocket listener;
  private final int target;
  /** The Basic credentials that a request must carry, or null when none are asked. */
  private final String credentials;

  ConnectProxy(int port, int target, String user, String password) throws IOException {
    this.listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    this.target = target;
    this.credentials = user == null ? null : Base64.getEncoder()
        .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    final Thread acceptor = new Thread(this::accept, "connect-proxy");
    acceptor.setDaemon(true);
    acceptor.start();
  }

  int port() {
    return listener.getLocalPort();
  }

  @Override
  public void close() {
    try {
      listener.close();
    } catch (IOException ignored) {
      // already closed
    }
  }

  private void accept() {
    while (!listener.isClosed()) {
      try {
        final Socket client = listener.accept();
        new Thread(() -> tunnel(client), "connect-proxy-tunnel").start();
      } catch (IOException e) {
        return;
      }
    }
  }

  private void tunnel(Socket client) {
    try (client) {
      final String[] head = readHead(client.getInputStream()).split("\r\n");
      final OutputStream out = client.getOutputStream();
      boolean authorized = credentials == null;
      for (String header : head) {
        final String[] field = header.split(":", 2);
        authorized |= field.length == 2 && field[0].trim().equalsIgnoreCase("Proxy-Authorization")
            && field[1].trim().replaceFirst("(?i)^basic\\s+", "").equals(credentials);
      }
      // Any request other than CONNECT gets a 405 reply and the connection then closes, whereas a
      // general HTTP forward proxy would pass plain requests such as GET on to the host they name.
      if (!head[0].startsWith("CONNECT ")) {
        out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(
            StandardCharsets.US_ASCII));
      } else if (!authorized) {
        out.write(("HTTP/1.1 407 Proxy Authentication Required\r\n"
            + "Proxy-Authenticate: Basic realm=\"stand-in\"\r\nContent-Length: 0\r\n\r\n")
            .getBytes(StandardCharsets.US_ASCII));
      } else {
        try (Socket server = new Socket(InetAddress.getLoopbackAddress(), target)) {
          out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(
              StandardCharsets.US_ASCII));
          out.flush();
          final Thread back = new Thread(() -> pipe(server, client));
          back.start();
          pipe(client, server);
          back.join();
        }
      }
    } catch (IOException | InterruptedException e) {
      // the tunnel ends with either side
    }
  }

  private static void pipe(Socket from, Socket to) {
    try {
      from.getInputStream().transferTo(to.getOutputStream());
      to.shutdownOutput();
    } catch (IOException e) {
      // the other side closed
    }
  }

  /** The request line and headers, up to the blank line that ends them. */
  private static String readHead(InputStream in) throws IOException {
    final ByteArrayOutputStream head = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) != -1) {
      head.write(c);
      final String text = head.toString(StandardCharsets.US_ASCII);
      if (text.endsWith("\r\n\r\n")) {
        return text;
      }
    }
    throw new IOException("request ended before its headers");
  }
}
