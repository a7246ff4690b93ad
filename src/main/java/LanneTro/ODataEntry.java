/*
 * Represents one OData entry read either from a parsed JSON tree, when built by the JSON
 * constructor, or from an Atom XML node handled by FeedEntry. Most getters check the json flag and
 * either query the JSON node or defer to the superclass. Properties and links are parsed lazily
 * into cached vectors that setName and setValue reset; reading links also fills etag and editLink
 * as a side effect, which is why getEtag and getEditLink call getLinks. toAtomXml writes the entry
 * back as Atom XML, sorting properties by name and nesting slash-separated names as elements.
 */
package LanneTro;

import java.util.Vector;

class ODataEntry extends FeedEntry
{
    /**
     * Set only by the JSON constructor; selects the JSON branch in every getter that checks it.
     */
    private boolean json = false;
    private JsonPathNode node = null;
    /**
     * Position of the entry, written in parentheses into the URL that buildEntityUrl derives.
     */
    private int index = 0;
    private String etag = null;
    private String editLink = null;
    private String baseUri = null;
    private String name = "";

    /**
     * Cached reader results; null means not read yet. setName clears both, and setValue clears
     * properties.
     */
    private Vector properties = null;
    private Vector links = null;

    /**
     * One of the METADATA_ codes below, as returned by parseMetadataLevel.
     */
    private int metadataLevel = METADATA_DEFAULT;
    private String contextUrl = null;
    private static int METADATA_DEFAULT = 0;
    private static int METADATA_FULL = 1;
    private static int METADATA_NONE = 2;

    private static String TITLE_KEY = "title";
    private static String METADATA_PREFIX = "$metadata#";
    private static String ODATA_ID_KEY = "@odata.id";
    private static String ODATA_TYPE_KEY = "@odata.type";
    private static String ODATA_ETAG_KEY = "@odata.etag";
    private static String ODATA_EDIT_LINK_KEY = "@odata.editLink";
    private static String ODATA_MEDIA_ETAG_KEY = "@odata.mediaEtag";
    private static String ODATA_MEDIA_EDIT_LINK_KEY = "@odata.mediaEditLink";

    ODataEntry(JsonPathNode node, int index, String name, String baseUri, int metadataLevel, String contextUrl, String editLink)
    {
        this.baseUri = baseUri;
        this.node = node;
        this.index = index;
        this.name = name;
        this.metadataLevel = metadataLevel;
        this.contextUrl = contextUrl;
        this.editLink = editLink;
        json = true;
    }

    /**
     * Matches plain, case-sensitive substrings and checks full before none; e.g.
     * "application/json;odata.metadata=none" gives METADATA_NONE, and text with neither gives
     * METADATA_DEFAULT.
     */
    public static int parseMetadataLevel(String content) {
        if (content.indexOf("odata.metadata=full") >= 0) {
            return METADATA_FULL;
        }

        if (content.indexOf("odata.metadata=none") >= 0) {
            return METADATA_NONE;
        }

        return METADATA_DEFAULT;
    }

    public Boolean isJson()
    {
        return json;
    }

    @Override
    public String getValue(String key)
    {
        if (json)
        {
            return getJsonValue(key);
        }
        else
        {
            return super.getValue(key);
        }
    }

    @Override
    public String getId()
    {
        // With full metadata the id comes from @odata.id in the JSON; at other levels it is
        // derived from the context URL and index.
        if (json)
        {
            if (metadataLevel == METADATA_FULL)
            {
                return getJsonValue(ODATA_ID_KEY);
            }
            else
            {
                return buildEntityUrl();
            }
        }

        return super.getId();
    }

    @Override
    public String getTitle()
    {
        if (json)
        {
            return getJsonValue(TITLE_KEY);
        }

        return super.getTitle();
    }

    @Override
    public String getName()
    {
        if (json)
        {
            return name;
        }

        return super.getName();
    }

    @Override
    public String getType()
    {
        if (json)
        {
            return getJsonValue(ODATA_TYPE_KEY);
        }

        return super.getType();
    }

