package LanneTro;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

// OData client: reads service metadata, queries entity sets and sends entry updates
public class ODataClient extends Directive {
	// ===========================================
	// Constants and Static Fields
	// ===========================================
	private static final byte[] utf8Bom = new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
	// the body sent by requests that have none
	private static final byte[] EMPTY_BODY = new byte[0];
	
	// ===========================================
	// Core Fields - Grouped by Purpose
	// ===========================================
	
	// Event handling and configuration
	private ODataListener listener = null;
	private String serviceRootUri = "";
	private String resourcePath = "";
	private String queryString = "";
	
	// OData query parameters
	private String filterOption = "";
	private String orderByOption = "";
	private String selectOption = "";
	private String skipOption = "";
	private String topOption = "";
	private String skipToken = "";
	
	// Navigation and selection state
	private int entitySetIndex = 0;
	private int propertyIndex = 0;
	private int complexPropertyIndex = 0;
	private int navigationIndex = 0;
	private int complexTypeIndex = 0;
	
	// OData schema and metadata
	private FeedMetadata metadata = new FeedMetadata();
	
	// Entity collections and current entry
	private int entryIndex = 0;
	private Vector entries = new Vector();
	private int nameAndEmailFormat = 0;
	
	// Parsing and serialization
	private PropertyList xmlReader;
	private JsonProcessor jsonReader;
	
	// Schema elements from metadata
	private Vector entitySets = new Vector();
	private Vector entityTypes = new Vector();
	private Vector complexTypes = new Vector();
	private ODataEntry emptyEntry = new ODataEntry();
	
	private int entityCount = 0;  // Count of entities in response
	
	// Request headers and version info
	private String extraHeaders = "";
	private int configuredVersion = 3;     // 0=OData 2.0, 1=OData 3.0, 2=OData 4.0, 3=Auto
	private int effectiveVersion = 3;
	
	// Configuration options
	private int requestFormat = 0;           // 0=JSON, 1=XML
	private boolean encodeResourcePath = true;


	// ===========================================
	// Constructor and Initialization
	// ===========================================
	
	public ODataClient(Object listener, Object parent) {
		super(listener, parent);

		if (listener instanceof ODataListener) {
			this.listener = (ODataListener) listener;
		}

		xmlReader = new PropertyList(null, parent);
		jsonReader = new JsonProcessor(null, parent);

		resetState();
	}
	
	// ===========================================
	// Lifecycle Management
	// ===========================================
	
	/**
	 * Close readers and resources
	 */
	@Override
	public void dispose(boolean deep) {
		if (xmlReader != null)
			xmlReader.dispose(true);

		if (jsonReader != null)
			jsonReader.release();

		super.dispose(deep);
	}
	
	// ===========================================
	// HTTP Configuration
	// ===========================================
	
	/**
	 * Set extra headers for requests
	 */
	@Override
	public void setOtherHeaders(String newHeaders) {
		extraHeaders = normalizeHeaders(newHeaders);
	}

	@Override
	public String getOtherHeaders() {
		return extraHeaders;
	}
	
	// ===========================================
	// User interface
	// ===========================================

	/**
	 * Returns whether the resource path is encoded when appended to the service root URI.
	 */
	public boolean getEncodeResourcePath() {
		return encodeResourcePath;
	}

	/**
	 * Sets whether the resource path is encoded when appended to the service root URI.
	 */
	public void setEncodeResourcePath(boolean value) {
		encodeResourcePath = value;
	}

	/**
	 * Returns the value of SkipToken. Read after entity get for paging
	 */
	public String getSkipToken() {
		return skipToken;
	}
	
	/**
	 * Sets the value of SkipToken. 
	 */
	public void setSkipToken(String token) {
		skipToken = token;
	}
	
	/**
	 * Returns the metadata.
	 * @return The metadata.
	 */
	public FeedMetadata getMetadata() {
		return metadata;
	}

	/**
	 * Sets the metadata.
	 * @param value The metadata.
	 */
	public void setMetadata(FeedMetadata value) {
		metadata = value;
	}
	
	/**
	 * Returns the entry ID. Data read only when is for read entry
	 * 
	 * @return The entry ID.
	 */
	public String getEntryId() {
		return currentEntry().getId();
	}

	/**
	 * This property is used to set entry's id. Value data to write only when is for write purpose.
	 * 
	 * @param value The entry ID.
	 */
	public void setEntryId(String value) {
		currentEntry().setId(value);
	}

	/**
	 * Gets the current entry's value selected by the NameAndEmailFormat setting.
	 * 
	 * @return The value.
	 */
	public String getPropertyValue() {
		return currentEntry().getAuthor(nameAndEmailFormat);
	}

	/**
	 * Sets the current entry's value selected by the NameAndEmailFormat setting.
	 * 
	 * @param value The value.
	 */
	public void setPropertyValue(String value) {
		currentEntry().setAuthor(nameAndEmailFormat, value);
	}

	/**
	 * Returns the number of entries in the response. Available for both read and write methods.
	 * 
	 * @return The number of entries.
	 */
	public int getEntryCount() {
		return entries.size();
	}
	
	/**
	 * Returns the entry's etag.
	 * 
	 * @return The entry's etag.
	 */
	public String getETag() {
		return currentEntry().getEtag();
	}
	
	/**
	 * Sets the entry's etag.
	 * 
	 * @param value The etag value.
	 */
	public void setETag(String value) {
		currentEntry().setEtag(value);
	}
	
	/**
	 * Returns the index of the current entry. Data read only at read method
	 * 
	 * @return The index of the current entry.
	 */
	public int getEntryIndex() {
		return entryIndex;
	}

	/**
	 * Sets the index of the current entry. A value of -1 clears all entries.
	 * 
	 * @param value The value to write.
	 */
	public void setEntryIndex(int value) {
		// -1 is the only value that clears the entries; it also replaces the placeholder entry
		// that accessors use when no entry is selected.
		if (value == -1) {
			entryIndex = 0;
			entries.clear();
			emptyEntry = new ODataEntry();
		} else if (value >= 0 && value < getEntryCount()) {
			selectEntry(value);
		} else
			throw new DriverException(432, "Invalid index (out of bounds).");
	}

	private void selectEntry(int index) {
		entryIndex = index;
		resourcePath = currentEntry().getEditLink();
	}

	private ODataEntry currentEntry() {
		ODataEntry retval;

		// With no valid entry selected, reads and writes go to emptyEntry, which is kept until a
		// reset or a clear.
		if (entryIndex >= 0 && entryIndex < getEntryCount())
			retval = (ODataEntry) entries.get(entryIndex);
		else
			retval = emptyEntry;

		return retval;
	}

	/**
	 * Gets a collection of all properties linked to the current entry.
	 * 
	 * @return A collection of all properties linked to the current entry.
	 */
	public Vector getProperties() {
		return currentEntry().getProperties();
	}
	
	/**
	 * @return A collection of all links linked to the current entry.
	 */
	public Vector getLinks() {
		return currentEntry().getLinks();
	}

	/**
	 * Returns the type name of the current entry.
	 * 
	 * @return The type name of the current entry.
	 */
	public String getTypeName() {
		return currentEntry().getTypeName();
	}

	/**
	 * Sets the type name of the current entry.
	 * 
	 * @param value The type name of the current entry to write.
	 */
	public void setTypeName(String value) {
		currentEntry().setTypeName(value);
	}
	
	/**
	 * Returns the edit link of the current entry.
	 * 
	 * @return The edit link of the current entry.
	 */
	public String getEntryEditLink() {
		return currentEntry().getEditLink();
	}

	/**
	 * Sets the edit link of the current entry.
	 * 
	 * @param value The the edit link of the current entry to write.
	 */
	public void setEntryEditLink(String value) {
		currentEntry().setEditLink(value);
	}

