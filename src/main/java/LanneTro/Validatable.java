package LanneTro;

public interface Validatable {
    /**
     * May throw instead of returning false.
     */
    public boolean isValid() throws Exception;
}