    public Vector getLinks()
    {
        if (json)
        {
            return readJsonLinks();
        }

        return readXmlLinks();
    }

    public Vector getProperties()
    {
        if (json)
        {
            return readJsonProperties();
        }

        return readXmlProperties();
    }

    public Vector readJsonProperties()
    {
        // Parses only once: the vector is built on the first call and reused until setName or
        // setValue clears it; with no JSON node the result stays null.
        if (properties == null && node != null) {
            properties = new Vector();
            if (node != null) {
                flattenJsonProperties(node, "");
            }
        }

        return properties;
    }

    public Vector readJsonLinks()
    {
        if (links == null) {
            String tempEtag;

            links = new Vector();
            if (node != null) {
                // Takes an @odata.etag found anywhere among the top-level members, since the
                // search starts at the first child.
                tempEtag = findJsonValue(node.getFirstChild(), ODATA_ETAG_KEY);
                if (!ODataClient.isNullOrEmpty(tempEtag) && ODataClient.isNullOrEmpty(etag)) {
                    etag = tempEtag;
                }

                JsonPathNode node2 = node.getFirstChild();
                while (node2 != null) {
                    String name = node2.getName();
                    String value = node2.getValue();
                    // Only annotation members, whose names start with '@', are examined.
                    if (StringUtil5.isEmpty(name) || name.charAt(0) != '@') {
                        node2 = node2.getNextSibling();
                        continue;
                    }

                    if (name.equals(ODATA_EDIT_LINK_KEY)) {
                        editLink = value;
                        // The search starts at the edit-link node itself and walks forward through
                        // its siblings. An etag placed before @odata.editLink was already taken
                        // before the loop.
                        tempEtag = findJsonValue(node2, ODATA_ETAG_KEY);
                        if (!ODataClient.isNullOrEmpty(tempEtag) && ODataClient.isNullOrEmpty(etag)) {
                            etag = tempEtag;
                        }
                    }
                    else if (name.equals(ODATA_MEDIA_EDIT_LINK_KEY)) {
                        // A media etag is used only when no etag has been found yet.
                        tempEtag = findJsonValue(node2, ODATA_MEDIA_ETAG_KEY);
                        if (!ODataClient.isNullOrEmpty(tempEtag) && ODataClient.isNullOrEmpty(etag)) {
                            etag = tempEtag;
                        }
                    }

                    node2 = node2.getNextSibling();
                }
            }
        }

        return links;
    }

    /**
     * Walks forward from node through its later siblings only, comparing names exactly; returns
     * null when none match.
     */
    private String findJsonValue(JsonPathNode node, String name) {
        while (node != null) {
            if (node.getName().equals(name)) {
                return node.getValue();
            }

            node = node.getNextSibling();
        }

        return null;
    }

    /**
     * Drops "$metadata#" from the context URL and inserts the index after the entity set name;
     * e.g. "svc/$metadata#People" with index 3 gives "svc/People(3)", and
     * "svc/$metadata#People/$entity" gives "svc/People(3)/$entity". Without the marker, or with no
     * context URL, the result is "".
     */
    private String buildEntityUrl() {
        if (StringUtil5.isEmpty(contextUrl)) {
            return "";
        }

        int metadataPos = contextUrl.indexOf(METADATA_PREFIX);
        if (metadataPos >= 0) {
            int slashPos = contextUrl.indexOf('/', metadataPos);

            // The /$metadata prefix doesn't have to be followed by any address.
            if (slashPos < 0) {
                slashPos = contextUrl.length();
            }

            StringBuilder entityUrl = new StringBuilder();
            entityUrl.append(contextUrl.substring(0, metadataPos));
            entityUrl.append(contextUrl.substring(metadataPos + METADATA_PREFIX.length(), slashPos));
            entityUrl.append('(');
            entityUrl.append(index);
            entityUrl.append(')');
            entityUrl.append(contextUrl.substring(slashPos));

            return entityUrl.toString();
        }

        return "";
    }

