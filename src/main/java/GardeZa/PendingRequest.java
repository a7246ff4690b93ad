/*
 * Mutable holder for a name, a value, a CertificateChoice handler and an enabled flag, defaulting
 * to empty strings, null and false.
 */
package GardeZa;

class PendingRequest {
   String name = "";
   String value = "";
   CertificateChoice handler = null;
   boolean enabled = false;
}
