/*
 * Starts a one-node ITComp on a free local port before each test and shuts it down after. Through
 * its client calls it exercises insert, overlap queries, delete, leases, the server's thread dump
 * and shutdown. With a domain of 100 in 4 partitions, [20, 40] spans partitions 0 and 1, while
 * [30, 35] lies in partition 1 only.
 */
package edu.bellalia.dblab.itcomp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.bellalia.dblab.intervallock.IntervalLock;
import edu.bellalia.dblab.intervaltree.IntervalData;
import edu.bellalia.dblab.itcomp.base.AsyncSocketServer;
import edu.bellalia.dblab.itcomp.base.RequestHandler;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ITCompTest {

	private int port;
	private ITComp itcomp;

	@Before
	public void startNode() throws IOException {
		// Binding port 0 yields a free port. The socket closes at once so the node can bind that
		// port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// 127.0.0.1 is not the machine's own address to ITComp: every call goes through the sockets
		itcomp = new ITComp(0, 100, 4, 2, new String[] { "127.0.0.1:" + port });
	}

	@After
	public void stopNode() {
		if (itcomp != null) {
			itcomp.shutdown();
		}
	}

	@Test(timeout = 20000)
	public void callsAreAnsweredThroughTheProtocol() throws IOException {
		assertTrue(itcomp.insertInterval(10, 20, "a"));
		assertTrue(itcomp.insertInterval(20, 40, "b")); // partitions 0 and 1
		// A non-ASCII key, which the test expects back unchanged from overlappers after its round
		// trip through the sockets.
		assertTrue(itcomp.insertInterval(20, 40, "\u00e7"));
		// [20, 40] is stored in two partitions, yet the test expects a single data holding both
		// keys.
		List<IntervalData> found = itcomp.overlappers(30, 35); // partition 1
		assertEquals(1, found.size());
		assertEquals("[20, 40]", found.get(0).toString());
		assertEquals(new HashSet<String>(Arrays.asList("b", "\u00e7")), found.get(0).getKeys());
		assertTrue(itcomp.deleteInterval(20, 40));
		assertTrue(itcomp.overlappers(30, 35).isEmpty());

		Map<Integer, Integer> leases = itcomp.acquireLeaseOnRange(0, 30, IntervalLock.WRITE);
		// The leases map is keyed by partition: [0, 30] covers partitions 0 and 1.
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1)), leases.keySet());
		assertTrue(itcomp.releaseLeaseOnRange(leases, 0, 30));
		leases = itcomp.acquireLeaseOnRange(0, 30, IntervalLock.WRITE); // would wait if still held
		assertTrue(itcomp.releaseLeaseOnRange(leases, 0, 30));
	}

	@Test(timeout = 20000)
	public void deletingAnAbsentIntervalOrAReversedRangeFails() throws IOException {
		assertFalse(itcomp.deleteInterval(50, 60));
		// The test expects false when min is greater than max.
		assertFalse(itcomp.insertInterval(40, 30, "a"));
	}

	@Test
	public void theDumpNamesTheHandlerOfAnOpenConnection() {
		// the handshake's connection stays open in the pool
		RequestHandler handler = AsyncSocketServer.handlers.values().iterator().next();
		// The dump must quote the handler's thread name, which only a running handler thread would
		// appear under.
		assertTrue(RequestHandler.generateThreadDump().contains('"' + handler.getName() + '"'));
	}

	@Test(timeout = 20000)
	public void shutdownTellsTheNodeAndStopsItsServer() throws IOException {
		// shutdownCounter is static, so the test compares against the count before this shutdown.
		int told = ITComp.shutdownCounter.get();
		itcomp.shutdown();
		itcomp = null;
		assertEquals(told + 1, ITComp.shutdownCounter.get());
		try {
			// A ConnectException shows nothing listens on the port any more.
			new Socket("127.0.0.1", port).close();
			fail("the server still accepts connections");
		} catch (ConnectException e) {
			// stopped
		}
	}
}