	/**
	 * Returns the name of the current entry.
	 * 
	 * @return The name of the current entry.
	 */
	public String getEntryName() {
		return currentEntry().getName();
	}

	/**
	 * Sets the name of the current entry.
	 */
	public void setEntryName(String value) {
		currentEntry().setName(value);
	}

	/**
	 * Gets the display name of the current entry.
	 */
	public String getEntryDisplayName() {
		return currentEntry().getDisplayName();
	}

	/**
	 * Retrieves the type of the current entry.
	 */
	public String getEntryType() {
		return currentEntry().getType();
	}

	/**
	 * Sets the type of the current entry.
	 * 
	 * @param value The value to write.
	 */
	public void setEntryType(String value) {
		currentEntry().setType(value);
	}
	
	/**
	 * Returns the query string to be appended to the request.
	 * 
	 * @return The query string to be appended to the request.
	 */
	public String getQueryString() {
		return queryString;
	}

	/**
	 * Sets the query string to be appended to the request.
	 * 
	 * @param value The value to write.
	 */
	public void setQueryString(String value) {
		queryString = value;
	}

	/**
	 * Get FilterOption
	 * 
	 * @return The value of FilterOption .
	 */
	public String getFilterOption() {
		return filterOption;
	}

	/**
	 * Sets FilterOption.
	 * 
	 * @param value The value to write.
	 */
	public void setFilterOption(String value) {
		filterOption = value;
	}
	
	/**
	 * Gets OrderByOption.
	 * 
	 * @return The value of OrderByOption.
	 */
	public String getOrderByOption() {
		return orderByOption;
	}

	/**
	 * Sets OrderByOption.
	 * 
	 * @param value The value to write.
	 */
	public void setOrderByOption(String value) {
		orderByOption = value;
	}
	
	/**
	 * Gets SelectOption .
	 * 
	 * @return The value of SelectOption .
	 */
	public String getSelectOption() {
		return selectOption;
	}

	/**
	 * Sets SelectOption.
	 * 
	 * @param value The value to write.
	 */
	public void setSelectOption(String value) {
		selectOption = value;
	}

	/**
	 * Get SkipOption 
	 * 
	 * @return The value of SkipOption .
	 */
	public String getSkipOption() {
		return skipOption;
	}

	/**
	 * Sets SkipOption .
	 * 
	 * @param value The value to write.
	 */
	public void setSkipOption(String value) {
		skipOption = value;
	}
	
	/**
	 * Gets TopOption .
	 * 
	 * @return The value of TopOption .
	 */
	public String getTopOption() {
		return topOption;
	}

	/**
	 * Sets TopOption.
	 * 
	 * @param value The value to write.
	 */
	public void setTopOption(String value) {
		topOption = value;
	}

	/**
	 * Get resource path
	 * 
	 * @return The resource path.
	 */
	public String getResourcePath() {
		return resourcePath;
	}

	/**
	 * Set resource path
	 * 
	 * @param value The resource path.
	 */
	public void setResourcePath(String value) {
		resourcePath = value;
	}
	
	/**
	 * Returns the version to use for odata request.
	 * 
	 * @return The version to use for odata request 
	 */
	public int getConfiguredVersion() {
		return configuredVersion;
	}

	/**
	 * Sets the version to use for odata request.
	 * 
	 * @param value The version to use for odata request 
	 */
	public void setConfiguredVersion(int value) {
		// Setting the configured version also resets the effective one, which response version
		// headers may change later.
		configuredVersion = effectiveVersion = value;
	}
	
	/**
	 * Returns the current navigation.
	 * 
	 * @return The current navigation
	 */
	public AssociationInfo getCurrentNavigation() {
		AssociationInfo retval = null;

		if (navigationIndex >= 0 && navigationIndex < getNavigationCount())
			retval = (AssociationInfo) currentEntityType().getNavigationProperties().get(navigationIndex);

		return retval;
	}

	/**
	 * Returns the number of navigations. (Schema value.)
	 * 
	 * @return The number of navigations.
	 */
	public int getNavigationCount() {
		int retval = 0;
		EdmEntityType type = currentEntityType();

		if (type != null)
			retval = type.getNavigationProperties().size();

		return retval;
	}

	/**
	 * Returns the navigation index. (Schema index.)
	 * 
	 * @return The navigation index.
	 */
	public int getNavigationIndex() {
		return navigationIndex;
	}

	/**
	 * Sets the navigation index. (Schema index.)
	 * 
	 * @param value The value to write.
	 */
	public void setNavigationIndex(int value) {
		if (value >= 0 && value < getNavigationCount())
			assignNavigationIndex(value);
		else
			throw new DriverException(432, "Invalid index (out of bounds).");
	}

	private void assignNavigationIndex(int index) {
		navigationIndex = index;
	}
	
	/**
	 * Returns the current collection.
	 * 
	 * @return The current collection.
	 */
	public EntitySet getCurrentEntitySet() {
		EntitySet retval = null;

		if (entitySetIndex >= 0 && entitySetIndex < getEntitySetCount())
			retval = (EntitySet) entitySets.get(entitySetIndex);

		return retval;
	}

	/**
	 * Looks up the entity type of the current collection in the schema.
	 */
	private EdmEntityType currentEntityType() {
		EntitySet entitySet = getCurrentEntitySet();

		if (entitySet == null)
			return null;

		// A set whose type is not in the loaded schema makes every schema accessor throw 903.
		int index = findIndexByName(entityTypes, entitySet.getEntityTypeName(), true);
		if (index < 0)
			throw new DriverException(903, "Cannot find entity type: " + entitySet.getEntityTypeName() + ".");

		return (EdmEntityType) entityTypes.get(index);
	}

	/**
	 * Returns the number of collections. (Schema value.)
	 * 
	 * @return The number of collections.
	 */
	public int getEntitySetCount() {
		return entitySets.size();
	}

	/**
	 * Returns the collection index. (Schema index.)
	 * 
	 * @return The collection index.
	 */
	public int getEntitySetIndex() {
		return entitySetIndex;
	}

	/**
	 * Sets the collection index.
	 * 
	 * @param value The collection index.
	 */
	public void setEntitySetIndex(int value) {
		if (value >= 0 && value < getEntitySetCount()) {
			selectEntitySet(value);
		} else {
			throw new DriverException(432, "Invalid index (out of bounds).");
		}
	}

	/**
	 * A detail event is fired for every property of the newly selected type before navigation
	 * resets to 0.
	 */
	private void selectEntitySet(int index) {
		entitySetIndex = index;
		selectProperty(0);

		EdmEntityType type = currentEntityType();
		if (type != null) {
			for (int i = 0; i < type.getProperties().size(); i++) {
				EdmTypedElement property = (EdmTypedElement) currentEntityType().getProperties().get(i);
				notifyDetail(property.getName(), property.getEdmType(), property.isNullable());
			}
		}

		assignNavigationIndex(0);
	}

	/**
	 * Returns the key names of the current entity type. (Schema value.)
	 * 
	 * @return The key names of the current entity type.
	 */
	public String[] getKeyNames() {
		EdmEntityType type = currentEntityType();

		if (type != null)
			return type.getKeyNames();

		return null;
	}

	/**
	 * Returns the current property. (Schema value.)
	 * 
	 * @return The current property.
	 */
	public EdmTypedElement getCurrentProperty() {
		EdmTypedElement retval = null;

		if (propertyIndex >= 0 && propertyIndex < getPropertyCount())
			retval = (EdmTypedElement) currentEntityType().getProperties().get(propertyIndex);

		return retval;
	}

