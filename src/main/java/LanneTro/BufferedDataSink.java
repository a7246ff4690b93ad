package LanneTro;

/**
 * Feeds TLS data received from the client into an inner TLS engine and keeps the last decoded data.
 */
class BufferedDataSink implements KeyCallback, AppDataHandler
{
	/**
	 * The session.
	 */
	private TdsSession session;

	/**
	 * The logger used to record events.
	 */
	private Logger3 logger;

	/**
	 * The tag used to identify this class in the log file.
	 */
	private String tag;

	/**
	 * The inner TLS engine.
	 */
	private TlsEngine2 engine;

	/**
	 * The last decoded data.
	 */
	private byte[] response;

	/**
	 * Large buffer size.
	 */
	private static final int LARGE_BUFFER_SIZE = 3072;

	/**
	 * Medium buffer size.
	 */
	private static final int MEDIUM_BUFFER_SIZE = 768;

	/**
	 * Small buffer size.
	 */
	private static final int SMALL_BUFFER_SIZE = 192;

	/**
	 * Constructor.
	 *
	 * @param session TdsSession object which received TDS/TLS packets from the client.
	 * @param tag The tag used to identify this class in the log file.
	 * @param logger The logger used to record events.
	 */
	public BufferedDataSink(TdsSession session, String tag, Logger3 logger)
	{
		this.session = session;
		this.logger = logger;
		this.tag = tag;
		// Each sink owns its own engine; configure must be called before write.
		engine = new TlsEngine2(false, 0);
	}

	/**
	 * Configures the inner TLS engine with the specified certificate.
	 *
	 * @param cert certificate to use.
	 */
	public void configure(KeyCertificate2 cert)
	{
		engine.setListener(cert);
		// Limit is 192 * 21 = 4032.
		engine.setLimit(SMALL_BUFFER_SIZE * 21);
		engine.writeLine("*");
		engine.setEnabled(false);
		engine.setCallback((KeyCallback)this);
		engine.setRequest((AppDataHandler)this);
		// Clears any data left from a previous session.
		response = null;
	}

	/**
	 * Returns the last decoded data.
	 *
	 * @return the last decoded data, or null if there is none.
	 */
	public byte[] getOutput()
	{
		return response;
	}

	/**
	 * Closes this BufferedDataSink object.
	 */
	public void finish()
	{ }

	/**
	 * Writes the specified bytes into the inner TLS engine.
	 *
	 * @param data TLS data received from the client.
	 */
	public void write(byte[] data) throws ServiceException
	{
		// Null or empty input is ignored without touching the engine.
		if (data != null && data.length > 0)
		{
			engine.writeBytes(data, 0, data.length);
		}
	}

	/**
	 * Keeps a copy of the specified decoded data.
	 *
	 * @param data decoded data to process.
	 * @param ofs index of the first byte to read.
	 * @param length number of byte to process.
	 *
	 * @return always 0.
	 */
	@Override
	public int onData(byte[] data, int ofs, int length) throws ServiceException
	{
		if (data != null && length > 0)
		{
			// Keep effectively decoded data in response.
			response = new byte[length];
			// Copied because the engine may reuse its buffer; only the most recent chunk is kept.
			System.arraycopy(data, ofs, response, 0, length);
		}
		else
		{
			// No decoded data.
			response = null;
		}

		// The return value is always 0, whatever length was delivered.
		return 0;
	}

	/**
	 * Actually sends the specified packet to the client.
	 *
	 * @param data packet to send to the client.
	 * @param ofs index of the first byte to process.
	 * @param length number of bytes to process.
	 * @param appDataLength not used.
	 * @param l not used.
	 */
	@Override
	public void onPacket(byte[] data, int ofs, int length, int appDataLength, int l) throws ServiceException
	{
		// Sends the encoded data to the TDS session.
		session.sendPacket((short)0, (short)18, ArrayUtils2.copyRange(data, ofs, length));
	}

	/**
	 * Not used.
	 */
	@Override
	public void onVerifyKey(byte[] data, String protocol, String algorithm, String suite, boolean[] keyBlock)
	{ }

	/**
	 * Not used.
	 */
	@Override
	public void onMessage(String note)
	{ }

	/**
	 * Not used.
	 */
	@Override
	public void onOutput(byte[] data)
	{ }

	/**
	 * Logs the error and closes the session.
	 *
	 * @param e the error.
	 */
	@Override
	public void onError(ServiceException e)
	{
		if (logger != null)
		{
			// Severity 0 is the same level used for the close failure below.
			logger.log(0, tag, e.getMessage());
		}

		try
		{
			// A failure while closing is logged but never propagated, so onError itself does not
			// throw.
			session.close();
		}
		catch (Exception ex)
		{
			if (logger != null)
			{
				logger.log(0, tag, FunctionUtil.describe(ex));
			}
		}
	}

	/**
	 * Not used.
	 */
	@Override
	public void onStart()
	{ }

	/**
	 * Not used.
	 */
	@Override
	public void onFlagged(boolean retry)
	{ }

	/**
	 * Not used.
	 */
	@Override
	public void onEnd()
	{ }
}