    /**
     * Returns "" when select finds nothing; node must be set, so this is reached only in JSON
     * mode.
     */
    private String getJsonValue(String key)
    {
        JsonPathNode node2 = node.select(key);
        if (node2 == null)
        {
            return "";
        }
        else
        {
            return node2.getValue();
        }
    }

    /**
     * Recursively adds one ODataProperty per leaf, named by the slash-joined path from the root;
     * e.g. a leaf City under Address becomes "Address/City" with key baseUri + "Address/City".
     */
    private void flattenJsonProperties(JsonPathNode node, String name) {
        if (node == null) {
            return;
        }

        // Local counter, separate from the index field; when the node reports level 1 its children
        // are numbered, giving paths name/[1], name/[2] and so on.
        int index = 0;
        String path = name;
        if (!ODataClient.isNullOrEmpty(path)) {
            if (node.getLevel() == 1) {
                path = path + "/[" + ++index + "]";
            } else if (!name.endsWith("/")) {
                path = path + "/";
            }
        }

        String complexName = null;
        String complexType = null;

        JsonPathNode subNode = node.getFirstChild();
        while (subNode != null) {
            if (subNode.getChildCount() > 0) {
                flattenJsonProperties(subNode, path + subNode.getName());
            }
            else {
                String subName = subNode.getName();
                // Pure annotations such as "@odata.etag" are not turned into properties.
                if (!StringUtil5.isEmpty(subName) && subName.charAt(0) == '@') {
                    subNode = subNode.getNextSibling();
                    continue;
                }

                int typePos = subName.indexOf('@');
                // typePos > 0 means an annotation on a named member; its name and, for
                // @odata.type, its value are remembered and the member itself is skipped.
                if (typePos > 0) {
                    complexName = subName.substring(0, typePos);
                    if (subName.substring(typePos).equals(ODATA_TYPE_KEY)) {
                        complexType = subNode.getValue();
                    }

                    subNode = subNode.getNextSibling();
                    continue;
                }

                String type;

                if (complexName != null && subName.equals(complexName)) {
                    type = complexType;
                    if (type != null && type.startsWith("#")) {
                        type = type.substring(1);
                    }

                    complexName = null;
                    complexType = null;
                } else {
                    // Infer the type for some of the JSON scalars.
                    switch (subNode.getLevel()) {
                        // Only level codes 3 and 4 give a type here; other untyped leaves keep a
                        // null type.
                        case 3:
                            type = "Int32";
                            break;
                        case 4:
                            type = "Boolean";
                            break;
                        default:
                            type = null;
                            break;
                    }
                }

                String value = subNode.getValue();
                ODataProperty prop = new ODataProperty();
                prop.setName(path + subName);
                prop.setValue(value);
                // A value spelled "null" in any case marks the property null; the text itself is
                // still stored as the value.
                prop.setNull(ODataClient.equalsIgnoreCaseNonEmpty(value, "null"));
                prop.setEdmType(type);
                prop.setKey(baseUri + path + subName);
                prop.setLabel(null);

                properties.add(prop);
            }

            // Only numbered children advance the path; skipped annotations never reach this point,
            // so they do not use up a number.
            if (index > 0) {
                path = name + "/[" + ++index + "]";
            }
            subNode = subNode.getNextSibling();
        }
    }

    ODataEntry()
    {
    }

    /**
     * XML constructor: json stays false, so the getters use FeedEntry values and the XML readers.
     */
    ODataEntry(XPathNode rssNode, XPathNode propertiesNode, int metadataLevel, String name, String baseUri)
    {
        super(rssNode, propertiesNode, metadataLevel, name);
        this.baseUri = baseUri;
    }

    /**
     * etag is set to "" before getLinks so later calls skip the scan, while the readers' empty
     * checks still let them fill it; if links were already cached, no scan runs and "" remains.
     */
    public String getEtag()
    {
        if (etag == null)
        {
            etag = "";
            getLinks();
        }

        return etag;
    }