	/**
	 * Returns the number of properties for the current type. (Schema value.)
	 * 
	 * @return The number of properties for the current type .
	 */
	public int getPropertyCount() {
		int retval = 0;
		EdmEntityType type = currentEntityType();

		if (type != null)
			retval = type.getProperties().size();

		return retval;
	}

	/**
	 * @return The property index.
	 */
	public int getPropertyIndex() {
		return propertyIndex;
	}

	/**
	 * Selects the property with the specified index. (Schema index.)
	 * 
	 * @param value The property index.
	 */
	public void setPropertyIndex(int value) {
		if (value >= 0 && value < getPropertyCount())
			selectProperty(value);
		else
			throw new DriverException(432, "Invalid index (out of bounds).");
	}

	/**
	 * An out-of-range index resets propertyIndex to 0 without reselecting the complex type. A
	 * valid one selects the complex type whose qualified name equals the property's type, or -1
	 * for primitive types.
	 */
	private void selectProperty(int index) {
		if (index >= 0 && index < getPropertyCount()) {
			propertyIndex = index;
			complexTypeIndex = findIndexByName(complexTypes, getCurrentProperty().getEdmType(), true);
			assignComplexPropertyIndex(0);
		} else {
			propertyIndex = 0;
		}
	}

	/**
	 * @return The current complex type.
	 */
	public XmlPropertyList getCurrentComplexType() {
		XmlPropertyList retval = null;

		if (complexTypeIndex >= 0 && complexTypeIndex < complexTypes.size())
			retval = (XmlPropertyList) complexTypes.get(complexTypeIndex);

		return retval;
	}

	/**
	 * @return The current complex type property.
	 */
	public EdmTypedElement getCurrentComplexProperty() {
		EdmTypedElement retval = null;
		XmlPropertyList complexType = getCurrentComplexType();

		if (complexType != null && complexPropertyIndex >= 0 && complexPropertyIndex < complexType.getProperties().size())
			retval = (EdmTypedElement) complexType.getProperties().get(complexPropertyIndex);

		return retval;
	}

	/**
	 * @return The number of complex type properties.
	 */
	public int getComplexPropertyCount() {
		int retval = 0;
		XmlPropertyList complexType = getCurrentComplexType();

		if (complexType != null)
			retval = complexType.getProperties().size();

		return retval;
	}

	/**
	 * @return The index of the complex type property.
	 */
	public int getComplexPropertyIndex() {
		return complexPropertyIndex;
	}

	/**
	 * @param value The index of the complex type property.
	 */
	public void setComplexPropertyIndex(int value) {
		if (value >= 0 && value < getComplexPropertyCount())
			assignComplexPropertyIndex(value);
		else
			throw new DriverException(432, "Invalid index (out of bounds).");
	}

	private void assignComplexPropertyIndex(int index) {
		complexPropertyIndex = index;
	}
	
	/**
	 * Returns the service root URI.
	 * 
	 * @return The service root URI.
	 */
	public String getServiceRootUri() {
		return serviceRootUri;
	}

	/**
	 * Sets the service root URI.
	 * 
	 * @param value The service root URI.
	 */
	public void setServiceRootUri(String value) {
		serviceRootUri = value;
	}

	/**
	 * Get format for Name and Email.
	 * 0: two props NameFirst and NameLast.
	 * 1: one prop NameFirstLast "FirstName LastName".
	 * 2: one prop NameLastFirst "LastName, FirstName".
	 * 
	 * @return The format for Name and Email.
	 */
	private int getNameAndEmailFormat() {
		return nameAndEmailFormat;
	}

	/**
	 * Set format for Name and Email.
	 * 0: two props NameFirst and NameLast.
	 * 1: one prop NameFirstLast "FirstName LastName".
	 * 2: one prop NameLastFirst "LastName, FirstName".
	 * 
	 * @param value The format for Name and Email.
	 */
	private void setNameAndEmailFormat(int value) {
		// Only 0, 1 and 2 are accepted; anything else throws 905.
		if (value >= 0 && value <= 2) {
			nameAndEmailFormat = value;
		} else {
			throw new DriverException(905, "NameAndEmailFormat must be between 0 and 2.");
		}
	}
	
	private void resetState() {
		entitySets.clear();
		entityTypes.clear();
		complexTypes.clear();
		
		entitySetIndex = 0;
		propertyIndex = 0;
		complexPropertyIndex = 0;
		navigationIndex = 0;
		complexTypeIndex = 0;
		
		extraHeaders = "";
		metadata = new FeedMetadata();
		
		emptyEntry = new ODataEntry();
		entryIndex = 0;
		entries.clear();

		// readers must exist before this runs, so the constructor creates them first.
		xmlReader.endInput();
		jsonReader.reset();

		entityCount = 0;
		encodeResourcePath = true;
		setConfiguredVersion(3);

		super.reset();
	}

	// ===========================================
	// Helper Methods
	// ===========================================

	// The HTTP method sent in place of the request type's own; empty sends the type's method.
	private void setRequestMethod(String method) {
		setSpnegoServiceName(method);
	}

	// Mode 1 follows every redirect.
	private void setMode(int followRedirects) {
		setFollowRedirects(followRedirects);
	}

	static boolean isNullOrEmpty(String str) {
		return (str == null || str.length() <= 0);
	}

	static boolean equalsIgnoreCaseNonEmpty(String strExpected, String strActual) {
		return (isNullOrEmpty(strExpected) || isNullOrEmpty(strActual)) ? false : strExpected.equalsIgnoreCase(strActual);
	}

	private String appendPath(String path, String append, boolean encode) {
		String retval;

		if (isNullOrEmpty(append))
			retval = path;
		else if (isNullOrEmpty(path))
			retval = append;
		else
			retval = path + (!path.endsWith("/") ? "/" : "") + (!encode ? append : encodeUrlPart(append, false));

		return retval;
	}

	private String appendQuery(String query, String append) {
		String retval;

		if (isNullOrEmpty(append))
			retval = query;
		else
			retval = query + (query.indexOf("?") < 0 ? "?" : "&") + append;

		return retval;
	}
	
	private void executeRequest(int requestType, String path, String content) {
	    if (isNullOrEmpty(content)) {
	        sendRequestBytes(requestType, path, EMPTY_BODY);
	    } else {
	        sendRequestBytes(requestType, path, TextCodec.encode(content));
	    }
	}
	
    // ===========================================
    // Request execution
    // ===========================================
	
	private void sendRequestBytes(int requestType, String path, byte[] content) {
		DriverException pendingException = null;

		setMode(1);
		loadUrl(path);
		setPostData(content);

		// This client's own headers are appended after the ones queued by addHeaderIfMissing and
		// the If-Match lines, which are prepended.
		if (getOtherHeaders().length() > 0)
			super.setOtherHeaders(super.getOtherHeaders() + getOtherHeaders());

        // === Execute request ===
        try {
            performAction(requestType);
        } catch (DriverException ex) {
            // === Keep exception until the response body has been examined ===
            pendingException = ex;
        }

		// Clearing the base headers after every request keeps If-Match and version headers from
		// one call out of the next.
		super.setOtherHeaders(""); // only do this header once

		// === Read response ===
		byte[] responseBody = getTransferredData();
		
		// === Decode response text, skipping a UTF-8 byte order mark ===
		String responseText = "";
		// The three-byte UTF-8 mark is dropped before decoding, so the root-node and
		// "@odata.context" checks see the document's first real character.
		if (ByteAccumulator.startsWith(responseBody, utf8Bom)) {
			responseText = TextCodec.decode(responseBody, utf8Bom.length, responseBody.length - utf8Bom.length);
		} else {
			responseText = TextCodec.decode(responseBody);
		}
		
		// === Check if there was an error ===
		if (pendingException != null) {
			if (!isNullOrEmpty(responseText)) {
				// === Report the response body unless it is a 4xx status error ===
				if (pendingException.getErrorCode() == 151 && getStatusCode(getStatusLine()).startsWith("4")) {
					throw pendingException; // Re-throw original exception
				} else {
					throw new DriverException(902, responseText);
				}
			} else {
				// === Re-throw original exception ===
				throw pendingException;
			}
		}

		// === Parse response if successful ===
		if (!isNullOrEmpty(responseText)) {
            String contentType = super.getReturnedContentType();

            // === Determine response format and parse ===
			if (contentType.equals("application/json")) {
				parseJsonResponse(responseText, HeaderBlock.findHeader(headers, "Content-Type").getValue());
			} else {
				parseXmlResponse(responseText);
			}
		}
	}

