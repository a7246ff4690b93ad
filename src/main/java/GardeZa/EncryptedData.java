/*
 * A packet filter that encrypts or decrypts a body behind a short key-check header. The header is
 * blockSize plus 2 random bytes whose last two repeat the two before them. It is encrypted with a
 * zero IV, and the data cipher is then recreated with an IV taken from the encrypted header
 * starting at byte 2. readHeader undoes this for reading and checks the repeated bytes, while
 * writeHeader creates it. In streaming use, fillBuffer gathers input into the inherited buffer and
 * sends it through the cipher, flushBuffer writes whole blocks, and beforeFinish writes whatever
 * is left.
 */
package GardeZa;

public class EncryptedData extends BufferedFilter {
  private ByteBuffer2 pending2 = new ByteBuffer2();
  private ByteBuffer2 input2 = new ByteBuffer2();
  private ByteBuffer2 output = new ByteBuffer2();
  private int blockSize;
  private BlockTransform2 cipher;

  public EncryptedData() {
    setType(9);
  }

  @Override
  public int getBufferedCount() {
    // Always reports 0, whatever is held in input2 or buffer.
    return 0;
  }

  /**
   * Reads up to two blocks, from the input stream or from the stored body, and decrypts them with
   * a zero IV. It needs at least blockSize+2 bytes, then checks the key and rebuilds the decryptor
   * with the IV taken at offset 2; bytes read past the header are kept for the data.
   */
  public void readHeader(byte[] KEK, int KEKlen, int cipherID) throws CodedException2 {
    try {
      //Establish a cipher for getting the real key
      BlockCipher2 bc = ArmorUtil.createCipher(cipherID);
      ArmorUtil.setMode(bc, 4);
      ArmorUtil.setPadding(bc, 1);
      blockSize = ArmorUtil.getBlockBits(bc) / 8;
      cipher = bc.createDecryptor(KEK, new byte[blockSize]);
      //Decrypt the real key
      int headerSize = blockSize + 2;
      int bufferLen = blockSize * 2;
      byte[] buffer2 = new byte[bufferLen];
      int bytesRead = 0;
      if(hasInput()) {
        bytesRead = ArmorUtil.min(bufferLen, readInput(buffer2, bufferLen));
      }
      else {
        bytesRead = ArmorUtil.min(bufferLen, bodyLength());
        ArmorUtil.copyBytes(getBody(), 0, buffer2, 0, bytesRead);
      }
      if(bytesRead < headerSize) {
        throw new CodedException2(130, "No enought data.");
      }

      ByteBuffer2 key2 = new ByteBuffer2();
      byte[] decrypted = new byte[bytesRead];
      cipher.process(buffer2, 0, bytesRead, decrypted, 0);
      key2.setBytes(decrypted);

      // With a 16-byte block the header is 18 bytes, and bytes 14 and 15 must equal bytes 16 and
      // 17; writeHeader sets them the same way.
      if((key2.byteAt(headerSize - 3) != key2.byteAt(headerSize - 1)) || (key2.byteAt(headerSize - 4) != key2.byteAt(headerSize - 2))) {
        throw new CodedException2(130, "The key is invalid.");
      }

      cipher = bc.createDecryptor(KEK, ByteUtil2.slice(buffer2, 2, blockSize));
      pending2.assign(buffer2, bytesRead);
      pending2.discard(headerSize);
      // In streaming mode the leftover bytes move into input2, so fillBuffer treats them as the
      // first input.
      if(hasInput()) {
        input2.appendBuffer(pending2);
        pending2.clear();
      }
    }
    catch(Exception x) {
      throw new CodedException2(x, 130, ArmorUtil.getErrorText(130));
    }
  }

  public void readHeaderInto(byte[] KEK, int KEKlen, int cipherID, ByteBuffer2 target) throws CodedException2 {
    try {
      this.readHeader(KEK, KEKlen, cipherID);
      // Decrypts the body from offset blockSize+2 to its end into target, using the cipher
      // readHeader left in place.
      target.setBytes(cipher.process(getBody(), blockSize + 2, (bodyLength() - blockSize) - 2));
    }
    catch(Exception x) {
      throw new CodedException2(x, 130, ArmorUtil.getErrorText(130));
    }
  }

  /**
   * Every failure is rethrown as CodedException2 130. pending2 is appended to rather than reset,
   * so only the first call starts from an empty buffer.
   */
  public void writeHeader(byte[] KEK, int KEKlen, int cipherID) {
    try {
      BlockCipher2 bc = ArmorUtil.createCipher(cipherID);
      ArmorUtil.setMode(bc, 4);
      ArmorUtil.setPadding(bc, 1);
      blockSize = ArmorUtil.getBlockBits(bc) / 8;
      //Random psudo CEK
      ByteBuffer2 cek2 = new ByteBuffer2();
      ArmorUtil.fillRandom(cek2, blockSize + 2);
      //Copy the check bytes so the key validates when it is read back
      cek2.setByteAt(cek2.length() - 1, cek2.byteAt(cek2.length() - 3));
      cek2.setByteAt(cek2.length() - 2, cek2.byteAt(cek2.length() - 4));
      pending2.appendBuffer(cek2);
      //Encrypt the key
      cipher = bc.createEncryptor(KEK, new byte[blockSize]);
      output.setBytes(cipher.process(pending2.data(), 0, pending2.length()));
      //Steup a cipher to encrypto the data
      cipher = bc.createEncryptor(KEK, ByteUtil2.slice(output.data(), 2, blockSize));
    }
    catch(Exception x) {
      throw new CodedException2(x, 130, ArmorUtil.getErrorText(130));
    }
  }