    public void setEtag(String value)
    {
        etag = value;
    }

    /**
     * Same pattern as getEtag: editLink is filled as a side effect of reading links.
     */
    public String getEditLink()
    {
        if (editLink == null)
        {
            editLink = "";
            getLinks();
        }

        return editLink;
    }

    /**
     * Dropping both caches makes the next read reparse properties and links; etag and editLink
     * keep their values.
     */
    @Override
    public void setName(String name)
    {
        super.setName(name);

        properties = null;
        links = null;
    }

    /**
     * Format 0 joins name and email as "N <e>", giving " <e>" when only the email is set; 1 and 2
     * return the name or email alone, and any other format returns "".
     */
    public String getAuthor(int format)
    {
        if (format == 0)
        {
            String result = "";
            String authorName = getAuthorName();
            String authorEmail = getAuthorEmail();

            if (!ODataClient.isNullOrEmpty(authorName))
            {
                result = result + authorName;
            }

            if (!ODataClient.isNullOrEmpty(authorEmail))
            {
                result = result + " <";
                result = result + authorEmail;
                result = result + ">";
            }

            return result;
        }
        else if (format == 1)
        {
            return getAuthorName();
        }
        else if (format == 2)
        {
            return getAuthorEmail();
        }

        return "";
    }

    /**
     * Reverses getAuthor: format 0 splits at the first " <" and the first ">", so "N <e>" sets
     * name "N" and email "e"; without both markers the whole value becomes the name and the email
     * is cleared. Formats other than 0 to 2 change nothing.
     */
    public void setAuthor(int format, String value)
    {
        if (format == 0)
        {
            int startPos = value.indexOf(" <");
            int endPos = value.indexOf(">");

            if (startPos == -1 || endPos == -1)
            {
                setAuthorName(value);
                setAuthorEmail("");
            }
            else
            {
                setAuthorName(value.substring(0, startPos));
                setAuthorEmail(value.substring(startPos + 2, endPos));
            }
        }
        else if (format == 1)
        {
            setAuthorName(value);
        }
        else if (format == 2)
        {
            setAuthorEmail(value);
        }
    }

    public Vector readXmlLinks()
    {
        if (links == null)
        {
            links = new Vector();

            if (entryNode != null)
            {
                XPathNode linkNode = entryNode.getFirstChild();

                while (linkNode != null)
                {
                    if (ODataClient.equalsIgnoreCaseNonEmpty("link", linkNode.getTag()))
                    {
                        String rel = getXmlAttribute(linkNode, "rel");
                        String href = getXmlAttribute(linkNode, "href");

                        // Links whose rel starts with that schema prefix become ODataLink entries;
                        // "edit" and "edit-media" links only supply editLink and etag and are not
                        // added.
                        if (rel != null)
                        {
                            if (rel.startsWith("http://schemas.microsoft.com"))
                            {
                                links.add(new ODataLink(getXmlAttribute(linkNode, "title"), href, rel));
                            }
                            else
                            {
                                if (rel.equals("edit"))
                                {
                                    editLink = href;

                                    // getXmlAttribute returns "" for a missing attribute, so only
                                    // a non-empty etag replaces an empty one.
                                    if (!ODataClient.isNullOrEmpty(getXmlAttribute(linkNode, "etag")) && ODataClient.isNullOrEmpty(etag))
                                    {
                                        etag = getXmlAttribute(linkNode, "etag");
                                    }
                                }
                                else if (rel.equals("edit-media"))
                                {
                                    if (!ODataClient.isNullOrEmpty(getXmlAttribute(linkNode, "etag")) && ODataClient.isNullOrEmpty(etag))
                                    {
                                        etag = getXmlAttribute(linkNode, "etag");
                                    }
                                }
                            }
                        }
                    }

                    linkNode = linkNode.getNextSibling();
                }
            }
        }

        return links;
    }

