/*
 * Incremental decoder for a constructed element, with SET tag 0x31 by default, whose children come
 * from createChild in a subclass. decodeContent can be called again with more data: a child left
 * incomplete is resumed before a new one is started, and decoding returns early whenever a child
 * cannot finish. advance tracks how much body has been consumed and marks the element complete.
 */
package LanneTro;

import java.util.Vector;

abstract class TlvParser extends Asn1Object2 {
	private int consumed = 0;

	Vector children = new Vector();

	public TlvParser() {
		// SET tag
		expectedTag = 0x31;
	}

	public void addChild(Asn1Object2 child) {
		children.add(child);
	}

	public void add(Asn1Object2 child) { addChild(child); }

	public void addElement(Asn1Object2 child) { addChild(child); }

	public int size() { return getChildCount(); }

	public Asn1Object2 get(int index) { return getChild(index); }

	public Asn1Object2 item(int index) { return getChild(index); }

	public int getChildCount() {
		return children.size();
	}

	public Asn1Object2 getChild(int index) {
		return (Asn1Object2) children.get(index);
	}

	protected abstract Asn1Object2 createChild();

	@Override
	protected int decodeContent(byte[] data, int offset) {
		while (!complete) {
			Asn1Object2 child;
			int count = children.size();
			// Resuming the last child first keeps a partly decoded child from being replaced on a
			// later call.
			if (count > 0 && !getChild(count - 1).complete) {
				child = getChild(count - 1);
			} else {
				// At the end-of-contents octets, or with too few bytes to tell, no child is started.
				if (indefinite) {
					offset = advance(0, data, offset);
					// Breaking here while still incomplete lets a later call with more bytes look
					// for the end marker again.
					if (complete || data.length - offset < 2) {
						break;
					}
				}
				child = createChild();
				children.add(child);
			}
			child.setCheckTag(false);
			int next = child.decode(data, offset);
			if (!child.complete) {
				return next;
			}
			child.adoptTag();
			offset = advance(child.headerLength + child.bodyLength, data, next);
		}
		return offset;
	}

	/**
	 * Definite length completes once the summed child sizes reach bodyLength. Indefinite length
	 * completes on two zero bytes at offset, which are then skipped.
	 */
	protected int advance(int size, byte[] data, int offset) {
		consumed += size;
		if (indefinite) {
			// indefinite length ends with two zero bytes
			if (data.length > offset + 1 && byteAt(data, offset) == 0 && byteAt(data, offset + 1) == 0) {
				complete = true;
				offset += 2;
			}
		} else {
			if (consumed >= bodyLength) {
				complete = true;
			}
		}
		return offset;
	}
}
