/*
 * Declares BaseRecord as an empty subclass that adds nothing to BaseRecordType.
 */
package GardeZa;

class BaseRecord extends BaseRecordType {
}
