package GardeZa;

import java.nio.charset.StandardCharsets;

/**
 * One GeneralName of a subject alternative name extension, as the DER elements read it: the low
 * four bits of the context tag pick the form, and text holds the name in text form. Forms other
 * than 0, 1, 2, 6 and 7 leave text null.
 */
class SubjectAltNameExtension extends AsnDecoder
{
   String text = null;

   public SubjectAltNameExtension()
   {
      // 160 is 0xA0, context-specific constructed tag 0; the tag read is not checked, since any
      // form may come.
      expectedTag = 160;
      setCheckTag(false);
   }

   @Override
   public void encodeTo(DerBuffer buf) throws ProtocolException
   {
      switch (expectedTag & 0xF)
      {
         case 1: // rfc822Name
         case 2: // dNSName
         case 6: // uri
            buf.writeBytesWithTagValue(text.getBytes(StandardCharsets.UTF_8), expectedTag);
            break;
         case 7: // iPAddress, 4 octets; each part is masked to one byte
         {
            String[] parts = text.split("\\.");
            if (parts.length != 4)
               throw new ProtocolException(text + " not supported");
            byte[] ip = new byte[4];
            for (int i = 0; i < 4; i++)
               ip[i] = (byte)(Integer.parseInt(parts[i]) & 0xFF);
            buf.writeBytesWithTagValue(ip, expectedTag);
            break;
         }
         default:
            throw new ProtocolException("SubjectAltName:" + expectedTag + " not supported.");
      }
   }

   @Override
   public int decodeFrom(byte[] data, int pos) throws ProtocolException
   {
      boolean wasComplete = complete;
      pos = super.decodeFrom(data, pos);
      if (complete && !wasComplete)
         readName();
      return pos;
   }

   private void readName() throws ProtocolException
   {
      int type = tagByte & 0xF;
      // The tag is kept as context-specific primitive (0x80) with the form read.
      expectedTag = 0x80 | type;
      switch (type)
      {
         case 0: // otherName: type-id OID, then [0] EXPLICIT value
         {
            ObjectIdentifier3 typeId = new ObjectIdentifier3();
            int pos = typeId.decodeFrom(content, 0);
            if (typeId.complete && "1.3.6.1.4.1.311.20.2.3".equals(typeId.oid))
            {
               AsnDecoder wrapper = new AsnDecoder();
               wrapper.setCheckTag(false);
               wrapper.decodeFrom(content, pos);
               AsnDecoder name = new AsnDecoder();
               name.setCheckTag(false);
               name.decodeFrom(wrapper.content, 0);
               // the name ends at the first zero byte
               int len = 0;
               while (len < name.content.length && name.content[len] != 0)
                  len++;
               text = new String(name.content, 0, len, StandardCharsets.UTF_8);
            }
            else
            {
               text = new String(content, StandardCharsets.UTF_8);
            }
            break;
         }
         case 1:
         case 2:
         case 6:
            text = new String(content, StandardCharsets.UTF_8);
            break;
         case 7:
            if (content.length == 16)
            {
               StringBuilder sb = new StringBuilder();
               for (int i = 0; i < 16; i += 2)
               {
                  if (i > 0)
                     sb.append(':');
                  sb.append(Integer.toHexString(((content[i] & 0xFF) << 8) | (content[i + 1] & 0xFF)));
               }
               text = sb.toString();
               break;
            }
            if (content.length != 4)
               throw new ProtocolException(446, "Error decoding.");
            text = (content[0] & 0xFF) + "." + (content[1] & 0xFF) + "." + (content[2] & 0xFF) + "." + (content[3] & 0xFF);
            break;
      }
   }
}
