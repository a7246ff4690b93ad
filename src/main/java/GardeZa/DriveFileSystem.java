package GardeZa;

import java.util.Vector;

class DriveFileSystem extends DriveClient {

	private CloudTransferSession sink;

	/** Path names */
	private StringRecordList pathNames = new StringRecordList();

	/** Corresponding object Ids */
	private StringRecordList pathIds = new StringRecordList();

	/** True while purgeFile resolves its path */
	public boolean resolving;

	/** True while the path index is refreshed or a listing runs */
	public boolean updating;

	/** The folder purgeFile lists, reported with each listed item */
	private String listPath = "";

	public DriveFileSystem(Object parent, Object item, CloudTransferSession listener) {
		super(parent, item);
		sink = listener;
		resolving = false;
		updating = false;
	}

	@Override
	protected void onLocalFileChanged(TextBuffer2 headers) {
		sink.setLocalFile(headers);
	}

	/**
	 * Leaves only the root "/" mapped to getRootId(), with both lists cleared together so their
	 * indices stay aligned.
	 */
	private void resetIndex() {
		pathIds.clear();
		pathNames.clear();
		pathNames.addString("/");
		pathIds.addString("root");
	}

	/**
	 * Paths already indexed are skipped, so the first id recorded for a path is kept.
	 */
	private void addPath(String path, String id) {
		TextBuffer t1 = new TextBuffer();
		t1.setText(path);
		if (pathNames.indexOf(t1.getText()) < 0) {
			pathNames.addString(t1.getText());
			pathIds.addString(id);
		}
	}

	private void removePath(String path, boolean deep) {
		TextBuffer path2 = new TextBuffer();
		boolean found;

		path2.setText(path);
		// Deep removal drops every entry whose name starts with the given text, including the path
		// itself.
		if (deep) {
			TextBuffer path1 = new TextBuffer();
			for (int i = 0; i < pathNames.size(); i++) {
				path1.setText(pathNames.getItem(i));
				found = path1.startsWith(path2.getText());
				if (found) {
					pathNames.removeItem(i);
					pathIds.removeItem(i);
					// Step back so the entry that moved into slot i is checked too.
					--i;
				}
			}
		} else {
			int i = pathNames.indexOf(path2.getText());
			if (i > -1) {
				pathNames.removeItem(i);
				pathIds.removeItem(i);
			}
		}
	}

	private void lookupId(String path, TextBuffer key) {
		// An empty path means the root.
		if (lengthOf(path) == 0) {
			path = "/";
		}

		int pos = pathNames.indexOf(path);
		if (pos > -1) {
			// The key is left as it was when the path is unknown, so callers pass an empty buffer
			// and test its length.
			key.setText(pathIds.getItem(pos));
		}
	}

	/**
	 * Resolves a path to an id. Uncached paths resolve their parent first, recursively, then list
	 * the parent's children one page at a time and cache every child they see. Throws ApiException
	 * 681 when the parent is found but the child is not.
	 */
	private void resolveFile(String path, TextBuffer key, boolean refresh) {
		if (refresh || (pathNames.size() == 0)) {
			try {
				updating = true;
				resetIndex();
			} finally {
				updating = false;
			}
		}

		lookupId(path, key);
		if (key.length() == 0) {
			TextBuffer parent = new TextBuffer();
			TextBuffer value = new TextBuffer();
			TextBuffer pathi = new TextBuffer();
			TextBuffer buffer = new TextBuffer();

			CloudTransferSession.splitParentPath(path, parent, value, false);
			resolveFile(parent.getText(), key, false);
			if (key.length() > 0) {
				boolean found = false;
				TextBuffer find = new TextBuffer();
				find.setText(path);
				do {
					buffer.clear();
					buffer.append("'");
					buffer.append(key.getValue());
					buffer.append("' in parents");
					addSearchQuery("q", buffer.getText());

					try {
						updating = true;
						listResources();
					} finally {
						updating = false;
					}

					for (int i = 0; i < getFiles().size(); i++) {
						CacheState item = (CacheState)getFiles().get(i);
						pathi.setText(parent.getText());
						pathi.append("/");
						pathi.append(item.getName());
						// Every listed child is cached, not only the target, so later lookups of
						// siblings need no listing.
						addPath(pathi.getText(), item.getId());
						if (pathi.textEquals(find.getText())) {
							found = true;
							key.setText(item.getId());
							break;
						}
					}
				} while (!found && (lengthOf(getListPageToken()) > 0));

				if (!found) {
					key.clear();
					pathi.clear();
					pathi.setText("File not found: ");
					pathi.append(path);
					throw new ApiException(681, pathi.getText());
				}
			}
		}
	}

