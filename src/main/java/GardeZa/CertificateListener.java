package GardeZa;

/**
 * Receives tags, text, named entries and raw byte blocks from a writer.
 */
public interface CertificateListener {
  void writeTag( int tag, String value );

  void writeText( String text );

  void writeEntry( String name, int index, String value, int length );

  void writeBlock( byte[] data, String name, String type, String encoding, int offset, int length );

  void writeBlock( byte[] data, String name, String type, String encoding, boolean last );
}
