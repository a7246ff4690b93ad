/*
 * Emits, as an InputStream, a CMS SignedData structure around content read from a DataSource3. The
 * structure is first built with a zero-filled digest to get the bytes before the content. The
 * content is then streamed in chunks, each wrapped as an OCTET STRING. Once the source ends, the
 * structure is rebuilt with the source's digest to get the trailing bytes with the signer infos.
 * fill steps a state machine from prefix to content to suffix to done. The prefix sent is the one
 * from the first build, and the suffix is the one from the rebuild.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;

public class TlsStream extends InputStream
{
	private DataSource3 source = null;
	private int digestType = 0;
	private boolean binaryEncoding;
	private boolean includeCerts;
	private boolean includeAttributes;
	private boolean usePss;
	private boolean useDirectSign = true;
	private boolean extraFlag = false;

	/**
	 * buffer holds the current chunk; the bytes from bufferPos up to bufferLength are still to be
	 * handed out.
	 */
	private int bufferLength = 0;
	private byte[] buffer = null;
	private byte[] prefix = null;
	private byte[] suffix = null;
	private int bufferPos = 0;

	private int state = 0; // 0 = prefix, 1 = content, 3 = suffix, 4 = done

	private CertificateRecord signingCert = null;
	private CertificateRecord secondCert = null;

	TlsStream(DataSource3 source, boolean binaryEncoding,
			  boolean includeCerts, boolean includeAtributes, int digestType,
			  CertificateRecord signingCert, CertificateRecord secondCert,
			  boolean usePss, boolean useDirectSign, boolean extraFlag)
	{
		this.source = source;
		this.binaryEncoding = binaryEncoding;
		this.includeCerts = includeCerts;
		this.includeAttributes = includeAtributes;
		this.digestType = digestType;
		this.signingCert = signingCert;
		this.secondCert = secondCert;
		this.usePss = usePss;
		this.useDirectSign = useDirectSign;
		this.extraFlag = extraFlag;

		// Placeholder digest of the right size, so the prefix can be built before the content is hashed.
		byte[] digest = null;

		// Any digestType not listed leaves digest null.
		if (digestType == 1)
		{
			digest = new byte[20];
		}
		else if (digestType == 2)
		{
			digest = new byte[16];
		}
		else if (digestType == 4)
		{
			digest = new byte[32];
		}
		else if (digestType == 5)
		{
			digest = new byte[48];
		}
		else if (digestType == 6)
		{
			digest = new byte[64];
		}
		else if (digestType == 3)
		{
			digest = new byte[28];
		}

		build(digest);
	}

	@Override
	public int read() throws IOException
	{
		if (bufferPos >= bufferLength)
		{
			fill();

			// fill leaves bufferLength at 0 only once the suffix has been handed out, so 0 here
			// means end of stream.
			if (bufferLength == 0)
			{
				return -1;
			}
		}

		return buffer[bufferPos++] & 0xFF;
	}

	@Override
	public int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int offset = 0;

		// Loops across fills, so one call can span prefix, content and suffix.
		while (offset < len)
		{
			if (bufferPos >= bufferLength)
			{
				fill();
			}

			if (bufferLength <= 0)
			{
				break;
			}

			int bytesToCopy = (len - offset < bufferLength - bufferPos ? len - offset : bufferLength - bufferPos);
			System.arraycopy(buffer, bufferPos, b, off + offset, bytesToCopy);
			offset += bytesToCopy;
			bufferPos += bytesToCopy;
		}

		// -1 only when nothing was copied for a positive len; a len of 0 returns 0.
		if (offset == 0 && len > 0)
		{
			return -1;
		}

		return offset;
	}

	@Override
	public int available() throws IOException
	{
		// Counts buffered bytes plus the source's, but not the chunk headers or suffix still to
		// come.
		int retval = bufferLength - bufferPos + source.available();

		if (retval > 0)
		{
			return retval;
		}
		else
		{
			return 0;
		}
	}

	@Override
	public void close() throws IOException
	{
		source.close();
	}

	private void fill() throws IOException
	{
		bufferPos = 0;
		bufferLength = 0;

		switch (state)
		{
			case 0:
				buffer = ByteUtils.copy(prefix);
				bufferLength = buffer.length;
				state = 1;
				break;
			case 1:
				buffer = new byte[65536];
				bufferLength = source.read(buffer);

				if (bufferLength > 0)
				{
					// The 6 extra bytes leave room for the tag, the length-of-length byte and up
					// to 4 length bytes; a full 65536-byte chunk needs 5: 04 83 01 00 00.
					byte[] holderBuffer = new byte[bufferLength + 6];
					int size = writeLengthHeader(holderBuffer, bufferLength);
					System.arraycopy(buffer, 0, holderBuffer, size, bufferLength);
					buffer = holderBuffer;
					bufferLength += size;
					break;
				}
				else
				{
					// No break: the case falls into case 3, so the suffix is produced on this same
					// call.
					state = 3;
				}
			case 3:
				{
					byte[] holderbuffer = null;

					if (digestType != 0)
					{
						// All content has now passed through the source, so its digest is final;
						// with digestType 0 the rebuild gets null.
						holderbuffer = source.getDigest();
					}

					build(holderbuffer);
					buffer = ByteUtils.copy(suffix);
					bufferLength = buffer.length;
					state = 4;
				}
				break;
			default:
				break;
		}
	}

	private void build(byte[] digest)
	{
		CertificateData certData1 = CmsBuilder.parseCertificate(signingCert);
		CertificateData certData2 = secondCert == null ? null : CmsBuilder.parseCertificate(secondCert);

		EmptyJoinOperator pair = CmsBuilder.hashAlgorithmId(digestType);

		ExtendedHeaderCodec signedData = new ExtendedHeaderCodec();
		signedData.version.value = 1;
		signedData.digestAlgorithms.add(pair);
		// The id-data content type with an empty body, so the content itself is left to be
		// streamed between prefix and suffix.
		signedData.content.header.oid = "1.2.840.113549.1.7.1";
		signedData.content.contentInfo.next = new EmptyParams();
		signedData.content.contentInfo.setPresent(true);

		if (includeCerts)
		{
			ExtendedCertificateSet certSet = new ExtendedCertificateSet();
			CmsBuilder.addCertificates(certSet, signingCert, certData1, includeAttributes);

			if (secondCert != null)
			{
				CmsBuilder.addCertificates(certSet, secondCert, certData2, includeAttributes);
			}

			signedData.certificates = certSet;
		}

		SignerInfo si1 = CmsBuilder.buildSignerInfo(digest, pair, binaryEncoding, certData1, signingCert, usePss, useDirectSign, extraFlag);
		// Both signers are built from the same digest.
		SignerInfo si2 = secondCert == null ? null : CmsBuilder.buildSignerInfo(digest, pair, binaryEncoding, certData2, secondCert, usePss, useDirectSign, extraFlag);

		signedData.certificates.setPresent(includeCerts);
		signedData.signerInfos.add(si1);

		if (secondCert != null)
		{
			signedData.signerInfos.add(si2);
		}

		SignedDataParser tlsInfo = new SignedDataParser();
		// The signedData content type wraps the whole structure.
		tlsInfo.header.oid = "1.2.840.113549.1.7.2";
		tlsInfo.contentInfo.next = signedData;

		// The encoding is split at the content position: prefix goes before the streamed content, suffix after it.
		ByteCursor4 bufferFull = tlsInfo.toBuffer();
		prefix = ByteUtils.slice(bufferFull.data, 0, bufferFull.offset);
		suffix = ByteUtils.slice(bufferFull.data, bufferFull.offset, bufferFull.data.length - bufferFull.offset);
	}

	// Writes an OCTET STRING tag and its length, and returns the header size.
	private static int writeLengthHeader(byte[] buffer, int length)
	{
		int index = 0;
		buffer[index++] = 4;

		// Short form for lengths under 128, e.g. 100 gives 04 64. Longer ones use long form: 200
		// gives 04 81 C8, with imax counting the significant length bytes.
		if (length < 128)
		{
			buffer[index++] = (byte)length;
		}
		else
		{
			int imax = 0;

			for (int i = 0; i < 4; i++)
			{
				if (length >>> 8 * i != 0)
				{
					imax = i + 1;
				}
			}

			buffer[index++] = (byte)(imax | 0x80);

			for (int j = imax; j > 0; j--)
			{
				buffer[index++] = (byte)(length >>> 8 * j - 8 & 0xFF);
			}
		}

		return index;
	}
}
