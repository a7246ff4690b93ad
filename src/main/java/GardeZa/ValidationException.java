package GardeZa;

public class ValidationException extends Exception {
  public ValidationException() {
  }

  public ValidationException(String details) {
    super(details);
  }
}
