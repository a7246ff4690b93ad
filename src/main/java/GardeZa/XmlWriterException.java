/*
 * XML writing error that passes an empty first argument to ApiException2, built from a message or
 * by wrapping another exception.
 */
package GardeZa;

public class XmlWriterException extends ApiException2 {

  public XmlWriterException(String message) {
    super("", message);
  }

  public XmlWriterException(Exception exception) {
    super("", exception.getMessage(), exception);
  }

}
