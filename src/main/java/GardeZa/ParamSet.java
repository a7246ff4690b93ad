/*
 * Holds a position plus arrays of output and input DeleteHandler entries, with bounds-checked
 * access by index.
 */
package GardeZa;

class ParamSet
{
    private DeleteHandler[] outputs;
    private DeleteHandler[] inputs;
    private int position;
    private int spare;

    public ParamSet(int position, DeleteHandler[] outputs, DeleteHandler[] inputs)
    {
        this.outputs = outputs;
        this.inputs = inputs;
        this.position = position;
    }

    public int getPosition()
    {
        return position;
    }

    public int getInputCount()
    {
        return inputs.length;
    }

    public int getOutputCount()
    {
        return outputs.length;
    }

    public DeleteHandler getInput(int index) throws ParamException
    {
        // Indexes below 0, or at or past the count, raise ParamException 3 with the index in the
        // message. With two inputs, only 0 and 1 are accepted.
        if (index <= -1 || index >= getInputCount())
        {
            throw new ParamException(3, MessageBundle2.format("The index '{0}' is out of range.",
                Integer.valueOf(index)));
        }
        return inputs[index];
    }

    public DeleteHandler getOutput(int index) throws ParamException
    {
        if (index <= -1 || index >= getOutputCount())
        {
            throw new ParamException(3, MessageBundle2.format("The index '{0}' is out of range.",
                Integer.valueOf(index)));
        }
        return outputs[index];
    }

}
