/*
 * Single callback that receives one key and its value as strings.
 */
package LanneTro;

interface Connection2
{
    void onKeyValue(String key, String value);
}
