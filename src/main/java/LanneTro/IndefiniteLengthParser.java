/*
 * Reads an OCTET STRING (tag 4) whose content may arrive over several calls in primitive,
 * constructed or indefinite-length form, streaming it to a ByteSink4 when one is given or
 * otherwise collecting it in content. readContent returns the position it reached, and headerRead,
 * complete and bufferPos carry progress between calls. encodeTo writes empty content in
 * constructed form.
 */
package LanneTro;

class IndefiniteLengthParser extends AuthRequest
{
  ByteSink4 stream = null;
  /**
   * Count of definite-length content bytes already passed to the stream.
   */
  int bufferPos = 0;

  public IndefiniteLengthParser()
  {
    this.expectedTag = 4;
  }

  public IndefiniteLengthParser(ByteSink4 passing) {
    this.expectedTag = 4;
    this.stream = passing;
    this.bufferPos = 0;
  }

  @Override
  public void encodeTo(DerWriter3 out)
    throws ConfigException
  {
    if (this.content.length == 0)
    {
      DerWriter3 b = new DerWriter3();
      b.setCompactLength(false);
      // 4 | 0x20 gives tag 36, the constructed OCTET STRING form.
      b.setTagNumber(this.expectedTag | 0x20);
      out.writeSubtree(b.finish());
    }
    else {
      super.encodeTo(out);
    }
  }

  @Override
  protected int readContent(byte[] ba, int pos)
  {
    if (this.indefinite)
    {
      // Indefinite form: reads segment after segment until an end-of-contents marker sets
      // complete, appending or streaming each one.
      while (!this.complete) {
        this.headerRead = false;
        int idx = readHeader(ba, pos);

        // Reading a segment header can clear indefinite; it is restored because the outer value is
        // still open.
        this.indefinite = true;

        if (this.complete) {
          break;
        }
        // An incomplete header returns the current position so the segment is read again once more
        // data has arrived.
        if (!this.headerRead) {
          this.headerRead = true;

          return pos;
        }

        if (this.complete) {
          break;
        }

        // A segment whose bytes are not all present also returns the current position so the
        // caller can retry it.
        if ((this.tag > 0) && (idx + this.length < ba.length))
        {
          if (this.stream != null) {
            this.stream.writeBytes(ba, idx, this.length);
          }
          else {
            byte[] tmp = StringUtil3.copyOf(this.content);
            this.content = new byte[tmp.length + this.length];
            System.arraycopy(tmp, 0, this.content, 0, tmp.length);
            System.arraycopy(ba, idx, this.content, tmp.length, this.length);
          }

          pos = idx + this.length;
        }
        else
        {
          return pos;
        }
      }
    }
    else if ((!this.headerRead) || (pos + this.length > ba.length))
    {
      // content spans several chunks: pass on what is available
      if ((this.headerRead) && (this.stream != null))
      {
        int qlen;
        // For example, length 1000, bufferPos 300 and 400 available bytes give qlen 400 and
        // bufferPos 700, and the call returns to wait for more data.
        if (this.length - this.bufferPos > ba.length - pos)
          qlen = ba.length - pos;
        else {
          qlen = this.length - this.bufferPos;
        }
        this.stream.writeBytes(ba, pos, qlen);
        pos += qlen;
        this.bufferPos += qlen;

        if (this.bufferPos < this.length) return pos;
      }
      else {
        return pos;
      }
    }
    else {
      // constructed encoding: read the nested segments
      if ((this.tag & 0x20) == 32)
      {
        // Constructed definite form: segments are read only up to endPos; the value is marked
        // complete and endPos returned even if a segment stops the loop early.
        int endPos = pos + this.length;
        while ((!this.complete) && (pos < endPos))
        {
          this.headerRead = false;
          int idx = readHeader(ba, pos);

          if ((this.complete) || (idx > endPos)) {
            break;
          }
          if (!this.headerRead) {
            this.headerRead = true;

            break;
          }

          if ((this.tag > 0) && (idx + this.length <= ba.length))
          {
            if (this.stream != null) {
              this.stream.writeBytes(ba, idx, this.length);
            }
            else {
              byte[] tmp = StringUtil3.copyOf(this.content);
              this.content = new byte[tmp.length + this.length];
              System.arraycopy(tmp, 0, this.content, 0, tmp.length);
              System.arraycopy(ba, idx, this.content, tmp.length, this.length);
            }

            pos = idx + this.length;
          } else {
            break;
          }
        }

        this.complete = true;
        return endPos;
      }
      // Primitive form with every byte present: the content is taken in one piece.
      if (this.stream != null)
        this.stream.writeBytes(ba, pos, this.length);
      else {
        this.content = StringUtil3.copyRange(ba, pos, this.length);
      }

      pos += this.length;
    }

    return skipEndOfContents(ba, pos);
  }
}
