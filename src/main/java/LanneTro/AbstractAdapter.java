/*
 * Declares an abstract AsymmetricAlgorithm subtype that adds only a no-argument constructor.
 */
package LanneTro;

public abstract class AbstractAdapter extends AsymmetricAlgorithm
{

    public AbstractAdapter()
    {
    }
}
