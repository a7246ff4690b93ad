/*
 * Fifteen named constants, from NONE to CUSTOM, with no fields or methods.
 */
package LanneTro;

public enum FileStore {
  NONE, EQUAL, BIGGER_EQUAL, BIGGER, SMALLER_EQUAL, SMALLER, NOT_EQUAL, IS_NOT, IS, FALSE, LIKE, IN, NOT_IN, CONTAINS, CUSTOM
};