    /**
     * Each property becomes a [name, value, type code] entry for the JSON serializer. Properties
     * come from the JSON or XML parse, matching the entry.
     */
    public byte[] serializeProperties()
    {
        JsonSerializer s = new JsonSerializer();
        Vector args = new Vector();

        // Each property becomes [ name, value, type code ].
        getProperties();
        // properties is null when the entry has no parsed node, so this loop would throw
        // NullPointerException.
        for (int i = 0; i < properties.size(); i++) {
            ODataProperty prop = (ODataProperty)(properties.get(i));
            SerializedProperty arg = new SerializedProperty(prop.getName(), prop.getValue(), prop.getJavaTypeCode());
            args.add(arg);
        }

        return s.serialize(args);
    }

    public byte[] toXml(Vector entryNamespaces, boolean includeLinks, int protocolVersion)
    {
        return toAtomXml(entryNamespaces, includeLinks, protocolVersion);
    }

    /**
     * Writes the declaration and entry element with namespace declarations, then id, title,
     * summary, author, optional links, category and content in that order; properties are sorted
     * in place in the cached vector.
     */
    public byte[] toAtomXml(Vector entryNamespaces, boolean includeLinks, int protocolVersion)
    {
        String name;

        RowFormatter writer = new RowFormatter(null, new Object());

        writer.setIndent(" ");

        String dataNamespace = dataNamespace(protocolVersion);
        String metadataNamespace = metadataNamespace(protocolVersion);

        if (entryNamespaces == null)
        {
            entryNamespaces = new Vector();
        }

        // With no namespaces given, Atom becomes the default namespace and the data and metadata
        // namespaces get prefixes d and m; a passed empty vector receives these three entries
        // itself.
        if (entryNamespaces.size() <= 0)
        {
            entryNamespaces.add(new XmlNamespace("http://www.w3.org/2005/Atom", ""));
            entryNamespaces.add(new XmlNamespace(dataNamespace, "d"));
            entryNamespaces.add(new XmlNamespace(metadataNamespace, "m"));
        }

        String atomNamespacePrefix = "";
        String dataNamespacePrefix = "";
        String metadataNamespacePrefix = "";

        writer.writeDeclaration("1.0", true, true);

        if (ODataClient.isNullOrEmpty(entryNode.getNamespaceUri()))
        {
            entryNode.setNamespaceUri("http://www.w3.org/2005/Atom");
        }

        writer.writeRow(entryNode.getQualifiedName(), entryNode.getNamespaceUri());

        // Write namespaces
        for (int i = 0; i < entryNamespaces.size(); i++)
        {
            // Each namespace is declared, and the prefix of any that matches the Atom, data or
            // metadata URI, ignoring case, is kept for naming elements.
            XmlNamespace namespace = (XmlNamespace)entryNamespaces.get(i);

            name = "xmlns";
            if (!ODataClient.isNullOrEmpty(namespace.getPrefix()))
            {
                name = name + ":";
                name = name + namespace.getPrefix();
            }

            writer.writeSchema(name, "", namespace.getUri());

            if (ODataClient.equalsIgnoreCaseNonEmpty(namespace.getUri(), "http://www.w3.org/2005/Atom"))
            {
                atomNamespacePrefix = namespace.getPrefix();
            }
            else if (ODataClient.equalsIgnoreCaseNonEmpty(namespace.getUri(), dataNamespace))
            {
                dataNamespacePrefix = namespace.getPrefix();
            }
            else if (ODataClient.equalsIgnoreCaseNonEmpty(namespace.getUri(), metadataNamespace))
            {
                metadataNamespacePrefix = namespace.getPrefix();
            }
        }

        // A colon is added only to non-empty prefixes, so "d" becomes "d:" while the default
        // namespace leaves names unprefixed.
        if (!ODataClient.isNullOrEmpty(atomNamespacePrefix))
        {
            atomNamespacePrefix += ":";
        }

        if (!ODataClient.isNullOrEmpty(dataNamespacePrefix))
        {
            dataNamespacePrefix += ":";
        }

        if (!ODataClient.isNullOrEmpty(metadataNamespacePrefix))
        {
            metadataNamespacePrefix += ":";
        }

        // Entry id
        String id = getId();
        // The id element is left out when getId returns null or empty.
        if (!ODataClient.isNullOrEmpty(id))
        {
            writer.writeElement(atomNamespacePrefix + "id", "http://www.w3.org/2005/Atom", id);
        }

        // Title
        writer.writeRow(atomNamespacePrefix + "title", "http://www.w3.org/2005/Atom");
        writer.writeSchema("type", "http://www.w3.org/2005/Atom", "text");
        writer.writeHeader(getTitle());
        writer.writeEndRow();

        // Summary
        String summary = getSummary();
        if (!ODataClient.isNullOrEmpty(summary))
        {
            writer.writeRow(atomNamespacePrefix + "summary", "http://www.w3.org/2005/Atom");
            writer.writeSchema("type", "http://www.w3.org/2005/Atom", "text");
            writer.writeHeader(summary);
            writer.writeEndRow();
        }

        // Author
        String authorEmail = getAuthorEmail();
        // The author element is always written, with the name even if empty; email appears only
        // when present.
        writer.writeRow(atomNamespacePrefix + "author", "http://www.w3.org/2005/Atom");
        writer.writeElement(atomNamespacePrefix + "name", "http://www.w3.org/2005/Atom", getAuthorName());
        if (!ODataClient.isNullOrEmpty(authorEmail))
        {
            writer.writeElement(atomNamespacePrefix + "email", "http://www.w3.org/2005/Atom", authorEmail);
        }
        writer.writeEndRow();

        // Links
        if (includeLinks)
        {
            getLinks();

            // Reads the cached links vector that getLinks has just filled.
            for (int i = 0; i < links.size(); i++)
            {
                ODataLink link = (ODataLink)links.get(i);

                writer.writeRow(atomNamespacePrefix + "link", "http://www.w3.org/2005/Atom");
                writer.writeSchema("rel", "http://www.w3.org/2005/Atom", link.getRel());
                writer.writeSchema("title", "http://www.w3.org/2005/Atom", link.getTitle());
                writer.writeSchema("href", "http://www.w3.org/2005/Atom", link.getHref());
                writer.writeSchema("type", "http://www.w3.org/2005/Atom", "application/atom+xml;type=entry");
                writer.writeEndRow();
            }
        }

        // Category
        String type = getType();
        // A leading '#' is dropped, so "#NS.Person" becomes the term "NS.Person".
        if (!ODataClient.isNullOrEmpty(type) && type.charAt(0) == '#')
        {
            type = type.substring(1);
        }

        if (!ODataClient.isNullOrEmpty(type))
        {
            writer.writeRow(atomNamespacePrefix + "category", "http://www.w3.org/2005/Atom");
            writer.writeSchema("term", "http://www.w3.org/2005/Atom", type);
            writer.writeSchema("scheme", "http://www.w3.org/2005/Atom", schemeNamespace(protocolVersion));
            writer.writeEndRow();
        }

        // Content
        writer.writeRow(atomNamespacePrefix + "content", "http://www.w3.org/2005/Atom");
        writer.writeSchema("type", "http://www.w3.org/2005/Atom", "application/xml");
        // Opened inside content; both are closed after the property loop.
        writer.writeRow(metadataNamespacePrefix + "properties", metadataNamespace);

        // Properties
        getProperties();

        // Sorting reorders the cached vector, so later getProperties callers see the sorted order.
        if (properties.size() > 0) {
            sortProperties(properties);

            // Based on the sorted properties collection, if the prefix path does not change from one property to the next,
            // we don't need to close and reopen tags.
            Vector path = new Vector();
            // path holds the element names currently open; e.g. after "A/B" then "A/C", B is
            // closed and C opened while A stays open.
            for (int i = 0; i < properties.size(); i++) {
                ODataProperty prop = (ODataProperty)properties.get(i);

                // Convert a name of A/B/C/D to <A><B><C><D/></C></B></A>.
                writePropertyPath(writer, dataNamespacePrefix, prop.getName(), path, protocolVersion);

                if (!ODataClient.isNullOrEmpty(prop.getEdmType()))
                {
                    writer.writeSchema(metadataNamespacePrefix + "type", metadataNamespace, prop.getEdmType());
                }

                // The leaf element stays open after its value so that writePropertyPath can close
                // it when the next name differs.
                if (prop.isNull())
                {
                    writer.writeSchema(metadataNamespacePrefix + "null", metadataNamespace, "true");
                }
                else
                {
                    writer.writeHeader(prop.getValue());
                }
            }

            // Close the path.
            while (path.size() > 0) {
                // Closes every element left open by the last property, innermost first.
                writer.writeEndRow();
                path.removeElementAt(path.size() -1);
            }
        }

        writer.writeEndRow(); // Properties
        writer.writeEndRow(); // Content
        writer.writeEndRow(); // Entry

        return writer.getOutput();
    }

