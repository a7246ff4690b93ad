package LanneTro;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

/**
 * DNS resolver behind DnsLookup: builds a query for the current name, type and class, sends it
 * to the DNS server over UDP (or TCP, also when a UDP reply comes back truncated), and reads the
 * reply's records into the answer, name server and additional sections. Replies are cached by
 * name, type and class for the smallest TTL of their records.
 */
public class LookupEngine {
	public boolean initializing = false;

	private DnsLookupApi owner = null;

	private String server = "";
	private int port = 53;
	private int timeout = 0;
	private int retries = 3;
	private boolean recursive = true;
	private boolean useTcp = false;
	private int dnsClass = 1;
	private int type = 1;
	private int section = 0;
	private String name = "";
	private String searchDomain = "";
	private String charset = "UTF-8";

	private static final SecureRandom random = new SecureRandom();
	private Vector records = new Vector();
	private Hashtable cache = new Hashtable();

	/**
	 * @param owner the object told of errors and replies when it is a DnsLookupApi
	 * @param lock kept for the same form as the other engines; queries run on the calling thread
	 */
	public LookupEngine(Object owner, Object lock) {
		if (owner instanceof DnsLookupApi) {
			this.owner = (DnsLookupApi)owner;
		}
	}

	public int getDnsClass() {
		return dnsClass;
	}

	public void setDnsClass(int value) throws DriverException {
		if (value < 1 || value > 65535) {
			throw new DriverException(202, "DNS class out of range.");
		}
		dnsClass = value;
	}

	public String getSearchDomain() {
		return searchDomain;
	}

	/**
	 * Appended to a query name that has no dot of its own.
	 */
	public void setSearchDomain(String value) throws DriverException {
		searchDomain = value == null ? "" : value;
	}

	public String getServer() {
		return server;
	}

	/**
	 * The DNS server; when empty, the first name server of /etc/resolv.conf is asked.
	 */
	public void setServer(String value) throws DriverException {
		server = value == null ? "" : value.trim();
	}

	/**
	 * The server that queries are sent to: the one set, else the system's resolver.
	 */
	public String getResolverHost() {
		if (server.length() > 0) {
			return server;
		}
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/etc/resolv.conf"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] parts = line.trim().split("\\s+");
					if (parts.length > 1 && parts[0].equals("nameserver")) {
						return parts[1];
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// no resolver configuration on this machine
		}
		return "";
	}

	public boolean isRecursive() {
		return recursive;
	}

	/**
	 * Sets the RD (recursion desired) bit of the queries.
	 */
	public void setRecursive(boolean value) throws DriverException {
		recursive = value;
	}

	public boolean isUseTcp() {
		return useTcp;
	}

	public void setUseTcp(boolean value) throws DriverException {
		useTcp = value;
	}

	public int getType() {
		return type;
	}

	/**
	 * The query type; 100 is a reverse lookup: the name is an IP address and its PTR record is
	 * asked for.
	 */
	public void setType(int value) throws DriverException {
		if (value < 1 || value > 65535) {
			throw new DriverException(202, "Query type out of range.");
		}
		type = value;
	}

	public int getSection() {
		return section;
	}

