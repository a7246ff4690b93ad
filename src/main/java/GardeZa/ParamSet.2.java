package GardeZa;

/**
 * Params
 */
class ParamSet
{
    /*
     * variables
     */
    private ParamValue[] outputs;
    /**
     * The arrays are held by reference, not copied, so changes the caller makes to them are
     * visible through this set.
     */
    private ParamValue[] inputs;
    private int position;
    private int spare;


    /*
     * create handler
     */
    public ParamSet( int position, ParamValue[] outputs, ParamValue[] inputs )
    {
        // set parameter collections
        this.outputs = outputs;
        this.inputs = inputs;
        this.position = position;
    }


    /*
     * get the position
     */
    public int getPosition()
    {
        return this.position;
    }


    /*
     * get the input count
     */
    public int getInputCount()
    {
        // This throws a NullPointerException if the set was built with a null inputs array.
        return this.inputs.length;
    }


    /*
     * get the output count
     */
    public int getOutputCount()
    {
        // This throws a NullPointerException if the set was built with a null outputs array.
        return this.outputs.length;
    }


    /*
     * get the input
     */
    public ParamValue getInput( int index )
    throws ParameterException
    {
        // check parameter
        if ( index > -1 &&
             index < getInputCount() )
            return this.inputs[index];

            // throw error
            throw new ParameterException( 3, MessageBundle2.format( "The index '{0}' is out of range.", index ) );
    }


    /*
     * get the output
     */
    public ParamValue getOutput( int index )
    throws ParameterException
    {
        // check parameter
        if ( index > -1 &&
             index < getOutputCount() )
            return this.outputs[index];

            // throw error
            throw new ParameterException( 3, MessageBundle2.format( "The index '{0}' is out of range.", index ) );
    }
}
