package LanneTro;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Reads and writes the global profile, a list of named values stored
 * in PROFILE_FILE.
 */
public class ProfileStore {
    /**
     * This is the location of the file on disk which holds the profile.
     */
    public static final String PROFILE_FILE = "WEB-INF/RSSBus.xml";

    /**
     * The root element that holds all profile elements.
     */
    public static final String ROOT_ELEMENT = "RSSBusGlobalProfile";

    /**
     * Written as the default namespace on the root element of saved files.
     */
    private static final String NAMESPACE = "http://www.vendor.example/ns?Profile/v2/";

    private String filePath = null;

    /**
     * Creates a profile handler for reading and writing to this
     * profile.
     */
    public ProfileStore(String baseDir)
    {
        // Prefer the path resolved by the current request context
        ComponentDescriptor rc = RequestContext2.get();

        // Path choice order: request context first, then baseDir, then PROFILE_FILE relative to
        // the working directory.
        if (rc != null) {
            filePath = rc.resolve("~/" + PROFILE_FILE);
        } else if (baseDir != null) {
            filePath = NameUtils.combinePath(baseDir, PROFILE_FILE);
        } else {
            filePath = PROFILE_FILE;
        }
    }

    /**
     * Handles a 'get', 'update', 'replace', or 'delete' action on the
     * profile and then returns the profile's entries.
     *
     * @param data The dataset containing the required fields
     */
    public void handleRequest(TokenStore data)
            throws FunctionException
    {
        // Actions compare case sensitively; an unknown action throws before anything is saved.
        String action = data.getStringValue("action");

        // Return if the action is "get" - no more logic is required
        if (!action.equals("get")) {
            // Matched names keep the "profile:" prefix, which the loops below strip.
            String[] props = data.getPrimary().getValues("profile:*");

            if (action.equals("update")) {
                // Load the profile
                Hashtable profile = loadProfile();

                // Update each name passed in
                for (int i = 0; i < props.length; i++) {
                    String pn = props[i];

                    // Take just the name of the property (without the profile: prefix)
                    String name = pn.substring("profile:".length());

                    // Update merges: entries not passed keep their values. Names are stored as
                    // given, and loadProfile lowercases them on the next read.
                    profile.put(name, data.getStringValue(pn));
                }

                // Now save the profile
                saveProfile(profile);
            } else if (action.equals("delete")) {
                // Load the profile
                Hashtable profile = loadProfile();

                // Remove each name passed in
                for (int i = 0; i < props.length; i++) {
                    String name = props[i].substring("profile:".length());
                    profile.remove(name);
                }

                // Now save the profile
                saveProfile(profile);
            } else if (action.equals("replace")) {
                // Replace starts empty, so every entry not passed is dropped from the file.
                Hashtable profile = new Hashtable();

                // Add each name passed in
                for (int i = 0; i < props.length; i++) {
                    String pn = props[i];

                    // Take just the name of the property (without the profile: prefix)
                    String name = pn.substring("profile:".length());

                    profile.put(name, data.getStringValue(pn));
                }

                // Now save the profile
                saveProfile(profile);
            } else
                throw new FunctionException("rsb:profile", "Gateway profile does not support '" + action + "', " + "only get, update, delete, and replace methods are supported.");
        }

        // Return the profile's entries
        sendProfile(data);
    }

    /**
     * Loads the profile from the profile file. Errors are ignored.
     */
    public Hashtable loadProfile()
    {
        Hashtable profile = null;

        FileInputStream fis = null;

        try {
            if (profile == null) {
                profile = new Hashtable();

                // An empty path or a missing file gives an empty profile, not an error.
                if ((!FunctionUtil.isEmpty(filePath)) &&
                        (new File(filePath).exists())) {
                    Document2 doc = new Document2(this, this);
                    doc.setBuildDom(true);

                    // Read in the file
                    fis = new FileInputStream(filePath);
                    ByteBuffer3 dsb = new ByteBuffer3();
                    byte[] buffer = new byte[4096];
                    int count;
                    // The whole file is read and then decoded as UTF-8, matching how saveProfile
                    // writes it.
                    while ((count = fis.read(buffer)) > 0)
                        dsb.append(buffer, 0, count);

                    doc.setInput(StringUtil4.decodeUtf8(dsb.toByteArray()));

                    // Move to the root
                    doc.setXPath("/" + ROOT_ELEMENT + "/");

                    // Child indices start at 1. The XPath is reset to the root each pass because
                    // the loop condition reads the current element's child count.
                    for (int i = 1; i <= doc.element.getChildCount(); i++) {
                        // Each child will be treated as a field
                        doc.setXPath("/" + ROOT_ELEMENT + "/[" + i + "]");
                        String name = doc.getElementName();
                        String value = doc.getElementText();

                        // Keys are lowercased so lookups ignore case; names differing only in case
                        // leave the last one read.
                        profile.put(name.toLowerCase(), value);

                        // Reset to the root
                        doc.setXPath("/" + ROOT_ELEMENT + "/");
                    }
                }
            }
        } catch (Throwable t) {
            // return what has been read so far
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (Exception e) {
                // fail silently.
            }
        }

        return profile;
    }

    /**
     * Returns a string property from the profile.
     *
     * @param name The name of the property to get
     */
    public String getProperty(String name)
    {
        // The file is read again on every call; nothing is cached.
        return (String) loadProfile().get(name.toLowerCase());
    }

    /**
     * Adds the profile's entries to the dataset and flushes it.
     */
    private void sendProfile(TokenStore data)
            throws FunctionException
    {
        // First get the profile from disk
        Hashtable profile = loadProfile();

        // Hashtable order is unspecified, so entries come out in no fixed order.
        for (Enumeration e = profile.keys(); e.hasMoreElements(); ) {
            String path = (String) e.nextElement();
            data.putString("profile:" + path, (String) profile.get(path));
        }

        // Flush the response
        data.flush();
    }

    /**
     * This will save the profile to disk under the name of the
     * filename specified by PROFILE_FILE. The XML stream contains
     * the basic declaration and a root element with a namespace
     * definition. Beneath it is one element per profile item.
     *
     * @param profile The collection of properties to save to the profile
     */
    private void saveProfile(Hashtable profile)
            throws FunctionException
    {
        FileOutputStream fos = null;

        try {
            // With no path, saving does nothing and reports no error.
            if (filePath != null) {
                // XML declaration and root element
                String data = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + "<" + ROOT_ELEMENT + " xmlns=\"" + NAMESPACE + "\">\n";

                // Add each entry beneath the root element
                for (Enumeration e = profile.keys(); e.hasMoreElements(); ) {
                    // Element names are written as given; only values are escaped.
                    String element = (String) e.nextElement();
                    String value = (String) profile.get(element);

                    // Now add the field as an element in the profile XML
                    data = data + "<" + element + ">" + NameUtils.xmlEncode(value) + "</" + element + ">\n";
                }

                // Close the root element
                data = data + "</" + ROOT_ELEMENT + ">";

                // Now write the profile back out to disk.
                // This will completely overwrite what exists.
                fos = new FileOutputStream(filePath, false);
                // UTF-8 matches the declaration written above.
                byte[] bytes = StringUtil4.encodeUtf8(data);
                fos.write(bytes, 0, bytes.length);
            }
        } catch (Throwable t) {
            // The message names PROFILE_FILE, not the resolved filePath.
            throw new FunctionException("rsb:profile", "Could not write to the profile in " + PROFILE_FILE + ". The write failed because of the following error. " + ServiceException.messageOf(t));
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (Exception e) {
                // fail silently.
            }
        }
    }
}
