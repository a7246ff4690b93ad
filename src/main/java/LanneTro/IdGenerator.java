/*
 * Builds text identifiers from the clock and hash codes, and adds a domain taken from an address
 * value to a bare host string. The two static methods share no state, and the one-argument
 * generateId fixes the digit count at 6.
 */
package LanneTro;

class IdGenerator
{
        public static String generateId(SecurityConfig pCtx)
        {
                return generateId(pCtx, 6);
        }

        public static String generateId(SecurityConfig pCtx, int pTakeDigits)
        {
                // The sum mixes the current time with the hash of pCtx and the hash of a new
                // Object, so two calls in the same millisecond may still give different text.
                long ts = System.currentTimeMillis() + pCtx.hashCode() + new Object().hashCode();

                return StringUtil4.encodeBase64(StringUtil4.transform(8, StringUtil4.transform(pTakeDigits, StringUtil4.toBytes("" + pCtx.hashCode() + ts))));
        }

        // Appends the "@..." part of pValue (or of the address inside "<...>") to pIp when pIp has no '@'
        public static String appendDomain(String pIp, String pValue)
        {
                // The '<' is used at any position, the first character included.
                if (pValue.indexOf("<") >= 0)
                {
                        int emailStart = pValue.indexOf("<") + 1;

                        if (emailStart > 0)
                        {
                                int emailEnd = pValue.indexOf(">", emailStart);
                                if (emailEnd > emailStart)
                                {
                                        pValue = pValue.substring(emailStart, emailEnd);
                                }
                                else
                                {
                                        pValue = pValue.substring(emailStart);
                                }
                        }

                }

                if (pIp.indexOf("@") < 0)
                {
                        String host = pIp;

                        int atSymbol = pValue.indexOf("@");

                        if (atSymbol > 0)
                        {
                                host = pValue.substring(atSymbol);
                        }
                        else
                        {
                                host = "@" + pValue;
                        }

                        if (pIp.indexOf(host) < 0)
                        {
                                host = pIp + host;
                        }
                        else
                        {
                                host = pIp;
                        }

                        pIp = host;
                }

                return pIp;
        }
}
