/*
 * Exception that records where and why a condition failed: the element, the value, the operator, a
 * free-text detail, and a start and end index. The operator starts as EQUALS and both indexes
 * start at -1; the string fields start empty. copyFrom moves all of these onto another instance.
 */
package GardeZa;

public class ConditionException extends ApiException2 {
    public static final String DEFAULT_OPERATOR = "EQUALS";

    private String element = "";
    private String value = "";
    private String operator = "EQUALS";
    private String detail = "";

    /**
     * -1 means no position was recorded; endIndex uses the same convention.
     */
    private int startIndex = -1;

    private int endIndex = -1;

    public ConditionException(String code) {
        super(code, "");
    }

    public ConditionException(String code, String desc) {
        super(code, desc);
    }

    /**
     * Wraps another exception with an empty code, the cause's message as the description, and the
     * cause itself.
     */
    public ConditionException(Exception exc) {
        super("", exc.getMessage(), exc);
    }

    public void setStartIndex(int val) {
        this.startIndex = val;
    }

    public int getStartIndex() {
        return this.startIndex;
    }

    public void setEndIndex(int val) {
        this.endIndex = val;
    }

    public int getEndIndex() {
        return this.endIndex;
    }

    public void setElement(String value) {
        this.element = value;
    }

    public String getElement() {
        return this.element;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public void setOperator(String value) {
        this.operator = value;
    }

    public String getOperator() {
        return this.operator;
    }

    public void setDetail(String value) {
        this.detail = value;
    }

    public String getDetail() {
        return this.detail;
    }

    /**
     * Copies only the six condition fields; the code and message given to the constructor are left
     * unchanged.
     */
    public void copyFrom(ConditionException other) {
        this.startIndex = other.getStartIndex();
        this.endIndex = other.getEndIndex();
        this.element = other.getElement();
        this.value = other.getValue();
        this.operator = other.getOperator();
        this.detail = other.getDetail();
    }
}
