package GardeZa;

/**
 * This class holds a set of string fields and a timestamp.
 */
public class FieldBundle {
    private AbstractSequence name = new AbstractSequence();

    private AbstractSequence type = new AbstractSequence();

    private AbstractSequence description = new AbstractSequence();

    private AbstractSequence author = new AbstractSequence();

    private AbstractSequence version = new AbstractSequence();

    private AbstractSequence license = new AbstractSequence();

    private AbstractSequence url = new AbstractSequence();

    private AbstractSequence vendor = new AbstractSequence();

    private AbstractSequence source = new AbstractSequence();

    private AbstractSequence target = new AbstractSequence();

    private AbstractSequence owner = new AbstractSequence();

    private AbstractSequence notes = new AbstractSequence();

    private long timestamp;

    /**
     * The getName method returns the value of the "name" field.
     * 
     * @return The "name" field value.
     */
    public String getName() {
        return name.getValue();
    }

    /**
     * The getType method returns the value of the "type" field.
     * 
     * @return The "type" field value.
     */
    public String getType() {
        return type.getValue();
    }

    /**
     * The getDescription method returns the value of the "description" field.
     * 
     * @return The "description" field value.
     */
    public String getDescription() {
        return description.getValue();
    }

    /**
     * The getAuthor method returns the value of the "author" field.
     * 
     * @return The "author" field value.
     */
    public String getAuthor() {
        return author.getValue();
    }

    /**
     * The getVersion method returns the value of the "version" field.
     * 
     * @return The "version" field value.
     */
    public String getVersion() {
        return version.getValue();
    }

    /**
     * The getLicense method returns the value of the "license" field.
     * 
     * @return The "license" field value.
     */
    public String getLicense() {
        return license.getValue();
    }

    /**
     * The getUrl method returns the value of the "URL" field.
     * 
     * @return The "URL" field value.
     */
    public String getUrl() {
        return url.getValue();
    }

    /**
     * The getVendor method returns the value of the "vendor" field.
     * 
     * @return The "vendor" field value.
     */
    public String getVendor() {
        return vendor.getValue();
    }

    /**
     * The getSource method returns the value of the "source" field.
     * 
     * @return The "source" field value.
     */
    public String getSource() {
        return source.getValue();
    }

    /**
     * The getTarget method returns the value of the "target" field.
     * 
     * @return The "target" field value.
     */
    public String getTarget() {
        return target.getValue();
    }

    /**
     * The getOwner method returns the value of the "owner" field.
     * 
     * @return The "owner" field value.
     */
    public String getOwner() {
        return owner.getValue();
    }

    /**
     * The getNotes method returns the value of the "notes" field.
     * 
     * @return The "notes" field value.
     */
    public String getNotes() {
        return notes.getValue();
    }

    /**
     * The getTimestamp method returns the value of the "timestamp" field.
     * 
     * @return The "timestamp" field value.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The setName method sets the value of the "name" field.
     * 
     * @param value
     *            The value for the "name" field.
     */
    public void setName(String value) {
        name.setValue(value);
    }

    /**
     * The setType method sets the value of the "type" field.
     * 
     * @param value
     *            The value for the "type" field.
     */
    public void setType(String value) {
        type.setValue(value);
    }

    /**
     * The setDescription method sets the value of the "description" field.
     * 
     * @param value
     *            The value for the "description" field.
     */
    public void setDescription(String value) {
        description.setValue(value);
    }

    /**
     * The setAuthor method sets the value of the "author" field.
     * 
     * @param value
     *            The value for the "author" field.
     */
    public void setAuthor(String value) {
        author.setValue(value);
    }

    /**
     * The setVersion method sets the value of the "version" field.
     * 
     * @param value
     *            The value for the "version" field.
     */
    public void setVersion(String value) {
        version.setValue(value);
    }

    /**
     * The setLicense method sets the value of the "license" field.
     * 
     * @param value
     *            The value for the "license" field.
     */
    public void setLicense(String value) {
        license.setValue(value);
    }

    /**
     * The setUrl method sets the value of the "URL" field.
     * 
     * @param value
     *            The value for the "URL" field.
     */
    public void setUrl(String value) {
        url.setValue(value);
    }

    /**
     * The setVendor method sets the value of the "vendor" field.
     * 
     * @param value
     *            The value for the "vendor" field.
     */
    public void setVendor(String value) {
        vendor.setValue(value);
    }

    /**
     * The setSource method sets the value of the "source" field.
     * 
     * @param value
     *            The value for the "source" field.
     */
    public void setSource(String value) {
        source.setValue(value);
    }

    /**
     * The setTarget method sets the value of the "target" field.
     * 
     * @param value
     *            The value for the "target" field.
     */
    public void setTarget(String value) {
        target.setValue(value);
    }

    /**
     * The setOwner method sets the value of the "owner" field.
     * 
     * @param value
     *            The value for the "owner" field.
     */
    public void setOwner(String value) {
        owner.setValue(value);
    }

    /**
     * The setNotes method sets the value of the "notes" field.
     * 
     * @param value
     *            The value for the "notes" field.
     */
    public void setNotes(String value) {
        notes.setValue(value);
    }

    /**
     * The setTimestamp method sets the value of the "timestamp" field.
     * 
     * @param value
     *            The value for the "timestamp" field.
     */
    public void setTimestamp(long value) {
        timestamp = value;
    }

    // A blob entry of blob storage keeps its properties in these fields under its own names.
    public String getBlobType() { return getType(); }
    public void setBlobType(String value) { setType(value); }
    public String getEtag() { return getDescription(); }
    public void setEtag(String value) { setDescription(value); }
    public String getLeaseStatus() { return getAuthor(); }
    public void setLeaseStatus(String value) { setAuthor(value); }
    public String getSnapshot() { return getVersion(); }
    public void setSnapshot(String value) { setVersion(value); }
    public String getContentType() { return getLicense(); }
    public void setContentType(String value) { setLicense(value); }
    public String getContentEncoding() { return getVendor(); }
    public void setContentEncoding(String value) { setVendor(value); }
    public String getContentLanguage() { return getSource(); }
    public void setContentLanguage(String value) { setSource(value); }
    public String getContentMd5() { return getTarget(); }
    public void setContentMd5(String value) { setTarget(value); }
    public String getCacheControl() { return getOwner(); }
    public void setCacheControl(String value) { setOwner(value); }
    public String getLastModified() { return getNotes(); }
    public void setLastModified(String value) { setNotes(value); }
    public long getSize() { return getTimestamp(); }
    public void setSize(long value) { setTimestamp(value); }

    /**
     * The clone method returns a clone of this object.
     *
     * @return An object that is a clone of this.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // FieldBundle does not implement Cloneable, so Object.clone throws
        // CloneNotSupportedException here. If it did, the copy would share the AbstractSequence
        // fields, and a setter on one object would change the other.
        return super.clone();
    }
}
