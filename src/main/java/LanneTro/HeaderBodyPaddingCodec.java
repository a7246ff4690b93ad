package LanneTro;

/**
 * SEQUENCE of a header, a body and an optional padding part; the padding is encoded only when
 * marked present.
 */
class HeaderBodyPaddingCodec extends Asn1Type
{
      DefaultSession header = new DefaultSession();
      CmsContentInfoParser body = new CmsContentInfoParser();
      FilterChain padding = new FilterChain();
      private boolean formatDetected = false;

      public HeaderBodyPaddingCodec() {
            tag = 0x30;
      }

      @Override
      public void encode(final BerCodec obs) throws DriverException {
            final BerCodec enc = new BerCodec();
            header.encode(
                    enc);
            body.encode(
                    enc);
            if (padding.isPresent()) {
                  padding.encode(
                          enc);
            }
            enc.setTag(tag);
            obs.appendData(enc.encode());
      }

      @Override
      protected int decodeContent(final byte[] data, int pos) {

            pos = header.decode(data, pos);
            if (!header.decoded) {
                  return pos;
            }

            pos = body.decode(data, pos);
            if (!body.decoded) {
                  return pos;
            }

            // Whether padding exists is decided once, from the first byte after the body, and only
            // when such a byte is available.
            if (!formatDetected) {
                  if (pos >= data.length) {
                        return pos;
                  }

                  detectFormat(data, pos);
            }

            if (padding.isPresent()) {
                  pos = padding.decode(data, pos);
            }

            return finishDecode(data, pos);
      }

      private void detectFormat(final byte[] data, final int pos) {

            // a SEQUENCE tag marks the optional part
            if (peekTag(data, pos) == 0x30) {
                  padding.setPresent(true);
            }

            formatDetected = true;
      }
}
