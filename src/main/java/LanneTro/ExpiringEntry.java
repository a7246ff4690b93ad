package LanneTro;

class ExpiringEntry {

    public long timestamp;
    public Object value;

    public boolean isExpired(int terms) {
        long diff = System.currentTimeMillis() - timestamp;
        // The multiply is done in long so large terms stay in range.
        long closeDiff = terms * 1000L;
        // An entry exactly terms seconds old does not count as expired yet.
        return diff > closeDiff;
    }
}
