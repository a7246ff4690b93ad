/*
 * Plain holder whose name and value start empty and whose owner starts null.
 */
package GardeZa;

class ParamEntry {
    String name = "";
    String value = "";
    CertificateChoice2 owner = null;
    boolean enabled = false;
}