	/**
	 * Lists the resolved folder's children page by page; an unresolved path does nothing.
	 */
	public void purgeFile(String fullPath) {
		TextBuffer key = new TextBuffer();

		try {
			resolving = true;
			resolveFile(fullPath, key, false);
		} finally {
			resolving = false;
		}

		if (key.length() > 0) {
			TextBuffer buffer = new TextBuffer();
			listPath = fullPath;
			do {
				buffer.clear();
				buffer.append("'");
				buffer.append(key.getValue());
				buffer.append("' in parents");
				addSearchQuery("q", buffer.getText());
				listResources();
			} while (lengthOf(getListPageToken()) > 0);
		}
	}

	/**
	 * Appends the path of the folder being listed.
	 */
	public void fillPath(AbstractSequence path) {
		path.append(listPath);
	}

	public void moveFile(String fullPath, String newPath) {
		TextBuffer key = new TextBuffer();
		resolveFile(fullPath, key, false);
		if (key.length() > 0) {
			TextBuffer keyb = new TextBuffer();

			// The new location is cached as fullPath plus "/" plus the resource name.
			getFiles().clear();
			String id = uploadFile(newPath, key.getText());
			keyb.setText(fullPath);
			keyb.append("/");
			keyb.append(newPath);

			addPath(keyb.getText(), id);
		}
	}

	public boolean exists(String fullPath) {
		TextBuffer key = new TextBuffer();

		// A not-found ApiException means false here; other exceptions still propagate.
		try {
			resolveFile(fullPath, key, false);
		} catch (ApiException e) {
		}

		if (key.length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public void trashFile(String fullPath) {
		TextBuffer key = new TextBuffer();

		resolveFile(fullPath, key, false);
		if (key.length() > 0) {
			trashResource(key.getText());
		}
	}

	public void renameFile(String fullPath, String newName) {
		TextBuffer key = new TextBuffer();

		resolveFile(fullPath, key, false);
		if (key.length() > 0) {
			TextBuffer keyb = new TextBuffer();

			String id = createFolder(newName, key.getText());

			keyb.setText(fullPath);
			keyb.append("/");
			keyb.append(newName);

			addPath(keyb.getText(), id);
		}
	}

	public void hideFile(String fullPath) {
		TextBuffer key = new TextBuffer();
		resolveFile(fullPath, key, false);
		if (key.length() > 0) {
			trashResource(key.getText());
			// Hiding removes the path and everything under it from the index; deleting below
			// removes only the exact path.
			removePath(fullPath, true);
		}
	}

	@Override
	public void deleteResource(String fullPath) {
		TextBuffer key = new TextBuffer();
		resolveFile(fullPath, key, false);
		if (key.length() > 0) {
			super.deleteResource(key.getText());
			removePath(fullPath, false);
		}
	}

	public void duplicateFile(String fullPath, String newName) {
		TextBuffer key = new TextBuffer();
		resolveFile(fullPath, key, false);
		if (key.length() > 0) {
			TextBuffer keyb = new TextBuffer();
			TextBuffer buffer = new TextBuffer();

			String id = copyResource(key.getText(), newName, "");
			// The source entry is dropped from the index, and the copy is indexed under the same
			// parent with the resource name.
			removePath(fullPath, false);

			CloudTransferSession.splitParentPath(fullPath, keyb, buffer, false);
			keyb.append("/");
			keyb.append(newName);

			addPath(keyb.getText(), id);
		}
	}

	/**
	 * Downloads the file at the path; an unresolved path downloads nothing.
	 */
	public void downloadFile(String fullPath) {
		TextBuffer key = new TextBuffer();
		resolveFile(fullPath, key, false);
		if (key.length() > 0) {
			downloadResource(key.getText(), "");
		}
	}

	public void deleteFile(String fullPath) { deleteResource(fullPath); }

	/** The files whose first item supplies the metadata of the next upload or folder. */
	public Vector getProperties() { return getFiles(); }

	/**
	 * Deleting a folder deletes its contents too, so every path under it leaves the index.
	 */
	public void deleteFolder(String fullPath) {
		deleteResource(fullPath);
		removePath(fullPath, true);
	}

}
