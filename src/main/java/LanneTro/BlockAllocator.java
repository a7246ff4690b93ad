/*
 * Manages one fixed-size arena in 12-byte units. allocate creates the backing memory, and init
 * splits it into a text area from head up to tail and a unit area from tail up to limit.
 * Multi-unit blocks are carved upward from cursor and single units downward from limit until the
 * two meet. Freed blocks go onto LANE_COUNT size-class lists: slots[n - 1] picks the list for n
 * units, and sizes[k] gives the unit count of list k. When carving fails, allocateSlow compacts,
 * splits a larger free block or takes space below tail.
 */
package LanneTro;

class BlockAllocator {

  public static int LANES_A = 4;
  public static int LANES_B = 4;
  public static int LANES_C = 4;
  /**
   * Here (131 - 4 - 8 - 12) / 4 = 107 / 4 truncates to 26, so LANE_COUNT is 4 + 4 + 4 + 26 = 38
   * lists.
   */
  public static int LANES_D = (131 - 1 * LANES_A - 2 * LANES_B - 3 * LANES_C) / 4;

  public static int BLOCK_UNIT = 12;
  public static int LANE_COUNT = LANES_A + LANES_B + LANES_C + LANES_D;
  private int pending = 0;
  public short[] sizes = new short[LANE_COUNT];
  public short[] slots = new short[128];
  
  
  
  public CharMemory backing; 

  private PpmdModel owner;
  public long counter;
  public TextCursor head;
  public TextCursor tail;
  public TextCursor cursor;
  public TextCursor limit;
  public NodeRef[] lists = new NodeRef[LANE_COUNT];
 
  
  
  public BlockAllocator(PpmdModel m) {
    owner = m;
  }

  private void clearPending() {
    if (pending > 0) {
      pending = 0;
      if (this.backing != null) this.backing = null;
    }
  }

  private long scaledOffset(int i) {
    // Turns a unit count into a byte count masked to an unsigned 32-bit value; 4 units give 48
    // bytes.
    return (0xFFFFFFFFL & (8 * i + 4 * i));
  }

  /**
   * Splits a block from list i so its front keeps sizes[newi] units and the remainder is freed.
   * With sizes 6 and 2, the 4 leftover units start 24 bytes in. When no list holds exactly that
   * remainder, a piece of the next smaller size is pushed first and the rest after it.
   */
  private void moveBlock(TextCursor pointer, int i, int newi) {
    int newSize;
    int oldSize = sizes[i];

    int size = oldSize - sizes[newi];

    TextCursor leftOverPointer = pointer.copy();
    leftOverPointer.setPosition((int) (pointer.getPosition() + scaledOffset(sizes[newi])));

    if (sizes[(newSize = slots[size - 1])] != size) {
      newSize--;
      short diff = sizes[newSize];
      lists[newSize].push(leftOverPointer, diff);
      leftOverPointer.advance((int) scaledOffset(diff));

      size -= diff;
    }

    lists[slots[size - 1]].push(leftOverPointer, size);
  }

  public long freeSpace() {
    // Subtracts from pending the uncarved gap between cursor and limit, the span from textStart to
    // tail, and the bytes on every free list, where getValue gives a list's block count.
    long currentFree = pending - (limit.position - cursor.position) - (tail.position - this.owner.textStart.position);

    for (long i = 0L; i < (long) LANE_COUNT; i += 1L) {
      currentFree -= (long) (BLOCK_UNIT * (long) sizes[(int) i]) * lists[(int) i].getValue();
    }

    return currentFree;
  }

