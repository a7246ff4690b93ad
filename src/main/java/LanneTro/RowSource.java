package LanneTro;

public interface RowSource extends StatusSource {
    void insertRow(Context2 row, int index, boolean flag);

    boolean hasMoreRows();

    boolean isOpen3();

    Context2 getCurrentRow();
}
