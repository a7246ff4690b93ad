/*
 * Collects the full text of each xmlenc EncryptedData and EncryptedKey element from the events
 * passed to handleEvent, which also reports each value's byte length as progress.
 * collectAttributes resets the buffers and flags, calls runPending, then copies what was gathered
 * into the caller's lists and logs it. A key nested inside encrypted data is recorded on its own
 * and also kept within the data's text.
 */
package GardeZa;

class EncryptionElementFinder extends NamespaceStack {
  private StringList encryptedDataRefs = new StringList();
  private StringList encryptedKeyRefs = new StringList();
  private ByteBuffer2 dataBuffer = new ByteBuffer2();
  private ByteBuffer2 keyBuffer = new ByteBuffer2();
  private boolean inEncryptedData;
  private boolean inEncryptedKey;
  private boolean cipherValueSeen;

  public EncryptionElementFinder() {
    super(null, new Object());
  }

  public void collectAttributes(StringList encryptedData, StringList encryptedKeys) {
    log("Finding all <EncryptedData> and <EncryptedKey> elements.");

    dataBuffer.clear();
    keyBuffer.clear();
    encryptedDataRefs.clear();
    encryptedKeyRefs.clear();

    inEncryptedData = false;
    inEncryptedKey = false;
    cipherValueSeen = false;

    encryptedData.clear();
    encryptedKeys.clear();
    setProgress(0, 0);
    runPending();
    setProgress(100, 0);

    log(format("Found {0} <EncryptedData> elements.", encryptedDataRefs.size()));
    for (int i = 0; i < encryptedDataRefs.size(); i++) {
      encryptedData.add(encryptedDataRefs.get(i));
      log(format("Encrypted Data {0}:", i));
      log(encryptedDataRefs.get(i));
    }

    log(format("Found {0} <EncryptedKey> elements.", encryptedKeyRefs.size()));

    for (int i = 0; i < encryptedKeyRefs.size(); i++) {
      encryptedKeys.add(encryptedKeyRefs.get(i));
      log(format("Encrypted Key {0}:", i));
      log(encryptedKeyRefs.get(i));
    }

    log("Finished finding all <EncryptedData> and <EncryptedKey> elements.");

  }

  @Override
  protected void handleEvent(int eventType, String value, String nodeName, String namespace, String qName) {
    // Every event, matched or not, counts its value's byte length toward progress before any
    // filtering.
    int length = ByteArrays3.toBytes(value).length;
    addProcessedBytes(length, 0);

    // Event 2 closes an element, event 1 opens one.
    if (eventType == 2) {
      // On close, the closing text completes the buffer, which is stored and then cleared, so
      // consecutive elements never share text.
      if (matchesNamespace(namespace, "EncryptedData", "http://www.w3.org/2001/04/xmlenc#")) {
        inEncryptedData = false;
        dataBuffer.append(value);
        encryptedDataRefs.add(dataBuffer.getText());
        dataBuffer.clear();
        return;
      }

      if (matchesNamespace(namespace, "EncryptedKey", "http://www.w3.org/2001/04/xmlenc#")) {
        inEncryptedKey = false;
        keyBuffer.append(value);
        encryptedKeyRefs.add(keyBuffer.getText());
        keyBuffer.clear();

        // A closing key tag inside encrypted data also goes into the data buffer, keeping the
        // nested key in the data text.
        if (inEncryptedData) {
          dataBuffer.append(value);
        }

        return;
      }

    }

    if (eventType == 1) {
      boolean isEncryptedData = matchesNamespace(namespace, "EncryptedData", "http://www.w3.org/2001/04/xmlenc#");

      boolean isEncryptedKey = matchesNamespace(namespace, "EncryptedKey", "http://www.w3.org/2001/04/xmlenc#");

      // Opening tags start capture, and a nested key's opening tag is added to both buffers.
      // Either tag returns early, so the generic append below does not add it a second time.
      if (isEncryptedData) {
        inEncryptedData = true;
        dataBuffer.append(value);
      }

      if (isEncryptedKey) {
        inEncryptedKey = true;
        keyBuffer.append(value);

        if (inEncryptedData) {
          dataBuffer.append(value);
        }
      }

      if ((isEncryptedData) || (isEncryptedKey)) {
        return;
      }

    }
    AttributeTable top = top();
    String containerURI = top == null ? "" : top.getDescription();
    // The text of a <CipherValue> directly inside <EncryptedData> is left out of the data buffer.
    boolean isCipherValue = (inEncryptedData) && (!inEncryptedKey) && (eventType == 0) && (matchesNamespace(containerURI, "CipherValue", "http://www.w3.org/2001/04/xmlenc#"));

    // Because isCipherValue requires being outside a key, cipher text inside a key nested in data
    // is still kept in both buffers.
    if ((inEncryptedData) && (!isCipherValue))
      dataBuffer.append(value);
    if (inEncryptedKey)
      keyBuffer.append(value);
  }
}
