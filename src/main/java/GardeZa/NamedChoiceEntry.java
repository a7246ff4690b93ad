package GardeZa;

/**
 * Plain holder whose strings default to empty rather than null.
 */
class NamedChoiceEntry {

	String name = "";
	String value = "";
	ExtendedCertificateChoice choice = null;
	boolean enabled = false;

}
