package LanneTro;

public interface DataCodec {
  void writeTo(ChainHolder buffer) throws Exception;
  void readFrom(ChainHolder data) throws Exception;
}
