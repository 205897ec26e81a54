package edu.bellalia.dblab.itcomp.base;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The server of a node: it listens on a port and hands each accepted
 * connection to a RequestHandler of its own; it also runs the token workers.
 */
public class AsyncSocketServer<T extends TokenWorker> {

  public static boolean verbose = false;

  public static int NumSemaphores;

  public static ConcurrentHashMap<Integer, RequestHandler> handlers = new ConcurrentHashMap<>();

  public static AtomicInteger handlercount = new AtomicInteger(0);

  public static List<TokenWorker> tokenWorkers = new CopyOnWriteArrayList<>();

  private static ServerSocket serverSocket;

  private static Thread acceptor;

  public AsyncSocketServer(int numSemaphores, int numWorkers, int port, Class<T> workerClass) {
    NumSemaphores = numSemaphores;
    try {
      serverSocket = new ServerSocket(port);
    } catch (IOException e) {
      throw new UncheckedIOException("Unable to listen on port " + port, e);
    }
    ServerSocket server = serverSocket;
    acceptor = new Thread(() -> accept(server), "AsyncSocketServer-" + port);
    acceptor.start();

    for (int i = 0; i < numWorkers; i++) {
      try {
        T worker = workerClass.getConstructor(int.class, int.class).newInstance(i, i % numSemaphores);
        tokenWorkers.add(worker);
        worker.start();
      } catch (ReflectiveOperationException e) {
        throw new IllegalArgumentException("Unable to create a " + workerClass.getName(), e);
      }
    }
  }

  private static void accept(ServerSocket server) {
    while (!server.isClosed()) {
      try {
        Socket socket = server.accept();
        int id = handlercount.getAndIncrement();
        RequestHandler handler = new RequestHandler(socket, id);
        handlers.put(id, handler);
        handler.start();
      } catch (IOException e) { // the server socket was closed
        if (verbose) {
          e.printStackTrace(System.out);
        }
      }
    }
  }

  /**
   * Stops accepting, stops the handlers and closes their connections, and
   * stops the token workers.
   */
  public static void shutdown() {
    try {
      serverSocket.close();
      acceptor.join(); // the socket is released once accept has returned
    } catch (IOException | InterruptedException e) {
      e.printStackTrace(System.out);
    }
    for (RequestHandler handler : handlers.values()) {
      handler.stopHandling();
      try {
        handler.getSocket().closeAll();
      } catch (IOException e) {
        e.printStackTrace(System.out);
      }
    }
    for (TokenWorker worker : tokenWorkers) {
      worker.interrupt();
    }
    handlers.clear();
    handlercount.set(0);
    tokenWorkers.clear();
  }

}
