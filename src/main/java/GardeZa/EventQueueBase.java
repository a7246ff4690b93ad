package GardeZa;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An OpenPGP packet or subpacket whose whole body is one typed value. Value types: 1 string,
 * 2 time, 3 key ID, 4 bytes, 5 boolean, 6 time in seconds. The subclasses fix the tag, the value
 * type and the critical flag, and set mode, the number of tabs that toString puts before the
 * value.
 */
class EventQueueBase extends BaseAttribute {

  private int valueType = 0;
  private ByteBuffer2 data = new ByteBuffer2();
  protected int mode = 1;

  /** Makes this a subpacket of the given type that holds a value of the given type. */
  public void configure(int type, int valueType, boolean critical) {
    initialize(type, critical);
    this.valueType = valueType;
  }

  /** Makes this a packet with the given tag that holds a value of the given type. */
  public void configure(int tag, int valueType) {
    setPacketTag(tag);
    this.valueType = valueType;
  }

  public void initialize(int type, int valueType, boolean critical) { configure(type, valueType, critical); }
  public void init(int type, int valueType, boolean critical) { configure(type, valueType, critical); }
  public void blockInitialize(int type, int valueType, boolean critical) { configure(type, valueType, critical); }
  public void define(int type, int valueType, boolean critical) { configure(type, valueType, critical); }
  public void setup(int tag, int valueType) { configure(tag, valueType); }

  /** The string value, UTF-8 in the body. */
  public String getValue() {
    checkType(1);
    ensureParsed();
    return new String(data.getBytes(), 0, data.length(), StandardCharsets.UTF_8);
  }

  public void setValue(String value) {
    checkType(1);
    ensureParsed();
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    data.setBytes(bytes, bytes.length);
    markModified();
  }

  /** The byte value. */
  public byte[] getData() {
    checkType(4);
    ensureParsed();
    return data.getBytes();
  }

  public int getDataLength() {
    checkType(4);
    ensureParsed();
    return data.length();
  }

  public byte[] getBytes() { return getData(); }
  public int getLength() { return getDataLength(); }

  @Override
  protected void readBody() throws CodedException2 {
    data.clear();
    readBytes(data, -1);
  }

  @Override
  protected void writeBody(ByteBuffer2 buffer) throws CodedException2 {
    writeBytes(buffer, data.getBytes(), data.length());
  }

  private void checkType(int type) throws CodedException2 {
    if (type != valueType)
      throw new CodedException2(111, "The value type does not match.");
  }

  /** The first 4 bytes as an unsigned number of seconds, high byte first. */
  private long seconds() throws CodedException2 {
    if (data.length() < 4)
      throw new CodedException2(105, ArmorUtil.errorMessage(105));
    long seconds = 0;
    for (int i = 0; i < 4; i++)
      seconds = (seconds << 8) | (data.byteAt(i) & 0xFF);
    return seconds;
  }

  /** A time value in milliseconds; an empty one reads as the current time. */
  private long timeValue() {
    return (data.length() == 0) ? System.currentTimeMillis() : seconds() * 1000;
  }

  private void appendHex(int count) {
    byte[] bytes = data.getBytes();
    for (int i = 0; i < count && i < data.length(); i++)
      text.append(String.format("%02X", bytes[i] & 0xFF));
  }

  /** The packet description, then the value on a new line after mode tabs. */
  @Override
  public String toString() {
    super.toString();
    ensureParsed();
    text.append("\r\n");
    for (int i = mode; i-- > 0; )
      text.append('\t');

    switch (valueType) {
      case 1:
        text.append("String: ");
        text.append(getValue());
        break;
      case 2:
        text.append("Time: ");
        text.append(new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(new Date(timeValue())));
        break;
      case 3:
        text.append("KeyId: ");
        appendHex(8);
        break;
      case 4:
        text.append("Bytes: ");
        appendHex(data.length());
        break;
      case 5:
        text.append("Bool: ");
        text.append((data.length() > 0 && data.byteAt(0) > 0) ? "True" : "False");
        break;
      case 6:
        text.append("Time(seconds): ");
        text.append(Long.toString(seconds()));
        break;
      default:
        text.append("Unknown value type!!!");
    }

    return text.getText();
  }
}
