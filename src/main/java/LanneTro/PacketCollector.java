/*
 * Gathers the packets of one message and joins them. isComplete looks at the last packet added: a
 * clear 0x1 flag bit marks the end. mergePackets concatenates the data of every pending packet
 * into one packet and then empties the list.
 */
package LanneTro;

import java.io.IOException;
import java.util.Vector;

class PacketCollector {

	private Vector<Packet2> pending = new Vector<Packet2>();

	public void addPacket(Packet2 p) {
		pending.add(p);
	}

	public boolean isComplete() {
		Packet2 last = lastPacket();
		if (last != null) {
			return ((last.header.flags & 0x1)) == 0;
		}
		return false;
	}

	/**
	 * The merged header takes type, channel and requestId from the first packet and flags from the
	 * last. It sets sequence to 1 and adds every length, so lengths 100 and 40 add 140. No pending
	 * packets gives null.
	 */
	public Packet2 mergePackets() throws ProtocolException {

		Packet2 m = null, prior = null;
		BinaryWriter stream = new BinaryWriter();

		sortByOrder(pending);
		for (Packet2 q : pending) {

			if (m == null) {
				m = new Packet2();
				m.header.type = q.header.type;
				m.header.channel = q.header.channel;
				m.header.sequence = 1;
				m.header.requestId = q.header.requestId;
			}

			m.header.length += q.header.length;

			try {
				stream.writeBytes(q.data);
			} catch (IOException ex) {
				throw new ProtocolException(16, ServiceException.messageOf(ex));
			}

			m.data = stream.toByteArray();
			prior = q;

		}

		if (prior != null) {
			m.header.flags = prior.header.flags;
		}

		pending.clear();
		return m;

	}

	/**
	 * Returns a copy ordered by ascending sequence: for each slot it swaps in any later packet
	 * with a smaller sequence. The argument is left unchanged.
	 */
	private static Vector<Packet2> sortByOrder(Vector<Packet2> packets) {
		Vector<Packet2> sorted = new Vector<Packet2>();
		sorted.addAll(packets);
		for (int i = 0; i < sorted.size(); i++) {
			Packet2 p = sorted.get(i);
			for (int n = i + 1; n < sorted.size(); n++) {
				Packet2 q = sorted.get(n);
				if (q.header.sequence < p.header.sequence) {
					sorted.setElementAt(q, i);
					sorted.setElementAt(p, n);
					p = q;
				}
			}
		}
		return sorted;
	}

	private Packet2 lastPacket() {
		if (pending.size() > 0) {
			return pending.get(pending.size() - 1);
		}
		return null;
	}

}
