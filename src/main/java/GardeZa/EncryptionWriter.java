/*
 * Static helpers that split a dotted string into a StringList, read a whole InputStream into a
 * ByteBuffer2, and build EccParameters from a certificate's key. The last three methods are
 * one-line aliases of the first three.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;

class EncryptionWriter
{

    public static void splitPath(String text,StringList list)

    {

        TokenEnumerator2 v = new TokenEnumerator2();

        v.setString(text, ".");

        v.setSkipDelimiters(false);

        // Tokens are added in order, after whatever the list already holds.
        while (v.hasMoreTokens())

        {

            list.add(v.nextToken());

        }

    }

    public static void copyStream(InputStream stream,ByteBuffer2 sink)
        throws CodedException2

    {

        int count = 0;

        // Reads in chunks of 131072 bytes (1 << 17).
        byte[] buffer = new byte[1 << 17];

        try

        {

            // The loop ends when read returns -1 at end of stream. An IOException is rethrown as
            // code 113 with its message.
            while ((count = stream.read(buffer)) > 0)

                sink.append(buffer, count);

        }
        catch (IOException e)

        {

            throw new CodedException2(113,"An I/O exception has occurred: " + CodedException2.messageOf(e));

        }

    }

    public static EccParameters fromCertificate(CertificateWrapper cert)

    {

        EccParameters key = new EccParameters();


        // The returned object is a new EccParameters, filled through copyFrom.
        key.copyFrom(EcCryptoProcessor.extractKeyFromCert(cert));

        return key;

    }

    public static void splitCompact(String text,StringList list) { splitPath(text, list); }

    public static void readAll(InputStream stream,ByteBuffer2 sink) throws CodedException2 { copyStream(stream, sink); }

    public static EccParameters loadKey(CertificateWrapper cert) { return fromCertificate(cert); }

}
