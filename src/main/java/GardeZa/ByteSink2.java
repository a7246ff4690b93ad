package GardeZa;

interface ByteSink2 {
  public void write(byte[] data, int offset, int len);
}
