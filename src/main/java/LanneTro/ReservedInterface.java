/*
 * Declares no methods beyond those it inherits from LicenseCallback.
 */
package LanneTro;

public interface ReservedInterface extends LicenseCallback{
}
