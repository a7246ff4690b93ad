/*
 * Parses array replies: a header line whose text after its first character is the element count,
 * then that many length lines, each followed by its payload. processBatch or processAll reads the
 * current reply's header, and getArgs reads its elements and sets started. The next processBatch
 * or processAll call then moves index to the next reply while index + 1 < count. reset clears
 * header, position and elementCount so parsing starts again from a fresh header.
 */
package LanneTro;

/**
 * base class for resp array reply readers
 *
 */
abstract class ArrayReplyReader extends RedisOps {

  protected int position;
  protected int elementCount;
  /**
   * A null header means the current reply's header has not been read yet, so its element count is
   * unknown.
   */
  protected String header = null;

  /**
   * constructor
   *
   * @param labels labels
   */
  protected ArrayReplyReader(String[] labels) {
    super(labels);
  }

  /*
   * read the array elements
   */
  @Override
  String[] getArgs(ChunkedReceiver receiver) throws FunctionException {

    String[] elements = new String[elementCount];

    for (int i = 0; i < elementCount; i++) {

      /*
       * element length
       */
      String line = receiver.readLine();

      // Drops the first character of the length line; negative lengths give a null element and
      // read no bytes.
      int elementLen = StringUtil.toInt(
          line.substring(1, line.length()), 0);

      // For example, a length line "$-1" leaves this slot null without reading any bytes.
      if (elementLen < 0) {
        elements[i] = null;

      } else {
        elements[i] = receiver.readBytes(elementLen);
      }
    }

    // Marks the reply as consumed, so the next processBatch or processAll call reads the following
    // reply's header instead of this one.
    started = true;

    return elements;
  }

  @Override
  int countItems(ChunkedReceiver receiver) throws FunctionException {
    return 0;
  }

  @Override
  boolean processBatch(ChunkedReceiver receiver)
      throws FunctionException {

    if (started) {

      // For example, with count 2 and index 0 the second header is read; on the last reply the
      // method falls through and returns false.
      if (index + 1 < count) {
        started = false;
        index++;

        header = receiver.readLine();

        elementCount = StringUtil.toInt(header.substring(1,
            header.length()), 0);

        return true;
      }

    } else {

      if (header == null) {
        /*
         * read the header
         */
        header = receiver.readLine();

        elementCount = StringUtil.toInt(header.substring(1,
            header.length()), 0);
      }

      return true;
    }

    return false;
  }

  @Override
  boolean processAll(ChunkedReceiver receiver)
      throws FunctionException {

    boolean result = false;

    if (started) {

      if (index + 1 < count) {
        position = 0;
        started = false;
        index++;

        header = receiver.readLine();

        elementCount = StringUtil.toInt(header.substring(1,
            header.length()), 0);

        result = true;
      }

    } else {

      if (header == null) {
                /*
                 * read the header
                 */
                header = receiver.readLine();

        elementCount = StringUtil.toInt(header.substring(1,
            header.length()), 0);
      }

      // With a header of "*0" no elements remain, so the result stays false.
      if (position < elementCount) {
        result = true;
      }
    }

    return result;
  }

  @Override
  protected void reset() {

    super.reset();
    position = 0;
    elementCount = 0;
    header = null;
  }
}
