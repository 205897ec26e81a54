/*
 * Routes interval operations over an integer domain that is split into equal-width partitions,
 * each owned by one "ip:port" entry of itcomps. The constructor builds the partition-to-owner map,
 * starts an AsyncSocketServer on this node's port, works out this node's own "ip:port" and
 * handshakes with every peer. Most operations call getServers to find the partitions an interval
 * touches, call ITCompServer directly for partitions owned by this node, and for other owners send
 * one PacketFactory message over a pooled socket and parse the reply. The socket pools and the
 * partition map are static, so every instance in the JVM shares them.
 */
package edu.bellalia.dblab.itcomp.client;

import edu.bellalia.dblab.intervaltree.Interval1D;
import edu.bellalia.dblab.intervaltree.IntervalData;
import edu.bellalia.dblab.itcomp.base.AsyncSocketServer;
import edu.bellalia.dblab.itcomp.base.PacketFactory;
import edu.bellalia.dblab.itcomp.base.SockIOPool;
import edu.bellalia.dblab.itcomp.base.SocketIO;
import edu.bellalia.dblab.itcomp.base.Utils;
import edu.bellalia.dblab.itcomp.server.ITCompServer;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class ITComp {

	private int numOfPartitions;
	/**
	 * Integer division, so any remainder of the domain is folded into the last partition by the
	 * clamping in getServers.
	 */
	private int partitionSize;

	/**
	 * Keyed by "ip:port"; pools are created lazily by getConnection and sockets are returned with
	 * checkIn after each reply is read.
	 */
	private static ConcurrentHashMap<String, SockIOPool> sockPools = new ConcurrentHashMap<>();
	/**
	 * Single-permit semaphore that serialises pool creation in getConnection.
	 */
	private static Semaphore poolsLock = new Semaphore(1);
	/**
	 * shutdown waits until this reaches itcomps.length - 1, the number of peers other than this
	 * node.
	 */
	public static AtomicInteger shutdownCounter = new AtomicInteger(0);

	/**
	 * Static and refilled by every constructor, so the last constructed instance decides ownership
	 * for all instances.
	 */
	private static ConcurrentHashMap<Integer, String> mapPartition2ITComp = new ConcurrentHashMap<>();

	/**
	 * Must equal an itcomps entry character for character, or isLocal never matches and local
	 * partitions are sent over the network.
	 */
	private String localIP;

	private String[] itcomps;
	private AsyncSocketServer<RequestTokenWorker> asyncSocketServer;
	
	final static Logger logger = Logger.getLogger(ITComp.class);
	
	public ITComp(int itcompindex,int domainSize, int numOfPartitions,int groupFactor,String[] itcomps) {
		
		this.itcomps = itcomps;
		// Each itcomps entry is "host:port"; only the port of this node's entry is used here.
		int port = Integer.parseInt(itcomps[itcompindex].split(":")[1]);
		
		asyncSocketServer = new AsyncSocketServer<RequestTokenWorker>(itcomps.length,10/*workers per server*/,port,RequestTokenWorker.class);
		this.numOfPartitions = numOfPartitions;
		// Example: domainSize 1000 and 8 partitions give partitionSize 125.
		this.partitionSize = domainSize / numOfPartitions;

		for (int i = 0; i < numOfPartitions; i++) {
			// Gives groupFactor consecutive partitions to the same server, cycling through
			// itcomps; with groupFactor 2 and 3 servers, partitions 0-1 go to server 0, 2-3 to
			// server 1, 4-5 to server 2, 6-7 to server 0. groupFactor must be non-zero or this
			// division throws ArithmeticException.
			int idx = (i / groupFactor) % itcomps.length;
			mapPartition2ITComp.put(i, itcomps[idx]);
		}

		try {
			// Passing true for preferIpv4 makes the lookup skip IPv6 addresses.
			localIP = getFirstNonLoopbackAddress(true, false).getHostAddress();
			localIP += ":" + port;
		} catch (SocketException e) {
			e.printStackTrace();
		}
		
		// Peers are contacted one at a time in list order; an IOException from one peer is printed
		// and the loop moves on to the next.
		for(String itcomp: itcomps)
		{
			try {
				this.handShake(itcomp);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.out.println("Handshake completed");
	}

	private void handShake(String itcomp) throws IOException {

		
		// No message is sent to this node itself.
		if(itcomp.equals(localIP))
			return;
		
		System.out.println(localIP+"tries to connect to "+itcomp);
		byte[] bytes = PacketFactory.createMessageHandShake();
		
		SocketIO sock = getConnection(itcomp);
		sock.writeBytes(bytes);
		ByteBuffer buff = ByteBuffer.wrap(sock.readBytes());
		sockPools.get(itcomp).checkIn(sock);
		// The first int of every reply read here is a status code compared against CMD_OK.
		int res = buff.getInt();
		if(res == PacketFactory.CMD_OK)
		{
			System.out.println("Handshake with "+itcomp+" succeeded.");
		}
		else
		{
			System.out.println("Handshake with "+itcomp+" failed.");
		}
		
		
	}

	/**
	 * Walks interfaces and their addresses in the order NetworkInterface reports them and returns
	 * the first non-loopback address of the allowed family; with both flags false, the first
	 * non-loopback address of either family wins, and null means none was found.
	 */
	private static InetAddress getFirstNonLoopbackAddress(boolean preferIpv4,
			boolean preferIPv6) throws SocketException {
		Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
		while (en.hasMoreElements()) {
			NetworkInterface i = en.nextElement();
			for (Enumeration<InetAddress> en2 = i.getInetAddresses(); en2.hasMoreElements();) {
				InetAddress addr = en2.nextElement();
				if (!addr.isLoopbackAddress()) {
					if (addr instanceof Inet4Address) {
						if (preferIPv6) {
							continue;
						}
						return addr;
					}
					if (addr instanceof Inet6Address) {
						if (preferIpv4) {
							continue;
						}
						return addr;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Given an interval (x,y), this task returns the IP and Port of the ITComp
	 * servers responsible for the intersecting partitions. An interval can be
	 * across multiple partitions.
	 * 
	 * @param x
	 *            the lower bound of the Interval
	 * @param y
	 *            the upper bound of the Interval
	 * @return a Map. For each key, the value is a set of partition index that
	 *         map to the corresponding IP:Port.
	 */
	private Map<String, Set<Integer>> getServers(int x, int y) {
		// Callers treat a null map as failure.
		if (x > y) {
			logger.fatal("Expect x <= y");
			return null;
		}

		// Indexes past the last partition are clamped. Example with partitionSize 125 and 8
		// partitions: x=130, y=1010 gives p_lower 1 and p_upper 8, clamped to 7, so partitions 1
		// to 7 are returned.
		int p_lower = x / partitionSize;
		if (p_lower >= numOfPartitions)
			p_lower = numOfPartitions - 1;
		int p_upper = y / partitionSize;
		if (p_upper >= numOfPartitions)
			p_upper = numOfPartitions - 1;

		// Grouping by owner lets each remote server receive a single message that lists all of its
		// partitions.
		Map<String, Set<Integer>> map = new HashMap<>();
		for (int i = p_lower; i <= p_upper; i++) {
			String s = mapPartition2ITComp.get(i);
			Set<Integer> set = map.get(s);
			if (set == null) {
				set = new HashSet<>();
				map.put(s, set);
			}
			set.add(i);
		}
		return map;
	}

	/**
	 * Gets a pooled socket connection to the input server
	 * 
	 * @param server
	 *            the IP:Port of the input server
	 * @return the socket with a working connection to the input server
	 */
	private SocketIO getConnection(String server) {

		// The first lookup skips the lock; the second, under the semaphore, stops two threads from
		// each creating a pool for the same server.
		SockIOPool pool = sockPools.get(server);
		if (pool == null) {
			try {
				poolsLock.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			pool = sockPools.get(server);
			if (pool == null) {
				pool = new SockIOPool(server,10);
				sockPools.put(server, pool);
			}
			poolsLock.release();
		}
		return pool.getConnection();
	}

	private boolean isLocal(String server) {
		return server.equals(localIP);
	}

	/**
	 * Returns false if any partition fails, but it still tries every remaining server instead of
	 * stopping at the first failure.
	 */
	public boolean insertInterval(int x, int y, String scanKey) throws IOException {

		Map<String, Set<Integer>> mapServers = getServers(x, y);
		
		if (mapServers == null) {
			logger.fatal("Could not find any server for the interval.");
			return false;
		}
		boolean success = true;
		for (String server : mapServers.keySet()) {
			if(isLocal(server))
			{
				for(int pId : mapServers.get(server))
				{
					boolean res = ITCompServer.insertInterval(x,y,pId, scanKey);
					if(!res)
						success = false;
				}
			}
			else{
				// One message carries every partition id this server owns in the range.
				byte[] bytes = PacketFactory.createMessageInsertInterval(mapServers.get(server),x, y, scanKey);
				SocketIO sock = getConnection(server);
				sock.writeBytes(bytes);
				bytes = sock.readBytes();
				sockPools.get(server).checkIn(sock);	
				int res = ByteBuffer.wrap(bytes).getInt();
				if (res != PacketFactory.CMD_OK) {
					logger.fatal(String.format("Error in inserting interval [%s,%s] %s", x, y, scanKey));
					success = false;
				}
				
			}
		}
		return success;
	}

	public List<IntervalData> overlappers(int x, int y) throws IOException {

		Map<String, Set<Integer>> mapServers = getServers(x, y);
		
		if (mapServers == null) {
			logger.fatal("Could not find any server for the interval.");
			return null;
		}
		// Results from all partitions and servers are appended in visit order without merging.
		List<IntervalData> list = new LinkedList<>();
		for (String server : mapServers.keySet()) {
			
			if(isLocal(server))
			{
				for(int pId : mapServers.get(server))
				{
					list.addAll(ITCompServer.overlappers(x,y,pId));
				}
			}
			else{
				
				byte[] bytes = PacketFactory.createMessageOverlappers(mapServers.get(server),x, y);
				SocketIO sock = getConnection(server);
				sock.writeBytes(bytes);
				bytes = sock.readBytes();
				sockPools.get(server).checkIn(sock);
				
				// Unlike the other replies, this one has no status code: a count, then for each
				// interval its min, max and key count, then each key as a length followed by that
				// many bytes.
				ByteBuffer buff = ByteBuffer.wrap(bytes);
				int size = buff.getInt();
				for(int i=0;i<size;i++)
				{
					int min = buff.getInt();
					int max = buff.getInt();
					Interval1D interval = new Interval1D(min, max);
					IntervalData idata = new IntervalData(interval);
					int ksize = buff.getInt();
					for(int j=0;j<ksize;j++)
					{
						int ksize_k = buff.getInt();
						byte[] kbytes = new byte[ksize_k];
						buff.get(kbytes);
						String key = Utils.getStringFromBytes(kbytes);
						idata.addKey(key);
					}
					list.add(idata);
				}
				
			}
		}
		
		return list;
	}

	public boolean deleteInterval(int x, int y) throws IOException {
		Map<String, Set<Integer>> mapServers = getServers(x, y);

		if(mapServers == null)
		{
			logger.fatal("Could not find any server for the interval.");
			return false;
		}
		boolean success = true;
		for(String server: mapServers.keySet())
		{
			if (isLocal(server)) {
				for(int pId : mapServers.get(server))
				{
					// A null result from a local delete counts as a failure for that partition.
					IntervalData idata = ITCompServer.deleteInterval(x,y,pId);
					if(idata == null)
						success = false;
				}
			} 
			else
			{
				byte[] bytes = PacketFactory.createMessageDeleteInterval(mapServers.get(server), x, y);
				SocketIO sock = getConnection(server);
				sock.writeBytes(bytes);
				ByteBuffer buff = ByteBuffer.wrap(sock.readBytes());
				sockPools.get(server).checkIn(sock);
				int res = buff.getInt();
				if(res != PacketFactory.CMD_OK)
				{
					logger.fatal(String.format("Error in deleting interval [%s,%s]", x, y));
					success = false;
				}
			}
		}
		
		return success;
	}

	/**
	 * @return a map from partition index to lease.
	 */
	public Map<Integer, Integer> acquireLeaseOnRange(int a, int b, int mode) throws IOException {
		Map<String, Set<Integer>> mapServers = getServers(a, b);

		if (mapServers == null) {
			logger.fatal("Could not find any server for the interval.");
			return null;
		}

		// servers are visited in sorted order
		String[] servers = mapServers.keySet().toArray(new String[0]);
		// Because the order is fixed, concurrent callers reach servers that own partitions in both
		// of their ranges in the same sequence.
		Arrays.sort(servers);
		
		Map<Integer,Integer> leases = new HashMap<>();
		
		for(String server: servers)
		{
			if(isLocal(server))
			{
				for(int pId : mapServers.get(server))
				{
					int lease = ITCompServer.acquireLeaseOnRange(a,b,pId,mode);
					leases.put(pId, lease);
				}
			}
			else{
				byte[] bytes = PacketFactory.createMessageRangeLease(mapServers.get(server), a, b, mode);
				SocketIO sock = getConnection(server);
				sock.writeBytes(bytes);
				
				//Check if the server replied with error code.
				ByteBuffer buff = ByteBuffer.wrap(sock.readBytes());
				sockPools.get(server).checkIn(sock);
				int code = buff.getInt();
				// On an error code the failure is only logged, and that server's partitions are
				// missing from the returned map.
				if(code != PacketFactory.CMD_OK)
				{
					logger.fatal("Server replied with error "+code);
				}
				else{
					// After CMD_OK the reply holds a count followed by that many (partition id,
					// lease) pairs.
					int size = buff.getInt();
					for(int i=0;i<size;i++)
					{
						int pId = buff.getInt();
						int lease = buff.getInt();
						leases.put(pId, lease);
					}
					
				}
			}
		}
		
		return leases;
	}

	/**
	 * Regroups the lease map by owner through mapPartition2ITComp, so only partitions present in
	 * leases are released; it returns true even when a remote release is rejected, which is only
	 * logged.
	 */
	public boolean releaseLeaseOnRange(Map<Integer, Integer> leases, int a, int b) throws IOException {

		// we first change the Map to make it indexed by ip:port
		Map<String, Map<Integer,Integer>> mapServers = new HashMap<>();
		for(Integer pId: leases.keySet())
		{
			String s = mapPartition2ITComp.get(pId);
			Map<Integer,Integer> pIdMap = mapServers.get(s);
			if (pIdMap == null) {
				pIdMap = new HashMap<>();
				mapServers.put(s, pIdMap);
			}
			pIdMap.put(pId,leases.get(pId));
		}
		
		
		for(String server: mapServers.keySet())
		{
			if(isLocal(server))
			{
				Map<Integer,Integer> pIdMap =  mapServers.get(server);
				for(int pId:pIdMap.keySet())
				{
					ITCompServer.releaseLeaseOnRange(a, b, pId, pIdMap.get(pId));
				}
			}
			else
			{
				// The remote server receives its partition-to-lease map together with the range
				// bounds.
				byte[] bytes = PacketFactory.createMessageRangeUnlease(mapServers.get(server),a,b);
				SocketIO sock = getConnection(server);
				sock.writeBytes(bytes);
				ByteBuffer buff = ByteBuffer.wrap(sock.readBytes());
				sockPools.get(server).checkIn(sock);
				if(buff.getInt() != PacketFactory.CMD_OK)
				{
					logger.fatal(String.format("Fail to release lease for [%s,%s] at server %s",a,b,server));
				}
			}
		}
		return true;
	}

	public void shutdown() {
		// Peers are told one after another; IOExceptions are printed and skipped.
		for(String itcomp: itcomps)
		{
			try {
				this.sendShutDown(itcomp);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		//wait for other servers
		while(shutdownCounter.get() < itcomps.length - 1)
		{
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Static call, so it stops the socket server shared at class level rather than this
		// instance's field.
		AsyncSocketServer.shutdown();
	}	
	
	private void sendShutDown(String itcomp) throws IOException {

		
		// No shutdown message is sent to this node itself.
		if(itcomp.equals(localIP))
			return;
		
		System.out.println(localIP+"tries to connect to "+itcomp);
		byte[] bytes = PacketFactory.createMessageShutdown();
		
		SocketIO sock = getConnection(itcomp);
		sock.writeBytes(bytes);
		ByteBuffer buff = ByteBuffer.wrap(sock.readBytes());
		sockPools.get(itcomp).checkIn(sock);
		int res = buff.getInt();
		if(res == PacketFactory.CMD_OK)
		{
			System.out.println("Shutdown with "+itcomp+" succeeded.");
		}
		else
		{
			System.out.println("Shutdown with "+itcomp+" failed.");
		}
	}

}
