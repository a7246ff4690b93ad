/*
 * Encodes and decodes one subject alternative name entry, a context-tagged value whose low four
 * tag bits select its form. encodeTo writes the value under the current tag, as raw text for forms
 * 1, 2 and 6 or as four address bytes for form 7, and throws for any other form. readNext does the
 * reverse: it reads one element at ptr, sets type, tag and value from it, copies its lengths, and
 * returns the position after it.
 */
package LanneTro;

class SubjectAltNameExtension2
        extends Asn1Object
{
    String value = "";
    int type = 0;

    public SubjectAltNameExtension2()
    {
        // Tag 0xA0 is context-specific and constructed with form bits 0, while encodeTo needs the
        // form bits to be 1, 2, 6 or 7.
        tag = 0x80 | 0x20;
    }

    @Override
    public void encodeTo(FieldWriter buf)
            throws ServiceException
    {
        FieldWriter ssbuf = new FieldWriter();
        ssbuf.setTagByte(tag);

        type = tag & 0xF;
        switch (type)
        {
            case 1: // rfc822Name
            case 2: // dNSName
            case 6: // uri
            {
                ssbuf.writeRaw(ArrayUtils2.toBytes(value));
                break;
            }
            case 7: // iPAddress
            {
                String[] parts = ArrayUtils2.split(value, ".");
                if (parts.length != 4)
                {
                    throw new ServiceException(
                            value + " not supported");
                }
                byte[] ip = new byte[4];

                ip[0] = (byte)(Integer.parseInt(parts[0]) & 0xFF);
                ip[1] = (byte)(Integer.parseInt(parts[1]) & 0xFF);
                ip[2] = (byte)(Integer.parseInt(parts[2]) & 0xFF);
                ip[3] = (byte)(Integer.parseInt(parts[3]) & 0xFF);

                ssbuf.writeRaw(ip);

                break;
            }
            default:
            {
                throw new ServiceException(
                        "SubjectAltName:" + tag + " not supported.");
            }
        }
        buf.append(ssbuf.buildEncoding());
    }

    @Override
    public int readNext(
            byte[] buf,
            int ptr)
    {
        if (ptr >= buf.length)
        {
            // At the end of the buffer nothing is read and ptr is returned unchanged.
            return ptr;
        }
        int startPtr = ptr;

        Asn1Object obj = null;

        type = unsignedByte(buf, ptr) & 0xF;

        switch (type)
        {
            case 0:
            {
                // Form 0 is parsed as a structured object so that its type identifier and inner
                // value can be read below.
                obj = new SignedAttributes();
                break;
            }
            case 1:
            {
                obj = new Asn1Object();
                break;
            }
            case 2:
            {
                obj = new Asn1Object();
                break;
            }
            case 6:
            {
                obj = new Asn1Object();
                break;
            }
            case 7:
            {
                obj = new Asn1Object();
                break;
            }
            default:
            {
                // none of above: decoded as a generic value with no text
                obj = new Asn1Object();
                break;
            }
        }

        // tag records the form as context-specific without the constructed bit, while obj gets the
        // byte exactly as read.
        tag = 0x80 | type;
        int tag1 = unsignedByte(buf, ptr);
        obj.setTag(tag1);
        int end = obj.readNext(buf, ptr);

        if (!obj.complete)
        {
            // An incomplete element reports no progress by returning the start position.
            return startPtr;
        }

        if (type == 0 && ((SignedAttributes)obj).contentType.
                value.equals("1.3.6.1.4.1.311.20.2.3"))
        {
            byte[] arr =
                    ((SignedAttributes)obj)
                            .messageDigest.nextField.content;
            int i = 0;
            // The text ends at the first zero byte, so for bytes 61 62 00 only the first two bytes
            // are decoded.
            for (; i < arr.length; i++)
            {
                if (arr[i] == 0)
                {
                    break;
                }
            }

            value = ArrayUtils2.decodeRange(
                    arr, 0, i);
        }
        else if (type == 7 && obj.content.length == 16)
        {
            value = "";
            // Sixteen bytes become eight hex groups, with no zero compression and no leading
            // zeros; bytes 20 01 0D B8 start the text as "2001:db8".
            for (int i = 0; i < 16; i += 2)
                value += (i > 0 ? ":" : "") + Integer.toHexString(((obj.content[i] & 0xFF) << 8) | (obj.content[i + 1] & 0xFF));
        }
        else if (type == 7)
        {
            // Other than sixteen bytes (IPv6), decoded addresses must be exactly four bytes, or
            // decoding throws.
            if (obj.content.length != 4)
            {
                throw new ServiceException(
                        446, "Error decoding.");
            }
            value =
                    (obj.content[0] & 0xFF) + "."
                            + (obj.content[1] & 0xFF) + "."
                            + (obj.content[2] & 0xFF) + "."
                            + (obj.content[3] & 0xFF);
        }
        else
        {
            // The forms with no case above have no text.
            value = (type > 2 && type != 6) ? null : ArrayUtils2.decodeBytes(
                    obj.content);
        }
        headerLength = obj.headerLength;
        length = obj.length;
        return skipEndOfContents(buf, end);
    }
}
