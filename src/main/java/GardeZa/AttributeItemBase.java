package GardeZa;

/**
 * An algorithm identifier that tells, by decoded, when it has been read to its end.
 */
class AttributeItemBase extends SignatureAlgorithm {
    boolean decoded = false;

    @Override
    protected void onComplete() {
        decoded = true;
    }
}