    /**
     * Keeps the leading parts shared by name and path open (compared ignoring case), closes the
     * rest innermost first and opens the remaining name parts; e.g. path [A, B] with name "A/C/D"
     * closes B and opens C then D, leaving [A, C, D].
     */
    private void writePropertyPath(RowFormatter writer, String prefix, String name, Vector path, int protocolVersion) {
        if (ODataClient.isNullOrEmpty(name)) {
            throw new DriverException(906, "Name cannot be empty.");
        }

        String[] nameParts = StringUtil5.split(name, "/");

        // Compare path and name parts and remove levels as necessary.
        int i = 0;
        while (i < path.size() && i < nameParts.length &&
               ODataClient.equalsIgnoreCaseNonEmpty(nameParts[i], (String)(path.get(i)))) {
            i++;
        }

        while (path.size() > i) {
            writer.writeEndRow();
            path.removeElementAt(path.size() -1);
        }

        // Creates new element for the parts beyond the current path
        while (i < nameParts.length) {
            writer.writeRow(prefix + nameParts[i], dataNamespace(protocolVersion));
            path.add(nameParts[i++]);
        }
    }

    /**
     * Bubble sort by name with case-sensitive String.compareTo; each pass moves the smallest
     * remaining name down to position i, and a pass with no swap ends early. E.g. [b, a, c]: the
     * first pass swaps to [a, b, c], the second finds nothing and stops.
     */
    private void sortProperties(Vector p) {
        if (p == null || p.size() <= 1) {
            return;
        }

        int sz = p.size() -1;
        for (int i = 0; i < sz; i++)
        {
            boolean changed = false;
            for (int j = sz; j > i; j--)
            {
                if (((ODataProperty)p.get(j)).getName().compareTo(((ODataProperty)p.get(j - 1)).getName()) < 0)
                {
                    Object temp = p.get(j);

                    p.removeElementAt(j);
                    p.insertElementAt(temp, j - 1);

                    changed = true;
                }
            }

            if (!changed)
            {
                break;
            }
        }
    }

