package LanneTro;

import java.io.IOException;
import java.io.InputStream;

class JweIo {
	/**
	 * Splits the key string at each dot and adds the parts to the given list.
	 *
	 * @param keyString The key string.
	 * @param names The string list that receives the parts.
	 */
	public static void splitInto(String keyString, StringList names) {
		DelimiterTokenizer tokenizer = new DelimiterTokenizer();
		// setSkipDelims(false) keeps empty parts, so for example "a..b" gives three entries.
		tokenizer.init(keyString, ".");
		tokenizer.setSkipDelims(false);
		while (tokenizer.hasMoreTokens()) names.addItem(tokenizer.nextToken());
	}

	public static void splitInto(String keyString, ArgumentList names) {
		DelimiterTokenizer tokenizer = new DelimiterTokenizer();
		tokenizer.init(keyString, ".");
		tokenizer.setSkipDelims(false);
		while (tokenizer.hasMoreTokens()) names.addItem(tokenizer.nextToken());
	}

	/**
	 * Reads the given <code>InputStream</code> into the specified <code>TextBuilder</code>.
	 *
	 * @param inputStream The input stream.
	 * @param textBuilder The text builder.
	 *
	 * @throws ConfigException If an I/O exception occurs.
	 */
	public static void copyStream(InputStream inputStream, TextBuilder textBuilder) throws ConfigException	{
		int count;
		// Reads in 128 KB chunks (8192 * 16).
		byte[] buffer = new byte[8192 * 16];
		try
		{
			while ((count = inputStream.read(buffer)) > 0) textBuilder.append(buffer, count);
		}
		catch (IOException exception) { throw new ConfigException(113, "An I/O exception has occurred: "+ConfigException.describe(exception)); }
	}

	/**
	 * Creates key parameters from the given certificate.
	 *
	 * @param certificate The certificate.
	 *
	 * @return The key parameters for the certificate.
	 */
	public static EccKeyParams createResult(CertificateInfo3 certificate) {
		EccKeyParams params = new EccKeyParams();
		params.copyFromParams((CryptoParams2)CertificateKeyUtil.extractEcKey(certificate));
		return params;
	}
}
