/*
 * An AlgorithmIdentifier subclass whose constructor only calls super(), adding nothing.
 */
package GardeZa;

class EmptyFunction extends AlgorithmIdentifier {


    public EmptyFunction() {
        super();
    }

}
