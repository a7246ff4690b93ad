/*
 * Holds timing, length and offset values, text fields, two flags and an 8-byte digit array; the
 * constructor seeds the array from the characters '6', '4', '4', and normalizeDigits rewrites
 * positions 4 to 6.
 */
package LanneTro;

class DigitBuffer {
  public long startTime;
  public long endTime;
  public long length;
  public long offset;
  public String prefix = "";
  public String suffix = "";
  public byte[] digits;
  public String label;
  public boolean flagOne = false;
  public boolean flagTwo = false;

  public DigitBuffer () {
    digits = new byte[8];
    // default digits "644"
    byte[] defaultDigits = new byte[] {'6', '4', '4'};
    copyFrom(defaultDigits);
  }

  void copyFrom(byte[] src) {
    ByteUtil.copy(src, digits);
  }

  // sets the lowest bit of each non-zero digit at positions 4 to 6
  void normalizeDigits() {
    // A digit is changed only when its byte lies above '0', so '0' and unset zero bytes stay as
    // they are; for example '4' becomes '5', while '7' stays '7'.
    if (digits[4] - '0' > 0) {
      digits[4] = (byte)('0' + ((digits[4] - '0') | 0x01));
    }
    if (digits[5] - '0' > 0) {
      digits[5] = (byte)('0' + ((digits[5] - '0') | 0x01));
    }
    if (digits[6] - '0' > 0) {
      digits[6] = (byte)('0' + ((digits[6] - '0') | 0x01));
    }
  }
}