  // Merges adjacent free blocks and sorts them back into the size lists.
  private void compact() {
    CharPointer basePtr = backing.pointer();

    if (cursor.getPosition() != limit.getPosition()) {
      // A zero written at cursor keeps the start of the uncarved gap from reading as a free-block
      // marker during the merge below.
      cursor.setCurrentChar('\0');
    }

    CharPointer templatePtr = null;
    CharPointer alternativePTr = new CharPointer(basePtr.memory, basePtr.offset);
    alternativePTr.setNext((NodeRef) null);

    for (int i = 0; i < LANE_COUNT; i++) {
      NodeRef blkNode;

      while ((blkNode = lists[i]).hasNext()) {
        templatePtr = TextCursor.toCharPointer(blkNode.pop());

        if (templatePtr.getUnits() == 0L) {
          continue;
        }

        int pos = templatePtr.offset;

        while(true) {
          int nextPos = (int) (pos + templatePtr.getUnits() * 12L);

          CharPointer nextPtr = new CharPointer(templatePtr.memory, nextPos);

          // A neighbour whose low 16 bits are 0xFFFF is free. Its units are folded into this block
          // and its own count is zeroed, so the second pass skips it.
          if ((int) (nextPtr.getValue() & 0xFFFFL) == 0xFFFF) {
            templatePtr.setUnits(templatePtr.getUnits() + nextPtr.getUnits());
            nextPtr.setUnits(0L);
          } else break;
        }

        alternativePTr.append(templatePtr);
        alternativePTr = new CharPointer(templatePtr.memory, templatePtr.offset);
      }
    }

    while (basePtr.hasNext()) {
      templatePtr = TextCursor.toCharPointer(basePtr.pop());
      int amount = (int) templatePtr.getUnits();

      if (amount == 0) {
        continue;
      }

      // Runs longer than 128 units go onto the last list in 128-unit pieces. A remainder with no
      // exact list is split, and its extra units are pushed separately.
      while (amount > 128) {
        lists[LANE_COUNT - 1].push(CharPointer.toCursor(templatePtr), 128);
        amount -= 128L;
        templatePtr = new CharPointer(templatePtr.memory, templatePtr.advanceUnits(128));
      }

      int idx = amount - 1;

      if (sizes[(int) (idx = (int) slots[idx])] != amount) {
        int extra = amount - sizes[--idx];

        alternativePTr = new CharPointer(templatePtr.memory, templatePtr.offset);
        alternativePTr.advanceUnits((int) (amount - extra));
        lists[extra - 1].push(NodeRef.toRecord(alternativePTr), extra);
      }
      
      lists[idx].push(NodeRef.toRecord(templatePtr), sizes[idx]);
    }

    // allocateSlow counts this down each time every larger list is empty, and compacts again once
    // it reaches zero.
    counter = 8192L;
  }

  public void init() {
    for (int i = 0; i < lists.length; i++) {
      lists[i] = new NodeRef();
    }

    this.owner.textStart = head.copy();
    limit = new TextCursor(this.backing, head.getPosition() + pending);
    int unitCount = (int) (pending / 8);

    // With allocate(1), pending is 1048576, unitCount is 131072 and curOffset is 12 * (10922 * 7)
    // = 917448. The unit area therefore spans that many bytes below limit, and the text area keeps
    // the other 131128.
    int curOffset = BLOCK_UNIT * (unitCount / BLOCK_UNIT * 7);
    tail = new TextCursor(this.backing, limit.getPosition() - curOffset);
    cursor = tail.copy();
    counter = 0L;
  }

  public boolean allocate(int mb) {
    int bytesRequired = mb << 20;

    if (pending == bytesRequired) {
      return true;
    }

    clearPending();
    backing = new CharMemory(bytesRequired);
    head = new TextCursor(backing, CharMemory.BASE_ADDRESS);
    pending = bytesRequired;
    return true;
  }

  // Falls back to larger lists or the tail area when the requested list is empty.
  private TextCursor allocateSlow(int i) {
    int newi = i;

    if (counter == 0L) {
      compact();

      if (lists[newi].hasNext()) {
        return lists[newi].pop();
      }
    }

    do {
      if (++newi == LANE_COUNT) {
        counter -= 1L;
        int newSize = (int) (scaledOffset(sizes[i]));

        // Only when every larger list is empty is a block taken from just below tail. It is taken
        // only if strictly more bytes than its size lie above textStart; otherwise null is
        // returned.
        if ((tail.getPosition() - this.owner.textStart.getPosition()) > newSize) {
          tail.advance(-newSize);
          return tail.copy();
        }

        return null;
      }
    } while (!(lists[newi].hasNext()));

    TextCursor pointer = lists[newi].pop();
    moveBlock(pointer, newi, i);
    return pointer;
  }

