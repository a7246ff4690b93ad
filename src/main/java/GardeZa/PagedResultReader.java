package GardeZa;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads a JSON document into records: the record reader with its format set to JSON. The JSON
 * text (given to parse or process, or fed as the bytes of a reply) is read as the elements the
 * record reader takes from XML: the root is "json", each member an element of its name, and each
 * item of an array a repeat of the array's name, so "/json/entries" is the path of every item of
 * the array "entries".
 */
public class PagedResultReader extends XmlRecordReader implements JsonStreamListener
{
    private JsonStreamParser parser;
    private boolean validating = false;
    // The bytes of the reply received so far; finish reads them.
    private byte[] received;
    // The open JSON values, the root first.
    private ArrayList<Frame> frames = new ArrayList<Frame>();

    /** An open JSON value: the element it stands for, and whether that element was started. */
    private static class Frame
    {
        final String name;
        // An array's items are repeats of its name.
        final boolean array;
        boolean started;

        Frame(String name, boolean array, boolean started)
        {
            this.name = name;
            this.array = array;
            this.started = started;
        }
    }

    public PagedResultReader(TableAccessor context) throws ApiException2
    {
        super(context);
        setFormat(jsonFormat);
        // The items of an array are values of one field (e.g. "context_info_errors_message"
        // read by index), not fields numbered by their position.
        setKeepFullPath(false);
    }

    /**
     * Parses the JSON text into rows under the root path (e.g. "/json/entries") and delivers them.
     */
    public void process(String json, String rootPath) throws ApiException2
    {
        parse(json, rootPath);
    }

    /**
     * Sets the element map (path to field name), the path of the rows and whether unmapped values
     * keep their default names, before the reply is fed.
     */
    public void setElementMap(Hashtable elementMap, String rootPath, boolean useDefaults) throws ApiException2
    {
        configure(elementMap, rootPath, useDefaults);
    }

    /** Paths whose whole JSON value is kept as the text of one field, by path. */
    public void setAggregates(Hashtable aggregates)
    {
        setRepeatNames(aggregates);
    }

    public void setHandler(RecordChannel handler)
    {
        setListener(handler);
    }

    public void setOperation(Operation operation)
    {
        setListener(operation);
    }

    /** Rows are put into the item as its own indexed values (flattened) rather than as a child item. */
    public void setEnabled(boolean enabled)
    {
        setFlatten(enabled);
    }

    /** Whether text after the JSON value is refused; kept for the parser of the next document. */
    public void setValidating(boolean validating)
    {
        this.validating = validating;
    }

    /** The rows read so far. */
    public Vector getRows()
    {
        return rows;
    }

    /**
     * Takes the bytes of the reply received so far (each call hands the whole reply up to now);
     * finish reads them.
     */
    public void feed(byte[] data) throws ApiException2
    {
        received = data;
    }

    /** Reads the reply fed, if any, then delivers the rows. */
    @Override
    public void finish() throws ApiException2
    {
        if (received != null) {
            // JSON text is UTF-8 (RFC 8259).
            String json = new String(received, StandardCharsets.UTF_8);
            received = null;
            readDocument(json);
        }
        super.finish();
    }

    /**
     * Reads the JSON text itself (not a file or URL); a syntax error is kept and thrown by finish.
     */
    @Override
    public void readDocument(String json) throws ApiException2
    {
        parser = new JsonStreamParser(this);
        parser.setBuildDom(false);
        parser.config("CacheContent=False");
        parser.config("FireEventsOnBrackets=True");
        parser.setStrict(validating);
        parser.setInput(json);
        frames.clear();
        try {
            parser.parse();
        }
        catch (ApiException ex) {
            if (error == null) {
                error = ex;
            }
        }
    }

    @Override
    public void onStartElement(String name)
    {
        if (name.equals("[")) {
            // An array stands for no element of its own; its items take the name it is the value of.
            frames.add(new Frame(top().name, true, false));
        }
        else if (name.equals("{")) {
            Frame top = top();
            if (top.array) {
                startElement(top.name);
                frames.add(new Frame(top.name, false, true));
            }
            else {
                startValue(top);
                frames.add(new Frame(top.name, false, false));
            }
        }
        else {
            // The root or a member: started when its value turns out not to be an array.
            frames.add(new Frame(name, false, false));
        }
    }

    @Override
    public void onEndElement(String name)
    {
        Frame top = top();
        if (top.array && !name.equals("]")) {
            // A scalar item, ended by its index.
            endElement(top.name);
            return;
        }
        frames.remove(frames.size() - 1);
        if (top.started) {
            endElement(top.name);
        }
    }

    @Override
    public void onCharacters(String value)
    {
        Frame top = top();
        if (top.array) {
            startElement(top.name);
        }
        else {
            startValue(top);
        }
        // A null is an element without text; a string loses its quotes and escapes.
        if (parser.getTokenType() != JsonStreamParser.TOKEN_NULL) {
            info(StringUtil.unescape(JsonStreamBase.convertValue(value)));
        }
    }

    @Override
    public void onError(int errorNo, String errorText)
    {
    }

    @Override
    public void onComment(String value)
    {
    }

    @Override
    public void onMeta(String value)
    {
    }

    private Frame top()
    {
        return frames.get(frames.size() - 1);
    }

    private void startValue(Frame frame)
    {
        if (!frame.started) {
            frame.started = true;
            startElement(frame.name);
        }
    }

    private void startElement(String name)
    {
        certificateChecked("", name, name, false);
    }

    private void endElement(String name)
    {
        certificateEvent("", name, name, false);
    }
}
