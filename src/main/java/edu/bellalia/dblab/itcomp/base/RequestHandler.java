/*
 * Serves one client connection on its own thread: it reads length-framed requests from a SocketIO,
 * dispatches on the leading int command code and writes a byte reply for most commands. The
 * insert, overlap, delete and lease handlers decode a set of pid values plus an interval [x, y]
 * and call the matching static ITCompServer method once per distinct pid. State is shared through
 * statics: AsyncSocketServer.handlers, handlercount and tokenWorkers are read for shutdown
 * counting and thread dumps, and ITComp.shutdownCounter counts shutdown requests. The loop ends
 * when a read throws or continueHandling is cleared, and the finally block always closes the
 * socket.
 */
package edu.bellalia.dblab.itcomp.base;

import edu.bellalia.dblab.intervaltree.IntervalData;
import edu.bellalia.dblab.itcomp.client.ITComp;
import edu.bellalia.dblab.itcomp.server.ITCompServer;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class RequestHandler extends Thread {

  // DEBUG
  public static final int DUMP = 999;
  
  /**
   * Checked once per loop pass, so a handler blocked inside readBytes stops only after that read
   * returns or fails.
   */
  private boolean continueHandling = true;

  private int handlerID;

  SocketIO socket = null;

  boolean verbose = false;

  public static final AtomicLong count = new AtomicLong(0);

  private Random random = new Random();

  TokenWorker worker;

  /**
   * If SocketIO creation throws, the error is only printed, leaving socket null and handlerID at
   * its default of 0.
   */
  RequestHandler(Socket sock, int handlerID) {
    try {
      this.socket = new SocketIO(sock);
      this.handlerID = handlerID;
    } catch (IOException e) {
      System.out.println("Error: RequestHandler - Unable to establish SocketIO from socket");
    }
  }

  @Override
  public void run() {
    byte[] request = null;
    int command = -1;
    try {
      while (this.continueHandling) {
        try {
          if (socket == null && (socket.getSocket().isConnected()) && (socket.getSocket().isClosed()) )
            System.out.println("Error: RequestHandler - Socket is null.");
          else
            request = socket.readBytes();
        } catch (Exception e) { // Detects a dropped client connetion
          if (verbose) {
            e.printStackTrace(System.out);
          }
          // A failed read, such as a dropped client, leaves run through this return, and the
          // finally block below still closes the streams.
          continueHandling = false;
          return;
        }
        // Each request starts with a 4-byte command code; the handler methods then read the
        // remaining fields from the same buffer position, in order.
        ByteBuffer buff = ByteBuffer.wrap(request);
        command = buff.getInt();
        byte[] response;
        // A command code matching no case writes nothing back, and the loop goes on to read the
        // next request.
        switch (command) {
          case PacketFactory.CMD_INSERT_INTERVAL:
            response = handleRequestInsertInterval(buff);
            socket.writeBytes(response);
            break;
          case PacketFactory.CMD_OVERLAPPERS:
            response = handleRequestOverlappers(buff);
            socket.writeBytes(response);
            break;
          case PacketFactory.CMD_DELETE_INTERVAL:
            response = handleDeleteInterval(buff);
            socket.writeBytes(response);
            break;
          case PacketFactory.CMD_RANGE_LEASE:
            response = handleRangeLease(buff);
            socket.writeBytes(response);
            break;
          case PacketFactory.CMD_RANGE_UNLEASE:
            response = handleRangeUnlease(buff);
            socket.writeBytes(response);
            break;
          // The dump is printed on the server only; no reply is written to the client for this
          // command.
          case DUMP:
            try {
              String dump = generateThreadDump();
              System.out.println(dump);
            } catch (Exception e) {
              System.out.println("exception in dumping threads ");
              e.printStackTrace(System.out);
            }
            break;
          case PacketFactory.CMD_HAND_SHAKE:
            response = ByteBuffer.allocate(Integer.BYTES).putInt(PacketFactory.CMD_OK).array();
            socket.writeBytes(response);
            break;
          case PacketFactory.CMD_SHUTDOWN:
            // Each shutdown request bumps the shared counter once and gets an OK reply, but this
            // handler's loop keeps running.
            ITComp.shutdownCounter.incrementAndGet(); // indicate that a shutdown request was received and is being processed
            response = ByteBuffer.allocate(Integer.BYTES).putInt(PacketFactory.CMD_OK).array();
            socket.writeBytes(response);
            break;
        }
      }
    } catch (Exception e) {
      e.printStackTrace(System.out);
    } finally {
      try {
        socket.closeAll();
      } catch (Exception e) {
        System.out.println("Error: RequestHandler - Failed to close streams");
        e.printStackTrace(System.out);
      }
      if (AsyncSocketServer.verbose) {
        System.out.println(
          "RequestHandler  shut down. I/O cleanup complete.");
      }
    }
  }

  /**
   * Request layout: pid count n, n pid ints, x, y, key byte length, key bytes. Duplicate pids
   * collapse in the set, so the interval is inserted once per distinct pid, and the reply is
   * always OK.
   */
  private byte[] handleRequestInsertInterval(ByteBuffer buff) {
    int size = buff.getInt();
    Set<Integer> pids = new HashSet<>();
    for (int i=0;i<size;i++) {
      pids.add(buff.getInt());
    }
    int x = buff.getInt();
    int y = buff.getInt();
    byte keybytes[] = new byte[buff.getInt()];
    buff.get(keybytes);
    String key = Utils.getStringFromBytes(keybytes);
    for (int pid: pids) {
      ITCompServer.insertInterval(x, y, pid, key);
    }
    return ByteBuffer.allocate(Integer.BYTES).putInt(PacketFactory.CMD_OK).array();
  }

  /**
   * Same pid and interval layout as insert, without a key; results for all distinct pids are
   * concatenated in set iteration order.
   */
  private byte[] handleRequestOverlappers(ByteBuffer buff) {
    int size = buff.getInt();
    Set<Integer> pids = new HashSet<>();
    for (int i=0;i<size;i++) {
      pids.add(buff.getInt());
    }
    int x = buff.getInt();
    int y = buff.getInt();
    List<IntervalData> list = new LinkedList<>();
    // The size pass must match the write loop exactly. For example, one interval with one key that
    // encodes to 2 bytes gives 4 (count) + 8 (min, max) + 4 (key count) + 4 + 2 = 22 bytes.
    size = Integer.BYTES;
    for (int pid: pids) {
      List<IntervalData> data = ITCompServer.overlappers(x, y, pid);
      for (IntervalData i: data) {
        size += Integer.BYTES + Integer.BYTES;
        Set<String> keys = i.getKeys();
        size += Integer.BYTES;
        for (String k : keys) {
          size += Integer.BYTES + Utils.getBytesFromString(k).length;
        }
      }
      list.addAll(data);
    }
    buff = ByteBuffer.allocate(size);
    // The reply begins with the interval count itself, not a status code, unlike the other
    // handlers.
    buff.putInt(list.size());
    for (IntervalData i: list) {
      buff.putInt(i.getInterval().min);
      buff.putInt(i.getInterval().max);
      Set<String> keys = i.getKeys();
      buff.putInt(keys.size());
      for (String k: keys) {
        buff.putInt(Utils.getBytesFromString(k).length);
        buff.put(Utils.getBytesFromString(k));
      }
    }
    return buff.array();
  }

  /**
   * Every distinct pid is attempted even after a failure; the single status is ERROR if any delete
   * returned null, otherwise OK.
   */
  private byte[] handleDeleteInterval(ByteBuffer buff) {
    int size = buff.getInt();
    Set<Integer> pids = new HashSet<>();
    for (int i=0;i<size;i++) {
      pids.add(buff.getInt());
    }
    int x = buff.getInt();
    int y = buff.getInt();
    int status = PacketFactory.CMD_OK;
    for (int pid: pids) {
      IntervalData i = ITCompServer.deleteInterval(x, y, pid);
      if (i == null) {
        status = PacketFactory.CMD_ERROR;
      }
    }
    return ByteBuffer.allocate(Integer.BYTES).putInt(status).array();
  }

  private byte[] handleRangeLease(ByteBuffer buff) {
    int size = buff.getInt();
    Set<Integer> pids = new HashSet<>();
    for (int i=0;i<size;i++) {
      pids.add(buff.getInt());
    }
    int x = buff.getInt();
    int y = buff.getInt();
    // Mode is read after the interval and passed unchanged to ITCompServer for every pid.
    int mode = buff.getInt();
    Map<Integer, Integer> leases = new HashMap<>();
    for (int pid: pids) {
      int lease = ITCompServer.acquireLeaseOnRange(x, y, pid, mode);
      leases.put(pid, lease);
    }
    // Reply is OK, pair count, then (pid, lease) pairs: 8 + 8 per pid, so 2 distinct pids give 24
    // bytes.
    buff = ByteBuffer.allocate(Integer.BYTES + Integer.BYTES + (leases.size() * (Integer.BYTES+Integer.BYTES)));
    buff.putInt(PacketFactory.CMD_OK);
    buff.putInt(leases.size());
    for (int pid: leases.keySet()) {
      buff.putInt(pid);
      buff.putInt(leases.get(pid));
    }
    return buff.array();
  }

  /**
   * Request carries (pid, lease) pairs before x and y. If a pid repeats, the later lease
   * overwrites the earlier one in the map, so only that one is released.
   */
  private byte[] handleRangeUnlease(ByteBuffer buff) {
    int size = buff.getInt();
    Map<Integer, Integer> leases = new HashMap<>();
    for (int i=0;i<size;i++) {
      int pid = buff.getInt();
      int lease = buff.getInt();
      leases.put(pid, lease);
    }
    int x = buff.getInt();
    int y = buff.getInt();
    int status = PacketFactory.CMD_OK;
    for (int pid: leases.keySet()) {
      // Failures do not stop the loop; the status becomes ERROR if any release reports false.
      boolean success = ITCompServer.releaseLeaseOnRange(x, y, pid, leases.get(pid));
      if (!success) {
        status = PacketFactory.CMD_ERROR;
      }
    }
    return ByteBuffer.allocate(Integer.BYTES).putInt(status).array();
  }

  /**
   * Counts handlers at indexes 0 to handlercount-1 whose continueHandling flag is false, reading
   * that field of other handler threads without synchronization.
   */
  public int sumShutdownReqs() {
    int sum = 0;
    for (int i = 0; i < AsyncSocketServer.handlercount.get(); i++) {
      if (!AsyncSocketServer.handlers.get(i).continueHandling)
        sum += 1;
    }
    return sum;
  }

  /**
   * Synchronized on this handler only; returns an index in the range 0 to NumSemaphores-1,
   * skipping the random call when there is just one.
   */
  public synchronized int getIndexForWorkToDo() {

    // with a single semaphore there is nothing to pick at random
    if (AsyncSocketServer.NumSemaphores == 1)
      return 0;

    return random.nextInt(AsyncSocketServer.NumSemaphores);
  }

  public SocketIO getSocket() {
    return socket;
  }

  public void setSocket(SocketIO socket) {
    this.socket = socket;
  }

  public void stopHandling() {
    this.continueHandling = false;
  }

  /**
   * Generate a hot thread dump of all request handlers and token workers.
   * 
   * @return a thread dump string
   */
  public static String generateThreadDump() {

    final StringBuilder dump = new StringBuilder();

    // Any exception while walking the threads is printed, and whatever text was built so far is
    // still returned.
    try {
      Enumeration<RequestHandler> e = AsyncSocketServer.handlers.elements();
      RequestHandler rq = null;
      while (e.hasMoreElements()) {
        rq = e.nextElement();
        dump.append('"');
        dump.append(rq.getName());
        dump.append("\" ");
        final Thread.State state = rq.getState();
        dump.append("\n   java.lang.Thread.State: ");
        dump.append(state);
        final StackTraceElement[] stackTraceElements = rq.getStackTrace();
        for (final StackTraceElement stackTraceElement : stackTraceElements) {
          dump.append("\n        at ");
          dump.append(stackTraceElement);
        }
        dump.append("\n\n");
      }

      // Token workers follow the request handlers in the same quoted-name, state and stack-frame
      // format.
      for (TokenWorker w : AsyncSocketServer.tokenWorkers) {
        // produce a stack trace for each

        dump.append('"');
        dump.append(w.getName());
        dump.append("\" ");
        final Thread.State state = w.getState();
        dump.append("\n   java.lang.Thread.State: ");
        dump.append(state);
        final StackTraceElement[] stackTraceElements = w.getStackTrace();
        for (final StackTraceElement stackTraceElement : stackTraceElements) {
          dump.append("\n        at ");
          dump.append(stackTraceElement);
        }
        dump.append("\n\n");
      }
    } catch (Exception ex) {
      ex.printStackTrace(System.out);
    }

    return dump.toString();
  }

}
