/*
 * A byte-array item holding binary content, made empty or from given bytes.
 */
package GardeZa;

class BinaryContent extends ByteArrayItem {

    public BinaryContent() {

    }

    public BinaryContent(byte[] bytes) {
        super(bytes);
    }
}