	/**
	 * Parses JSON response from OData service.
	 * Handles entity collections, single entities and error responses.
	 */
	private void parseJsonResponse(String json, String metadataLevel) {
		jsonReader.reset();
		jsonReader.setBuildDom(true);
		jsonReader.setStrict(true);
		jsonReader.parseText(json);
		jsonReader.requirePath("/");
		
		int metadata = ODataEntry.parseMetadataLevel(metadataLevel);
		String baseUri;

		// A body without "@odata.context" is either an error object, which throws 902, or is
		// ignored, leaving the entries as they were.
		if (jsonReader.selectPath("/json/@odata.context") == false) {
			// === Try error response format ===
			if (jsonReader.selectPath("/json/error")) {
				String errorMsg = "";
				if (jsonReader.selectPath("/json/error/code"))
					errorMsg += "Code: " + jsonReader.getStartTagText();
				if (jsonReader.selectPath("/json/error/message") && !isNullOrEmpty(jsonReader.getStartTagText())) {
					if (!isNullOrEmpty(errorMsg)) errorMsg += ", ";
					errorMsg += "Message: " + jsonReader.getStartTagText();
				}
				throw new DriverException(902, errorMsg);
			}
			return;  // Neither an OData context nor an error
		}

		baseUri = jsonReader.getStartTagText();
		if (jsonReader.selectPath("/json/value")) {
			// === Multiple entries ===
			if (jsonReader.getNodeType() == 1) {
				entries.clear();

				// This walks every top-level member by one-based position, so "value" and
				// "@odata.nextLink" are each found wherever they appear.
				for (int jsonIndex = 1; jsonReader.selectPath("/json/[" + jsonIndex++ + "]");) {
					String name = jsonReader.getNodeName();
					
					if (equalsIgnoreCaseNonEmpty("value", name)) {
						int entryIndex = 1;
						// Entry paths start at "[1]" and step to a sibling through "../[n]". The
						// DOM path given to each entry uses the running entry count plus one, so
						// entries stay one-based even with several "value" members.
						for (String entryPath = "[1]"; jsonReader.selectPath(entryPath); entryPath = "../[" + ++entryIndex + "]") {
							ODataEntry entry = new ODataEntry(jsonReader.currentNode, entryIndex, jsonReader.getDocument(),
									"/json/value/[" + (getEntryCount() + 1) + "]/", metadata, baseUri, resourcePath);
							entries.add(entry);
							notifyEntryParsed(entry);
						}
					} else if (equalsIgnoreCaseNonEmpty("@odata.nextLink", name)) {
						// === Extract skiptoken for paging ===
						String nextLink = jsonReader.getStartTagText();
						int skiptokenIndex = nextLink.indexOf("$skiptoken=");
						if (skiptokenIndex >= 0) {
							// The token is everything after "$skiptoken=" up to the next "&" or
							// the end of the link. For example,
							// ".../People?$skiptoken=5&$top=2" yields "5".
							int tokenEnd = nextLink.indexOf('&', skiptokenIndex);
							skipToken = nextLink.substring(skiptokenIndex + "$skiptoken=".length(), tokenEnd >= 0 ? tokenEnd : nextLink.length());
						}
					}
				}
			}

			selectEntry(0);
		} else {
			// === Single entity ===
			entries.clear();
			jsonReader.requirePath("/json");

			ODataEntry entry = new ODataEntry(jsonReader.rootElement, 1, jsonReader.getDocument(), "/json/", metadata, baseUri, resourcePath);

			if (jsonReader.selectPath("/json/@odata.etag")) {
				String etag = jsonReader.getStartTagText();
				if (isNullOrEmpty(etag) == false) {
					entry.setEtag(etag);
				}
			}

			entries.add(entry);
			notifyEntryParsed(entry);

			selectEntry(0);
		}

		return;
	}
	
	/**
	 * Parses XML response from OData service.
	 * Handles metadata, entity feeds, single entries and error responses.
	 */
	private void parseXmlResponse(String xml) {
		xmlReader.endInput();
		xmlReader.setResolveXPath(false);
		xmlReader.setBuildDom(true);
		xmlReader.appendText(xml);
		xmlReader.requirePath("/");
		
		String nodeName = xmlReader.getNodeTag();

		if (equalsIgnoreCaseNonEmpty(nodeName, "edmx")) {
			// === Metadata XML ===
			parseMetadata();
		} else if (equalsIgnoreCaseNonEmpty(nodeName, "feed")) {
			// === Entity collection feed ===
			entries.clear();
			xmlReader.requirePath("/feed");
			metadata.read(xmlReader.currentNode);

			XPathNode item = xmlReader.currentNode.getFirstChild();
			ODataEntry entry;
			// The XML position counts every child of the feed, not only entries, because it is
			// incremented after links and counts too.
			int entryIndex = 0;

			while (item != null) {
				if (equalsIgnoreCaseNonEmpty("entry", item.getName())) {
					// === Parse entry ===
					entry = new ODataEntry(item, xmlReader.currentNode, entryIndex, "", "/feed/entry[" + (getEntryCount() + 1) + "]");
					entries.add(entry);
					notifyEntryParsed(entry);
				} else if (equalsIgnoreCaseNonEmpty("link", item.getName()) && item.hasAttribute("rel", "next")) {
					// === Extract skiptoken for paging ===
					for (int i = 0; i < item.attributes.size(); i++) {
						XmlAttribute attribute = (XmlAttribute) item.attributes.get(i);
						if (equalsIgnoreCaseNonEmpty(attribute.getName(), "href")) {
							String nextLink = attribute.getValue();
							int skiptokenIndex = nextLink.indexOf("$skiptoken=");
							if (skiptokenIndex >= 0) {
								int tokenEnd = nextLink.indexOf('&', skiptokenIndex);
								skipToken = nextLink.substring(skiptokenIndex + "$skiptoken=".length(), tokenEnd >= 0 ? tokenEnd : nextLink.length());
							}
							break;
						}
					}
				} else if (equalsIgnoreCaseNonEmpty("count", item.getName())) {
					// === Extract entity count ===
					try {
						// This reads the reader's current node text rather than the text of the
						// "count" item; a parse failure sets the count to 0.
						entityCount = StringUtil5.toInt(xmlReader.getNodeBuffer());
					} catch (Exception ex) {
						entityCount = 0;
					}
				}

				item = item.getNextSibling();
				entryIndex++;
			}

			selectEntry(0);
		} else if (equalsIgnoreCaseNonEmpty(nodeName, "entry")) {
			// === Single entity ===
			entries.clear();
			xmlReader.requirePath("/entry");
			
			ODataEntry entry = new ODataEntry(xmlReader.currentNode, xmlReader.currentNode, 0, "", "/entry");
			
			// An etag attribute on the entry takes precedence over the ETag response header.
			String etag = xmlReader.getAttribute("etag");
			if (isNullOrEmpty(etag)) {
				etag = findEtagHeader();
			}
			if (isNullOrEmpty(etag) == false) {
				entry.setEtag(etag);
			}

			entries.add(entry);
			notifyEntryParsed(entry);

			selectEntry(0);
		} else if (equalsIgnoreCaseNonEmpty(nodeName, "error")) {
			String errorMsg = "";
			
			if (xmlReader.setPath("/error/code") && !isNullOrEmpty(xmlReader.getNodeBuffer())) {
				errorMsg += "Code: " + xmlReader.getNodeBuffer();
			}
			
			if (xmlReader.setPath("/error/message") && !isNullOrEmpty(xmlReader.getNodeBuffer())) {
				if (!isNullOrEmpty(errorMsg)) errorMsg += ", ";
				errorMsg += "Message: " + xmlReader.getNodeBuffer();
			}
			
			throw new DriverException(902, errorMsg);
		}
	}
	
