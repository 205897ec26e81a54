package edu.bellalia.dblab.itcomp.base;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A connected socket that sends and receives whole messages, each framed by
 * its length.
 */
public class SocketIO {

  private Socket socket;
  private DataInputStream in;
  private DataOutputStream out;

  public SocketIO(Socket socket) throws IOException {
    this.socket = socket;
    this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
  }

  public Socket getSocket() {
    return socket;
  }

  public void writeBytes(byte[] bytes) throws IOException {
    out.writeInt(bytes.length);
    out.write(bytes);
    out.flush();
  }

  /**
   * @return the next message as it was sent
   * @throws IOException when the peer has closed the connection
   */
  public byte[] readBytes() throws IOException {
    byte[] bytes = new byte[in.readInt()];
    in.readFully(bytes);
    return bytes;
  }

  /**
   * Closes the socket, and with it its streams.
   */
  public void closeAll() throws IOException {
    socket.close();
  }

}
