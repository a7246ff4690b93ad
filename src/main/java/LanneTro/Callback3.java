/*
 * Callback interface receiving indexed text and counted lengths with indexes.
 */
package LanneTro;

public abstract interface Callback3 
{
    public abstract void onIndexedText(int i, String text);

    public abstract void onCountedValue(long length, int index);
}