	/**
	 * Finds the ETag from HTTP response headers.
	 * Searches through the headers collection for ETag value.
	 */
	private String findEtagHeader() {
		for (int i = 0; i < headers.size(); i++) {
			NamedValue headerPair = (NamedValue) headers.elementAt(i);
			if (equalsIgnoreCaseNonEmpty(headerPair.getName(), "etag")) {
				return headerPair.getValue();
			}
		}
		return "";
	}
	
	/**
	 * Returns 2 (OData 4.0) only for the 4.0 edmx namespace with Version "4.0"; anything else,
	 * including older 3.0 or 2.0 metadata, is treated as 1 so that associations get resolved
	 * below.
	 */
	private static int getEdmxVersion(String uri, String version) {
		// === Determine EDMX version from namespace and version attribute ===
		if (uri.equals("http://docs.oasis-open.org/odata/ns/edmx") && version.equals("4.0")) {
			return 2; // OData 4.0
		}
		return 1;
	}
	
	private void parseMetadata() {
		entitySets.clear();
		entityTypes.clear();
		complexTypes.clear();
		
		Vector associations = new Vector();
		entityIndexReset();
		
		xmlReader.requirePath("/Edmx");

		int edmxVersion = getEdmxVersion(xmlReader.getNodeData(), xmlReader.getAttribute("Version"));

		xmlReader.requirePath("/Edmx/DataServices");

		// Schema elements are one-based in the reader's paths; the loop ends at the first Schema
		// index that does not select.
		for (int schemaIndex = 1; xmlReader.selectPath("/Edmx/DataServices/Schema[" + schemaIndex + "]"); schemaIndex++) {
			String namespace = xmlReader.getAttribute("Namespace");
			int count = xmlReader.getNodeDepth();

			for (int nodeIndex = 1; nodeIndex <= count; nodeIndex++) {
				String basePath = "/Edmx/DataServices/Schema[" + schemaIndex + "]/[" + nodeIndex + "]";
				xmlReader.requirePath(basePath);

				if (equalsIgnoreCaseNonEmpty(xmlReader.getNodeTag(), "EntityContainer")) {
					for (int containerIndex = 1; xmlReader.selectPath(basePath + "/EntitySet[" + containerIndex + "]"); containerIndex++) {
						EntitySet entitySet = new EntitySet(namespace, xmlReader, edmxVersion);
						
						// === Report entity set found ===
						notifyEntitySetFound(entitySet.getName());
						
						entitySets.add(entitySet);
					}
				} else if (equalsIgnoreCaseNonEmpty(xmlReader.getNodeTag(), "EntityType")) {
					EdmEntityType entityType = new EdmEntityType(namespace, xmlReader, edmxVersion);
					entityTypes.add(entityType);
				} else if (equalsIgnoreCaseNonEmpty(xmlReader.getNodeTag(), "ComplexType")) {
					XmlPropertyList complexType = new XmlPropertyList(namespace, xmlReader, edmxVersion);
					complexTypes.add(complexType);
				} else if (edmxVersion < 2 && equalsIgnoreCaseNonEmpty(xmlReader.getNodeTag(), "Association")) {
					EdmAssociation association = new EdmAssociation(namespace, xmlReader);
					associations.add(association);
				}
			}
		}

		// Before 4.0, a navigation only names its relationship and roles, so each one is matched
		// to its Association by the namespace-qualified name and gets its ends copied in. A
		// missing association or role fails the whole metadata load with error 903.
		if (edmxVersion < 2) {
			// === Resolve associations and roles for pre-4.0 metadata ===
			for (int entityIndex = 0; entityIndex < entityTypes.size(); entityIndex++) {
				EdmEntityType entityType = (EdmEntityType) entityTypes.get(entityIndex);

				for (int navigationIndex = 0; navigationIndex < entityType.getNavigationProperties().size(); navigationIndex++) {
					AssociationInfo navigation = (AssociationInfo) entityType.getNavigationProperties().get(navigationIndex);
					int associationIndex = findIndexByName(associations, navigation.getRelationship(), true);

					if (associationIndex < 0) {
						throw new DriverException(903, "Cannot find relationship: " + navigation.getRelationship() + ".");
					}

					EdmAssociation association = (EdmAssociation) associations.get(associationIndex);
					
					navigation.setRelationshipName(association.getRelationshipName());
					navigation.setToRole(association.getToRoleName());
					
					// === From role ===
					AssociationEnd fromRole = association.getEnd(navigation.getFromRole());
					if (fromRole == null) {
						throw new DriverException(903, "Cannot find from role: " + navigation.getFromRole() + ".");
					}
					navigation.setFromRoleType(fromRole.getEntityType());
					navigation.setFromRoleName(fromRole.getRole());
					navigation.setMultiplicity(fromRole.getMultiplicity());
					navigation.setFromEntitySet(fromRole.getEntitySet());
					// A zero OnDelete on an end leaves the navigation's current value, so a
					// nonzero value on the to-role, applied after this one, wins.
					if (fromRole.getOnDelete() != 0) {
						navigation.setOnDeleteAction(fromRole.getOnDelete());
					}

					// === To role ===
					AssociationEnd toRole = association.getEnd(navigation.getToRole());
					if (toRole == null) {
						throw new DriverException(903, "Cannot find to role: " + navigation.getToRole() + ".");
					}
					navigation.setToRoleType(toRole.getEntityType());
					navigation.setToRoleName(toRole.getRole());
					navigation.setToMultiplicity(toRole.getMultiplicity());
					navigation.setToEntitySet(toRole.getEntitySet());
					if (toRole.getOnDelete() != 0) {
						navigation.setOnDeleteAction(toRole.getOnDelete());
					}
				}
			}
		}

		// === Set default entity set index ===
		setEntitySetIndex(0);
	}

	private void entityIndexReset() {
		entitySetIndex = 0;
		propertyIndex = 0;
		complexPropertyIndex = 0;
		navigationIndex = 0;
		complexTypeIndex = 0;
	}

	/**
	 * Matching ignores case. With includeNamespace set, the name must be the qualified one, for
	 * example "NS.Customer" for Customer in namespace NS. An empty or null name returns -1.
	 */
	private int findIndexByName(Vector list, String name, boolean includeNamespace) {
		int index = -1;

		if (!isNullOrEmpty(name)) {
			for (int i = 0; i < list.size(); i++) {
				DocumentedItem schemaEntry = (DocumentedItem) list.get(i);
				String value = (includeNamespace ? schemaEntry.getName() + "." : "") + schemaEntry.getCaption();

				if (equalsIgnoreCaseNonEmpty(name, value)) {
					index = i;
					break;
				}
			}
		}

		return index;
	}

