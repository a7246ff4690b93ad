package GardeZa;

class CountFunction extends FunctionNames
{
    public CountFunction()
    {
        // The COUNT aggregate, typed INTEGER (4).
        super(COUNT, 4);
    }

}
