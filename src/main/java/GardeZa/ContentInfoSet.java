/*
 * Encodes each child into a scratch BerBuffer, tags that buffer 48 and appends its built encoding
 * to the caller's buffer; createChild returns ContentInfoParser2 instances.
 */
package GardeZa;

class ContentInfoSet extends CompositeParser {
    public ContentInfoSet() {
        super();
        this.expectedTag = 48;// 0x30;
    }

    @Override
    public void encodeTo(BerBuffer buffer) throws ErrorUtil {
        BerBuffer childbuf = new BerBuffer();
        // Encode each child object in turn
        for (int i = 0; i < children.size(); i++) {
            // A child of any other type aborts with error 222 before anything reaches the caller's
            // buffer.
            if (!(children.get(i) instanceof ContentInfoParser2)) {
                throw new ErrorUtil(222, "Type validation error in ContentInfos.");
            }
            ((ContentInfoParser2) children.get(i)).encodeTo(childbuf);
        }
        childbuf.setTag(expectedTag);
        buffer.appendBytes(childbuf.buildEncoded());
    }

    @Override
    protected AbstractSequence2 createChild() {
        return new ContentInfoParser2();
    }
}
