/*
 * Fixed configuration of the base queue: initialize(28, 1, false) with mode 3.
 */
package GardeZa;

class DefaultLedAlgorithm extends EventQueueBase {

  public DefaultLedAlgorithm() {
    initialize(28, 1, false);

    mode = 3;
  }
}
