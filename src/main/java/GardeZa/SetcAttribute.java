/*
 * A keyword element named rsb:setc. Its value is the literal when one is set, otherwise the
 * expression's string form, otherwise an empty string. writeTo uses writeKeyWord with
 * RSBSetcKeyWord for a CodeWriter, and writes the plain keyword to any other writer.
 */
package GardeZa;

public class SetcAttribute extends AssignmentCode {

    public SetcAttribute(Element node) throws LocatedException {
        super(node);
    }

    public SetcAttribute(String expector, String setcExpression, String extractorExpression, String searchers,
            String helper) throws LocatedException {
        super(expector, setcExpression, extractorExpression, searchers, helper);
    }

    @Override
    protected String getKeyWord() {
        return "rsb:setc";
    }

    @Override
    protected String getValue(RequestContext context) throws ApiException2 {
        String value = "";
        if (literal == null && expression != null) {
            value = expression.toString();
        } else if (literal != null) {
            value = literal;
        }
        return value;
    }

    @Override
    public void writeTo(ClassNameUtil w) throws ApiException2 {
        if (w instanceof CodeWriter) {
            writeKeyWord((CodeWriter) w, "RSBSetcKeyWord");
        } else {
            w.write("rsb:setc");
        }
    }
}
