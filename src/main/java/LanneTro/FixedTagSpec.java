package LanneTro;

/**
 * Fixed tag byte 0xA5.
 */
final class FixedTagSpec extends TypedRecord {
  // 0xA5: context-specific, constructed, tag number 5
  protected FixedTagSpec() { super((byte) -91); }

}