    @Override
    public void setValue(String name, String value)
    {
        if (json)
        {
            // Walks or creates one child per slash-separated part, so "Address/City" creates
            // Address and City if missing and sets the value on City.
            String[] parts = StringUtil5.split(name, "/");
            JsonPathNode targetNode = node;

            for (int i = 0; i < parts.length; i++)
            {
                String part = parts[i];

                if (targetNode.findChild(part) != null)
                {
                    targetNode = targetNode.findChild(part);
                }
                else
                {
                    JsonPathNode newNode = new JsonPathNode();

                    newNode.setName(part);

                    targetNode.addChild(newNode);
                    targetNode = targetNode.findChild(part);
                }
            }

            targetNode.setValue(value);
            modified = true;
        }
        else
        {
            super.setValue(name, value);
        }

        // Clears the property cache in both modes so the next getProperties rebuilds it.
        properties = null;
    }

    public Vector readXmlProperties()
    {
        if (properties == null && entryNode != null)
        {
            properties = new Vector();

            if (entryNode != null)
            {
                XPathNode node = entryNode.getFirstChild();
                while (node != null)
                {
                    // Scans the entry's direct children and stops at the first match: content
                    // counts only when getFeedFormat() is 3, its properties child read with key
                    // prefix "/content/properties/"; a direct properties element uses
                    // "/properties/".
                    if (ODataClient.equalsIgnoreCaseNonEmpty("content", node.getTag()) && getFeedFormat() == 3)
                    {
                        flattenXmlProperties(node.findChild("properties"), "", "/content/properties/");
                        break;
                    }

                    if (ODataClient.equalsIgnoreCaseNonEmpty("properties", node.getTag()))
                    {
                        // Handle everything else
                        flattenXmlProperties(node, "", "/properties/");
                        break;
                    }

                    node = node.getNextSibling();
                }
            }
        }

        return properties;
    }

