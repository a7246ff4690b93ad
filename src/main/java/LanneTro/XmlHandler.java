package LanneTro;

import java.util.Vector;

/**
 * Streams an XML document through a PropertyList parser and tracks the path of the open elements.
 * While the current element is the one the path names (the whole document when no path is set),
 * parsing is true; the attributes and text of the current element are kept for subclasses.
 */
class XmlHandler implements EventSink5 {

    /**
     * The attributes of the element just started, by position.
     */
    static class Attributes {
        private Vector list;

        Attributes(Vector list) {
            this.list = (list == null) ? new Vector() : (Vector) list.clone();
        }

        public int getCount() {
            return list.size();
        }

        public String getName(int index) {
            return ((XmlAttribute) list.elementAt(index)).getName();
        }

        public String getValue(int index) {
            return ((XmlAttribute) list.elementAt(index)).getValue();
        }
    }

    protected boolean parsing = false;
    protected Attributes attributes = new Attributes(null);
    protected StringBuffer text = null;
    private String path = null;
    private StringBuilder currentPath = new StringBuilder();
    private PropertyList parser;

    public void setPath(String path) {
        this.path = path;
    }

    public void parse(String data) {
        this.currentPath.setLength(0);
        this.parsing = false;
        this.text = null;
        this.parser = new PropertyList(this, new Object());
        this.parser.parseText(data);
        this.parser.finish();
    }

    private boolean matchesPath() {
        return this.path == null || this.path.length() == 0 || this.currentPath.toString().equalsIgnoreCase(this.path);
    }

    public void startElement(String namespace, String localName, String qualifiedName, boolean empty) {
        this.currentPath.append('/').append(localName);
        this.parsing = matchesPath();
        this.attributes = new Attributes(this.parser.getCurrentAttributes());
        this.text = new StringBuffer();
    }

    public void endElement(String namespace, String localName, String qualifiedName, boolean empty) {
        int pos = this.currentPath.lastIndexOf("/");
        this.currentPath.setLength(pos < 0 ? 0 : pos);
        this.parsing = matchesPath() && this.currentPath.length() > 0;
        this.text = null;
    }

    @Override
    public void logRecordTo(String namespace, String localName, String qualifiedName, boolean empty) {
        startElement(namespace, localName, qualifiedName, empty);
    }

    @Override
    public void logRecord(String namespace, String localName, String qualifiedName, boolean empty) {
        endElement(namespace, localName, qualifiedName, empty);
    }

    @Override
    public void logTrace(String text) {
        if (this.text != null) {
            this.text.append(text);
        }
    }

    @Override
    public void logPair(String name, String content) {
        logTrace(content);
    }

    @Override
    public void writeAttributeValue(String prefix, String uri) {}

    @Override
    public void logInfo(String uri) {}

    @Override
    public void logWarn(String text) {}

    @Override
    public void logList(String name, String[] holder) {}

    @Override
    public void logFatal(String text) {}

    @Override
    public void logDebug(String text) {}

    @Override
    public void logError(String text) {}

    @Override
    public void logCoded(int code, String message) {}
}
