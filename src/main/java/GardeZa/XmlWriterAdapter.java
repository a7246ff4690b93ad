/*
 * Adapts XmlWriter2 for callers that do not handle its checked ProtocolException: each method
 * forwards to one writer and rethrows that exception as the unchecked DriverRuntimeException. The
 * adapter passes itself as both of the writer's constructor arguments, and onMessage relays the
 * writer's messages to an optional MessageListener3. The writer starts with CRLF line breaks, tab
 * indentation, an empty file path and auto flush off, all changeable later through the setters.
 */
package GardeZa;

import java.io.OutputStream;

public class XmlWriterAdapter implements MessageListener2 {
    /**
     * Assigned only in the constructor; every forwarding method depends on it.
     */
    private XmlWriter2 writer = null;
    /**
     * May be null, in which case messages are dropped.
     */
    private MessageListener3 listener = null;

    public XmlWriterAdapter() {
        this(null);
    }

    public XmlWriterAdapter(MessageListener3 aListener) {
        this.listener = aListener;

        try {
            this.writer = new XmlWriter2(this, this);
            // The initializing flag is raised while the defaults below are applied and lowered
            // after the try.
            this.writer.initializing = true;
            this.writer.setAutoFlush(false);
            this.writer.setNewLine("\r\n");
            this.writer.setIndent("\t");
            this.writer.setFilePath("");
        } catch (ProtocolException ex) {
        }

        // Runs after the try even when a setter threw; that ProtocolException is ignored, and the
        // defaults after the failing setter stay unapplied.
        this.writer.initializing = false;
    }

    /**
     * A new listener receives every message the writer sends from then on.
     */
    public void setListener(MessageListener3 aListener) {
        this.listener = aListener;
    }

    public String getNewLine() {
        return this.writer.getNewLine();
    }

    /**
     * Like each setter and write method below, turns a ProtocolException into
     * DriverRuntimeException so callers see an unchecked failure.
     */
    public void setNewLine(String aValue) {
        try {
            this.writer.setNewLine(aValue);
        } catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public String getIndent() {
        return this.writer.getIndent();
    }

    public void setIndent(String aValue) {
        try {
            this.writer.setIndent(aValue);
        } catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }


    /**
     * Needs no try block because the writer's toByteArray throws no checked ProtocolException; the
     * same holds for the getters.
     */
    public byte[] toByteArray() {
        return this.writer.toByteArray();
    }

    public String getFilePath() {
        return this.writer.getFilePath();
    }

    public void setFilePath(String aValue) {
        try {
            this.writer.setFilePath(aValue);
        } catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public void endDocument() {
        try {
            this.writer.endDocument();
        } catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public String resolveNamespace(String sPrefix) {
        try {
            return this.writer.resolveNamespace(sPrefix);
        } catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public void writeEndElement() {
        try {
            this.writer.writeEndElement();
        } catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public void reset() {
        try {
            this.writer.reset();
        } catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public void setOutputStream(OutputStream aStream) {
        try {
            this.writer.setOutputStream(aStream);
        } catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public void writeStartElement(String aLocalName, String aNamespace) {
        try {
            this.writer.writeStartElement(aLocalName, aNamespace);
        } catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public void writeAttribute(String aLocalName, String aNamespace,
                               String aValue) {
        try {
            this.writer.writeAttribute(aLocalName, aNamespace, aValue);
        } catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public void writeCData(String aText) {
        try {
            this.writer.writeCData(aText);
        } catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public void writeComment(String aText) {
        try {
            this.writer.writeComment(aText);
        } catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    /**
     * Argument order differs here: writeElement takes the value before the namespace, while
     * writeAttribute takes it after.
     */
    public void writeElement(String aLocalName, String aValue,
                             String aNamespace) {
        try {
            this.writer.writeElement(aLocalName, aValue, aNamespace);
        } catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public void writeRaw(String aXml) {
        try {
            this.writer.writeRaw(aXml);
        } catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public void writeText(String aText) {
        try {
            this.writer.writeText(aText);
        } catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    public void writeXmlDeclaration(String aEncoding, boolean aStandalone,
                                    boolean aVersion10) {
        try {
            this.writer.writeXmlDeclaration(aEncoding, aStandalone, aVersion10);
        } catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    /**
     * The only forwarder that checks writer for null, returning quietly when there is none.
     */
    public void flush() {
        try {
            if (this.writer != null) {
                this.writer.flush();
            }
        } catch (ProtocolException ex) {
            throw new DriverRuntimeException(ex);
        }
    }

    /**
     * Receives messages from the writer as its listener and relays them unchanged when a listener
     * is set.
     */
    public void onMessage(int n, String s) {
        if (listener != null) {
            listener.onMessage(n, s);
        }
    }

}