    /**
     * Each leaf becomes a property named by its slash-joined tags, typed and nulled from its type
     * and null attributes; e.g. City inside Address gives name "Address/City" and key baseUri +
     * "/properties/Address/City".
     */
    private void flattenXmlProperties(XPathNode node, String name, String prefix)
    {
        if (node == null)
        {
            return;
        }

        if (!ODataClient.isNullOrEmpty(name) && !name.endsWith("/"))
        {
            name += "/";
        }

        node = node.getFirstChild();
        while (node != null)
        {
            if (node.getChildCount() > 0)
            {
                flattenXmlProperties(node, name + node.getTag(), prefix);
            }
            else
            {
                ODataProperty prop = new ODataProperty();

                prop.setName(name + node.getTag());
                prop.setEdmType(getXmlAttribute(node, "type"));
                // Any case of "true" marks null; a missing attribute reads as "" and so is not
                // null.
                prop.setNull(ODataClient.equalsIgnoreCaseNonEmpty(getXmlAttribute(node, "null"), "true"));
                prop.setValue(node.getText());
                // The label lists every attribute of the element as name="value" pairs.
                prop.setLabel(formatXmlAttributes(node));
                prop.setKey(baseUri + prefix + name + node.getTag());

                properties.add(prop);
            }

            node = node.getNextSibling();
        }
    }

    /**
     * Returns "" rather than null when the attribute is absent.
     */
    private String getXmlAttribute(XPathNode node, String name)
    {
        XmlAttribute result = findAttribute(node.attributes, name);
        return result == null ? "" : result.getValue();
    }

    /**
     * E.g. attributes type and null give type="Edm.Int32" null="true"; trim drops the trailing
     * space, and an element without attributes gives "".
     */
    private String formatXmlAttributes(XPathNode node)
    {
        String result = "";

        for (int i = 0; i < node.attributes.size(); i++)
        {
            XmlAttribute attr = (XmlAttribute)node.attributes.elementAt(i);
            result = result + attr.getName() + "=\"" + attr.getValue() + "\" ";
        }

        return result.trim();
    }

    /**
     * Protocol version 2 selects the first URI and any other value the second; metadataNamespace
     * and schemeNamespace choose the same way.
     */
    private String dataNamespace(int protocolVersion)
    {
        return (protocolVersion == 2) ? "http://docs.oasis-open.org/odata/ns/data" : "http://schemas.microsoft.com/ado/2007/08/dataservices";
    }

    private String metadataNamespace(int protocolVersion)
    {
        return (protocolVersion == 2) ? "http://docs.oasis-open.org/odata/ns/metadata" : "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
    }

    private String schemeNamespace(int protocolVersion)
    {
        return (protocolVersion == 2) ? "http://docs.oasis-open.org/odata/ns/scheme" : "http://schemas.microsoft.com/ado/2007/08/dataservices/scheme";
    }

    public void setEditLink(String value)
    {
        editLink = value;
    }

}
