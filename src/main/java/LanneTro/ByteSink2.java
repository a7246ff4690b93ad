package LanneTro;

/**
 * The stages a decoded S/MIME message passes through: raw or decrypted bytes (write),
 * decompressed bytes (writeFinal), content from the signature verifier (writeSync), and the
 * content to digest and output (writeFlush).
 */
interface ByteSink2 {

    public void write(byte[] buf, int ofs, int len, boolean flush);

    public void writeFinal(byte[] buf, int ofs, int len, boolean flush);

    public void writeSync(byte[] buf, int ofs, int len, boolean flush);

    public void writeFlush(byte[] buf, int ofs, int len, boolean flush);

    default void writeData(byte[] buf, int ofs, int len, boolean flush) { writeFinal(buf, ofs, len, flush); }

    default void writeDigestData(byte[] buf, int ofs, int len, boolean flush) { writeFlush(buf, ofs, len, flush); }
}
