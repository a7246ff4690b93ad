/*
 * Decodes a BER constructed value whose children come from the subclass's newChild, and it can
 * resume across calls when content runs out. readContent continues the last unfinished child or
 * starts a new one. advance adds each finished child's header length plus length to count, and
 * marks the sequence complete when count reaches the definite length or, for indefinite length,
 * when two zero bytes follow.
 */
package LanneTro;

import java.util.Vector;

abstract class SequenceDecoder
extends BerDecoder {
	/**
	 * Bytes taken up by finished children; it is compared with length only in the definite form.
	 */
	private int count = 0;

	Vector children = new Vector();

	public SequenceDecoder() {
		this.expectedTag = 49;
	}

	public void addChild(BerDecoder child) {
		this.children.add(child);
	}

	public int childCount() {
		return this.children.size();
	}

	public BerDecoder getChild(int i) {
		return (BerDecoder) this.children.get(i);
	}

	/**
	 * add, size, get and getItem simply delegate to the child methods above.
	 */
	public void add(BerDecoder child) { addChild(child); }

	public int size() { return childCount(); }

	public BerDecoder get(int i) { return getChild(i); }

	public BerDecoder getItem(int i) { return getChild(i); }

	@Override
	protected int readContent(byte[] content, int pos) {
		while (!this.complete) {
			BerDecoder decoder;
			int size = this.children.size();

			// An unfinished last child means an earlier call ran out of content, so decoding
			// continues with that same child.
			if (size > 0 && !(getChild(size - 1)).complete) {
				decoder = getChild(size - 1);
			} else {
				// At the end-of-contents octets, or with too few bytes to tell, no child is started.
				if (this.indefinite) {
					pos = advance(0, content, pos);
					if (this.complete || content.length - pos < 2) {
						break;
					}
				}
				decoder = newChild();
				this.children.add(decoder);
			}

			// Children are read without a tag check, and adoptTag is called once a child
			// completes.
			decoder.setCheckTag(false);
			pos = decoder.readNext(content, pos);
			if (decoder.complete) {
				decoder.adoptTag();
				pos = advance(decoder.headerLength + decoder.length, content, pos);
				continue;
			}
			// The child could not finish with the bytes available, so the position is returned and
			// the next call resumes that child.
			return pos;
		}

		return pos;
	}

	protected abstract BerDecoder newChild();

	protected int advance(int added, byte[] content, int pos) {
		this.count += added;

		if (this.indefinite) {
			// an indefinite-length sequence ends with two zero bytes
			if (content.length > pos + 1 && unsignedByte(content, pos) == 0 && unsignedByte(content, pos + 1) == 0) {
				this.complete = true;
				pos += 2;
			}
		} else if (this.count >= this.length) {
			this.complete = true;
		}
		return pos;
	}
}
