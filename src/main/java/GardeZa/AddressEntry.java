package GardeZa;

/**
 * One mail address of a list: its display name, the address itself, the comment that may follow
 * it, and the list it belongs to (its type, such as To or Cc).
 */
class AddressEntry {
    private String displayName;
    private String address;
    private String comment;
    private int type;

    public AddressEntry(String displayName, String address, String comment, int type) {
        this.displayName = displayName;
        this.address = address;
        this.comment = comment;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * The address as a header writes it: "Display Name" <address>, or the bare address when there
     * is no display name, followed by the comment in parentheses when there is one.
     */
    public String getFormatted() {
        String text = (displayName == null || displayName.length() == 0) ? address : "\"" + displayName + "\" <" + address + ">";
        return (comment == null || comment.length() == 0) ? text : text + " (" + comment + ")";
    }
}
