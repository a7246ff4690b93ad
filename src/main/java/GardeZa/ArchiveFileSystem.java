/*
 * Maps slash-separated paths to remote item ids and runs file and folder operations through the
 * inherited BoxItem calls. Two parallel lists form a path-to-id cache seeded with the root.
 * walkPath resolves a path by first resolving its parent, then listing that parent's children page
 * by page and caching each child it sees. The public operations resolve their target through
 * walkPath and select the item or parent folder. They then call the inherited upload, create,
 * delete, download or update method, and afterwards add or drop cache entries so later lookups
 * skip listing.
 */
package GardeZa;

class ArchiveFileSystem extends BoxItem {
    // Cache of known paths and the item ids they resolve to; the root maps to "0".
    private StringRecordList keys = new StringRecordList();
    /**
     * Holds the id for the path at the same index in keys; every add and remove below touches both
     * lists together so the indexes stay aligned.
     */
    private StringRecordList values = new StringRecordList();
    /**
     * Set to true only while parseSharedLink walks its path; the finally block there restores
     * false even when the walk throws.
     */
    public boolean listingMode = false;
    /**
     * Set to true only around each listFolderItems call made by walkPath, and cleared in a finally
     * block.
     */
    public boolean scanningPass = false;

    public ArchiveFileSystem(Object listener, Object lock) {
        super(listener, lock);
    }

    /**
     * Empties the cache and seeds it with the root, so every walk has a resolved starting point.
     */
    private void reset2() {
        this.keys.clear();
        this.values.clear();
        this.keys.addString("/");
        this.values.addString("0");
    }

    /**
     * Keeps the first id cached for a path; a path that is already present is left as it is.
     */
    private void addEntry(String str, String id) {
        if (this.keys.indexOf(str) < 0) {
            this.keys.addString(str);
            this.values.addString(id);
        }
    }

    // Drops the cached id of the path, or of every cached path starting with it when z is set.
    private void sendUpload(String str, boolean z) {
        if (z) {
            TextBuffer textBuffer = new TextBuffer();
            for (int i = 0; i < this.keys.size(); i++) {
                textBuffer.setText(this.keys.getItem(i));
                if (textBuffer.startsWith(str)) {
                    this.keys.removeItem(i);
                    this.values.removeItem(i);
                    // Steps back so that the entry shifted into slot i by the removal is checked
                    // too.
                    i--;
                }
            }
            return;
        }
        int index = this.keys.indexOf(str);
        if (index > -1) {
            this.keys.removeItem(index);
            this.values.removeItem(index);
        }
    }

    /**
     * Writes the cached id into the buffer, or leaves the buffer untouched when the path is
     * unknown, so callers pass an empty buffer and test its length afterwards; an empty path looks
     * up the root.
     */
    private void resolveInto(String str, TextBuffer textBuffer) {
        if (lengthOf(str) == 0) {
            str = "/";
        }
        int index = this.keys.indexOf(str);
        if (index > -1) {
            textBuffer.setText(this.values.getItem(index));
        }
    }

    // Resolves the id of a path, listing parent folders page by page when it is not cached yet.
    private void walkPath(String str, TextBuffer textBuffer, boolean z) {
        // A true z forces a fresh cache, and an empty cache is also reseeded before the lookup.
        if (z || this.keys.size() == 0) {
            reset2();
        }
        resolveInto(str, textBuffer);
        if (textBuffer.length() == 0) {
            TextBuffer textBuffer2 = new TextBuffer();
            TextBuffer textBuffer3 = new TextBuffer();
            TextBuffer textBuffer4 = new TextBuffer();
            // textBuffer2 receives the parent path, which is resolved recursively until an
            // ancestor is found in the cache.
            CloudTransferSession.splitParentPath(str, textBuffer2, textBuffer3, false);
            walkPath(textBuffer2.getText(), textBuffer, false);
            // If the parent cannot be resolved, the method returns with the buffer still empty and
            // throws nothing.
            if (textBuffer.length() > 0) {
                // The parent id goes to parseNtlmChallenge before listing, and the buffer is
                // cleared so it can take the child's id.
                parseNtlmChallenge(textBuffer.getText());
                textBuffer.clear();
                do {
                    try {
                        this.scanningPass = true;
                        listFolderItems();
                    } finally {
                        this.scanningPass = false;
                    }
                    // The returned count bounds the entries of this page; parseEntry(i) is called
                    // before getName and getId read entry i.
                    int count = sendSocks4aConnect();
                    for (int i = 0; i < count; i++) {
                        parseEntry(i);
                        textBuffer4.setText(textBuffer2.getText());
                        textBuffer4.append("/");
                        textBuffer4.append(getName());
                        // Every child seen is cached as parent + "/" + name, so its siblings
                        // resolve later without listing; listing "/docs" caches "/docs/a.txt" and
                        // "/docs/b.txt".
                        addEntry(textBuffer4.getText(), getId());
                        if (textBuffer4.equalsText(str)) {
                            textBuffer.setText(getId());
                            // The break ends only this page's loop; further pages are still
                            // listed, and their entries cached, while getItemFilter stays
                            // non-empty.
                            break;
                        }
                    }
                } while (lengthOf(getItemFilter()) > 0);
                if (textBuffer.length() > 0) {
                    return;
                }
                TextBuffer textBuffer5 = new TextBuffer();
                textBuffer5.setText("File not found: ");
                textBuffer5.append(str);
                // The parent resolved but no child matched on any page, so error 681 is raised.
                throw new ApiException(681, textBuffer5.getText());
            }
        }
    }

