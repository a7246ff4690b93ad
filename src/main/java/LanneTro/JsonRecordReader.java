package LanneTro;

import java.util.ArrayList;

/**
 * Reads a JSON document into rows, as XmlRecordReader does with XML: the root is the element
 * "json", each member an element of its name, and each item of an array a repeat of the array's
 * name, so "/json/entries" is the path of every item of the array "entries". The items of an
 * array inside a row are values of one field (e.g. "tags"), not fields numbered by position.
 */
public class JsonRecordReader extends XmlRecordReader implements JsonStreamListener
{
    private JsonReader reader;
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

    public JsonRecordReader(TokenStore context) throws FunctionException
    {
        super(context);
        keepIndexes = false;
    }

    /**
     * Reads the JSON text itself; a syntax error is kept and thrown when parsing ends.
     */
    @Override
    protected void readDocument(String json) throws Exception
    {
        reader = new JsonReader(this);
        reader.addOption("FireEventsOnBrackets=True");
        reader.setInput(json);
        frames.clear();
        reader.start();
    }

    public void onStartElement(String name)
    {
        if (name.equals("["))
        {
            // An array stands for no element of its own; its items take the name it is the value of.
            frames.add(new Frame(top().name, true, false));
        }
        else if (name.equals("{"))
        {
            Frame top = top();
            if (top.array)
            {
                startElement(top.name);
                frames.add(new Frame(top.name, false, true));
            }
            else
            {
                startValue(top);
                frames.add(new Frame(top.name, false, false));
            }
        }
        else
        {
            // The root or a member: started when its value turns out not to be an array.
            frames.add(new Frame(name, false, false));
        }
    }

    public void onEndElement(String name)
    {
        Frame top = top();
        if (top.array && !name.equals("]"))
        {
            // A scalar item, ended by its index.
            endElement(top.name);
            return;
        }
        frames.remove(frames.size() - 1);
        if (top.started)
            endElement(top.name);
    }

    public void onValue(String value)
    {
        Frame top = top();
        if (top.array)
            startElement(top.name);
        else
            startValue(top);
        // A null is an element without text; a string loses its quotes and escapes.
        if (reader.getState() != JsonReader.TOKEN_NULL)
            characters(value.startsWith("\"") ? StringUtil.unescape(value.substring(1, value.length() - 1)) : value);
    }

    public void onError(int state, String message)
    {
        if (pendingError == null)
            pendingError = new FunctionException("JsonRecordReader", message);
    }

    public void onComment(String rawJson) { }

    public void onWhitespace(String rawJson) { }

    private Frame top()
    {
        return frames.get(frames.size() - 1);
    }

    private void startValue(Frame frame)
    {
        if (!frame.started)
        {
            frame.started = true;
            startElement(frame.name);
        }
    }
}
