package GardeZa;

class FixedTagEntry extends FunctionNames
{
    public FixedTagEntry()
    {
        // Fixed to FUNCTION with the code -5.
        super(FUNCTION, -5);
    }

}
