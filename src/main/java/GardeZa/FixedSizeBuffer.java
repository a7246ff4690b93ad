package GardeZa;

/**
 * A buffer whose third constructor argument is fixed at 10.
 */
public class FixedSizeBuffer extends CipherStream4 {

public FixedSizeBuffer(Object b, Object lock) {
	super(b, lock, 10);
}

}
