package GardeZa;

import java.util.Hashtable;

/**
 * The properties of a login session, such as its collation name, by name.
 */
class InformationProfile extends Hashtable<String, Object> {
}
