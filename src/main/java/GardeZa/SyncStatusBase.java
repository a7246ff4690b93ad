/*
 * Declares no members of its own and inherits everything from DerFieldB.
 */
package GardeZa;

class SyncStatusBase extends DerFieldB {
}
