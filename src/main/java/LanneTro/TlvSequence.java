package LanneTro;

import java.util.Vector;

/**
 * Decodes a constructed element whose children come from createChild, resuming across calls when
 * data arrives in pieces.
 */
abstract class TlvSequence extends AbstractEncoder {
	private int consumed = 0;

	Vector children = new Vector();

	public TlvSequence() {
		// SET tag
		expectedTag = 0x31;
	}

	public void addChild(AbstractEncoder child) {
		children.add(child);
	}

	public int getChildCount() {
		return children.size();
	}

	public AbstractEncoder getChild(int index) {
		return (AbstractEncoder) children.get(index);
	}

	protected abstract AbstractEncoder createChild();

	@Override
	protected int decodeContent(byte[] data, int offset) {
		while (!complete) {
			AbstractEncoder child;
			int count = children.size();
			// An incomplete last child is resumed instead of a new one being started.
			if (count > 0 && !getChild(count - 1).complete) {
				child = getChild(count - 1);
			} else {
				// At the end-of-contents octets, or with too few bytes to tell, no child is started.
				if (indefinite) {
					offset = advance(0, data, offset);
					if (complete || data.length - offset < 2) {
						break;
					}
				}
				child = createChild();
				children.add(child);
			}
			child.setCheckTag(false);
			int next = child.decodeStep(data, offset);
			if (!child.complete) {
				// Return the position reached so a later call with more data continues the same
				// child.
				return next;
			}
			child.syncTag();
			offset = advance(child.headerLength + child.length, data, next);
		}
		return offset;
	}

	/**
	 * Adds a finished child's size; definite length completes once the total reaches
	 * length, indefinite length once two zero bytes follow.
	 */
	protected int advance(int size, byte[] data, int offset) {
		consumed += size;
		if (indefinite) {
			// indefinite length ends with two zero bytes
			if (data.length > offset + 1 && unsignedAt(data, offset) == 0 && unsignedAt(data, offset + 1) == 0) {
				complete = true;
				offset += 2;
			}
		} else {
			if (consumed >= length) {
				complete = true;
			}
		}
		return offset;
	}
}
