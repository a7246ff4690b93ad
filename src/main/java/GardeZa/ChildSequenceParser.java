package GardeZa;

import java.util.Vector;

/**
 * Parser engine object for a sequence of child items.
 */
abstract class ChildSequenceParser extends AsnDecoder {
  private int depth = 0;
  
  Vector children = new Vector();
  
  public ChildSequenceParser() {
    // constructed SET tag
    expectedTag = 49;
  }
  
  /**
   * Add a child to the sequence.
   * 
   * @param child the child to add.
   */
  public void addChild(AsnDecoder child) {
    children.add(child);
  }

  /**
   * Retrieve the number of children in the sequence.
   * 
   * @return number of children
   */
  public int childCount() {
    return children.size();
  }

  /**
   * Retrieve the child item at the specified index.
   * 
   * @param index the index of the child item to retrieve (0-based)
   * @return the child
   */
  public AsnDecoder getChild(int index) {
    return (AsnDecoder)children.get(index);
  }

  /**
   * Create a child engine object to handle this item type.
   * 
   * @return the child object created.
   */
  protected abstract AsnDecoder createChild();
  
  
  /**
   * Continue parsing. Can be called any number of times before completion.
   * @param data buffer to parse from.
   * @param startOffset offset in buffer to start parsing from.
   * @return the new offset.
   */
  @Override
  protected int decodeContent(byte[] data, int startOffset) {
    int offset;
    int idx;
    
    offset = startOffset;
    
    // Resumes the last child if it stopped mid-parse; otherwise creates a new child, so a partial
    // buffer never starts a duplicate.
    while (!complete) {
      idx = children.size();
      
      AsnDecoder child = null;
      
      if (idx > 0 && !getChild(idx - 1).complete) {
        child = getChild(idx - 1);
      }
      else {
        // At the end-of-contents octets, or with too few bytes to tell, no child is started.
        if (indefinite) {
          offset = consumeLength(0, data, offset);
          if (complete || data.length - offset < 2) {
            break;
          }
        }
        child = createChild();
        children.add(child);
      }
      
      // Children accept any tag; adoptTag keeps the tag actually read.
      child.setCheckTag(false);
      offset = child.decodeFrom(data, offset);
      // Child needs more data: stop and return its offset so the next call continues it.
      if (!child.complete) {
        break;
      }

      child.adoptTag();
      offset = consumeLength(child.headerLength + child.contentLength, data, offset);
    }
    
    return offset;
  }
  
  /**
   * Adds a finished child's size to the running total; definite form ends once the total reaches
   * contentLength, indefinite form only at a 00 00 end marker, which is skipped.
   */
  protected int consumeLength(int blockSize, byte[] data, int startOffset) {
    depth += blockSize;
    
    if (indefinite) {
      // Needs both marker bytes present; with one byte left, nothing is consumed and parsing stays
      // open.
      if (data.length > startOffset + 1) {
        if (readByte(data, startOffset) == 0 && readByte(data, startOffset + 1) == 0) {
          complete = true;
          startOffset += 2;
        }
      }
    }
    else {
      if (depth >= contentLength) {
        complete = true;
      }
    }
    
    return startOffset;
  }
}
