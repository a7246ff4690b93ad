/*
 * Subclass of RecordBase that adds nothing of its own.
 */
package GardeZa;

class RyeAdapter extends RecordBase {}
