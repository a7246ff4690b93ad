package GardeZa;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an updategram: each <sync> opens an ItemList, <before> and <after> add or fill an item,
 * and their table elements carry the column values, as attributes or as child elements. Values
 * under <before> become key values and values under <after> set values.
 */
class UpdategramParser extends DefaultHandler
{
    private static final int STATE_IDLE = 0;
    private static final int STATE_BEFORE = 1;
    private static final int STATE_AFTER = 2;
    private static final int STATE_DATA = 3;
    private static final int STATE_SYNC = 4;
    private static final String UPSERT_FLAG = "isupsert";

    private String source;
    private int state = STATE_IDLE;
    private String currentName = "";
    private StringBuilder currentValue = new StringBuilder();
    private List<ItemList> syncs = new ArrayList<ItemList>();
    private List<StringPair> rows;
    private ItemList currentSync = null;
    private Locator locator;
    private Exception error;

    /**
     * @param source the updategram text
     */
    public UpdategramParser(String source)
    {
        this.source = source;
    }

    /**
     * Parses the updategram and returns its sync blocks; the first error met is thrown here.
     */
    public ItemList[] getSyncs() throws Exception
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Namespace declarations are then not reported as attributes, so they never become values.
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new InputSource(new StringReader(source)), this);
        if (error != null)
            throw error;
        return syncs.toArray(new ItemList[0]);
    }

    @Override
    public void setDocumentLocator(Locator locator)
    {
        this.locator = locator;
    }

    private String position()
    {
        return locator == null ? "" : " Error Position: (" + locator.getLineNumber() + "," + locator.getColumnNumber() + ").";
    }

    // Namespace prefixes are dropped, so "x:after" is handled as "after".
    private static String localName(String qName)
    {
        int pos = qName.indexOf(':');
        return pos > -1 ? qName.substring(pos + 1) : qName;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        if (error != null)
            return;

        String tag = localName(qName);
        currentValue.setLength(0);

        if (tag.equalsIgnoreCase("after"))
        {
            // An <after> with no preceding <before> starts its own item; one after <before> fills
            // the same item.
            if (currentSync.current == null)
                currentSync.current = currentSync.addItem();
            state = STATE_AFTER;

            // Once any isupsert attribute is true the flag stays set.
            if (!currentSync.current.upsert)
            {
                for (int i = 0; i < attributes.getLength(); i++)
                {
                    if (StringUtil.equalsIgnoreCase(attributes.getQName(i), UPSERT_FLAG)
                        && StringUtil.toBoolean(StringUtil.normalize(attributes.getValue(i)), false))
                    {
                        currentSync.current.upsert = true;
                        break;
                    }
                }
            }
        }
        else if (tag.equalsIgnoreCase("before"))
        {
            currentSync.current = currentSync.addItem();
            state = STATE_BEFORE;
        }
        else if (tag.equalsIgnoreCase("sync"))
        {
            currentSync = new ItemList();
            syncs.add(currentSync);
            state = STATE_SYNC;
        }
        else if (state == STATE_AFTER || state == STATE_BEFORE)
        {
            if (currentSync.current == null)
            {
                error = new Exception("The <before> and <after> blocks must be contained in <sync> blocks. More than one set of <before> and <after> blocks must appear in pairs." + position());
                return;
            }

            SqlStatementBuilder item = currentSync.current;
            // The first table element names the item; later ones must match it without case.
            if (item.tableName.length() == 0)
            {
                item.tableName = tag;
            }
            else if (!item.tableName.equalsIgnoreCase(tag))
            {
                error = new Exception("The table name does not match. Expected: [" + item.tableName + "]." + position());
            }

            rows = state == STATE_AFTER ? item.values : item.keyValues;
            for (int i = 0; i < attributes.getLength(); i++)
            {
                rows.add(new StringPair(attributes.getQName(i), StringUtil.normalize(attributes.getValue(i))));
            }
            state = STATE_DATA;
        }
        else if (state == STATE_DATA)
        {
            // In data state a child element names the value whose text follows.
            currentName = tag;
        }
        else if (state != STATE_IDLE)
        {
            error = new Exception("Unexpected element encountered: [" + qName + "]");
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        if (state == STATE_DATA)
            currentValue.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
        if (error != null)
            return;

        String tag = localName(qName);

        // Closing a value element stores its text as a name/value pair.
        if (state == STATE_DATA && tag.equalsIgnoreCase(currentName))
        {
            if (rows != null)
                rows.add(new StringPair(currentName, StringUtil.normalize(currentValue.toString())));
        }
        else if (tag.equalsIgnoreCase("after"))
        {
            // The next <after> then starts a new item instead of filling this one.
            if (currentSync != null)
                currentSync.current = null;
            state = STATE_AFTER;
        }
        else if (tag.equalsIgnoreCase("before"))
        {
            state = STATE_BEFORE;
        }
        else if (tag.equalsIgnoreCase("sync"))
        {
            currentSync = null;
            rows = null;
            state = STATE_IDLE;
        }
    }
}
