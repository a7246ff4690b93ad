package GardeZa;

interface IntListener2
{
    /** Accepts the value i for processing. */
    void accept(int i);
}
