package LanneTro;

class IndefiniteLengthParser extends AuthRequest
{
  ByteSink4 stream = null;
  int bufferPos = 0;

  public IndefiniteLengthParser()
  {
    this.tag = 4;
  }

  public IndefiniteLengthParser(ByteSink4 passing) {
    this.tag = 4;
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
      b.setIndefinite(false);
      b.writeTag(this.tag | 0x20);
      out.write(b.toByteArray());
    }
    else {
      super.encodeTo(out);
    }
  }

  @Override
  protected int parseChunk(byte[] ba, int pos)
  {
    if (this.indefiniteLength)
    {
      while (!this.finished) {
        this.headerComplete = false;
        int idx = scanNext(ba, pos);

        this.indefiniteLength = true;

        if (this.finished) {
          break;
        }
        if (!this.headerComplete) {
          this.headerComplete = true;

          return pos;
        }

        if (this.finished) {
          break;
        }

        if ((this.innerTag > 0) && (idx + this.innerLength < ba.length))
        {
          if (this.stream != null) {
            this.stream.writeBytes(ba, idx, this.innerLength);
          }
          else {
            byte[] tmp = ArrayUtil2.copy(this.content);
            this.content = new byte[tmp.length + this.innerLength];
            System.arraycopy(tmp, 0, this.content, 0, tmp.length);
            System.arraycopy(ba, idx, this.content, tmp.length, this.innerLength);
          }

          pos = idx + this.innerLength;
        }
        else
        {
          return pos;
        }
      }
    }
    else if ((!this.headerComplete) || (pos + this.innerLength > ba.length))
    {
      // content spans several chunks: pass on what is available
      if ((this.headerComplete) && (this.stream != null))
      {
        int qlen;
        if (this.innerLength - this.bufferPos > ba.length - pos)
          qlen = ba.length - pos;
        else {
          qlen = this.innerLength - this.bufferPos;
        }
        this.stream.writeBytes(ba, pos, qlen);
        pos += qlen;
        this.bufferPos += qlen;

        if (this.bufferPos < this.innerLength) return pos;
      }
      else {
        return pos;
      }
    }
    else {
      // constructed encoding: read the nested segments
      if ((this.innerTag & 0x20) == 32)
      {
        int endPos = pos + this.innerLength;
        while ((!this.finished) && (pos < endPos))
        {
          this.headerComplete = false;
          int idx = scanNext(ba, pos);

          if ((this.finished) || (idx > endPos)) {
            break;
          }
          if (!this.headerComplete) {
            this.headerComplete = true;

            break;
          }

          if ((this.innerTag > 0) && (idx + this.innerLength <= ba.length))
          {
            if (this.stream != null) {
              this.stream.writeBytes(ba, idx, this.innerLength);
            }
            else {
              byte[] tmp = ArrayUtil2.copy(this.content);
              this.content = new byte[tmp.length + this.innerLength];
              System.arraycopy(tmp, 0, this.content, 0, tmp.length);
              System.arraycopy(ba, idx, this.content, tmp.length, this.innerLength);
            }

            pos = idx + this.innerLength;
          } else {
            break;
          }
        }

        this.finished = true;
        return endPos;
      }
      if (this.stream != null)
        this.stream.writeBytes(ba, pos, this.innerLength);
      else {
        this.content = ArrayUtil2.copyRange(ba, pos, this.innerLength);
      }

      pos += this.innerLength;
    }

    return finishChunk(ba, pos);
  }
}
