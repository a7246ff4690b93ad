package GardeZa;

/**
 * A cursor over records that are 6 bytes each. Field access goes to a separate Cursor3 when
 * useOwnData is true, or to memory at position otherwise.
 */
class RecordCursor2 extends Cursor2
{
   private Cursor3 cursorData;
   private boolean useOwnData;
   private MemoryCursor cursorView = null;

   public RecordCursor2(Cursor3 cursor)
   {
      super(null, -1);
      cursorData = cursor;
      useOwnData = true;
      chars = null;
   }

   public RecordCursor2(MemoryBlock block, int offset)
   {
      super(block, offset);
      cursorView = new MemoryCursor(block, offset);
   }

   public MemoryCursor at(int i)
   {
      // Record i starts at position + i*6, so for example i=2 is 12 bytes on.
      return new MemoryCursor(chars, position + i * 6);
   }

   public void setAt(int i, MemoryCursor value)
   {
      MemoryCursor target = new MemoryCursor(chars, position + i * 6);
      target.writeNextShort(value.readNextShort());
      target.writeShort(value.readShort());
      target.writePointer(value.readPointer());
   }

   public short getShort()
   {
      return useOwnData ? cursorData.row : cursorView.readShort();
   }

   public void setShort(short value)
   {
      if (useOwnData)
      {
         cursorData.row = value;
      }
      else
      {
         cursorView.writeShort(value);
      }
   }

   public short getShortAlt()
   {
      return useOwnData ? cursorData.column : cursorView.readNextShort();
   }

   public short setShortAlt(short value)
   {
      if (useOwnData)
      {
         cursorData.column = value;
      }
      else
      {
         cursorView.writeNextShort(value);
      }

      return value;
   }

   public void addShort(short delta)
   {
      // The sum is cast to short, so it wraps silently past 32767.
      setShortAlt((short)(getShortAlt() + delta));
   }

   public Cursor3 getEntry()
   {
      return useOwnData ? cursorData.copy() : new Cursor3(cursorView);
   }

   public void setEntry(Cursor3 entry)
   {
      if (useOwnData)
      {
         cursorData.column = entry.column;
         cursorData.row = entry.row;
         cursorData.ref = entry.ref;
      }
      else
      {
         cursorView.writeNextShort(entry.column);
         cursorView.writeShort(entry.row);
         cursorView.writePointer(entry.ref);
      }
   }

   public Cursor2 getNode()
   {
      return useOwnData ? cursorData.ref : cursorView.readPointer();
   }

   public Cursor2 setNode(Cursor2 node)
   {
      if (useOwnData)
      {
         cursorData.ref = node;
      }
      else
      {
         cursorView.writePointer(node);
      }

      return node;
   }

   public RecordCursor2 advance()
   {
      position += 6;

      if (cursorView == null)
      {
         cursorView = new MemoryCursor(chars, position);
      }
      else
      {
         // Reuses the existing view by moving its address, so anyone holding getView sees the new
         // position.
         cursorView.address = position;
      }

      return this;
   }

   public RecordCursor2 retreat()
   {
      position -= 6;
      cursorView = new MemoryCursor(chars, position);

      if (cursorView == null)
      {
         cursorView = new MemoryCursor(chars, position);
      }
      else
      {
         cursorView.address = position;
      }

      return this;
   }

   @Override
   public void advance(int i)
   {
      position += i * 6;

      if (cursorView == null)
      {
         cursorView = new MemoryCursor(chars, position);
      }
      else
      {
         cursorView.address = position;
      }
   }

   public MemoryCursor getView()
   {
      return cursorView;
   }

   public RecordCursor2 copy2()
   {
      RecordCursor2 copy = new RecordCursor2(chars, position);
      copy.cursorData = cursorData;
      copy.useOwnData = useOwnData;
      return copy;
   }

   public RecordCursor2 offsetCopy(int i)
   {
      RecordCursor2 copy = new RecordCursor2(chars, position + i * 6);
      copy.cursorData = cursorData;
      copy.useOwnData = useOwnData;
      return copy;
   }

   public static Cursor2 toPlain(RecordCursor2 cursor)
   {
      return new Cursor2(cursor.chars, cursor.position);
   }
}
