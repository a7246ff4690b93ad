package GardeZa;

/**
 * Represents one named blob of data with a flag.
 */
public class NamedPayload extends CertificateBase {
  private String name = "";
  private byte[] data = new byte[0];
  private boolean flag = false;

  public NamedPayload(String name, byte[] data, boolean flag) {
    this.name = name;
    // The constructor keeps the caller's array, while setData stores a copy.
    this.data = data;
    this.flag = flag;
  }

  public String getName() {
    return name;
  }

  public byte[] getData() {
    return data;
  }

  public boolean isFlag() {
    return flag;
  }

  // As a certificate extension: the name is its OID, the data its value, the flag its criticality.
  public String getOid() { return getName(); }

  public byte[] getValue() { return getData(); }

  public boolean isCritical() { return isFlag(); }

  public void setData(byte[] data) {
    this.data = ByteUtils.copyOf(data);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Relies on the superclass clone, so data refers to the same array as the original.
    return super.clone();
  }
}
