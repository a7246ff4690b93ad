/*
 * Holds one comparison, made of a kind, an operator and a value, and tests candidate strings
 * against it. For LIKE, matches2 turns the value into an anchored regular expression. For the six
 * comparison operators it asks StringValidator.compareValues for an ordering and reads its sign.
 * Any other operator throws XmlWriterException.
 */
package GardeZa;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilterCriterion {

public static final String EQUALS_OP = "=";
public static final String NOT_EQUALS_OP = "<>";
public static final String GREATER_OP = ">";
public static final String LESS_OP = "<";
public static final String GREATER_EQUALS_OP = ">=";
public static final String LESS_EQUALS_OP = "<=";
public static final String LIKE_OP = "LIKE";
public static final String WILDCARD_ANY = "%";
public static final String WILDCARD_SINGLE = "\\u003F";
private static final String REGEX_START = "^";
private static final String REGEX_END = "$";
private static final String REGEX_ANY_SEQUENCE = "(.|\n)*";
private static final String REGEX_ANY_CHAR = "(.|\n)";

private int kind;
/**
 * Stays equality when the two-argument constructor is used.
 */
private String operator = "=";
private String value = "";

  
  public int getKind(){
    return kind;
  }

  
  public String getOperator(){
    return operator;
  }

  
  public String getValue(){
    return value;
  }

  
  public void setKind(int pKind){
    this.kind = pKind;
  }

  
  public void setOperator(String pOperator){
    this.operator = pOperator;
  }

  
  public void setValue(String pValue){
    this.value = pValue;
  }

  
  FilterCriterion(){
  }

  
  public FilterCriterion(int pKind, String pValue){
    kind = pKind;
    value = pValue;
  }

  
  public FilterCriterion(int pKind, String pOperator, String pValue)
  {
    kind = pKind;
    operator = pOperator;
    value = pValue;
  }

  
  /**
   * LIKE builds a whole-string regex in which % matches any run including newlines and ? matches
   * exactly one character. Other regex characters in the value are matched literally.
   */
  public boolean matches2(String pValue, Hashtable pContext)
   throws ApiException2
  {
   if ("LIKE".equals(operator)) {
    String tmpValue = pValue;
    if (tmpValue == null) {
      tmpValue = "";
    }
    // Escaping has to run before the wildcard steps, or the groups they insert would be escaped
    // too; % and ? are not in the escaped set, so both survive to be replaced.
    String pattern = StringValidator.regexReplace(value, "[\\\\^$.|*+()\\[\\]{}]", "\\\\$0");
    pattern = StringValidator.regexReplace(pattern, "%", "(.|\n)*");
    pattern = StringValidator.regexReplace(pattern, "\\u003F", "(.|\n)");
    // Example: value a%b? becomes ^a(.|\n)*b(.|\n)$, which matches axxbz but not ab.
    pattern = "^" + pattern + "$";

    Pattern patt = Pattern.compile(pattern);
    Matcher m = patt.matcher(tmpValue);
    return m.matches();
   }

   // The stored value is the left operand, so the signs read mirrored: '>' holds when comparison
   // is negative, that is when the stored value orders before pValue.
   int comparison = StringValidator.compareValues(value, pValue, pContext);
   if ("=".equals(operator)) {
    return comparison == 0;
   }

   if ("<>".equals(operator)) {
    return comparison != 0;
   }

   if (">".equals(operator)) {
    return comparison < 0;
   }

   if ("<".equals(operator)) {
    return comparison > 0;
   }

   if (">=".equals(operator)) {
    return comparison <= 0;
   }

   if ("<=".equals(operator)) {
    return comparison >= 0;
   }

   throw new XmlWriterException("Invalid operator " + operator);
  }
}
