/*
 * Pairs an int index given at construction with a done flag, initially false.
 */
package GardeZa;

class RowFlag {

	RowFlag(int index) {
		value = index;
	}

	int value;
	boolean done = false;
}
