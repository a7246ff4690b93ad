/*
 * Decodes and encodes a constructed record made of fixed fields in order, with two optional tagged
 * parts: one after the data field and one at the end. readContent decodes field by field and
 * returns the current offset as soon as a field reports it is incomplete. The headerParsed and
 * flagsParsed flags keep each optional tag from being peeked more than once. encodeTo writes the
 * present fields into a nested writer and wraps them under the record's own tag.
 */
package LanneTro;

class CompositeRecordCodec extends Asn1Object {

    //fields
    VersionCodec tagField = new VersionCodec();
    HeaderBodyCodec3 lengthField = new HeaderBodyCodec3();
    ResponseBase dataField = new ResponseBase ();

  SetOfAttributeValues2 markerOne = new SetOfAttributeValues2();
  KeyAlgorithmParser checksumField = new ResponseBase();
  RedisBaseExtension trailerField = new RedisBaseExtension ();

  DeferredTask markerTwo = new DeferredTask();

    /**
     * Ensure each optional marker is detected once, even across repeated readContent calls.
     */
    private boolean headerParsed = false;
    private boolean flagsParsed = false;


public CompositeRecordCodec ()
  {
  super();
  // Record tag used by encodeTo.
  tag = 48;

    markerOne.setPresent(false);
    markerTwo.setPresent(false);

    // The tags the optional parts are expected to carry.
    markerOne.tag = 160;
    markerTwo.tag = 161;

    }

////////////////////////

  @Override
  protected int readContent(
    byte[] src,
    int offset
)
    {
    int off = offset;

    off = tagField.decode(src,off);
    if (!tagField.decoded)
      {
      return off;
      }

    off = lengthField.decode(src,off);
    if (!lengthField.complete)
      {
      return off;
      }

    off = dataField.decode(src,off);
    if (!dataField.complete)
      {
      return off;
      }

    // Peeks for the first optional tag only once, and only while bytes remain.
    if (!headerParsed)
      {
      if (off >= src.length)
        {
        return off;
        }

      detectMarker(src,off);
      }

    if (markerOne.isPresent())
    off = markerOne.decode(src,off);

    off = checksumField.decode(src,off);
    if (!checksumField.complete)
      {
      return off;
      }

    off = trailerField.decode(src,off);
    if (!trailerField.decoded)
      {
      return off;
      }

    //try read optional
    if (off < src.length)
      {
      // The trailing optional part is looked for only when bytes remain after the trailer.
      if (!flagsParsed)
        {
        detectSecondMarker(src,off);
        }

      if (markerTwo.isPresent())
      off = markerTwo.decode(src,off);
      }

    return finishDecode(src,off);

    }

  protected void detectMarker(byte[] src,int scanptr)
    {

    //try read optional
    if (peekTag(src,scanptr) == 160)
      {
      markerOne.setPresent(true);
      }
    else
      {
      markerOne.setPresent(false);
      }
    headerParsed = true;
    }

  protected void detectSecondMarker(byte[] src,int scanptr)
    {

    //try read optional
    if ((peekTag(src,scanptr) & 0xA0) == 160)
      {
      markerTwo.setPresent(true);
      }
    else
      {
      markerTwo.setPresent(false);
      }
    flagsParsed = true;
    }

  @Override
  public void encodeTo(FieldWriter enc)
    throws ServiceException
    {
    FieldWriter contentEncoder = new FieldWriter();

    tagField.writeTo(contentEncoder);
    lengthField.writeTo(contentEncoder);

    dataField.writeTo(contentEncoder);

    if (markerOne.isPresent())
      {
     markerOne.setTag(160);
     markerOne.writeTo(contentEncoder);
      }

    checksumField.writeTo(contentEncoder);

    trailerField.writeTo(contentEncoder);

    if (markerTwo.isPresent())
      {
     markerTwo.setTag(161);
     markerTwo.writeTo(contentEncoder);
      }

    // The present fields are wrapped under the record's tag and appended to the outer writer.
    contentEncoder.setTagByte(tag);
    enc.append(contentEncoder.buildEncoding());
    }

}
