package GardeZa;

/**
 * The list-level part of the SharePoint document library client: lists, creates and deletes the
 * site's document libraries (lists of template 101). Each listed library goes to the
 * ResultHandler2 given as the first constructor argument, with the LibraryName setting holding
 * its title while it is reported.
 */
class GoogleDriveHelper extends GoogleDriveClient {

	private ResultHandler2 handler = null;
	private TextBuffer libraryName = new TextBuffer();

	public GoogleDriveHelper(Object handler, Object lock) {
		super(handler, lock);
		if (handler instanceof ResultHandler2) {
			this.handler = (ResultHandler2) handler;
		}
	}

	/** Copies the client's autoAuthScheme flag, so both report alike. */
	public void setAutoAuthScheme(boolean value) { autoAuthScheme = value; }

	@Override
	protected String getOrSetProperty(ConfigEntry entry) throws ApiException {
		// LibraryName: the title of the library being reported by listRoot.
		if (entry.matchesKey("LibraryName")) {
			if (entry.isBare()) {
				return libraryName.getValue();
			}
			libraryName.setValue(entry.getValue());
			return "";
		}
		return super.getOrSetProperty(entry);
	}

	/** Reports every document library (template 101) of the site. */
	public void listRoot() {
		send(1, "/_api/web/lists?$filter=BaseTemplate%20eq%20101", null, "");
		int n = resultCount();
		String[][] lists = new String[n][];
		// The entries are read before any is reported, since a handler may send requests that
		// replace the parsed answer.
		for (int i = 1; i <= n; i++) {
			lists[i - 1] = new String[] { resultValue(i, "Id"), resultValue(i, "Title"), resultValue(i, "Description"), resultValue(i, "Created"), resultValue(i, "ItemCount") };
		}
		for (int i = 0; i < n; i++) {
			libraryName.setValue(lists[i][1]);
			if (handler != null) {
				handler.reportSession(lists[i][0], lists[i][1], lists[i][2], lists[i][3], lists[i][4].length() > 0 ? Integer.parseInt(lists[i][4]) : 0);
			}
		}
	}

	/** Creates a list of the given template (101 for a document library) titled name. */
	public void createList(String name, int template) {
		String body = "{\"__metadata\":{\"type\":\"SP.List\"},\"BaseTemplate\":" + template + ",\"Title\":\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
		byte[] data;
		try {
			data = body.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new ApiException(e);
		}
		send(2, "/_api/web/lists", data, digestHeader());
	}

	/** Deletes the list titled name. */
	public void deleteList(String name) {
		send(2, "/_api/web/lists/GetByTitle('" + quote(name) + "')", new byte[0], digestHeader() + "X-HTTP-Method: DELETE\r\nIF-MATCH: *\r\n");
	}
}
