package LanneTro;

/**
 * Streams an XML document through the parser and inserts a computed Signature element at the
 * element matched by an XPath. Text output is forwarded to outputWriter.
 */
class SignatureAppender extends NamespaceXmlParser {


  // XML properties
  private TextBuffer3 xpathBuffer = new TextBuffer3();
  private XmlWriter outputWriter;
  private CertificateRecord keyInfo;

  // Supplementary properties
  private XmlSignature signatureBuilder;

  // State variables

  // Specifies if the signature node has been appended to the XML source
  private boolean appended = false;

  // XML signature properties

  // Where the signature goes at the matched element: 0 before its start, 1 after its start
  private int position2;

  // Specifies if comments should be included in the signature
  private boolean withComments = false;

  // Specifies if properties should be included in the signature
  private boolean withProperties = true;

  // Specifies the list of transforms that needs to be performed over the source XML document
  private TextBuffer transforms = new TextBuffer();

  public SignatureAppender() {
    super(null, new Object());
    transforms.clear();

    this.position2 = 0;
  }


  public void appendSignature(XmlWriter writer, String UserPath, int sigLocation, boolean withComments, boolean sigProps, XmlSignature builder, CertificateRecord aKeyInfo, TextBuffer transforms) {
    this.outputWriter = writer;
    this.keyInfo = aKeyInfo;
    this.signatureBuilder = builder;

    // Reset on each call so one instance can process another document.
    this.appended = false;
    this.position2 = sigLocation;
    this.withComments = withComments;
    withProperties = sigProps;
    this.transforms.assignBytesLimit(transforms.toBytes(), transforms.length());


    resolvePrefix(UserPath);
    scan(2);
    xpathBuffer.set(UserPath);

    logInfo("Starting to append Signature XML element.");
    logDebug(formatMessage("XPath: {0}", UserPath));
    applyRegion(0, 0);
    process();
    applyRegion(100, 0);

    logInfo("Append of Signature XML element done.");

    // Fails when no event matched, or when a non-root XPath matched with a location other than 0
    // or 1.
    if (!appended) throw new PgpException(608, "Invalid SignatureXPath value.");
  }



  /**
   * Handles a parser event, inserting the signature element when the
   * XPath target is reached.
   */
  @Override
  protected void emit(int name, String etype, String editto, String data1, String data2) {
    seekAndApply((long) ByteUtils.toBytes(etype).length, 0);

    if (appended == false) {
      // An empty XPath or "/" takes the root branch below, where the signature always goes before
      // the event.
      if (xpathBuffer.length() != 0 && !xpathBuffer.contentEquals("/")) {
        // Only events with name 2 are tested against the XPath.
        if (name == 2 && handleCData().isMatched()) {
          appended = true;
          logDebug("XPath found, appending signature element.");
          init();

          logDebug(formatMessage("Signature element: {0}", signatureBuilder.xmlBuffer.text()));

          // 0 writes the signature before the matched event and 1 after it.
          if (position2 == 0) {
            handleText(0, signatureBuilder.xmlBuffer.text());
            super.emit(name, etype, editto, data1, data2);
          }
          else if (position2 == 1) {
            super.emit(name, etype, editto, data1, data2);
            handleText(0, signatureBuilder.xmlBuffer.text());
          }
          else {
            // Any other location emits the event unchanged and keeps searching, so a later match
            // can still insert.
            appended = false;
            super.emit(name, etype, editto, data1, data2);
          }

          // Returns so the event is not emitted a second time by the call at the end.
          return;
        }
      }
      else {
        if (name == 2 && handleDeclaration()
            == 1) {
          appended = true;
          logDebug("XPath found, appending signature element.");
          init();

          logDebug(formatMessage("Signature element: {0}", signatureBuilder.xmlBuffer.text()));
          // In this branch the event itself is emitted by the call below, after the signature.
          handleText(0, signatureBuilder.xmlBuffer.text());
        }
      }
    }

    super.emit(name, etype, editto, data1, data2);
  }

  /**
   * Computes the signature value over the signature element as it would sit in the document.
   */
  private void init() {
    StringList2 namespaces = new StringList2();
    TextBuffer3 c14Xml = new TextBuffer3();


    Element t = handleCData();

    applyRegion(40, 0);
    appendNamespaces(namespaces);
    t.getNamespaceNames(namespaces);

    // If there are namespace entries, add a placeholder element to canonicalize the parent properly
    if (namespaces.size() > 0) {
      c14Xml.append("<doc ");

      for (int x = 0; x < namespaces.size(); x++) {
        String name = namespaces.get(x);
        // Each in-scope namespace is declared on the wrapper with its resolved value, so
        // canonicalization sees the declarations the element inherits.
        c14Xml.append(formatMessage("{0}=\"{1}\" ", name, resolveElement(name, true)));
      }

      c14Xml.append(">");

      c14Xml.append(signatureBuilder.xmlBuffer.text());

      c14Xml.append("</doc>");
    }
    else {
      c14Xml.append(signatureBuilder.xmlBuffer.text());
    }

    // Begin calculating signature
    TextBuffer3 sigBuff = new TextBuffer3();

    SignatureCalculator calculator = new SignatureCalculator();

    StreamCursor streamCursor = getHandler();
    // The stream cursor is paused while signing, and its previous active state is restored
    // afterwards.
    boolean found = false;
    if (streamCursor != null) {
      found = streamCursor.isActive();
      streamCursor.setActive(false);
    }

    calculator.setStreamCursor(streamCursor);
    calculator.computeSignature(c14Xml.text(), signatureBuilder.canonicalizationMethod.text(), withComments, withProperties, signatureBuilder.signatureMethod.text(), keyInfo, transforms, sigBuff);

    signatureBuilder.signatureValue.set(sigBuff.text());

    // emit writes signatureBuilder.xmlBuffer after this method returns, so whatever init() leaves
    // there is the inserted element.
    signatureBuilder.init();
    applyRegion(80, 0);

    if (streamCursor != null) {
      streamCursor.setActive(found);
    }
  }


  /**
   * An end-of-file event has been received. Any buffered data should
   * be flushed.
   */
  @Override
  protected void finishWriting() {
    super.finishWriting();
    // The parent is flushed first, then the output writer.
    outputWriter.finishWriting();
  }


  /**
   * A span of text has been encountered. This may be a sequence of ignorable
   * whitespace, or content text, according to the value of the first argument.
   */
  @Override
  protected void handleText(int kind, String content) {
    outputWriter.handleText(kind, content);
  }
}
