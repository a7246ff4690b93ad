/*
 * Decodes compressed input into the output buffer as a state machine. State 0 waits for input and
 * builds the window and reader from input and the stream given to setInput. State 1 copies decoded
 * bytes until the output is full or the reader ends. State 7 is finished, and state 14, set by
 * throwEarlyEnd, moves to 7.
 */
package GardeZa;

class InflateDecoder extends StreamInflater {
  //~ Instance fields --------------------------------------------------------------------------------------------------

  private InflateReader        reader =     null;
  private ScannerStream          input3 = null;
  private InflateWindow window = null;

  //~ Constructors -----------------------------------------------------------------------------------------------------

  public InflateDecoder() {
  }

  //~ Methods ----------------------------------------------------------------------------------------------------------

  @Override
  protected boolean decodeBlock() {
    try {


      switch (state) {
      case 0:
        if (input.available() < 1) {
          return false;
        }

        window = new InflateWindow (input, input3);

        reader = new InflateReader (window);
        reader.init();

        state = 1;

      // Case 0 falls through into case 1, so decoding starts in the same call that created the
      // reader.
      case 1:
        while (output.getFreeSpace() > 0) {
          int cached = reader.read();

          if (cached == -1) {
            state = 7;

            return true;
          } else {
            output.writeByte(cached);
          }
        }

        // The state stays 1, so a later call keeps reading from the same reader.
        return false;

      case 7:
        return false;

      case 14:
        state = 7;

        return true;

      default:
        throw new CodedException2(199,"End of case statement!");
      }
    } catch (CodedException2 ce) {
      // Error code 130 ends the call with false. Other coded errors propagate, and any other
      // exception becomes code 104.
      if (ce.getErrorCode() == 130) {
        return false;
      }

      throw ce;
    } catch (Exception e) {
      throw new CodedException2(104,"Error decoding compressed data.");
    }
  }

  @Override
  public void throwEarlyEnd() {
    // The next decodeBlock then switches to state 7 and returns true once.
    state = 14;
  }

  public void setInput(ScannerStream input) {
    this.input3 = input;
  }
}
