/*
 * Holds a compressed-data packet body: a one-byte algorithm code followed by the compressed bytes.
 * Whole-buffer work goes through compressBytes and decompressInto, which pick a stream wrapper by
 * algorithm code. Streaming work goes through processInput and processBuffer, which build their
 * wrapper chain once and then move data through the inherited block array one chunk per call;
 * finish closes the output chain. encodeBody and parseBody convert between these fields and the
 * packet bytes.
 */
package LanneTro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A container for compressed message data.
 */
public class CompressedData extends CipherStreamBase {

  private byte algorithm;// compression algorithm
  private TextBuffer3 buffer = new TextBuffer3();
  private int compressionLevel;
  /**
   * Built lazily by processInput and reused, so decompression state carries across chunks.
   */
  InputStream inputStream;
  OutputStream outputStream;

  public CompressedData() {
    setTag(8);
    algorithm = 1;
    compressionLevel = 4;
    inputStream = null;
    outputStream = null;
  }

  /**
   * Calls parse first so the returned code reflects the parsed body; getBytes and getSize do the
   * same.
   */
  public byte getAlgorithm() {
    parse();

    return algorithm;
  }

  public void setAlgorithm(byte f) {
    // Only an actual change calls beginWrite, so setting the same code again leaves state alone.
    if (algorithm != f) {
      algorithm = f;
      beginWrite();
    }
  }

  public byte[] getBytes() {
    parse();

    return buffer.getBytes();
  }

  public int getSize() {
    parse();

    return buffer.size();
  }

  public void appendBytes(byte[] bytes, int len) {
    buffer.setBytes(bytes, len);
    beginWrite();
  }

  public void setCompressionLevel(int level) {
    compressionLevel = level;
  }

  @Override
  public int getVersion() {
    return 1;
  }

  public void decompressInto(TextBuffer3 sb) {
    InputStream stream = new ByteArrayInputStream(getBytes());
    try {
      switch (getAlgorithm()) {

        case 1:
          stream = new CompressedInputStream(stream);
          break;

        case 2:
          stream = new ZlibInputStream(stream);
          break;
        case 3:
          stream = new TokenManager(stream, new InflaterStream(), 4096, 0, /* ignore = */
                  false);
          break;
        default:
          break;
      }
      // Reads in 64 KiB chunks until read returns zero or less; codes other than 1 to 3, including
      // 0, copy the stored bytes unchanged.
      byte[] data = new byte[65536];
      int bytesRead;

      while ((bytesRead = stream.read(data, 0, data.length)) > 0) {
        sb.append(data, bytesRead);
      }
    } catch (IOException ex) {
      throw new PgpException(ex, 132,
              "Decompress data failed.");
    }
  }

