/*
 * Computes a plain hash or a keyed MAC over a file, a byte array or a supplied stream, with the
 * algorithm chosen by index and progress reported to an optional listener. selectAlgorithm builds
 * the digest or mac object and sets mode. processBytes moves mode through ready, keyed and
 * finished states, and resets a finished object before it is reused. process drives a run:
 * prepareInput picks the source, chunks go through processBytes, a final call produces the result,
 * and closeInputStream tidies up. getDigest returns that result raw or in CodecUtil's encoded
 * form.
 */
package GardeZa;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class DigestStream
  extends ByteDefaults
{
  protected ProgressListener6 listener = null;
  protected InputStream input = null;
  protected TextBuffer filePath = new TextBuffer();
  protected DynamicByteBuffer dataBuffer = new DynamicByteBuffer();
  private TextBuffer output = new TextBuffer();
  private TextBuffer keyBuffer = new TextBuffer();
  /**
   * True when this run opened the stream itself, or when closeAfter asks for a supplied stream to
   * be closed.
   */
  private boolean closeInput = false;
  private boolean closeAfter = true;
  /**
   * Passed to Sha3Digest.setVersion for algorithm indices 17 to 20, and read or written through
   * the SHA3Version setting.
   */
  private int version;
  protected HashAlgorithm digest;
  private BinaryValue4 mac;
  private int algorithm;
  /**
   * 0 is digest ready and 4 digest finished; 1 is mac awaiting its key, 2 mac keyed and running,
   * and 3 mac finished.
   */
  private int mode;
  /**
   * Progress counters; totalLength is -1 when the source size couldn't be read.
   */
  private long totalLength;
  private long processedBytes;
  /**
   * When true (the default after resetState), getDigest returns the encoded result; when false,
   * the raw bytes.
   */
  private boolean hashing;
  
  public DigestStream(Object progressListener, Object syncObject)
  {
    super(syncObject);
    if ((progressListener instanceof ProgressListener6)) {
      this.listener = ((ProgressListener6)progressListener);
    }
    resetState();
    this.version = 1;
  }
  
  public void updateBytes(byte[] data)
  {
    this.dataBuffer.setBytes(data);
  }
  
  public void setFilePath(String path)
  {
    this.filePath.setText(path);
  }
  
  public byte[] getDigest()
  {
    // Converts the stored result between its raw and encoded forms when needed
    boolean bool = this.output.length() != getHashSize() / 8;
    // The raw result is getHashSize()/8 bytes, so a different length means output is already
    // encoded. E.g. a 256-bit hash gives 32 raw bytes; with hashing on they are encoded, and a
    // later call sees the new length and leaves them alone.
    if ((this.hashing) || (bool))
    {
      // A copy is needed because output is cleared before it is refilled from its own old
      // contents.
      TextBuffer copy = new TextBuffer();
      copy.setBytes(this.output.getBytes(), this.output.length());
      if ((this.hashing) && (!bool))
      {
        this.output.clear();
        CodecUtil.encode(copy.getBytes(), copy.length(), this.output);
      }
      else if ((!this.hashing) && (bool))
      {
        this.output.clear();
        CodecUtil.decode(copy.getText(), this.output);
      }
    }
    return this.output.getBytes();
  }
  
  public void setAlgorithm(int index)
  {
    this.algorithm = index;
    selectAlgorithm();
  }
  
  public void setKey(byte[] key)
  {
    this.keyBuffer.setBytes(key);
  }
  
  public void setHashing(boolean value)
  {
    this.hashing = value;
  }
  
  public int getHashSize()
  {
    // Modes 0 and 4 belong to plain digests and the rest to the mac. The count is treated as bits,
    // since getDigest divides it by 8.
    if ((this.mode == 0) || (this.mode == 4)) {
      return CryptoUtils3.getCount(this.digest);
    }
    return CryptoUtils3.getCount(this.mac);
  }
  
  public void process()
    throws ApiException
  {
    // Input is read in chunks of 262144 bytes (256 KiB).
    int index = 262144;
    int count = 0;
    byte[] buffer = new byte[index];
    this.output.clear();
    prepareInput();
    try
    {
      do
      {
        count = this.input.read(buffer);
        if (count > 0) {
          processBytes(ByteUtils.copyRange(buffer, 0, count), false);
        }
        // Also called after the last read; updateProgress ignores counts of zero or less.
        updateProgress(count);
      } while (count > 0);
      // The closing call with flag true finalizes the computation and leaves the result in output.
      processBytes(emptyBytes, true);
    }
    catch (IOException ex)
    {
      throw new ApiException(104, "An I/O exception has occurred: " + ApiException.messageOf(ex));
    }
    finally
    {
      closeInputStream();
    }
  }
  
  /**
   * Feeds one chunk. With flag true it also finishes and returns the result; otherwise it returns
   * output, which this call cleared.
   */
  public byte[] processBytes(byte[] bytes, boolean flag)
  {
    int index = bytes.length;
    this.output.clear();
    try
    {
      // A finished object from an earlier run is reset first, taking mode 4 back to 0 and mode 3
      // back to 1, so the same instance can run again.
      if (this.mode == 4)
      {
        this.digest.reset();
        this.mode = 0;
      }
      else if (this.mode == 3)
      {
        this.mac.reset();
        this.mode = 1;
      }
    }
    catch (CryptoException3 ex)
    {
      throw new ApiException(ex);
    }
    // The key is applied only on the first chunk of a mac run. Mode then becomes 2, so later
    // chunks skip this step.
    if (this.mode == 1) {
      try
      {
        CryptoUtils3.setKeyData(this.mac, this.keyBuffer.getBytes());
      }
      catch (CryptoException3 ex)
      {
        throw new ApiException(ex);
      }
    }
    // For digests, indices 17 to 20 get the configured SHA3 version before any data is fed.
    if (this.mode == 1)
    {
      this.mode = 2;
    }
    else if ((this.mode == 0) && (this.algorithm <= 20) && (this.algorithm >= 17)) {
      ((Sha3Digest)this.digest).setVersion(this.version);
    }
    if (flag) {
      try
      {
        // The last bytes are fed, the result is read, and mode moves to finished: 3 for a mac, 4
        // for a digest.
        if (this.mode == 2)
        {
          this.mac.update(bytes, 0, index);
          this.output.append(CryptoUtils3.getBytes(this.mac));
          this.mode = 3;
        }
        else
        {
          this.digest.update(bytes, 0, index);
          this.output.append(CryptoUtils3.getBytes(this.digest));
          this.mode = 4;
        }
      }
      catch (Exception ex)
      {
        throw new ApiException(0, ApiException.messageOf(ex));
      }
    } else {
      try
      {
        if (this.mode == 2) {
          // Intermediate chunks go through processStream; the output array is a same-sized scratch
          // buffer whose contents are not used.
          this.mac.processStream(bytes, 0, index, new byte[index], 0);
        } else {
          this.digest.processStream(bytes, 0, index, new byte[index], 0);
        }
      }
      catch (Exception ex)
      {
        throw new ApiException(0, ApiException.messageOf(ex));
      }
    }
    return this.output.getBytes();
  }
  
  @Override
  protected String handleSetting(ConfigEntry entry)
    throws ApiException
  {
    // A bare entry reads a setting as text, and any other entry stores the value. HashSize can
    // only be read, and keys not handled here go to the base class.
    String str = "";
    if ((entry.matchesKey("HashSize")) && (entry.isBare())) {
      str = "" + getHashSize();
    }
    else if (entry.matchesKey("SHA3Version"))
    {
      if (entry.isBare()) {
        str = "" + this.version;
      } else {
        this.version = entry.getInt();
      }
    }
    else if (entry.matchesKey("CloseInputStreamAfterProcessing"))
    {
      if (entry.isBare()) {
        str = "" + this.closeAfter;
      } else {
        this.closeAfter = entry.getBoolean();
      }
    }
    else if (entry.matchesKey("UseFIPSCompliantAPI"))
    {
      if (entry.isBare())
      {
        str = super.handleSetting(entry);
      }
      else if (this.fipsMode != entry.getBoolean())
      {
        // Only a real change of the FIPS setting gets here. The digest or mac is recreated after
        // the base class stores the new value.
        super.handleSetting(entry);
        selectAlgorithm();
      }
    }
    else {
      return super.handleSetting(entry);
    }
    return str;
  }
  
  protected void resetState()
    throws ApiException
  {
    // Index 2 maps to sha256 in selectAlgorithm. The steps below also drop the key, data, path and
    // result, close an owned stream and zero the progress counters.
    this.algorithm = 2;
    try
    {
      selectAlgorithm();
      if (this.digest != null) {
        this.digest.reset();
      }
      if (this.mac != null) {
        this.mac.reset();
      }
    }
    catch (CryptoException3 ex)
    {
      throw new ApiException(101, "Initialization error");
    }
    this.keyBuffer.clear();
    this.dataBuffer.clear();
    this.filePath.clear();
    this.output.clear();
    closeInputStream();
    this.totalLength = 0L;
    this.processedBytes = 0L;
    this.mode = 0;
    this.hashing = true;
  }
  
  /**
   * Indices 0 to 9 and 17 to 22 create a plain digest and set mode 0; 10 to 16 create a mac and
   * set mode 1. The object of the other kind is left as it was, and getHashSize uses mode to pick
   * one. An unknown index or a creation failure raises code 101.
   */
  protected void selectAlgorithm()
  {
    try
    {
      switch (this.algorithm)
      {
      case 0: 
        this.digest = CryptoUtils3.createMac("sha1");
        this.mode = 0;
        break;
      case 1: 
        this.digest = CryptoUtils3.createMac("sha224");
        this.mode = 0;
        break;
      case 2: 
        this.digest = CryptoUtils3.createMac("sha256");
        this.mode = 0;
        break;
      case 3: 
        this.digest = CryptoUtils3.createMac("sha384");
        this.mode = 0;
        break;
      case 4: 
        this.digest = CryptoUtils3.createMac("sha512");
        this.mode = 0;
        break;
      case 5: 
        this.digest = CryptoUtils3.createMac("md2");
        this.mode = 0;
        break;
      case 6: 
        this.digest = CryptoUtils3.createMac("md4");
        this.mode = 0;
        break;
      case 7: 
        this.digest = CryptoUtils3.createMac("md5");
        this.mode = 0;
        break;
      case 8: 
        this.digest = CryptoUtils3.createMac("ripemd160");
        this.mode = 0;
        break;
      case 9: 
        this.digest = CryptoUtils3.createMac("md5sha1");
        this.mode = 0;
        break;
      case 10: 
        this.mac = CryptoUtils3.createKeyFactory("hmacmd5");
        this.mode = 1;
        break;
      case 11: 
        this.mac = CryptoUtils3.createKeyFactory("hmacsha1");
        this.mode = 1;
        break;
      case 12: 
        this.mac = CryptoUtils3.createKeyFactory("hmacsha224");
        this.mode = 1;
        break;
      case 13: 
        this.mac = CryptoUtils3.createKeyFactory("hmacsha256");
        this.mode = 1;
        break;
      case 14: 
        this.mac = CryptoUtils3.createKeyFactory("hmacsha384");
        this.mode = 1;
        break;
      case 15: 
        this.mac = CryptoUtils3.createKeyFactory("hmacsha512");
        this.mode = 1;
        break;
      case 16: 
        this.mac = CryptoUtils3.createKeyFactory("hmacripemd160");
        this.mode = 1;
        break;
      case 17: 
        this.digest = CryptoUtils3.createMac("sha3_224");
        this.mode = 0;
        break;
      case 18: 
        this.digest = CryptoUtils3.createMac("sha3_256");
        this.mode = 0;
        break;
      case 19: 
        this.digest = CryptoUtils3.createMac("sha3_384");
        this.mode = 0;
        break;
      case 20: 
        this.digest = CryptoUtils3.createMac("sha3_512");
        this.mode = 0;
        break;
      case 21: 
        this.digest = CryptoUtils3.createMac("SHA512/224");
        this.mode = 0;
        break;
      case 22: 
        this.digest = CryptoUtils3.createMac("SHA512/256");
        this.mode = 0;
        break;
      default: 
        this.mode = 0;
        throw new ApiException(101, "Unsupported algorithm");
      }
    }
    catch (CryptoException3 ex)
    {
      throw new ApiException(101, "Unsupported algorithm");
    }
  }
  
  /**
   * With no stream set, a non-empty filePath is used before dataBuffer, and the stream opened here
   * is owned and closed afterwards. A supplied stream is closed only when closeAfter is set.
   * totalLength comes from the file size or from available(), or is -1 if that fails.
   */
  private void prepareInput()
  {
    this.processedBytes = 0L;
    this.totalLength = 0L;
    this.closeInput = false;
    boolean flag = false;
    if (this.input == null)
    {
      this.closeInput = true;
      if (this.filePath.length() > 0)
      {
        flag = true;
        try
        {
          this.input = new FileInputStream(this.filePath.getText());
        }
        catch (FileNotFoundException ex)
        {
          throw new ApiException(305, "An I/O exception has occurred: " + ApiException.messageOf(ex));
        }
      }
      else
      {
        this.input = new ByteArrayInputStream(this.dataBuffer.getBytes());
      }
    }
    else
    {
      this.closeInput = this.closeAfter;
    }
    try
    {
      if (flag) {
        this.totalLength = CodecUtil.fileSize(this.filePath.getText());
      } else {
        this.totalLength = this.input.available();
      }
    }
    catch (IOException ex)
    {
      this.totalLength = -1L;
    }
  }
  
  /**
   * Setting input to null lets the next process call open a fresh source.
   */
  private void closeInputStream()
  {
    try
    {
      if ((this.closeInput) && (this.input != null))
      {
        this.input.close();
        this.input = null;
      }
    }
    catch (IOException ex)
    {
      throw new ApiException(304, "Error writing data.");
    }
  }
  
  /**
   * Percent is processed * 100 / total, capped at 100, or -1 when the total is unknown or zero.
   * E.g. 300 of 1200 bytes gives 25.
   */
  public void updateProgress(long count)
  {
    if (count <= 0L) {
      return;
    }
    this.processedBytes += count;
    int i = -1;
    if (this.totalLength > 0L)
    {
      i = (int)(this.processedBytes * 100L / this.totalLength);
      if (i > 100) {
        i = 100;
      }
    }
    reportProgress(this.processedBytes, i);
  }
  
  @Override
  public void onMessage(int type, String message)
  {
    if (this.listener != null) {
      this.listener.onMessage(type, message);
    }
  }
  
  /**
   * Both callbacks do nothing when the constructor got no ProgressListener6.
   */
  public void reportProgress(long processed, int percent)
  {
    if (this.listener != null) {
      this.listener.onCount(processed, percent);
    }
  }
}
