package GardeZa;

/**
 * The account user of a Box connection, as read from the users/me response: text fields, the
 * largest allowed upload in bytes, and status and role as numbers (status 0 active, 1 inactive,
 * 2 cannot_delete_edit, 3 cannot_delete_edit_upload; role 0 user, 1 coadmin, 2 admin).
 */
public class BoxUser {
    private AbstractSequence id = new AbstractSequence();
    private AbstractSequence login = new AbstractSequence();
    private AbstractSequence name = new AbstractSequence();
    private AbstractSequence address = new AbstractSequence();
    private AbstractSequence createdAt = new AbstractSequence();
    private AbstractSequence modifiedAt = new AbstractSequence();
    private AbstractSequence myTags = new AbstractSequence();
    private AbstractSequence phone = new AbstractSequence();
    private long maxUploadSize;
    private int status;
    private int role;

    public void setId(String value) {
        id.setText(value);
    }

    public void setLogin(String value) {
        login.setText(value);
    }

    public void setName(String value) {
        name.setText(value);
    }

    public void setAddress(String value) {
        address.setText(value);
    }

    public void setCreatedAt(String value) {
        createdAt.setText(value);
    }

    public void setModifiedAt(String value) {
        modifiedAt.setText(value);
    }

    public void setMyTags(String value) {
        myTags.setText(value);
    }

    public void setPhone(String value) {
        phone.setText(value);
    }

    public void setMaxUploadSize(long value) {
        maxUploadSize = value;
    }

    public void setStatus(int value) {
        status = value;
    }

    public void setRole(int value) {
        role = value;
    }

    /** Empties every field, as before the first users/me response. */
    public void clear() {
        id.clear();
        login.clear();
        name.clear();
        address.clear();
        createdAt.clear();
        modifiedAt.clear();
        myTags.clear();
        phone.clear();
        maxUploadSize = 0;
        status = 0;
        role = 0;
    }
}