  public void compressBytes(byte[] bytes, int len) {
    // Null input or a non-positive length stores nothing and leaves the buffer as it was.
    if (bytes != null && len > 0) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      OutputStream compressedStream = null;

      try {
        switch (getAlgorithm()) {

          // Algorithm 1 writes the compression level as a single leading byte, algorithm 2 passes
          // it through setLevel, and algorithm 3 ignores it.
          case 1:
            compressedStream = new EncodingOutputStream(stream);
            ((EncodingOutputStream)compressedStream).writeByte(compressionLevel);
            break;

          case 2:
            compressedStream = new DeflateOutputStream(stream);
            ((DeflateOutputStream)compressedStream).setLevel(compressionLevel);
            break;
          case 3:
            compressedStream = new BzipArchiveOutput(stream, 4096, null);
            break;

          default:
            // An unknown code, including 0, stores the input uncompressed.
            appendBytes(bytes, len);
            return;
        }
        compressedStream.write(bytes, 0, len);
        // Closing before toByteArray makes anything the wrapper emits on close part of the stored
        // result.
        compressedStream.close();
        byte[] compressedBytes = stream.toByteArray();
        appendBytes(compressedBytes, compressedBytes.length);
      } catch (IOException ex) {
        throw new PgpException(ex, 133,
                "Decompress data failed.");
      }
    }
  }

  @Override
  protected void processInput() {
    try {
      if (inputStream == null) {
        MutableRow source = new MutableRow(this);

        // Unlike decompressInto, code 0 reads the packet data directly and any other unknown code
        // is an error.
        switch (getAlgorithm()) {

          case 0:
            inputStream = source;
            break;

          case 1:
            inputStream = new CompressedInputStream(source);
            break;

          case 2:
            inputStream = new ZlibInputStream(source);
            break;
          case 3:
            inputStream = new TokenManager(source, new InflaterStream(), 4096, 0, /* ignore = */
                    false);
            break;
          default:
            throw new PgpException(132,
                    "Unsupported compression algorithm.");

        }
      }
      // Each call refills block from position 0 with up to 131072 bytes; when the stream yields
      // nothing, blockLen stays 0.
      blockPos = 0;
      blockLen = 0;

      int bytesRead = inputStream.read(block, 0, 131072);

      if (bytesRead > 0) {
        blockLen = bytesRead;
      }
    } catch (IOException ex) {
      throw new PgpException(ex, 132,
              "Decompress data failed.");
    }
  }

  @Override
  protected void processBuffer() {
    try {
      if (outputStream == null) {
        PacketOutputStream destination = new PacketOutputStream(this);

        switch (getAlgorithm()) {

          case 0:
            outputStream = destination;
            break;

          case 1:
            outputStream = new EncodingOutputStream(destination);
            ((EncodingOutputStream)outputStream).writeByte(compressionLevel);
            break;

          case 2:
            outputStream = new DeflateOutputStream(destination);
            ((DeflateOutputStream)outputStream).setLevel(compressionLevel);
            break;
          case 3:
            outputStream = new BzipArchiveOutput(destination, 4096, null);
            break;

          default:
            throw new PgpException(133,
                    "Unsupported compression algorithm.");

        }
      }
      // Writes whatever the base class has placed in block, then marks it empty so the next fill
      // starts over.
      outputStream.write(block, 0, blockLen);
      blockLen = 0;
    } catch (IOException ex) {
      throw new PgpException(ex, 133,
              "Decompress data failed.");
    }
  }

  @Override
  protected void finish() {
    try {
      // Relies on processBuffer having built outputStream; closing lets the chain write its final
      // data to the packet.
      outputStream.close();
    } catch (IOException ex) {
      throw new PgpException(ex, 133,
              "Decompress data failed.");
    }
  }

  /**
   * Writes the body data to the stream.
   * 
   * @param out Stream to write to.
   * @throws PgpException Failed to write data to stream.
   */
  @Override
  protected void encodeBody(TextBuffer3 out) throws PgpException {
    // Writes the field directly rather than through getAlgorithm, so no parse runs here.
    writeUnsigned(out, algorithm, 1);
    if (!isOutputStreamMode()) {
      // In buffered mode an empty body is rejected with code 131; in output-stream mode the data
      // arrives through processBuffer instead.
      if (buffer.size() <= 0) {
        throw new PgpException(131,
                PgpUtil.errorMessage(131));
      }
      out.append(buffer.getBytes(), buffer.size());
    }
  }

  /**
   * Reads the body data from the packet.
   * 
   * @throws PgpException Failed to read data from packet.
   */
  @Override
  protected void parseBody() throws PgpException {
    // The first body byte is the algorithm code; the buffer is cleared before copyBytes refills it
    // so old data doesn't remain.
    algorithm = (byte) readUnsigned(1);
    buffer.clear();
    copyBytes(buffer, -1);
  }

  @Override
  public String toString() {
    // Called for its effect on textBuffer; its return value is unused.
    super.toString();
    textBuffer.append("\r\n\tCompression Algorithm: ");
    textBuffer.append(PgpUtil.compressionAlgorithmName(getAlgorithm()));
    textBuffer.append("\r\n\tCompressed Data: ");

    // The hex dump appears only when the data is held in memory; in either stream mode a
    // placeholder is shown, with the stream length added in input mode.
    if (!isInputStreamMode() && !isOutputStreamMode()) {
      PgpUtil.appendHex(getBytes(), getSize(),
              textBuffer);
    } else {
      textBuffer.append("[Dynamic Data]");

      if (isInputStreamMode()) {
        textBuffer.append(", len = ");
        textBuffer.append(getStreamLength());
      }
    }
    return textBuffer.getString();
  }
}
