package edu.bellalia.dblab.itcomp.base;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Connections to one server, given as host:port. Up to size idle connections
 * are kept for reuse.
 */
public class SockIOPool {

  private static final int RETRY_MILLIS = 100;

  private String host;
  private int port;
  private BlockingQueue<SocketIO> idle;

  public SockIOPool(String hostPort, int size) {
    String[] parts = hostPort.split(":");
    this.host = parts[0];
    this.port = Integer.parseInt(parts[1]);
    this.idle = new LinkedBlockingQueue<>(size);
  }

  /**
   * @return an idle connection of the pool, or a new one. While the server
   *         does not accept connections yet, it keeps trying.
   */
  public SocketIO getConnection() {
    SocketIO sock = idle.poll();
    while (sock == null) {
      try {
        sock = new SocketIO(new Socket(host, port));
      } catch (IOException e) {
        try {
          Thread.sleep(RETRY_MILLIS);
        } catch (InterruptedException ie) {
          ie.printStackTrace();
        }
      }
    }
    return sock;
  }

  /**
   * Gives a connection back for reuse; it is closed when the pool is full.
   */
  public void checkIn(SocketIO sock) {
    if (!idle.offer(sock)) {
      try {
        sock.closeAll();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

}
