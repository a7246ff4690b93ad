/*
 * Reads and writes an XML Signature KeyInfo element, keeping its parts in public text buffers.
 * parseKeyInfo parses the given XML under rootPath and rejects PGPData. It copies the Id, KeyName,
 * RetrievalMethod attributes, X509Data and KeyValue into the buffers, collects each
 * X509Certificate, joins the transform URIs with commas, and can load the key data into a
 * CertificateRecord. writeKeyInfo emits cachedXml when it holds text and otherwise rebuilds the
 * element from the buffers. clearInput, which the constructor also runs, clears the key buffers,
 * the certificate list and cachedXml, and resets certificateLoaded.
 */
package LanneTro;

class XmlKeyInfo extends XmlAlgorithmMapper {
   public TextBuffer3 keyId = new TextBuffer3();
   public TextBuffer3 keyName = new TextBuffer3();
   public TextBuffer3 keyValue = new TextBuffer3();
   public TextBuffer3 x509Data = new TextBuffer3();
   public TextBuffer3 retrievalType = new TextBuffer3();
   public TextBuffer3 retrievalUri = new TextBuffer3();
   public TextBuffer3 transformList = new TextBuffer3();
   public TextBuffer3 cachedXml = new TextBuffer3();
   public TextBuffer3 extraXml = new TextBuffer3();
   public StringList2 certificates = new StringList2();
   /**
    * Set true only after parseKeyInfo hands key data to the certificate; a conversion failure, or
    * a missing key when one is required, sets it false.
    */
   public boolean certificateLoaded;

   public XmlKeyInfo() {
      this.clearInput();
   }

   @Override
   public void clearInput() {
      this.keyId.clear();
      this.keyName.clear();
      this.keyValue.clear();
      this.x509Data.clear();
      this.retrievalType.clear();
      this.retrievalUri.clear();
      this.transformList.clear();
      this.cachedXml.clear();
      this.certificates.clear();
      this.certificateLoaded = false;
   }

   public void parseKeyInfo(XmlTransformer transformer, XmlNode3 parser, String xml, String rootPath, CertificateRecord certificate, boolean requireKey) {
      this.notifyWarning("Parsing KeyInfo element:");
      this.notifyWarning(xml);
      // The DOM is built before parsing so the XPath checks below can run against the parsed tree.
      parser.setBuildDom(true);
      parser.parse(xml);
      // Every XPath is rootPath plus a fixed suffix; with rootPath "/Signature" this check is
      // "/Signature/KeyInfo/PGPData".
      boolean hasPgpData = parser.hasXPath(this.formatTwo("{0}{1}", rootPath, "/KeyInfo/PGPData"));
      if (hasPgpData) {
         throw new PgpException(602, "PGPData format is not supported.");
      } else {
         this.readAttribute(parser, this.formatTwo("{0}{1}", rootPath, "/KeyInfo"), "id", this.keyId);
         this.readNodePath(parser, this.formatTwo("{0}{1}", rootPath, "/KeyInfo/KeyName"), this.keyName);
         this.readAttribute(parser, this.formatTwo("{0}{1}", rootPath, "/KeyInfo/RetrievalMethod"), "URI", this.retrievalUri);
         this.readAttribute(parser, this.formatTwo("{0}{1}", rootPath, "/KeyInfo/RetrievalMethod"), "Type", this.retrievalType);
         this.readContents(parser, this.formatTwo("{0}{1}", rootPath, "/KeyInfo/X509Data"), this.x509Data);
         this.readContents(parser, this.formatTwo("{0}{1}", rootPath, "/KeyInfo/KeyValue"), this.keyValue);
         // x509Data is wrapped in an X509Data element here, so writeKeyInfo appends it without
         // adding a wrapper and the certificate loader receives the element form.
         if (this.x509Data.length() > 0) {
            this.x509Data.set(this.formatOne("<X509Data>{0}</X509Data>", this.x509Data.getText()));
         }

         // Cleared first so a second parse does not keep certificates from the first.
         this.certificates.clear();
         if (parser.hasXPath(this.formatTwo("{0}{1}", rootPath, "/KeyInfo/X509Data/X509Certificate"))) {
            // XPath positions count from 1: the loop reads ".../X509Certificate[1]", then "[2]"
            // and so on, and stops at the first index that is missing.
            for(int index = 1; parser.hasXPath(this.formatThree("{0}{1}[{2}]", rootPath, "/KeyInfo/X509Data/X509Certificate", index)); ++index) {
               String certificatePath = this.formatThree("{0}{1}[{2}]", rootPath, "/KeyInfo/X509Data/X509Certificate", index);
               parser.checkXPath(certificatePath);
               this.certificates.add(parser.getNodePath());
            }
         }

         // -1 marks an absent Transforms element, so the loop below does not run; otherwise the
         // child count of Transforms sets the number of passes.
         int transformCount = -1;
         if (parser.hasXPath(this.formatTwo("{0}{1}", rootPath, "/KeyInfo/RetrievalMethod/Transforms"))) {
            parser.checkXPath(this.formatTwo("{0}{1}", rootPath, "/KeyInfo/RetrievalMethod/Transforms"));
            transformCount = parser.getChildCount();
         }

         TextBuffer3 transformPath = new TextBuffer3();
         transformPath.set(this.formatTwo("{0}{1}", rootPath, "/KeyInfo/RetrievalMethod/Transforms"));
         int baseLength = transformPath.length();

         for(int i = 0; i < transformCount; ++i) {
            // The path is cut back to its base on each pass so indices do not pile up; the first
            // pass selects ".../Transforms/[1]".
            transformPath.setLength(baseLength);
            transformPath.append(formatInt("/[{0}]", i + 1));
            parser.checkXPath(transformPath.getText());
            String algorithm = parser.getAttributeValue("Algorithm");
            TextBuffer3 transformUri = new TextBuffer3();
            this.transformNameToUri(algorithm, transformUri);
            // A comma goes only between entries, so two transforms give "uri1,uri2", the form that
            // writeKeyInfo later splits on commas.
            if (this.transformList.length() > 0) {
               this.transformList.append(",");
            }

            this.transformList.append(transformUri.getText());
         }

         if (certificate != null) {
            // X509Data is preferred when both it and KeyValue are present, and the chosen text is
            // turned into bytes with ByteUtils.toBytes before it is set on the certificate.
            if (this.x509Data.length() > 0 || this.keyValue.length() > 0) {
               TextBuffer3 keyData = new TextBuffer3();
               if (this.x509Data.length() > 0) {
                  keyData.append(this.x509Data.getText());
               } else {
                  keyData.append(this.keyValue.getText());
               }

               try {
                  byte[] encoded = ByteUtils.toBytes(keyData.getText());
                  certificate.setEncoded(encoded);
                  certificate.setStoreType(17);
                  certificate.setSubject("*");
               } catch (Exception e) {
                  // A conversion failure is logged only when a transformer is given, and parsing
                  // stops here with certificateLoaded false.
                  if (transformer != null) {
                     transformer.logEvent(611, "Failed to parse certificate: " + PgpException.messageOf(e));
                  }

                  this.certificateLoaded = false;
                  return;
               }

               this.certificateLoaded = true;
            } else if (requireKey) {
               if (transformer != null) {
                  transformer.logEvent(611, "Failed to parse certificate: KeyInfo does not contain X509Data or KeyValue.");
               }

               this.certificateLoaded = false;
            }
         }

      }
   }

