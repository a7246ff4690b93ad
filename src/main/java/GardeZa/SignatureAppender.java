/*
 * Passes parsed XML events through to an XmlSerializer, and at the first start element that
 * matches the signature XPath it computes an XML signature and writes it into the output.
 * appendSignature stores its inputs, sets the XPath filter and mode 2, and drives the parse with
 * runPending. handleEvent decides where the signature goes, and appendSignatureElement computes
 * the signature value through XmlSignatureCalculator and stores it in the signature document.
 * Every event written goes to the handler.
 */
package GardeZa;

class SignatureAppender extends NamespaceStack {
   private XmlSerializer handler;
   private XmlSignatureParser signature;
   private ByteBuffer2 xpathBuffer = new ByteBuffer2();
   private CertificateWrapper options;
   private ByteBuffer2 transformParams = new ByteBuffer2();
   /**
    * Set once the signature is written. It stops a second placement and tells appendSignature
    * whether the XPath was found.
    */
   private boolean signatureAdded = false;
   private int insertPosition;
   private boolean prefixed = false;
   private boolean includeHeader = true;

   public SignatureAppender() {
      super(null, new Object());
      this.transformParams.clear();
      this.insertPosition = 0;
   }

   public void appendSignature(XmlSerializer dataHandler, String xpathValue, int position, boolean prefixedRaw, boolean includeHeaderRaw, XmlSignatureParser signatureDoc, CertificateWrapper optionSet, ByteBuffer2 transformArgs) {
      this.handler = dataHandler;
      this.options = optionSet;
      this.signature = signatureDoc;
      // Cleared on each call, so an instance can sign again after an earlier success.
      this.signatureAdded = false;
      this.insertPosition = position;
      this.prefixed = prefixedRaw;
      this.includeHeader = includeHeaderRaw;
      this.transformParams.set(transformArgs.getBytes(), transformArgs.length());
      this.setFilters(xpathValue);
      this.setMode(2);
      this.xpathBuffer.setContent(xpathValue);
      this.logInfo("Starting to append Signature XML element.");
      this.logDebug(this.formatWithArg("XPath: {0}", xpathValue));
      // Progress runs 0 before the parse and 100 after it, with 40 and 80 reported inside
      // appendSignatureElement.
      this.reportProgress(0, 0);
      this.runPending();
      this.reportProgress(100, 0);
      this.logInfo("Append of Signature XML element done.");
      // Still false when no start element matched during the whole parse.
      if (!this.signatureAdded) {
         throw new CodedException2(608, "Invalid SignatureXPath value.");
      }
   }

   @Override
   protected void handleEvent(int token, String prefixRaw, String localName, String uri, String value) {
      // Every event adds the byte length of prefixRaw to progress, whether or not it matches.
      this.addProgressBytes((long)ByteUtil2.toBytes(prefixRaw).length, 0);
      if (!this.signatureAdded) {
         // An XPath other than empty or "/" relies on the filter's enabled flag on the top of the
         // stack to pick the matching element.
         if (this.xpathBuffer.length() != 0 && !this.xpathBuffer.contentEquals("/")) {
            if (token == 2 && this.top().isEnabled()) {
               this.signatureAdded = true;
               this.logDebug("XPath found, appending signature element.");
               this.appendSignatureElement();
               this.logDebug(this.formatWithArg("Signature element: {0}", this.signature.signatureDocument.serialize()));
               // Position 0 writes the signature before the matched element. Position 1 writes it
               // after the element's start tag, as its first child. Any other position writes
               // only the element and leaves the signature unmarked, so the call fails.
               if (this.insertPosition == 0) {
                  this.writeEvent(0, this.signature.signatureDocument.serialize());
                  super.handleEvent(token, prefixRaw, localName, uri, value);
               } else if (this.insertPosition == 1) {
                  super.handleEvent(token, prefixRaw, localName, uri, value);
                  this.writeEvent(0, this.signature.signatureDocument.serialize());
               } else {
                  this.signatureAdded = false;
                  super.handleEvent(token, prefixRaw, localName, uri, value);
               }
               // Returning here keeps the event from being passed to the superclass a second time.
               return;
            }
         } else if (token == 2 && this.depth() == 1) {
            // Empty or root XPath: the signature goes in as the first child of the root element.
            this.signatureAdded = true;
            this.logDebug("XPath found, appending signature element.");
            this.appendSignatureElement();
            this.logDebug(this.formatWithArg("Signature element: {0}", this.signature.signatureDocument.serialize()));
            this.writeEvent(0, this.signature.signatureDocument.serialize());
         }
      }

      // All other events, including every event after placement, go through unchanged.
      super.handleEvent(token, prefixRaw, localName, uri, value);
   }

   private void appendSignatureElement() {
      StringList currentAttributeKeys = new StringList();
      ByteBuffer2 headerBuffer = new ByteBuffer2();
      AttributeTable nsAttrs = this.top();
      this.reportProgress(40, 0);
      this.applyAll(currentAttributeKeys);
      nsAttrs.copyKeysTo(currentAttributeKeys);
      // When attributes are in scope, the calculator gets the signature inside a doc element that
      // declares each collected key with its looked-up value. With none, it gets the serialized
      // signature alone.
      if (currentAttributeKeys.size() > 0) {
         headerBuffer.append("<doc ");

         for(int i = 0; i < currentAttributeKeys.size(); ++i) {
            String key = currentAttributeKeys.get(i);
            headerBuffer.append(this.formatWithArgs("{0}=\"{1}\" ", key, this.lookup(key, true)));
         }

         headerBuffer.append(">");
         headerBuffer.append(this.signature.signatureDocument.serialize());
         headerBuffer.append("</doc>");
      } else {
         headerBuffer.append(this.signature.signatureDocument.serialize());
      }

      ByteBuffer2 signatureData = new ByteBuffer2();
      XmlSignatureCalculator verifier = new XmlSignatureCalculator();
      ChannelState chan = this.getChannel();
      boolean fullState = false;
      if (chan != null) {
         // The channel's full flag is saved and cleared while the calculator uses the channel,
         // then restored afterwards.
         fullState = chan.isFull();
         chan.setFull(false);
      }

      verifier.setChannel(chan);
      verifier.calculateSignature(headerBuffer.getContent(), this.signature.canonicalizationMethod.getContent(), this.prefixed, this.includeHeader, this.signature.signatureMethod.getContent(), this.options, this.transformParams, signatureData);
      this.signature.signatureValue.setContent(signatureData.getContent());
      // The computed value is stored and the document re-serialized before handleEvent serializes
      // it for output, so the written element carries the value.
      this.signature.serialize();
      this.reportProgress(80, 0);
      if (chan != null) {
         chan.setFull(fullState);
      }

   }

   @Override
   protected void finishParsing() {
      // Finishing is passed on to the handler after this stack finishes its own.
      super.finishParsing();
      this.handler.finishParsing();
   }

   @Override
   protected void writeEvent(int type, String value) {
      this.handler.writeEvent(type, value);
   }
}
