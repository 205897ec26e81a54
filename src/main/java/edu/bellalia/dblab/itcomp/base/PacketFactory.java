/*
 * Builds the byte messages for each command as big-endian buffers that start with a four-byte
 * command code. Interval commands then write a count of ids, the ids themselves, and the two ints
 * x and y. Insert adds a length-prefixed key and lease adds a mode int. Each method sizes its
 * buffer exactly from these fields, so the backing array returned is the full message. The methods
 * share no state and may be called in any order.
 */
package edu.bellalia.dblab.itcomp.base;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

public class PacketFactory {
  
  public static final int CMD_HAND_SHAKE            = 1000;
  public static final int CMD_SHUTDOWN              = 1001;
  
  public static final int CMD_INSERT_INTERVAL       = 1;
  public static final int CMD_OVERLAPPERS           = 2;
  public static final int CMD_DELETE_INTERVAL       = 3;
  public static final int CMD_RANGE_LEASE           = 4;
  public static final int CMD_RANGE_UNLEASE         = 5;
  
  public static final int CMD_OK                    = 0;
  public static final int CMD_ERROR                 = 1;

  /**
   * The handshake and shutdown messages are four bytes each and carry only the command code.
   */
  public static byte[] createMessageHandShake() {
    ByteBuffer buffer = ByteBuffer.allocate(4);
    buffer.putInt(CMD_HAND_SHAKE);
    return buffer.array();
  }
  
  public static byte[] createMessageShutdown() {
    ByteBuffer buffer = ByteBuffer.allocate(4);
    buffer.putInt(CMD_SHUTDOWN);
    return buffer.array();
  }
  
  public static byte[] createMessageInsertInterval(Set<Integer> pIds, int x, int y, String scanKey) {
    byte[] scanKeyBytes = Utils.getBytesFromString(scanKey);
    // With 2 ids and a 3-byte key this gives 4+4+8+4+4+4+3 = 31 bytes.
    int total = 4 + 4 + (4*pIds.size()) + 4 + 4 + 4 + scanKeyBytes.length;
    ByteBuffer buffer = ByteBuffer.allocate(total);
    buffer.putInt(CMD_INSERT_INTERVAL);
    buffer.putInt(pIds.size());
    // Ids are written in the set's own iteration order.
    for (int pId: pIds) {
      buffer.putInt(pId);
    }
    buffer.putInt(x);
    buffer.putInt(y);
    // The length prefix tells a reader how many key bytes follow. An empty key writes 0 and no
    // bytes.
    buffer.putInt(scanKeyBytes.length);
    buffer.put(scanKeyBytes);
    return buffer.array();
  }
  
  public static byte[] createMessageOverlappers(Set<Integer> pIds, int x, int y) {
    int total = 4 + 4 + (4*pIds.size()) + 4 + 4;
    ByteBuffer buffer = ByteBuffer.allocate(total);
    buffer.putInt(CMD_OVERLAPPERS);
    buffer.putInt(pIds.size());
    for (int pId: pIds) {
      buffer.putInt(pId);
    }
    buffer.putInt(x);
    buffer.putInt(y);
    return buffer.array();
  }
  
  public static byte[] createMessageDeleteInterval(Set<Integer> pIds, int x, int y) {
    int total = 4 + 4 + (4*pIds.size()) + 4 + 4;
    ByteBuffer buffer = ByteBuffer.allocate(total);
    buffer.putInt(CMD_DELETE_INTERVAL);
    buffer.putInt(pIds.size());
    for (int pId: pIds) {
      buffer.putInt(pId);
    }
    buffer.putInt(x);
    buffer.putInt(y);
    return buffer.array();
  }
  
  public static byte[] createMessageRangeLease(Set<Integer> pIds, int x, int y, int mode) {
    int total = 4 + 4 + (4*pIds.size()) + 4 + 4 + 4;
    ByteBuffer buffer = ByteBuffer.allocate(total);
    buffer.putInt(CMD_RANGE_LEASE);
    buffer.putInt(pIds.size());
    for (int pId: pIds) {
      buffer.putInt(pId);
    }
    buffer.putInt(x);
    buffer.putInt(y);
    buffer.putInt(mode);
    return buffer.array();
  }
  
  public static byte[] createMessageRangeUnlease(Map<Integer, Integer> pIds, int x, int y) {
    // Each map entry takes 8 bytes, the key and then its value, so one entry gives 4+4+8+4+4 = 24
    // bytes.
    int total = 4 + 4 + (8*pIds.size()) + 4 + 4;
    ByteBuffer buffer = ByteBuffer.allocate(total);
    buffer.putInt(CMD_RANGE_UNLEASE);
    buffer.putInt(pIds.size());
    for (int pId: pIds.keySet()) {
      buffer.putInt(pId);
      // A null value stored for a key throws NullPointerException when it is unboxed here.
      buffer.putInt(pIds.get(pId));
    }
    buffer.putInt(x);
    buffer.putInt(y);
    return buffer.array();
  }
  
}
