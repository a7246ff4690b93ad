package GardeZa;

class FixedTagEntry extends FunctionNames
{
    public FixedTagEntry()
    {
        // The COUNT_BIG aggregate, typed BIGINT (-5).
        super(COUNT_BIG, -5);
    }

}
