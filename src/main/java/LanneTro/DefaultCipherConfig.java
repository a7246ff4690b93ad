/*
 * AuthRequest whose no-argument constructor sets bitLength to 160 after super().
 */
package LanneTro;

class DefaultCipherConfig
    extends AuthRequest
{
    public DefaultCipherConfig()
    {
        super();

        bitLength = 160;
    }
}
