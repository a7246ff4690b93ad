package GardeZa;

import java.util.Vector;

/**
 * Base class for BER composite parser constructs.
 */
abstract class CompositeParser extends AbstractSequence2
{
  /**
   * Bytes consumed by children so far, compared with contentLength for definite lengths.
   */
  private int depth = 0;

  Vector  children  = new Vector ();

  /**
   * Create a new CompositeParser.
   */
  public CompositeParser ()
  {
    // 49 is the SET tag; subclasses may set another.
    expectedTag = 49;
  }

  /**
   * Add a component parser.
   *
   * @param child
   *            The component.
   */
  public void addChild (AbstractSequence2 child)
  {
    children.add (child);
  }

  /**
   * Get the number of children.
   *
   * @return The number of children.
   */
  public int childCount ()
  {
    return children.size ();
  }

  /**
   * Get identified child.
   *
   * @param index
   *            The index of the child to get.
   * @return The child.
   */
  public AbstractSequence2 getChild (int index)
  {
    return (AbstractSequence2)children.get (index);
  }

  /**
   * Encode this structure into the provided encoder.
   *
   * @param encoder
   *            The ASN encoder to encode into.
   * @exception ErrorUtil
   *                thrown if the structure can not be encoded.
   */
  @Override
  public abstract void encodeTo (BerBuffer encoder) throws ErrorUtil;

  /**
   * Decodes the data into the appropriate data members.
   *
   * @param source
   *            The source ASN Packet.
   * @param index
   *            The index for the current scan.
   * @return The index of the next element.
   */
  @Override
  protected int decodeContent (byte[] source, int index)
  {
    // Decoding can stop partway: an incomplete last child is resumed on the next call with more
    // data.
    while (!complete)
    {
      AbstractSequence2 child;
      
      if (children.size () > 0 && !getChild (children.size () - 1).complete)
        child = getChild (children.size () - 1);
      else
      {
        // At the end-of-contents octets, or with too few bytes to tell, no child is started.
        if (indefinite)
        {
          index = advance (0, source, index);
          if (complete || source.length - index < 2)
            break;
        }
        child = createChild ();
        children.add (child);
      }

      // Children do not check their own tag; adoptTag then takes the tag actually read.
      child.setVerifyTag (false);

      int nextPos = child.decodeFrom (source, index);

      if (child.complete)
      {
        child.adoptTag ();
        // Advances by the child's full header and content size to keep the byte count.
        index = advance (child.headerLength + child.contentLength, source, nextPos);
      }
      else return nextPos;
    }

    return index;
  }

  /**
   * Add the new instance of the desired type of object.
   *
   * @return The new child.
   */
  protected abstract AbstractSequence2 createChild ();

  /**
   * Advance the index.
   *
   * @param size
   *            The number of bytes to advance.
   * @param source
   *            The current collection of bytes.
   * @param index
   *            The index to advance.
   * @return The new index.
   */
  protected int advance (int size, byte[] source, int index)
  {
    depth += size;

    // An indefinite-length element ends only at two zero bytes, which are skipped.
    if (indefinite)
    {
      // Check for empty terminator tag, if this is the end of the element
      if (source.length > index + 1 && readUnsigned (source, index) == 0 && readUnsigned (source, index + 1) == 0)
      {
        complete = true;
        index += 2;
      }
    }
    else if (depth >= contentLength)
      complete = true;

    return index;
  }
}
