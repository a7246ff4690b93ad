/*
 * Declares no members; it only names a subtype of LicenseCallback.
 */
package LanneTro;

public interface KeyWrapSpec extends LicenseCallback {

}
