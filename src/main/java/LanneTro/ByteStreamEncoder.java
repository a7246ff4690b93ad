package LanneTro;

class ByteStreamEncoder extends BinaryValue3
{
    TagInfo filter = null;
    int consumed = 0;

    public ByteStreamEncoder()
    {
        tagNumber = 4;
    }

    public ByteStreamEncoder(TagInfo os)
    {
        tagNumber = 4;
        filter = os;
        consumed = 0;
    }

    @Override
    public void write(OutputBuffer out) throws DriverException
    {
        if(content.length == 0)
        {
            OutputBuffer temp = new OutputBuffer();
            temp.setDefinite(false);
            temp.setTag(tagNumber | 0x20);
            byte[] newBytes = temp.encode();
            out.writeSub(newBytes);
        }
        else
        {
            super.write(out);
        }
    }

    @Override
    protected int decodeChunk(byte[] in, int decoded)
    {
        int count;

        if(headerRead)
        {
            while(!complete)
            {
                indefinite = false;
                count = readHeader(in, decoded);
                headerRead = true;
                if(complete) break;

                if(indefinite)
                {
                    if(complete) break;
                    if(tag > 0)
                    {
                        if(count + length < in.length)
                        {
                            if(filter != null)
                                filter.write(in, count, length);
                            else
                            {
                                byte[] temp = StringUtil5.copyBytes(content);
                                content = new byte[temp.length + length];
                                System.arraycopy(temp, 0, content, 0, temp.length);
                                System.arraycopy(in, count, content, temp.length, length);
                            }
                            decoded = count + length;
                        }
                        else
                            return decoded;
                    }
                    else
                        return decoded;
                }
                else
                {
                    indefinite = true;
                    return decoded;
                }
            }
        }
        else if(indefinite && (decoded + length <= in.length))
        {
            if((tag & 0x20) == 32)
            {
                int limit = decoded + length;

                while(!complete && decoded < limit)
                {
                    indefinite = false;
                    count = readHeader(in, decoded);
                    if(complete) break;

                    if(count <= limit)
                    {
                        if(indefinite)
                        {
                            if(tag > 0)
                            {
                                if(count + length <= in.length)
                                {
                                    if(filter != null)
                                        filter.write(in, count, length);
                                    else
                                    {
                                        byte[] temp = StringUtil5.copyBytes(content);
                                        content = new byte[temp.length + length];
                                        System.arraycopy(temp, 0, content, 0, temp.length);
                                        System.arraycopy(in, count, content, temp.length, length);
                                    }
                                    decoded = count + length;
                                }
                                else
                                    break;
                            }
                            else
                                break;
                        }
                        else
                        {
                            indefinite = true;
                            break;
                        }
                    }
                    else
                        break;
                }
                complete = true;
                return limit;
            }
            else
            {
                if(filter != null)
                    filter.write(in, decoded, length);
                else
                    content = StringUtil5.copyRange(in, decoded, length);
                decoded += length;
            }
        }
        else if(indefinite && filter != null)
        {
            int remaining = Math.min(length - consumed, in.length - decoded);
            filter.write(in, decoded, remaining);
            decoded += remaining;
            consumed += remaining;
            if(consumed < length) return decoded;
        }
        else
            return decoded;

        return completeDecode(in, decoded);
    }
}
