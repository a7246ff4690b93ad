package LanneTro;

/**
 * Used to hold string values
 *
 */
class TextHolder {

  /**
   * Starts empty, not null.
   */
  String text = "";
}
