package LanneTro;

public interface RowSource extends StatusSource {
    void insertRow(Context2 row, int index, boolean flag);

    boolean hasMoreRows();

    boolean isOpen3();

    Context2 getCurrentRow();

    /**
     * Finishes the aggregate's value in the row once every row is accumulated.
     */
    void completeRow(Context2 row);
}
