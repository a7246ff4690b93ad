/*
 * Callback that receives a tag and a value as a pair.
 */
package GardeZa;

interface NameValueListener
{

    public void accept(String tag, String value);

}
