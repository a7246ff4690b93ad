/*
 * Tests a string against one operand, either with a SQL-style LIKE pattern turned into an anchored
 * regex or by an ordered comparison using one of six operators.
 */
package LanneTro;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilterCondition {
    public static final String EQUAL = "=";
    public static final String NOT_EQUAL = "<>";
    public static final String GREATER = ">";
    public static final String LESS = "<";
    public static final String GREATER_EQUAL = ">=";
    public static final String LESS_EQUAL = "<=";
    public static final String LIKE = "LIKE";
    public static final String PERCENT = "%";
    public static final String SINGLE_CHAR_WILDCARD = "\\u003F";
    private static final String START_ANCHOR = "^";
    private static final String END_ANCHOR = "$";
    private static final String ANY_SEQUENCE_PATTERN = "(.|\n)*";
    private static final String ANY_CHAR_PATTERN = "(.|\n)";

    private int kind;
    /**
     * Defaults to equality, so a condition built with only kind and operand tests for equal
     * values.
     */
    private String operator = EQUAL;
    private String operand = "";


    public int getKind() {
        return kind;
    }
    
    public String getOperator() {
        return operator;
    }
    
    public String getOperand() {
        return operand;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }
    
    public void setOperator(String operator) {
        this.operator = operator;
    }
    
    public void setOperand(String operand) {
        this.operand = operand;
    }
    
    FilterCondition() {
    }
    
    public FilterCondition(int kind, String operand) {
        this.kind = kind;
        this.operand = operand;
    }
    
    public FilterCondition(int kind, String operator, String operand) {
        this.kind = kind;
        this.operator = operator;
        this.operand = operand;
    }
    
    public boolean matches7(String val, Hashtable options) throws 
            FunctionException {
        if (LIKE.equals(operator)) {
            if (val == null) {
                // LIKE treats a null value as the empty string.
                val = "";
            }

            // Regex metacharacters in the operand are escaped first, then each "%" becomes a match
            // for any run of characters, newlines included. Example: "a.b%" becomes
            // "^a\.b(.|\n)*$", which matches "a.bxyz" but not "aXbc".
            String mask = StringUtils.replaceAll(escapeLiterals(operand), PERCENT, ANY_SEQUENCE_PATTERN);
            // The single-character wildcard, which escapeLiterals left unescaped, becomes a match
            // for exactly one character.
            mask = mask.replaceAll(SINGLE_CHAR_WILDCARD, ANY_CHAR_PATTERN);
            
            Matcher m = Pattern.compile(START_ANCHOR + mask + END_ANCHOR).matcher(val);
            
            return m.matches();
        } else {

            // The operand is passed first, so each operator tests cmp from the operand's side:
            // GREATER holds when cmp is negative and LESS when it is positive.
            int cmp = StringUtils.compare(operand, val, options);
    
            if (EQUAL.equals(operator)) {
                return cmp == 0;
            } else if (NOT_EQUAL.equals(operator)) {
                return cmp != 0;
            } else if (GREATER.equals(operator)) {
                return cmp < 0;
            } else if (LESS.equals(operator)) {
                return cmp > 0;
            } else if (GREATER_EQUAL.equals(operator)) {
                return cmp <= 0;
            } else if (LESS_EQUAL.equals(operator)) {
                return cmp >= 0;
            } else {
                // Any other operator, including a null one, raises an exception.
                throw new WrappedException2("Invalid operator " + operator);
            }
        }
    }

    /**
     * Backslash-escapes each regex metacharacter except one that matches SINGLE_CHAR_WILDCARD. "%"
     * is not in the set, so it passes through for the later replacement.
     */
    private static String escapeLiterals(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            String s = text.substring(i, i + 1);
            if ("\\^$.|?*+()[]{}".indexOf(s.charAt(0)) >= 0 && !s.matches(SINGLE_CHAR_WILDCARD)) {
                sb.append('\\');
            }
            sb.append(s);
        }
        return sb.toString();
    }

}
