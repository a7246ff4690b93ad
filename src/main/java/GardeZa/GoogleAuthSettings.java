/*
 * Holds three public static descriptor strings, one namespace declaration and two input entries
 * for an email and a password, and takes all behaviour from SslCertValidator.
 */
package GardeZa;

public class GoogleAuthSettings extends SslCertValidator {

  public static String namespaceXml =
      "<ns prefix='ggl' name='http://www.vendor.example/ns?GoogleauthOps/v1/' />";

  public static String emailInputXml =
      "<input name=email            desc='The email adress used to authenticate with Google. ClientLogin required parameter.' />";

  public static String passwordInputXml =
      "<input name=password         desc='The password used to authenticate with Google. ClientLogin required parameter.' />";

}