	/**
	 * Which section of the last reply getRecords lists: 0 answer, 1 name server, 2 additional.
	 */
	public void setSection(int value) throws DriverException {
		if (value < 0 || value > 2) {
			throw new DriverException(202, "Section out of range.");
		}
		section = value;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int value) throws DriverException {
		if (value < 1 || value > 65535) {
			throw new DriverException(202, "Port out of range.");
		}
		port = value;
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * Seconds to wait for each reply; 0 waits without limit.
	 */
	public void setTimeout(int value) throws DriverException {
		if (value < 0) {
			throw new DriverException(202, "Timeout out of range.");
		}
		timeout = value;
	}

	/**
	 * How many times a UDP query is sent again after a reply did not come in time.
	 */
	public int getRetries() {
		return retries;
	}

	public String getCharset() {
		return charset;
	}

	/**
	 * The name the next executeQuery asks for.
	 */
	public void setName(String value) throws DriverException {
		name = value == null ? "" : value.trim();
	}

	/**
	 * The records of the last reply that are in the current section.
	 */
	public Vector getRecords() {
		Vector result = new Vector();
		for (int i = 0; i < records.size(); i++) {
			LookupRecord r = (LookupRecord)records.elementAt(i);
			if (r.getSection() == section) {
				result.addElement(r);
			}
		}
		return result;
	}

	/**
	 * Number of replies held in the cache.
	 */
	public int getCacheSize() {
		synchronized (cache) {
			return cache.size();
		}
	}

	public void clearCache() throws DriverException {
		synchronized (cache) {
			cache.clear();
		}
	}

	/**
	 * Queries the current name for the current type and class and keeps the reply's records.
	 */
	public void executeQuery() throws DriverException {
		if (name.length() == 0) {
			throw new DriverException(202, "No name to query.");
		}
		records = new Vector();
		records = lookup(type, dnsClass, name);
	}

	public void start() throws DriverException {
		executeQuery();
	}

	/**
	 * The first address (IPv4, else IPv6) of a host; an IP address is returned as it is.
	 */
	public String resolveToString(String host) throws DriverException {
		if (isAddress(host)) {
			return host;
		}
		String value = firstAnswer(1, host);
		if (value == null) {
			value = firstAnswer(28, host);
		}
		if (value == null) {
			throw new DriverException(304, "Could not resolve host '" + host + "'.");
		}
		return value;
	}

	/**
	 * The values of the answers of the given type for a name, one a line.
	 */
	public String queryString(int queryType, String queryName) throws DriverException {
		Vector result = lookup(queryType, dnsClass, queryName);
		int wanted = queryType == 100 ? 12 : queryType;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < result.size(); i++) {
			LookupRecord r = (LookupRecord)result.elementAt(i);
			if (r.getSection() == 0 && r.getTypeCode() == wanted) {
				if (sb.length() > 0) sb.append("\r\n");
				sb.append(r.getValue());
			}
		}
		if (sb.length() == 0) {
			throw new DriverException(304, "No " + typeName(wanted) + " record was found for '" + queryName + "'.");
		}
		return sb.toString();
	}

	/**
	 * Forgets the records of the last reply and the cache.
	 */
	public void close() throws DriverException {
		records = new Vector();
		clearCache();
	}

	private String firstAnswer(int queryType, String queryName) {
		Vector result = lookup(queryType, dnsClass, queryName);
		for (int i = 0; i < result.size(); i++) {
			LookupRecord r = (LookupRecord)result.elementAt(i);
			if (r.getSection() == 0 && r.getTypeCode() == queryType) {
				return r.getValue();
			}
		}
		return null;
	}

	private static boolean isAddress(String host) {
		return host.matches("\\d{1,3}(\\.\\d{1,3}){3}") || (host.indexOf(':') >= 0 && host.matches("[0-9a-fA-F:.]+"));
	}

	/**
	 * The records of the reply to one query, from the cache while it holds them.
	 */
	private Vector lookup(int queryType, int queryClass, String queryName) throws DriverException {
		String qname = queryName.trim();
		int qtype = queryType;
		if (queryType == 100) {
			qname = reverseName(qname);
			qtype = 12;
		} else if (qname.indexOf('.') < 0 && searchDomain.length() > 0) {
			qname = qname + "." + searchDomain;
		}
		if (qname.endsWith(".")) {
			qname = qname.substring(0, qname.length() - 1);
		}

		String key = qtype + " " + queryClass + " " + qname.toLowerCase();
		synchronized (cache) {
			Object[] entry = (Object[])cache.get(key);
			if (entry != null) {
				if (((Long)entry[0]).longValue() > System.currentTimeMillis()) {
					return (Vector)entry[1];
				}
				cache.remove(key);
			}
		}

		int id;
		synchronized (this) {
			id = random.nextInt(0x10000);
		}
		byte[] reply = send(buildQuery(id, qname, qtype, queryClass));
		Vector result = parseReply(id, reply, qname);

		int minTtl = -1;
		for (int i = 0; i < result.size(); i++) {
			int ttl = ((LookupRecord)result.elementAt(i)).getTtl();
			if (minTtl < 0 || ttl < minTtl) minTtl = ttl;
		}
		if (minTtl > 0) {
			synchronized (cache) {
				cache.put(key, new Object[] { Long.valueOf(System.currentTimeMillis() + minTtl * 1000L), result });
			}
		}
		return result;
	}

