package GardeZa;

import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the global profile, a list of named values stored as the child elements of the root
 * element in PROFILE_FILE under the given folder (Operation3 reads use_native_java_caller,
 * platform and proxy_server from it). Names are compared without case.
 */
public class ValueMapper
{
    public static final String PROFILE_FILE = "WEB-INF/RSSBus.xml";

    private String filePath = null;

    public ValueMapper(String baseDir)
    {
        if (baseDir != null)
            filePath = StringUtil.combinePath(baseDir, PROFILE_FILE);
        else
            filePath = PROFILE_FILE;
    }

    /**
     * Loads the profile from the profile file. A missing or unreadable file gives an empty
     * profile.
     */
    public Hashtable loadProfile()
    {
        Hashtable profile = new Hashtable();
        try
        {
            if (filePath != null && new File(filePath).exists())
            {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filePath));
                NodeList children = doc.getDocumentElement().getChildNodes();
                for (int i = 0; i < children.getLength(); i++)
                {
                    Node child = children.item(i);
                    if (child.getNodeType() == Node.ELEMENT_NODE)
                        profile.put(child.getNodeName().toLowerCase(), child.getTextContent());
                }
            }
        }
        catch (Exception e)
        {
            // return what has been read so far
        }
        return profile;
    }

    /**
     * The value of the named entry of the profile, or null when it has none.
     */
    public String lookup(String name)
    {
        return (String) loadProfile().get(name.toLowerCase());
    }
}
