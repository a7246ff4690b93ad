package GardeZa;

class ColumnHolder {
    /**
     * String label, if assigned
     */
    String label = "";

    /**
     * String value, if assigned
     */
    String value = "";

    /**
     * Null until a source is assigned.
     */
    ColumnSource source = null;

}
