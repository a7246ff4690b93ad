/*
 * CryptoException3 subtype that may carry a detail message.
 */
package GardeZa;

public class ValidationException extends CryptoException3 {
  public ValidationException() {
  }

  public ValidationException(String details) {
    super(details);
  }
}
