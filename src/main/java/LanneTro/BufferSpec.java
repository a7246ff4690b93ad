package LanneTro;

public class BufferSpec extends Schema {

  public BufferSpec(Object name, Object defValue) {
    // Type code 6 with a key size of 2048.
    super(name, defValue, 6);
    setKeySize(2048);
  }

}
