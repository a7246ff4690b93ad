/*
 * Pairs a key with an initialization vector; both arrays are public and stay null until assigned.
 */
package LanneTro;

class KeyIvPair
{
    public byte[] key;
    public byte[] iv;
}
