package GardeZa;

/**
 * Parses an XMPP stream. The text of the "stream" open and close tags and of every
 * element directly inside the stream element is passed to the listener.
 */
class JabberStreamHandler extends XmlParser {
  /**
   * Without a listener, no text is collected and no depth is tracked.
   */
  private StreamListener2 listener = null;
  private int depth = 0;
  private StringBuffer textBuffer = null;

  /**
   * Constructor for <code>JabberStreamHandler</code>.
   */
  public JabberStreamHandler(StreamListener2 listener, Object hint) {
    super(null, hint);
    // Text is collected here instead, so that each stanza's raw text can be passed on.
    setCollectContent(false); // so text isn't added to the close node for efficiency

    this.listener = listener;

    if (this.listener != null) {
      textBuffer = new StringBuffer();
    }
  }

  /**
   * Submits a block of data to the parser one character at a time.
   * <p/>
   * @param data a block of data from the stream
   * @throws ProtocolException if the data is invalid.
   */
  @Override
  public void feed(String data) throws ProtocolException {
    if ((data == null) || (data.length() == 0)) {
      return;
    }

    for (int idx = 0; idx < data.length(); idx++) {
      char ch = data.charAt(idx);

      if (textBuffer != null) {
        textBuffer.append(ch);
      }

      // Characters are fed one at a time so that deferred errors are raised at the exact character
      // that caused them.
      super.feed(StringUtil4.substring(data, idx, (idx + 1)));
      throwDeferredErrors();
    }
  }

  /**
   * Resets the parser to the original state.
   */
  @Override
  public void resetParser() {
    depth = 0;

    if (textBuffer != null) {
      textBuffer.setLength(0);
    }

    super.resetParser();
  }

  private String initCollections() {
    String result = textBuffer.toString();
    textBuffer.setLength(0);

    return result;
  }

  @Override
  public void fireStartElement(String uri, String localName, String name, boolean selfClosed) {
    if (listener != null) {
      if (depth == 0) {
        // The outermost element must be "stream" in the streams namespace. A mismatch is reported,
        // yet the stream open callback still runs.
        if (!localName.equalsIgnoreCase("stream") || !uri.equalsIgnoreCase("http://etherx.jabber.org/streams")) {
          String message = "XML data is invalid: expected \"stream\" open tag but found \"" + localName + "\".";
          notifyError(new ProtocolException(603, message));
        }

        // Passes along the raw text gathered since the last callback, and clears it.
        listener.onStreamOpen(initCollections());
      }

      depth++;
    }
  }

  @Override
  public void fireEndElement(String uri, String localName, String name, boolean selfClosed) {
    if (listener != null) {
      depth--;

      if (depth == 0) {
        if (!localName.equalsIgnoreCase("stream") || !uri.equalsIgnoreCase("http://etherx.jabber.org/streams")) {
          String message = "XML data is invalid: expected \"stream\" close tag but found \"" + localName + "\".";
          notifyError(new ProtocolException(603, message));
        }

        listener.onStreamClose(initCollections());
      }
      else if (depth == 1) {
        // Closing a child of the stream element ends a stanza; deeper elements only add to its
        // text.
        listener.onStanza(initCollections());
      }
    }
  }
}
