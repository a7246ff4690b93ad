/*
 * Passes parsed events on to an output filter and injects stored key content at chosen paths.
 * keyContents and xpaths are parallel lists: the position of a matched path in xpaths selects the
 * content to write. insertEncryptedKeys joins the paths into one filter, runs the pending parse
 * and lets handleEvent write content as events arrive. Every event goes through writeEvent, which
 * can also buffer text for the debug log that processSources then flushes and clears.
 */
package GardeZa;

/*
* 把收集的EncryptedKey内容写入到EncryptedData相应位置
*/
class EncryptedKeyInserter extends NamespaceStack {
    private XmlFilterBase output;
    private StringList keyContents;//XML Encryption填充EncryptedKey的内容
    private StringList xpaths;//EncryptedKey位置路径列表
    private ByteBuffer2 log = new ByteBuffer2();

    public EncryptedKeyInserter()

    {
        super(null, new Object());
    }

    public void insertEncryptedKeys(XmlFilterBase filter,
                                    StringList keyContents, //XML Encryption填充EncryptedKey的内容
                                    StringList xpaths)//EncryptedKey位置路径列表
    {
        int i = 0;
        output = filter;
        this.keyContents = keyContents;
        this.xpaths = xpaths;
        ByteBuffer2 xpathBuffer = new ByteBuffer2();
        for (i = 0; i < this.xpaths.size(); i++) {
            if (xpathBuffer.length() > 0) {
                xpathBuffer.append(",");
            }
            xpathBuffer.append(this.xpaths.get(i));
        }
        // Example: the paths /a and /b become the single filter /a,/b.
        setFilters(xpathBuffer.get());
        setMode(2);
        log.clear();
        logInfo(format("Starting to insert EncryptedKeys. XPaths: {0}.", xpathBuffer.get()));
        fireProgress(0, 0);
        runPending();
        fireProgress(100, 0);
        logInfo("EncryptedData generated.");
        processSources();
    }

    private void processSources() {
        logDebug("Encrypted XML with encrypted keys:");
        logDebug(log.get());
        log.clear();
    }

    @Override
    protected void handleEvent(int minIndex, String entryId, String nsPrefix, String tableName, String populateFn) {
        // The byte length of entryId is counted before the base class handles the event, and key
        // content is written only after that handling.
        countBytes((long) ByteUtil2.toBytes(entryId).length, 0);
        super.handleEvent(minIndex, entryId, nsPrefix, tableName, populateFn);

        // When "/" is among the paths, only the root case runs, and the other paths are not
        // matched here.
        if (xpaths.indexOf("/") != -1) {
            if (minIndex == 2) {
                // depth() == 1 limits the root insertion to events at the first level.
                if (depth() == 1) {
                    String fullError = keyContents.get(xpaths.indexOf("/"));

                    logInfo(format("Inserting EncryptedKey at XPath \"/\", content: {0}.", fullError));
                    writeEvent(0, fullError);
                }
            }
        } else {
            if (minIndex == 2) {
                if (top().isEnabled() == true) {
                    int baseline = xpaths.indexOf(getText());
                    String fullError = keyContents.get(baseline);
                    logInfo(format("Inserting EncryptedKey at XPath \"{0}\", content: {1}.", getText(), fullError));
                    writeEvent(0, fullError);
                }
            }
        }
    }

    @Override
    protected void finishParsing() {
        super.finishParsing();
        // The output filter is finished only after this class's own parsing has ended.
        output.finishParsing();
    }


    @Override
    protected void writeEvent(int type, String value) {
        // Output is collected for the debug log only at logger level 3.
        if (getLogger() != null && getLogger().getLevel() == 3) {
            log.append(value);
        }
        output.writeEvent(type, value);
    }
}