  /**
   * i is a unit count of at least one. A free block of the mapped list is reused; otherwise one is
   * carved at cursor, and the carve is undone before falling back if it would pass limit.
   */
  public TextCursor takeFromList(int i) {
    int idx = i - 1;
    short si = slots[idx];

    if (lists[si].hasNext()) {
      return lists[si].pop();
    }

    TextCursor pointer = cursor.copy();

    cursor.advance((int) scaledOffset(sizes[si]));

    if (cursor.getPosition()> limit.getPosition()) {
    cursor.advance((int) -scaledOffset(sizes[si]));

    return allocateSlow(si);
  }

return pointer;
}

public TextCursor nextBlock() {
if (limit.getPosition() != cursor.getPosition()) {
limit.advance(-BLOCK_UNIT);

return limit.copy();
}

if (lists[0].hasNext()) {
return lists[0].pop();
}

return allocateSlow(0);
}

private void copyBlocks(TextCursor to, TextCursor from, int count) {
CharMemory memory = from.source;
int toPos = to.position;
int fromPos = from.position;

// The do-while copies at least one unit, so count must be at least one.
do {
memory.writeUnsignedInt(toPos + 0, memory.readUnsignedInt(fromPos + 0));
memory.writeUnsignedInt(toPos + 4, memory.readUnsignedInt(fromPos + 4));
memory.writeUnsignedInt(toPos + 8, memory.readUnsignedInt(fromPos + 8));
toPos += 12;
fromPos += 12;
} while (--count != 0);
}

/**
 * If from and from + 1 units map to the same list, the block already has room. Otherwise a block
 * for from + 1 units is taken, the contents are copied and the old block is freed. If none is
 * available, null is returned and the old block is kept.
 */
public TextCursor shrinkTo(TextCursor pointer, int from) {
int idx = (from - 1);
short si = slots[idx];

if (si == this.slots[idx + 1]) {
return pointer;
}

TextCursor p = takeFromList(from + 1);

if (p != null) {
copyBlocks(p, pointer, from);

lists[si].push(pointer, from);
}

return p;
}

public TextCursor swapBlocks(TextCursor pointer, int oldn, int newn) {
short oldId = slots[oldn - 1];
short newId = slots[newn - 1];

if (oldId == newId) {
return pointer;
}

if (lists[newId].hasNext()) {
TextCursor p = lists[newId].pop();

copyBlocks(p, pointer, newn);

lists[oldId].push(pointer, sizes[oldId]);

return p;
}

moveBlock(pointer, oldId, newId);

return pointer;
}

public void release(TextCursor pointer, int n) {
int i = n - 1;
short id = slots[i];

lists[id].push(pointer, sizes[id]);
}

public void freeBlock(TextCursor pointer) {
// A unit not at tail goes onto list 0. A unit at tail is stamped 0xFFFFFFFF, and tail moves up one
// unit to absorb it.
if (pointer.position != tail.position) {
lists[0].push(pointer, 1);

return;
}

pointer.source.writeUnsignedInt(pointer.position, 0xFFFFFFFFL);
tail.advance(BLOCK_UNIT);
}

// Reclaims free blocks lying at the tail and drops their entries from the lists.
public void defragment() {
int[] count = new int[LANE_COUNT];

NodeRef blkNode = null;

// Each marked block found at tail moves tail past its units and is tallied against its list. Its
// value is then zeroed so the list walk below can spot and unlink it.
while (((0xFFFF &(blkNode = TextCursor.toNodeRef(tail.copy())).getValue()) == 0xFFFF)) {
CharPointer cp = TextCursor.toCharPointer(NodeRef.toRecord(blkNode));

CharPointer ppp = new CharPointer(cp.memory, cp.offset);
ppp.advanceUnits((int) ppp.getUnits());
tail.setPosition(ppp.offset);
count[slots[(int) (cp.getUnits() - 1L)]] = (count[(int) (slots[(int) (cp.getUnits() - 1L)])] + 1);

cp.setValue(0L);
}

for (int i = 0; i < LANE_COUNT; i++) {
NodeRef listPos = this.lists[i];

while (count[i] != 0) {
while (listPos.next().getValue() == 0L) {
listPos.removeNext();

lists[i].setValue(lists[i].getValue() - 1L);
count[i] = (count[i] - 1);

if (count[i] == 0) {
break;
}
}

listPos = listPos.next();
}
}
}

public TextCursor grow(TextCursor pointer,int from) {
int idx = from - 1;
short si = slots[idx];

// The block moves only if it lies no more than 16384 bytes above tail and not above its list's
// first free block. It is copied into that lower free block, and its old space is freed or, if it
// starts at tail, returned by moving tail up.
if (pointer.position > (this.tail.position + 16384) ||
pointer.position > lists[si].next().offset)
{
return pointer;
}

TextCursor p = lists[si].pop();

copyBlocks(p, pointer, from);

short cnt = sizes[si];

if (pointer.position != tail.position) {
lists[si].push(pointer, cnt);

} else {
tail.advance((int) scaledOffset(cnt));
}

return p;
}

}
