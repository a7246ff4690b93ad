package GardeZa;

/**
 * Comparison operators for filter conditions; NONE stands for no operator.
 */
public enum CompareOperator {

  NONE,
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