	/**
	 * XML paths like "/feed/entry[2]/..." and JSON paths like "/json/value/[1]/..." are both
	 * one-based. A path with "entry/" or "json/" but no index picks entry 0,
	 * or emptyEntry if there is none. A path not starting with "/" means the current entry, and
	 * anything else returns null.
	 */
	private ODataEntry findEntryByPath(String xpath) {
		ODataEntry retval = null;

		if (!isNullOrEmpty(xpath)) {
			// === Locate current entry ===
			String path = xpath.toLowerCase();
			int start = path.indexOf("entry[");
			boolean isJson = false;
			int end;

			if (start < 0) {
				start = path.indexOf("/json/value/[");
				isJson = true;
			}

			if (start >= 0) {
				// This finds the first "]/" in the whole path, not the first one after start, so
				// the index is cut from the start bracket up to that point.
				end = path.indexOf("]/");
				if (end != -1) {
					String entryPath;

					if (isJson) {
						entryPath = path.substring(start + "/json/value/[".length(), end);
					} else {
						entryPath = path.substring(start + "entry[".length(), end);
					}

					int entryIndex;

					try {
						entryIndex = Integer.parseInt(entryPath);
					} catch (Exception ex) {
						return null;
					}

					if (isJson && entryIndex > 0 && entryIndex <= getEntryCount()) {
						retval = (ODataEntry) entries.get(entryIndex - 1);
					} else if (!isJson && entryIndex > 0 && entryIndex <= getEntryCount()) {
						// === XML is one-based ===
						retval = (ODataEntry) entries.get(entryIndex - 1);
					} else {
						retval = null;
					}
				} else {
					retval = null;
				}
			} else if (path.indexOf("entry/") >= 0 || path.indexOf("json/") >= 0) {
				if (getEntryCount() > 0) {
					retval = (ODataEntry) entries.get(0);
				} else {
					retval = emptyEntry;
				}
			} else if (path.charAt(0) != '/') {
				retval = currentEntry();
			}
		}

		return retval;
	}
	
	/**
	 * For DOM-backed entries this strips the entry prefix and keeps the rest. Otherwise it keeps
	 * everything from "properties/", preferring "content/properties/". If neither is present, it
	 * prefixes the first link's key up to "properties/" and tries again.
	 */
	private String getRelativePath(String xpath, ODataEntry entry) {
		String retval = "";

		if (!isNullOrEmpty(xpath)) {
			if (entry != null && entry.isJson()) {
				int index = xpath.indexOf("entry[");
				if (index >= 0) {
					int slashIndex = xpath.indexOf("]/", index);
					retval = xpath.substring(slashIndex + "]/".length());
				} else if (xpath.indexOf("entry/") >= 0) {
					retval = xpath.substring("entry/".length());
				} else if (xpath.indexOf("json/value/[") >= 0) {
					int slashIndex = xpath.indexOf("]/", "json/value/[".length());
					if (slashIndex < 0) {
						retval = "";
					} else {
						retval = xpath.substring(slashIndex + "]/".length());
					}
				} else if (xpath.indexOf("json/") >= 0) {
					retval = xpath.substring("json/".length());
				} else {
					retval = xpath;
				}
			} else {
				int index = xpath.indexOf("properties/");
				if (index >= 0) {
					if (xpath.indexOf("content/properties/") >= 0) {
						index = xpath.indexOf("content/properties/");
					}
					retval = xpath.substring(index);
				} else {
					String reference = null;
					if (entry != null && entry.getProperties().size() != 0) {
						reference = ((ODataProperty) entry.getProperties().get(0)).getKey();
					}
					// If the link key has no "properties/", index is -1, so the prefix keeps only
					// the first "properties/".length() - 1 characters of the key.
					if (reference != null) {
						index = reference.indexOf("properties/");
						retval = getRelativePath(reference.substring(0, index + "properties/".length()) + xpath, entry);
					}
				}
			}
		}

		return retval;
	}
	
	private void updateVersionFromHeader(String value) {
		if (!StringUtil5.isEmpty(value)) {
			int ver = effectiveVersion;
			
			// Header versions map to the same codes as configuredVersion: "4.0" to 2, "3.0" to 1,
			// "2.0" or "1.0" to 0, and "auto" to 3. Unrecognised values leave the version
			// unchanged.
			if (value.startsWith("4.0")) ver = 2;
			else if (value.startsWith("3.0")) ver = 1;
			else if (value.startsWith("2.0")) ver = 0;
			else if (value.startsWith("1.0")) ver = 0;
			else if (value.equalsIgnoreCase("auto")) ver = 3;

			if (ver != effectiveVersion) {
				fireLog(1, "Changing OData Version to " + value, "Info");
				effectiveVersion = ver;
			}
		}
	}
	
	private void applyAcceptHeader() {
		// Versions below 4.0, or requestFormat 1, always ask for Atom/XML. In Auto mode (3) with
		// JSON format, the request asks for verbose JSON.
		if (effectiveVersion < 2 || requestFormat == 1) {
			setAccept("application/atom+xml,application/atomsvc+xml,application/xml");
		} else if (effectiveVersion == 2 && requestFormat == 0) {
			setAccept("application/json;odata.metadata=full");
		} else if (requestFormat == 0) {
			setAccept("application/json;odata=verbose");
		}
	}
	
	private void applyVersionHeaders() {
		switch (effectiveVersion) {
			case 0: // OData 2.0
				addHeaderIfMissing("MinDataServiceVersion", "2.0");
				addHeaderIfMissing("MaxDataServiceVersion", "2.0");
				break;
			case 1: // OData 3.0
				addHeaderIfMissing("MinDataServiceVersion", "3.0");
				addHeaderIfMissing("MaxDataServiceVersion", "3.0");
				break;
			case 2: // OData 4.0
				addHeaderIfMissing("OData-MaxVersion", "4.0");
				break;
			default: // Auto
				addHeaderIfMissing("OData-MaxVersion", "4.0");
				addHeaderIfMissing("MaxDataServiceVersion", "3.0");
				break;
		}
	}
	
	/**
	 * The check is a case-insensitive substring search over both header sets, so a header whose
	 * text merely contains the name also counts as present.
	 */
	private void addHeaderIfMissing(String name, String value) {
		if (!hasHeader(name)) {
			super.setOtherHeaders(name + ": " + value + "\r\n" + super.getOtherHeaders());
		}
	}
	
	/**
	 * JSON bodies are sent only for OData 4.0 with requestFormat 0. Auto mode and older versions
	 * send Atom XML.
	 */
	private boolean isJsonRequest() {
		return effectiveVersion == 2 && requestFormat == 0;
	}
	
	
				/**
				 * Creates a new entry on the OData service.
				 * Sends POST request to entity set path.
				 * Note: ETag is only checked for update/delete, not for create.
				 */
				public void createEntry() {
					// In Auto mode the metadata is fetched first, which also replaces the schema
					// lists and triggers entity-set events.
					if (effectiveVersion == 3) fetchMetadata();

					ODataEntry entry = currentEntry();
					String path = appendQuery(appendPath(serviceRootUri, resourcePath, getEncodeResourcePath()), queryString);

					applyAcceptHeader();
					applyVersionHeaders();

					if (isJsonRequest()) {
						setContentType("application/json");
						sendRequestBytes(2, path, entry.serializeProperties());
					} else {
						setContentType("application/atom+xml");
						sendRequestBytes(2, path, entry.toXml(xmlReader.getNamespaces(), false, effectiveVersion));
					}
				}

