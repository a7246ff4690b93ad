package GardeZa;

import java.util.Random;

/**
 * Function: RAND([seed])
 */
public class RandFunction2 extends Function3 {

    /**
     * Registers the function under the name RAND, with an optional seed argument.
     */
    public RandFunction2() {
        super("RAND", 8, 0, 1);
    }

    @Override
    public Object evaluate(Object[] objects) throws Exception {
        // Argument checks run before the length test, so an invalid argument count is rejected
        // rather than treated as unseeded.
        validateArguments(objects);
        if (objects.length == 0) {
            return randomNow();
        }

        // A seed that cannot be converted becomes 0, so it yields the same value as RAND(0).
        long seed = converter.toLong(objects[0], 0);
        return randomFromSeed(seed);
    }

    /**
     * Each call uses a generator with a distinct seed, so calls in the same millisecond differ.
     */
    private double randomNow() {
        return new Random().nextDouble();
    }

    /**
     * A fresh Random is made on every call, so equal seeds always give equal results in [0.0,
     * 1.0).
     */
    private double randomFromSeed(long seed) {
        return new Random(seed).nextDouble();
    }
}
