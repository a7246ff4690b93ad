/*
 * Declares a source that reports readiness and returns an untyped result object.
 */
package LanneTro;

interface ResultHolder {
  boolean isReady();

  Object getResult();
}