	public void sendRequest(String method, String path, String content) {
		if (isNullOrEmpty(method)) method = "GET";
		
		method = method.toUpperCase();
		int type = 1;
		boolean customVerb = false;
		
		// Type codes are 1 GET, 2 POST, 3 HEAD, 5 PUT and 6 DELETE. MERGE is sent as type 5 with
		// its method name overridden. Other verbs keep type 1 with the name set, and the method
		// name is cleared afterward.
		if (equalsIgnoreCaseNonEmpty(method, "GET")) type = 1;
		else if (equalsIgnoreCaseNonEmpty(method, "DELETE")) type = 6;
		else if (equalsIgnoreCaseNonEmpty(method, "HEAD")) type = 3;
		else if (equalsIgnoreCaseNonEmpty(method, "POST")) type = 2;
		else if (equalsIgnoreCaseNonEmpty(method, "PUT")) type = 5;
		else if (equalsIgnoreCaseNonEmpty(method, "MERGE")) {
			setRequestMethod(method);
			customVerb = true;
			type = 5;
		} else {
			setRequestMethod(method);  // For PATCH, OPTIONS, etc.
			customVerb = true;
		}
		
		try {
			executeRequest(type, path, content);
		} finally {
			if (customVerb)
				setRequestMethod("");
		}
	}
	
	// ===========================================
	// Entity Operations
	// ===========================================
	
	/**
	 * Deletes the current entry from the OData service.
	 * Sends DELETE request and removes entry from local collection.
	 * 
	 * @throws DriverException if the service returns an error
	 */
	public void deleteEntry() {
		// The current entry's etag is sent as If-Match unless a caller already supplied one.
		if (isNullOrEmpty(getETag()) == false && hasHeader("If-Match") == false) {
			super.setOtherHeaders("If-Match:" + getETag() + "\r\n" + super.getOtherHeaders());
		}

		executeRequest(6, appendQuery(appendPath(serviceRootUri, resourcePath, getEncodeResourcePath()), queryString), "");

		// Local removal happens only after the request returns without throwing. Deleting the last
		// remaining entry calls setEntryIndex(-1), which clears everything.
		if (entryIndex < entries.size())
			entries.removeElementAt(entryIndex);

		if (entryIndex >= entries.size()) {
			setEntryIndex(entries.size() - 1);
		}
	}
	
	private boolean hasHeader(String name) {
		String headers = super.getOtherHeaders() + extraHeaders;
		if (isNullOrEmpty(headers)) {
			return false;
		}
		return headers.toLowerCase().indexOf(name.toLowerCase()) >= 0;
	}

	// ===========================================
	// XML Operations
	// ===========================================
	
	/**
	 * This property is used to get or set a value at the specified XPath.Data read only when is for read entry.
	 * Valid values data to write only when is for write purpose.
	 */
	public String getValueByPath(String xpath) {
		ODataEntry entry = findEntryByPath(xpath);
		String path = getRelativePath(xpath, entry);

		if (entry != null && isNullOrEmpty(path) == false) {
			return entry.getValue(path);
		}

		throw new DriverException(207, "Invalid xPath, please check if xPath is correct.");
	}

	/**
	 * This property is used to get or set a value at the specified XPath.Data read only when is for read entry.
	 * Valid values data to write only when is for write purpose.
	 */
	public void setValueByPath(String xpath, String value) {
		ODataEntry entry = findEntryByPath(xpath);
		String path = getRelativePath(xpath, entry);

		if (entry != null && isNullOrEmpty(path) == false) {
			entry.setValue(path, value);
		} else {
			throw new DriverException(207, "Invalid xPath, please check if xPath is correct.");
		}
	}
	
	/**
	 * Gets metadata.
	 */
	public void fetchMetadata() {
		if (isNullOrEmpty(serviceRootUri)) throw new DriverException(901, "The ServiceRootURI must be set before get schema.");
		String path = serviceRootUri;

		// A root that already contains "$metadata" is used as is; otherwise "/$metadata" is
		// appended without encoding.
		if (path.indexOf("$metadata") < 0)
			path = appendPath(path, "$metadata", false);

		executeRequest(1, path, "");
	}

	/**
	 * Queries the entity set at specified URI. WARNING: Any existing entries are deleted, so be sure to save current entries before
	 * any queries. After executing this method, use the EntryCount property to see how many entries were retrieved. You can also use the
	 * EntryIndex property to specify which entry is current.
	 */
	public void queryEntitySet() {
		if (isNullOrEmpty(serviceRootUri)) throw new DriverException(901, "The ServiceRootURI must be set before do action.");

		String path = appendQuery(appendPath(serviceRootUri, resourcePath, getEncodeResourcePath()), queryString);

		// The options are appended in a fixed order after any user query string, each URL-encoded.
		// A non-empty skipToken from an earlier page is sent again until it is cleared.
		if (!isNullOrEmpty(filterOption)) path = appendQuery(path, "$filter=" + encodeUrlPart(filterOption, true));
		if (!isNullOrEmpty(orderByOption)) path = appendQuery(path, "$orderby=" + encodeUrlPart(orderByOption, true));
		if (!isNullOrEmpty(selectOption)) path = appendQuery(path, "$select=" + encodeUrlPart(selectOption, true));
		if (!isNullOrEmpty(skipOption)) path = appendQuery(path, "$skip=" + encodeUrlPart(skipOption, true));
		if (!isNullOrEmpty(topOption)) path = appendQuery(path, "$top=" + encodeUrlPart(topOption, true));
		if (!isNullOrEmpty(skipToken)) path = appendQuery(path, "$skiptoken=" + encodeUrlPart(skipToken, true));

		applyAcceptHeader();
		applyVersionHeaders();

		executeRequest(1, path, "");
	}

	@Override
	public void clear() {
		resetState();
	}

	/**
	 * Selects the entity set with the specified name.
	 */
	public void selectEntitySetByName(String name) {
		int index = findIndexByName(entitySets, name, false);
		if (index < 0) throw new DriverException(432, "Could not find schema entity: " + name + ".");
		setEntitySetIndex(index);
	}

	/**
	 * Selects property with the specified name.
	 */
	public void selectPropertyByName(String name) {
		EdmEntityType entityType = currentEntityType();
		int index = -1;

		if (entityType == null || ((index = findIndexByName(entityType.getProperties(), name, false)) < 0)) throw new DriverException(432, "Could not find schema property: " + name + ".");

		setPropertyIndex(index);
	}

	/**
	 * Selects complex type with the specified name.
	 */
	public void selectComplexTypeByName(String name) {
		int index = findIndexByName(complexTypes, name, false);
		if (index < 0) throw new DriverException(432, "Could not find schema complex type: " + name + ".");
		// This sets complexTypeIndex directly and then validates property 0, so a complex type
		// with no properties throws 432 even though the type stays selected.
		complexTypeIndex = index;
		setComplexPropertyIndex(0);
	}
	
	/**
	 * Updates the current entry on the OData service.
	 * Sends PUT request with updated entry data.
	 */
	    public void updateEntry() {
	        ODataEntry entry = currentEntry();

	        if (isNullOrEmpty(getETag()) == false && hasHeader("If-Match") == false) {
	            super.setOtherHeaders("If-Match:" + getETag() + "\r\n" + super.getOtherHeaders());
	        }

	        String path = appendQuery(appendPath(serviceRootUri, resourcePath, getEncodeResourcePath()), queryString);

	        applyAcceptHeader();
	        applyVersionHeaders();

	        if (isJsonRequest()) {
	            setContentType("application/json");
	            sendRequestBytes(5, path, entry.serializeProperties());
	        } else {
	            setContentType("application/atom+xml");
	            sendRequestBytes(5, path, entry.toXml(xmlReader.getNamespaces(), false, effectiveVersion));
	        }
	    }