	/**
	 * 1.2.3.4 becomes 4.3.2.1.in-addr.arpa; an IPv6 address becomes its nibbles under ip6.arpa.
	 */
	private static String reverseName(String address) throws DriverException {
		byte[] a;
		try {
			if (!isAddress(address)) {
				throw new DriverException(202, "'" + address + "' is not an IP address.");
			}
			a = InetAddress.getByName(address).getAddress();
		} catch (IOException e) {
			throw new DriverException(202, "'" + address + "' is not an IP address.");
		}
		StringBuffer sb = new StringBuffer();
		if (a.length == 4) {
			for (int i = 3; i >= 0; i--) {
				sb.append(a[i] & 0xFF).append('.');
			}
			sb.append("in-addr.arpa");
		} else {
			for (int i = a.length - 1; i >= 0; i--) {
				sb.append(Integer.toHexString(a[i] & 0x0F)).append('.');
				sb.append(Integer.toHexString((a[i] >> 4) & 0x0F)).append('.');
			}
			sb.append("ip6.arpa");
		}
		return sb.toString();
	}

	private byte[] buildQuery(int id, String qname, int qtype, int qclass) throws DriverException {
		byte[] labels = ByteArrays4.toBytes(qname);
		byte[] packet = new byte[12 + labels.length + 2 + 4];
		int p = 0;
		packet[p++] = (byte)(id >> 8);
		packet[p++] = (byte)id;
		// QR, OpCode, AA and TC are 0; RD as set
		packet[p++] = (byte)(recursive ? 1 : 0);
		packet[p++] = 0;
		// one question, no answer, authority or additional records
		packet[p++] = 0;
		packet[p++] = 1;
		p += 6;
		int start = 0;
		while (start < labels.length) {
			int dot = start;
			while (dot < labels.length && labels[dot] != '.') dot++;
			int len = dot - start;
			if (len == 0 || len > 63) {
				throw new DriverException(202, "Invalid name '" + qname + "'.");
			}
			packet[p++] = (byte)len;
			System.arraycopy(labels, start, packet, p, len);
			p += len;
			start = dot + 1;
		}
		packet[p++] = 0;
		packet[p++] = (byte)(qtype >> 8);
		packet[p++] = (byte)qtype;
		packet[p++] = (byte)(qclass >> 8);
		packet[p++] = (byte)qclass;
		byte[] query = new byte[p];
		System.arraycopy(packet, 0, query, 0, p);
		return query;
	}

	private InetSocketAddress serverAddress() throws DriverException {
		String host = getResolverHost();
		if (host.length() == 0) {
			throw new DriverException(301, "No DNS server is set and none is configured on this machine.");
		}
		return new InetSocketAddress(host, port);
	}

	/**
	 * Sends a query and returns the reply; a truncated UDP reply is asked again over TCP.
	 */
	private byte[] send(byte[] query) throws DriverException {
		if (!useTcp) {
			byte[] reply = sendUdp(query);
			if ((reply[2] & 0x02) == 0) {
				return reply;
			}
		}
		return sendTcp(query);
	}