   public void writeKeyInfo(TextBuffer3 output, boolean clearCache) {
      // previously cached XML is written as-is
      if (this.cachedXml.length() > 0) {
         output.appendBuffer(this.cachedXml);
         // Clearing the cache makes the next call rebuild the element from the buffers.
         if (clearCache) {
            this.cachedXml.clear();
         }

      } else {
         TextBuffer3 header = new TextBuffer3();
         TextBuffer3 footer = new TextBuffer3();
         TextBuffer3 body = new TextBuffer3();
         // With an Id, the opening tag is written into body; otherwise it goes into header.
         // Because output is written only when body has text, a KeyInfo with no Id and no children
         // produces nothing, while one with an Id is always written.
         if (this.keyId.length() > 0) {
            body.append(this.formatTwo("<KeyInfo xmlns=\"{0}\" Id=\"{1}\">", "http://www.w3.org/2000/09/xmldsig#", this.keyId.getText()));
         } else {
            header.append(this.formatOne("<KeyInfo xmlns=\"{0}\">", "http://www.w3.org/2000/09/xmldsig#"));
         }

         // Children follow in the order KeyName, KeyValue, RetrievalMethod, X509Data, then
         // extraXml, and each is written only when its buffer has text.
         if (this.keyName.length() > 0) {
            body.append(this.formatOne("<KeyName>{0}</KeyName>", this.keyName.getText()));
         }

         if (this.keyValue.length() > 0) {
            body.append(this.formatOne("<KeyValue>{0}</KeyValue>", this.keyValue.getText()));
         }

         // RetrievalMethod is written when any of its URI, Type or transforms is set; it gets a
         // child Transforms element only when there is a transform list, and is self-closed with
         // "/>" otherwise.
         if (this.retrievalUri.length() > 0 || this.retrievalType.length() > 0 || this.transformList.length() > 0) {
            body.append("<RetrievalMethod");
            if (this.retrievalUri.length() > 0) {
               body.append(this.formatOne(" URI=\"{0}\"", this.retrievalUri.getText()));
            }

            if (this.retrievalType.length() > 0) {
               body.append(this.formatOne(" Type=\"{0}\"", this.retrievalType.getText()));
            }

            if (this.transformList.length() > 0) {
               body.append(">");
               StringList2 transforms = new StringList2();
               // The comma-joined list from parsing is split back into entries, and each entry
               // passes through transformNameToUri before it is written as a Transform element.
               this.splitTokens(this.transformList.getText(), ",", transforms);
               if (transforms.size() > 0) {
                  body.append("<Transforms>");

                  for(int i = 0; i < transforms.size(); ++i) {
                     TextBuffer3 transformUri = new TextBuffer3();
                     this.transformNameToUri(transforms.get(i), transformUri);
                     body.append(this.formatOne("<Transform Algorithm=\"{0}\"></Transform>", transformUri.getText()));
                  }

                  body.append("</Transforms>");
               }

               body.append("</RetrievalMethod>");
            } else {
               body.append("/>");
            }
         }

         if (this.x509Data.length() > 0) {
            body.append(this.x509Data.getText());
         }

         if (this.extraXml.length() > 0) {
            body.append(this.extraXml.getText());
         }

         footer.append("</KeyInfo>");
         if (body.length() > 0) {
            output.append(header.getText());
            output.append(body.getText());
            output.append(footer.getText());
         }

      }
   }
}