	/**
	 * Updates the property value at the specified path.
	 * For JSON requests, sends PATCH to entity.
	 * For XML requests, sends the property element as XML.
	 */
	public void updatePropertyValue(String path, String value) {
		boolean updateLocal = true;
		byte[] data;
		String method = "";

		if (effectiveVersion == 3) fetchMetadata();

		if (isJsonRequest()) {
			method = "PATCH";
			int edmType = 2;
			
			// Values are read from the JSON DOM at the given path. If the path is missing, the
			// value is sent as type 2 and the local entry is not updated.
			if (jsonReader.selectPath(path)) {
				edmType = jsonReader.getNodeType();
			} else {
				edmType = 2;
				updateLocal = false;
			}

			String type = getEntryName();
			// The entry name is sent as "@odata.type" with a leading "#" added when absent.
			if (!StringUtil5.isEmpty(type) && type.charAt(0) != '#')
				type = "#" + type;

			Vector properties = new Vector();
			if (!StringUtil5.isEmpty(type)) {
				properties.add(new SerializedProperty("@odata.type", type, 2));
			}
			properties.add(new SerializedProperty(path, value, edmType));
			
			data = new JsonSerializer().serialize(properties);
			setContentType("application/json");
		} else {
			xmlReader.requirePath(path);
			XPathNode node = xmlReader.selectedNode;

			RowFormatter writer = new RowFormatter(null, syncObject);
			writer.setIndent(" ");
			writer.writeDeclaration("1.0", true, true);
			writer.writeRow(node.getName(), node.getData());

			// Every namespace seen by the reader is redeclared on the single element so its
			// prefixes resolve in the standalone body.
			for (int i = 0; i < xmlReader.getNamespaces().size(); i++) {
				XmlNamespace namespace = (XmlNamespace) xmlReader.getNamespaces().get(i);
				String content = "xmlns";
				if (!isNullOrEmpty(namespace.getPrefix()))
					content += ":" + namespace.getPrefix();
				writer.writeSchema(content, "", namespace.getUri());
			}

			for (int i = 0; i < node.attributes.size(); i++) {
				XmlAttribute attribute = (XmlAttribute) node.attributes.elementAt(i);
				String content = attribute.getPrefix();
				if (!isNullOrEmpty(content))
					content += ":";
				writer.writeSchema(content + attribute.getName(), attribute.getNamespace(), attribute.getValue());
			}

			writer.writeHeader(value);
			writer.writeEndRow();
			data = writer.getOutput();
			setContentType("application/xml");
		}

		if (!isNullOrEmpty(getETag()) && !hasHeader("If-Match")) {
			super.setOtherHeaders("If-Match:" + getETag() + "\r\n" + super.getOtherHeaders());
		}

		String requestPath = appendQuery(appendPath(serviceRootUri, resourcePath, getEncodeResourcePath()), queryString);

		if (!StringUtil5.isEmpty(method))
			setRequestMethod(method);

		try {
			sendRequestBytes(5, requestPath, data);
		} finally {
			if (!StringUtil5.isEmpty(method))
				setRequestMethod("");
		}

		if (updateLocal) {
			setValueByPath(path, value);
		}

		// A new ETag from the response replaces the entry's etag so the next update matches the
		// server's version.
		String etag = findEtagHeader();
		if (!isNullOrEmpty(etag)) {
			setETag(etag);
		}
	}

	/**
	 * Check if XPath exists in the XML DOM.
	 */
	public boolean hasXmlPath(String path) {
		return xmlReader.pathExists(path);
	}

	// ===========================================
	// Configuration settings
	// ===========================================
	
	@Override
	protected String handleConfig(ConfigOption tokens) throws DriverException {
		if (tokens.is("TransferredHeaders")) {
			if (tokens.isQuery()) return super.getTransferredHeaders();
		} else if ((tokens.is("ReadFile") || tokens.is("ReadJSONFile")) && !tokens.isQuery()) {
			ByteAccumulator data = new ByteAccumulator();
			InputStream input = null;
			try {
				input = new BufferedInputStream(new FileInputStream(tokens.getValue()));
				byte[] buffer = new byte[16384];
				int readBytes = 0;
				while ((readBytes = input.read(buffer, 0, buffer.length)) > 0)
					data.append(buffer, 0, readBytes);
			} catch (IOException ex) {
				throw new DriverException(305, "Can't read file \"" + tokens.getValue() + "\".");
			} finally {
				try {
					if (input != null)
						input.close();
				} catch (IOException ex) {
				}
			}
			if (tokens.is("ReadJSONFile")) {
				parseJsonResponse(data.toString(), "");
			} else {
				parseXmlResponse(data.toString());
			}
		} else if (tokens.is("NameAndEmailFormat")) {
			if (tokens.isQuery()) {
				return "" + getNameAndEmailFormat();
			}
			setNameAndEmailFormat(tokens.getIntValue());
		} else if (tokens.is("GenerateEntryXML") && tokens.isQuery()) {
			return StringUtil5.encodeXml(currentEntry().toXml(xmlReader.getNamespaces(), true, effectiveVersion));
		} else if (tokens.is("EncodeResourcePath")) {
			if (tokens.isQuery()) {
				return "" + getEncodeResourcePath();
			}
			setEncodeResourcePath(tokens.getBoolean());
		} else if (tokens.is("RequestFormat")) {
			if (tokens.isQuery()) {
				return "" + requestFormat;
			}
			requestFormat = tokens.getIntValue();
		} else {
			return super.handleConfig(tokens);
		}
		return "";
	}
	
	// ===========================================
	// Event helpers - forward events to the listener
	// ===========================================
	public void notifyEntitySetFound(String name) {
		if (listener != null)
			listener.fireEntitySetFound(name);
	}
	
	private void notifyEntryParsed(ODataEntry entry) {
		// === Notify about parsed entry ===
		notifyInfo(entry.getId(), entry.getEditLink(), entry.getTypeName(), entry.getEtag());
	}
	
	public void notifyInfo(String indicator, String category, String code, String message) {
		if (listener != null)
			listener.fireInfo(indicator, category, code, message);
	}
	
	public void notifyDetail(String name, String value, boolean isCombined) {
		if (listener != null)
			listener.fireDetail(name, value, isCombined);
	}
	
	@Override
	public void fireError(int level, String message) {
		if (listener != null)
			listener.fireLog(level, message);
	}
	
	@Override
	public void notifyWarning(int level, String message) {
	    super.notifyWarning(level, message);
	    if (listener != null)
	        listener.fireWarning(level, message);
	}
	
	@Override
	public void fireHeader(String name, String value) {
	    if (name.equalsIgnoreCase("OData-Version") || name.equalsIgnoreCase("DataServiceVersion")) {
	        updateVersionFromHeader(value);
	    }
	    if (listener != null) {
	        listener.fireHeaderSet(name, value);
	    }
	}
	
	@Override
	public void notifyRequest(String method, String uri, String httpVersion, String headersAsString, String postBodyText, boolean isHTTPS) {
		if (listener != null) {
			listener.fireRequest(method, uri, httpVersion, headersAsString, postBodyText, isHTTPS);
		}
	}
	
	@Override
	public void fireStartTransfer(int mode) {
		// Only mode 1 progress, data and status events reach the listener.
		if (mode == 1 && listener != null) {
			listener.fireProgress(mode);
		}
	}
	
	@Override
	public void fireTransferProgress(int mode, long index, int available, byte[] content) {
		if (mode == 1 && listener != null) {
			listener.fireData(mode, index, available, content);
		}
	}
	
	@Override
	public void fireEndTransfer(int mode) {
		if (mode == 1 && listener != null) {
			listener.fireStatus(mode);
		}
	}
	
	@Override
	public void notifyError(int code, String message) {
		if (listener != null) {
			listener.fireError(code, message);
		}
	}
	
	@Override
	public void notifyHeader(String method, int statusCode, String headersAsString) {
		if (listener != null) {
			listener.fireHeader(method, statusCode, headersAsString);
		}
	}
	
	@Override
	public void fireLog(int level, String message, String category) {
		if (listener != null) {
			listener.firePrint(level, message, category);
		}
	}

}