	private byte[] sendUdp(byte[] query) throws DriverException {
		InetSocketAddress address = serverAddress();
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(timeout * 1000);
			byte[] buffer = new byte[65535];
			for (int attempt = 0; ; attempt++) {
				socket.send(new DatagramPacket(query, query.length, address));
				try {
					while (true) {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						socket.receive(packet);
						// a reply to another (earlier) query is skipped
						if (packet.getLength() >= 12 && buffer[0] == query[0] && buffer[1] == query[1]) {
							byte[] reply = new byte[packet.getLength()];
							System.arraycopy(buffer, 0, reply, 0, reply.length);
							return reply;
						}
					}
				} catch (SocketTimeoutException e) {
					if (attempt >= retries) {
						throw new DriverException(301, "Timeout.");
					}
					fireStatus(301, "Timeout; sending the query again.");
				}
			}
		} catch (IOException e) {
			throw new DriverException(302, "DNS query failed: " + e.getMessage());
		} finally {
			if (socket != null) socket.close();
		}
	}

	private byte[] sendTcp(byte[] query) throws DriverException {
		InetSocketAddress address = serverAddress();
		Socket socket = new Socket();
		try {
			socket.connect(address, timeout * 1000);
			socket.setSoTimeout(timeout * 1000);
			OutputStream out = socket.getOutputStream();
			byte[] framed = new byte[query.length + 2];
			framed[0] = (byte)(query.length >> 8);
			framed[1] = (byte)query.length;
			System.arraycopy(query, 0, framed, 2, query.length);
			out.write(framed);
			out.flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] reply = new byte[in.readUnsignedShort()];
			in.readFully(reply);
			if (reply.length < 12) {
				throw new DriverException(302, "DNS reply too short.");
			}
			return reply;
		} catch (SocketTimeoutException e) {
			throw new DriverException(301, "Timeout.");
		} catch (IOException e) {
			throw new DriverException(302, "DNS query failed: " + e.getMessage());
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// nothing more to do with it
			}
		}
	}

	private Vector parseReply(int id, byte[] reply, String qname) throws DriverException {
		int rcode = reply[3] & 0x0F;
		boolean authoritative = (reply[2] & 0x04) != 0;
		fireRecord(id, qname, rcode, rcodeText(rcode), authoritative);
		if (rcode != 0) {
			throw new DriverException(400 + rcode, "DNS server replied: " + rcodeText(rcode) + ".");
		}

		int questions = u16(reply, 4);
		int[] counts = { u16(reply, 6), u16(reply, 8), u16(reply, 10) };
		int[] pos = { 12 };
		for (int i = 0; i < questions; i++) {
			readName(reply, pos);
			pos[0] += 4;
		}
		Vector result = new Vector();
		for (int s = 0; s < 3; s++) {
			for (int i = 0; i < counts[s]; i++) {
				String rrName = readName(reply, pos);
				int p = pos[0];
				if (p + 10 > reply.length) {
					throw new DriverException(302, "DNS reply is cut short.");
				}
				int rrType = u16(reply, p);
				int rrClass = u16(reply, p + 2);
				int ttl = (int)(((long)u16(reply, p + 4) << 16 | u16(reply, p + 6)) & 0x7FFFFFFF);
				int length = u16(reply, p + 8);
				p += 10;
				if (p + length > reply.length) {
					throw new DriverException(302, "DNS reply is cut short.");
				}
				byte[] data = new byte[length];
				System.arraycopy(reply, p, data, 0, length);
				String value = decode(reply, p, length, rrType);
				pos[0] = p + length;
				result.addElement(new LookupRecord(qname, rrName, rrType, rrClass, ttl, data, value, s));
			}
		}
		return result;
	}

	private static int u16(byte[] b, int p) {
		return ((b[p] & 0xFF) << 8) | (b[p + 1] & 0xFF);
	}

	/**
	 * Reads a (possibly compressed) name at pos[0] and moves pos[0] past it.
	 */
	private static String readName(byte[] b, int[] pos) throws DriverException {
		StringBuffer sb = new StringBuffer();
		int p = pos[0];
		int end = -1;
		int jumps = 0;
		while (true) {
			if (p >= b.length) {
				throw new DriverException(302, "DNS reply is cut short.");
			}
			int len = b[p] & 0xFF;
			if (len == 0) {
				p++;
				break;
			}
			if ((len & 0xC0) == 0xC0) {
				if (p + 1 >= b.length || ++jumps > 64) {
					throw new DriverException(302, "Bad name in DNS reply.");
				}
				if (end < 0) end = p + 2;
				p = ((len & 0x3F) << 8) | (b[p + 1] & 0xFF);
				continue;
			}
			if (p + 1 + len > b.length) {
				throw new DriverException(302, "DNS reply is cut short.");
			}
			if (sb.length() > 0) sb.append('.');
			sb.append(ByteArrays4.toText(b, p + 1, len));
			p += len + 1;
		}
		pos[0] = end < 0 ? p : end;
		return sb.toString();
	}

	/**
	 * RDATA as text, by record type.
	 */
	private static String decode(byte[] b, int p, int length, int rrType) throws DriverException {
		int end = p + length;
		int[] pos = { p };
		StringBuffer sb = new StringBuffer();
		switch (rrType) {
			case 1:
			case 28:
				if (length == 4 || length == 16) {
					byte[] a = new byte[length];
					System.arraycopy(b, p, a, 0, length);
					try {
						return InetAddress.getByAddress(a).getHostAddress();
					} catch (IOException e) {
						// not an address after all: shown as hex below
					}
				}
				break;
			case 2: case 3: case 4: case 5: case 7: case 8: case 9: case 12:
				return readName(b, pos);
			case 6:
				sb.append(readName(b, pos)).append(' ').append(readName(b, pos));
				for (int i = 0; i < 5 && pos[0] + 4 <= end; i++, pos[0] += 4) {
					sb.append(' ').append(((long)u16(b, pos[0]) << 16) | u16(b, pos[0] + 2));
				}
				return sb.toString();
			case 15: case 18: case 21:
				if (length < 3) break;
				pos[0] += 2;
				return u16(b, p) + " " + readName(b, pos);
			case 14: case 17:
				return readName(b, pos) + " " + readName(b, pos);
			case 13: case 16: case 19: case 20:
				while (pos[0] < end) {
					int len = b[pos[0]] & 0xFF;
					if (pos[0] + 1 + len > end) break;
					if (sb.length() > 0) sb.append(' ');
					sb.append(ByteArrays4.toText(b, pos[0] + 1, len));
					pos[0] += len + 1;
				}
				return sb.toString();
			case 11:
				if (length < 5) break;
				sb.append(b[p] & 0xFF).append('.').append(b[p + 1] & 0xFF).append('.')
					.append(b[p + 2] & 0xFF).append('.').append(b[p + 3] & 0xFF).append(' ').append(b[p + 4] & 0xFF);
				for (int i = p + 5; i < end; i++) {
					for (int bit = 0; bit < 8; bit++) {
						if ((b[i] & (0x80 >> bit)) != 0) {
							sb.append(' ').append((i - p - 5) * 8 + bit);
						}
					}
				}
				return sb.toString();
			case 33:
				if (length < 7) break;
				pos[0] += 6;
				return u16(b, p) + " " + u16(b, p + 2) + " " + u16(b, p + 4) + " " + readName(b, pos);
			case 35:
				if (length < 4) break;
				sb.append(u16(b, p)).append(' ').append(u16(b, p + 2));
				pos[0] += 4;
				for (int i = 0; i < 3 && pos[0] < end; i++) {
					int len = b[pos[0]] & 0xFF;
					sb.append(" \"").append(ByteArrays4.toText(b, pos[0] + 1, len)).append('"');
					pos[0] += len + 1;
				}
				return sb.append(' ').append(readName(b, pos)).toString();
			case 37:
				if (length < 5) break;
				byte[] cert = new byte[length - 5];
				System.arraycopy(b, p + 5, cert, 0, cert.length);
				return u16(b, p) + " " + u16(b, p + 2) + " " + (b[p + 4] & 0xFF) + " " + Base64.getEncoder().encodeToString(cert);
		}
		for (int i = p; i < end; i++) {
			sb.append(Integer.toHexString((b[i] & 0xFF) | 0x100).substring(1));
		}
		return sb.toString();
	}

	private static String rcodeText(int rcode) {
		switch (rcode) {
			case 0: return "OK";
			case 1: return "Format error";
			case 2: return "Server failure";
			case 3: return "Name error";
			case 4: return "Not implemented";
			case 5: return "Refused";
			default: return "Unknown error";
		}
	}

	/**
	 * Mnemonic of a record type, as DnsLookup names the types.
	 */
	static String typeName(int code) {
		switch (code) {
			case 1: return "A";
			case 2: return "NS";
			case 3: return "MD";
			case 4: return "MF";
			case 5: return "CNAME";
			case 6: return "SOA";
			case 7: return "MB";
			case 8: return "MG";
			case 9: return "MR";
			case 10: return "NULL";
			case 11: return "WKS";
			case 12: return "PTR";
			case 13: return "HINFO";
			case 14: return "MINFO";
			case 15: return "MX";
			case 16: return "TXT";
			case 17: return "RP";
			case 18: return "AFSDB";
			case 19: return "X25";
			case 20: return "ISDN";
			case 21: return "RT";
			case 28: return "AAAA";
			case 33: return "SRV";
			case 35: return "NAPTR";
			case 37: return "CERT";
			default: return "TYPE" + code;
		}
	}

	private void fireStatus(int errorCode, String description) {
		if (owner != null) {
			owner.notifyStatus(errorCode, description);
		}
	}

	private void fireRecord(int id, String domain, int rcode, String description, boolean authoritative) {
		if (owner != null) {
			owner.notifyRecord(id, domain, rcode, description, authoritative);
		}
	}
}
