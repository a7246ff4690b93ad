package LanneTro;

/**
 * Comparison operators of filter conditions; CUSTOM stands for an operator given as text.
 */
public enum ComparisonOperator {

  /**
   * Equal
   */
  EQUAL,
  /**
   * Greater or Equal
   */
  BIGGER_EQUAL,
  /**
   * Greater
   */
  BIGGER,
  /**
   * Less or Equal
   */
  SMALLER_EQUAL,
  /**
   * Less
   */
  SMALLER,
  /**
   * Not equal
   */
  NOT_EQUAL,
  /**
   * Is not
   */
  IS_NOT,
  /**
   * Is
   */
  IS,
  /**
   * False
   */
  FALSE,
  /**
   * Like
   */
  LIKE,
  /**
   * In
   */
  IN,
  /**
   * Not in
   */
  NOT_IN,
  /**
   * Contains
   */
  CONTAINS,
  /**
   * Custom
   */
  CUSTOM;
}