    /**
     * Resolves the folder with listingMode set, then lists all its children page by page, asking
     * for the size, modified_at and name fields.
     */
    public void parseSharedLink(String str) {
        TextBuffer textBuffer = new TextBuffer();
        try {
            this.listingMode = true;
            walkPath(str, textBuffer, false);
        } finally {
            this.listingMode = false;
        }
        if (textBuffer.length() > 0) {
            parseNtlmChallenge(textBuffer.getText());
            setQueryParam("fields", "size,modified_at,name");
            do {
                listFolderItems();
            } while (lengthOf(getItemFilter()) > 0);
        }
    }

    /**
     * str is the destination folder; after the upload, the new item's name and id are cached under
     * it.
     */
    public void putContent(String str, String fileName) {
        TextBuffer textBuffer = new TextBuffer();
        walkPath(str, textBuffer, false);
        if (textBuffer.length() > 0) {
            TextBuffer textBuffer2 = new TextBuffer();
            parseNtlmChallenge(textBuffer.getText());
            uploadNewFile(fileName);
            textBuffer2.setText(str);
            textBuffer2.append("/");
            textBuffer2.append(getName());
            addEntry(textBuffer2.getText(), getId());
        }
    }

    /**
     * Returns whether the path resolves: a not-found ApiException yields false, while any other
     * exception propagates.
     */
    public boolean loadTags(String str) {
        TextBuffer textBuffer = new TextBuffer();
        boolean z = false;
        try {
            walkPath(str, textBuffer, false);
        } catch (ApiException e) {
        }
        if (textBuffer.length() > 0) {
            z = true;
        }
        return z;
    }

    /**
     * Deletes the item as type 1, then drops the path and every cached path that starts with it.
     */
    public void removeTree(String str) {
        TextBuffer textBuffer = new TextBuffer();
        walkPath(str, textBuffer, false);
        if (textBuffer.length() > 0) {
            sendRequest(textBuffer.getText());
            setItemType(1);
            deleteItem();
            sendUpload(str, true);
        }
    }

    /**
     * Selects the resolved item as type 0 and downloads it; the cache is left unchanged.
     */
    public void download(String str) {
        TextBuffer textBuffer = new TextBuffer();
        walkPath(str, textBuffer, false);
        if (textBuffer.length() > 0) {
            sendRequest(textBuffer.getText());
            setItemType(0);
            downloadFile();
        }
    }

    /**
     * Creates folderName inside the folder at str and caches the created item's path.
     */
    public void createFile(String str, String folderName) {
        TextBuffer textBuffer = new TextBuffer();
        walkPath(str, textBuffer, false);
        if (textBuffer.length() > 0) {
            parseNtlmChallenge(textBuffer.getText());
            TextBuffer textBuffer2 = new TextBuffer();
            createFolder(folderName);
            textBuffer2.setText(str);
            textBuffer2.append("/");
            textBuffer2.append(getName());
            addEntry(textBuffer2.getText(), getId());
        }
    }

    /**
     * Deletes the item as type 0 and drops only this path's cache entry.
     */
    public void removeFile(String str) {
        TextBuffer textBuffer = new TextBuffer();
        walkPath(str, textBuffer, false);
        if (textBuffer.length() > 0) {
            sendRequest(textBuffer.getText());
            setItemType(0);
            deleteItem();
            sendUpload(str, false);
        }
    }

    /**
     * Resolves the item and its parent folder before any update, and walkPath throws if either is
     * not found. The old path is dropped and the item is re-cached under the same parent with the
     * name reported after updateItem; for example, "/d/a.txt" renamed to "b.txt" becomes
     * "/d/b.txt".
     */
    public void moveFile(String str, String newName) {
        TextBuffer textBuffer = new TextBuffer();
        TextBuffer textBuffer2 = new TextBuffer();
        TextBuffer textBuffer3 = new TextBuffer();
        TextBuffer textBuffer4 = new TextBuffer();
        walkPath(str, textBuffer, false);
        CloudTransferSession.splitParentPath(str, textBuffer2, textBuffer3, false);
        walkPath(textBuffer2.getText(), textBuffer4, false);
        if (textBuffer.length() > 0) {
            sendRequest(textBuffer.getText());
            setItemType(0);
            buildHttp2Headers(newName);
            parseNtlmChallenge(textBuffer4.getText());
            updateItem();
            sendUpload(str, false);
            textBuffer2.append("/");
            textBuffer2.append(getName());
            addEntry(textBuffer2.getText(), getId());
        }
    }
}
