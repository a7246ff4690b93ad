/*
 * Base for resources tied to a RemoteFileService parent that stamp their creation time and test it
 * against a validity period in seconds, compared as milliseconds.
 */
package GardeZa;

abstract class ExpiringResource {
    public static final int STATE_OPEN = 1;
    public static final int STATE_CLOSED = 2;
    public static final int STATE_ERROR = 3;

    protected String label;
    protected RemoteFileService parent;
    private long createdAt;

    protected ExpiringResource(RemoteFileService parent) {
        this.parent = parent;
        this.createdAt = System.currentTimeMillis();
    }

    public boolean isExpired(int validitySeconds) {
        if (this.createdAt < 0) {
            return false;
        }
        return ((System.currentTimeMillis() - this.createdAt) > validitySeconds * 1000L);
    }

}
