package LanneTro;

final class ResponseType extends TypedRecord {
  ///Creates a new ResponseType instance
  public ResponseType() {
    // Fixed record type byte for this record kind.
    super((byte) -92);
  }
}
