package LanneTro;

class ExpiringEntry {

    public long timestamp;
    public Object value;

    public boolean isExpired(int terms) {
        long diff = System.currentTimeMillis() - timestamp;
        // The int multiply can overflow once terms exceeds about 2,147,483 seconds.
        long closeDiff = terms * 1000;
        // An entry exactly terms seconds old does not count as expired yet.
        return diff > closeDiff;
    }
}