  /**
   * Writes a fresh header into output and then appends the cipher's result for the first length
   * bytes of CEK.
   */
  public void decryptBlock(byte[] KEK, int KEKlen, int cipherID, byte[] CEK, int length) {
    try {
      writeHeader(KEK, KEKlen, cipherID);
      output.append(cipher.process(CEK, 0, length));
    }
    catch(Exception x) {
      throw new CodedException2(x, 130, ArmorUtil.getErrorText(130));
    }
  }

  @Override
  protected void fillBuffer() throws CodedException2 {
    // Output positions restart at 0 on each call; up to 131072 bytes are read per call.
    readPos = 0;
    writePos = 0;
    byte[] temp = new byte[131072];
    // atEnd starts true unless isLastBlock reports true, and a limit of zero also sets it.
    boolean atEnd = (!isLastBlock());
    int bytesRead = 0;

    bytesRead = readInput(temp, 131072);
    if(!atEnd && getLimit() == 0) {
      atEnd = true;
    }
    if(bytesRead > 0) {
      input2.appendBytes(temp, bytesRead);
    }

    if(input2.length() > 0) {
      try {
        int encryptLen = (input2.length() / blockSize) * blockSize;
        ByteBuffer2 encrypted2 = new ByteBuffer2();
        // When atEnd is false, or whole blocks would reach 131072, only whole blocks are
        // processed: with 16-byte blocks, 40 pending bytes process 32 and keep 8 in input2.
        // Otherwise all of input2 is processed at once.
        if((!atEnd) || (encryptLen + writePos >= 131072)) {
          cipher.process(input2.data(), 0, encryptLen, buffer, writePos);
          input2.discard(encryptLen);
          writePos += encryptLen;
        }
        else {
          encrypted2.setBytes(cipher.process(input2.data(), 0, input2.length()));
          input2.clear();
          ArmorUtil.copyBytes(encrypted2.data(), 0, buffer, writePos, encrypted2.length());
          writePos += encrypted2.length();
        }
      }
      catch(Exception x) {
        throw new CodedException2(x, 130, ArmorUtil.getErrorText(130));
      }
    }
  }

  /**
   * Whole blocks of buffer go through the cipher and are written; with 16-byte blocks and writePos
   * 40, 32 bytes are written and the last 8 move to the front, leaving writePos 8.
   */
  @Override
  protected void flushBuffer() throws CodedException2 {
    if(pending2.length() > 0) {
      pending2.clear();
    }

    int encryptLen = (writePos / blockSize) * blockSize;

    if(encryptLen > 0) {
      byte[] temp = new byte[encryptLen];
      try {
        cipher.process(buffer, 0, encryptLen, temp, 0);
      }
      catch(Exception x) {
        throw new CodedException2(x, 123, ArmorUtil.getErrorText(123));
      }
      writeChunk(temp, encryptLen);
    }

    writePos -= encryptLen;
    ArmorUtil.copyBytes(buffer, encryptLen, buffer, 0, writePos);
  }

  @Override
  protected void beforeFinish() throws CodedException2 {
    ByteBuffer2 tmp2 = new ByteBuffer2();
    try {
      ByteBuffer2 inputEnc2 = new ByteBuffer2();
      if(writePos > 0) {
        inputEnc2.appendBytes(buffer, writePos);
      }
      tmp2.setBytes(cipher.process(inputEnc2.data(), 0, inputEnc2.length()));
    }
    catch(Exception x) {
      throw new CodedException2(x, 123, ArmorUtil.getErrorText(123));
    }
    writeChunk(tmp2.data(), tmp2.length());
  }

  @Override
  protected void writeBody(ByteBuffer2 w2) throws CodedException2 {
    // Writes output when the filter streams or output holds data; otherwise it throws
    // CodedException2 113.
    if(hasOutput() || output.length() > 0) {
      w2.appendBytes(output.data(), output.length());
    }
    else {
      throw new CodedException2(113, ArmorUtil.getErrorText(113));
    }
  }

  @Override
  protected void readBody() throws CodedException2 {
    // output is cleared first so a repeated read does not append to an earlier body.
    output.clear();
    readBytes(output, -1);
  }

  @Override
  public String toString() {
    // Relies on super.toString to fill info; dynamic data shows only its limit, while stored data
    // is dumped as hex.
    super.toString();

    info.append("\r\n\tEncrypted Data: ");
    if(hasInput() || hasOutput()) {
      info.append("[Dynamic Data]");
      if(hasInput()) {
        info.append(", len = ");
        info.append(getLimit());
      }
    }
    else {
      ArmorUtil.appendHex(getBody(), bodyLength(), info);
    }
    return info.toText();
  }

}
