/*
 * Decodes and encodes an ASN.1 element with tag 4 (OCTET STRING). On decode, its content may
 * arrive as one primitive block, as nested chunks inside a definite length, or as
 * indefinite-length chunks that end at end-of-contents. decodeChunk is fed successive byte arrays
 * and returns the offset it reached. locateChunk reads each nested header into the inherited
 * fields ready, flags, chunkLength and endOfContents, which the loops here then act on. Content
 * bytes are either passed to the optional sink as they are found or appended to content.
 */
package LanneTro;

class ChunkDecoder extends Asn1Element {
  DataSink2 sink= null;
  /**
   * Bytes of primitive content already passed to the sink over earlier partial calls; it lets a
   * long value be streamed across several input arrays.
   */
  int consumed= 0;

  
  /**
   * With no sink, decoded chunks are collected into content.
   */
  public ChunkDecoder() {
    tagByte= 4;
  }


  /**
   * With a sink, decoded content is written to it instead of being kept in content.
   */
  public ChunkDecoder(DataSink2 s) {
    tagByte= 4;

    sink= s;
    consumed= 0;
  }


  @Override
  public void writeTo(FieldWriter buffer) throws ServiceException {

    // Empty content is written as an indefinite-length header with the constructed bit (0x20) set,
    // so 4 becomes 0x24; any other content uses the inherited encoding.
    if (content.length == 0) {
      FieldWriter sub= new FieldWriter();

      sub.setDefiniteLength(false);
      sub.setTagByte(0x20 | tagByte);
      buffer.append(sub.buildEncoding());
    } else
      super.writeTo(buffer);
  }


  @Override
  protected int decodeChunk(byte[] encoded, int offset) {
    int limit, xoff;

    // Indefinite length: read chunks until end-of-contents.
    if (indefinite) {
      while (!endOfContents) {
        ready= false;
        xoff= locateChunk(encoded, offset);
        // locateChunk reads the nested header into this element's own fields, so indefinite is set
        // back to true for the outer element.
        indefinite= true;

        if (endOfContents)
          break;

        // A chunk header that could not be completed returns the offset of that header, so the
        // next call parses it again from the start.
        if (!ready) {
          ready= true;
          return (offset);
        }

        if (endOfContents)
          break;
        else if ((flags > 0) && ((xoff + chunkLength) < encoded.length)) {
          if (sink != null)
            sink.write(encoded, xoff, chunkLength);
          else {
            // Content grows by copying: 3 bytes held plus a 5-byte chunk gives a new 8-byte array,
            // with the old bytes at 0-2 and the chunk at 3-7.
            byte[] temp= StringUtil4.copyBytes(content);

            content= new byte[temp.length + chunkLength];
            System.arraycopy(temp, 0, content, 0, temp.length);
            System.arraycopy(encoded, xoff, content, temp.length,
              chunkLength);
          }

          offset= xoff + chunkLength;
        } else
          return (offset);
      }
    } else if (ready && ((offset + chunkLength) <= encoded.length)) {
      // Constructed encoding: nested chunks within the outer length.
      if ((flags & 0x20) == 0x20) {
        // Nested chunks are read only up to limit, the end of the outer definite length.
        for (limit= offset + chunkLength; !endOfContents && (offset < limit);) {
          ready= false;
          xoff= locateChunk(encoded, offset);

          if (endOfContents || (xoff > limit))
            break;
          else if (!ready) {
            ready= true;
            break;
          } else if ((flags > 0) && ((xoff + chunkLength) <= encoded.length)) {
            if (sink != null)
              sink.write(encoded, xoff, chunkLength);
            else {
              byte[] temp= StringUtil4.copyBytes(content);

              content= new byte[temp.length + chunkLength];
              System.arraycopy(temp, 0, content, 0, temp.length);
              System.arraycopy(encoded, xoff, content, temp.length,
                chunkLength);
            }
          } else
            break;

          offset= xoff + chunkLength;
        }

        // Whether the loop ran to limit or stopped early, the element is marked complete and the
        // returned offset skips to the end of its outer content.
        endOfContents= true;
        return (limit);
      } else {
        // The whole primitive content is already in this array, so it is delivered in one step.
        if (sink != null)
          sink.write(encoded, offset, chunkLength - consumed);
        else
          content= StringUtil4.sliceBytes(encoded, offset,
            chunkLength);

        offset+= chunkLength - consumed;
      }
    } else if (ready && (sink != null)) {
      // Partial content: pass what is available to the sink.
      int count= Math.min(chunkLength - consumed, encoded.length - offset);

      sink.write(encoded, offset, count);
      offset+= count;
      consumed+= count;

      if (consumed < chunkLength)
        return (offset);
    } else
      return (offset);

    // Reached only once the content is fully read; finishChunk continues from the offset just past
    // it.
    return (finishChunk(encoded, offset));
  }
}
