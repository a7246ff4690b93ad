/*
 * Holds a string key and value, both empty by default, plus an optional CbcCipher listener.
 */
package LanneTro;

class PendingEntry {

  String key = "";
  String value = "";
  CbcCipher listener = null;

}
