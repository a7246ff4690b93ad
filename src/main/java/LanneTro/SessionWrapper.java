/*
 * Wraps a GpgKeyManager behind plain setters and getters, and turns each checked EncodingException
 * into an unchecked WrappedRuntimeException. Most accessors work on the core's current key.
 * Setters that build a new PgpKey replace that key, while setContent, appendRange, appendText,
 * setData and setSource load into the key that is already current. The wrapper is passed to the
 * core twice at construction and hands the core's log callbacks on to the optional
 * RecordListener2, which setListener can swap at any time.
 */
package LanneTro;

public class SessionWrapper implements StatusListener2
{
	/**
	 * Set in the constructor and never reassigned; every method except release uses it without a
	 * null check.
	 */
	private GpgKeyManager core = null;
	private RecordListener2 listener = null;

	public SessionWrapper()
	{
		// Builds a wrapper whose log events are dropped until setListener supplies a listener.
		this(null);
	}

	public SessionWrapper(RecordListener2 listener)
	{
		this.listener = listener;
		// A failed construction or initialize is rethrown as WrappedRuntimeException, so no
		// wrapper is built with a partly set up core.
		try
		{
			core = new GpgKeyManager(this, this);
			core.initializing = true;
			core.initialize(false);
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
		// Cleared after the try once initialize has completed.
		core.initializing = false;
	}

	public void setListener(RecordListener2 listener)
	{
		this.listener = listener;
	}

	public void clear()
	{
		try
		{
			// Unlike the other key setters, this hands the core null instead of a new PgpKey.
			core.setCurrentKey((PgpKey) null);
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	public void setText(String value)
	{
		try
		{
			core.setCurrentKey(new PgpKey(value));
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	public void setBytes(byte[] value)
	{
		try
		{
			// The array is cloned before the PgpKey gets it, so later changes by the caller don't
			// reach the key; null stays null.
			core.setCurrentKey(new PgpKey(value != null ? (byte[]) value.clone() : null));
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	public void setNameValue(String name, String value)
	{
		try
		{
			core.setCurrentKey(new PgpKey(name, value));
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	public void setFourFields(String a, String b, String c, String d)
	{
		try
		{
			core.setCurrentKey(new PgpKey(a, b, c, d));
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	public void setBytesWithType(byte[] data, String ext)
	{
		try
		{
			core.setCurrentKey(new PgpKey(data != null ? (byte[]) data.clone() : null, ext));
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	public String getText()
	{
		// The getters read whatever key is current at call time and add no null check of their
		// own.
		return core.getCurrentKey().getPublicKeyArmor();
	}

	public byte[] getBytes()
	{
		return core.getCurrentKey().getKeyBytes();
	}

	public void setContent(byte[] value)
	{
		try
		{
			// Unlike setBytes, this loads bytes into the existing current key instead of replacing
			// it; the clone keeps later caller changes out.
			core.getCurrentKey().loadKeyBytes(value != null ? (byte[]) value.clone() : null);
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	public void appendRange(byte[] buf, int offset, int len)
	{
		try
		{
			// Loads only the given slice of buf, through the same loadKeyBytes call that
			// setContent uses.
			core.getCurrentKey().loadKeyBytes(ByteUtils.copyRange(buf, offset, len));
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	public void appendText(String value)
	{
		try
		{
			// The text is encoded with the platform's default charset before loading.
			core.getCurrentKey().loadKeyBytes(value.getBytes());
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	public String getKey()
	{
		return core.getCurrentKey().getSecretKeyArmor();
	}

	public String getValue()
	{
		return core.getCurrentKey().getFingerprint();
	}

	public String getLabel()
	{
		return core.getCurrentKey().getKeyId();
	}

	public String getHost()
	{
		return core.getCurrentKey().getSubkeyList();
	}

	public String getPrefix()
	{
		return core.getCurrentKey().getUserId();
	}

	/**
	 * Sets the current key's user id, which is the value getPrefix returns.
	 */
	public void setData(String value)
	{
		try
		{
			core.getCurrentKey().setUserId(value);
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	public String getStatus()
	{
		return core.getCurrentKey().getKeyPacketsArmor();
	}

	public String getTitle()
	{
		return core.getCurrentKey().getAlgorithmName();
	}

	public int getCount()
	{
		return core.getCurrentKey().getKeyLength();
	}

	/**
	 * These boolean getters report state of the current key: isFlagged its validity, and isClosed
	 * whether it holds a secret key.
	 */
	public boolean isFlagged()
	{
		return core.getCurrentKey().isKeyValid();
	}

	public String getExtra()
	{
		return core.getCurrentKey().getSecretKeyPackets();
	}

	public boolean isClosed()
	{
		return core.getCurrentKey().hasSecretKey();
	}

	public String getMode()
	{
		return core.getCurrentKey().getKeyIdHexString();
	}

	public int getIndex()
	{
		return core.getCurrentKey().getKeyIdLong();
	}

	public String getSource()
	{
		return core.getCurrentKey().getSignatureData();
	}

	/**
	 * Loads by user id into the current key; getSource returns the key's signature data instead.
	 */
	public void setSource(String value)
	{
		try
		{
			core.getCurrentKey().loadKeyByUserId(value);
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	/**
	 * Returns the core's keyring path; setTag calls addRevoker rather than setting this path.
	 */
	public String getTag()
	{
		return core.getKeyringPath();
	}

	public void setTag(String value)
	{
		try
		{
			core.addRevoker(value);
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	/**
	 * Adds a user through the core; getHost reads the current key's subkey list instead.
	 */
	public void setHost(String value)
	{
		try
		{
			core.addUser(value);
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	public void setLevel(int value)
	{
		try
		{
			core.setKeyExpiration(value);
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	/**
	 * Changes the passphrase through the core; getPrefix reads the current key's user id, not this
	 * value.
	 */
	public void setPrefix(String value)
	{
		try
		{
			core.changePassphrase(value);
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	public String lookup(String id)
	{
		try
		{
			return core.lookup(id);
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	public void putPair(String id, String value)
	{
		try
		{
			core.createKey(id, value);
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	/**
	 * Deletes the key named by value; getTitle returns the current key's algorithm name instead.
	 */
	public void setTitle(String value)
	{
		try
		{
			core.deleteKey(value);
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	/**
	 * defineBoolean exports the public key and setBoolean the secret key, each for key, with the
	 * flag passed through.
	 */
	public void defineBoolean(String key, boolean value)
	{
		try
		{
			core.exportPublicKey(key, value);
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	public void setBoolean(String key, boolean value)
	{
		try
		{
			core.exportSecretKey(key, value);
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	public void setOption(String key, String value)
	{
		try
		{
			core.exportSecretKeyToFile(key, value);
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	public void setBytesWithName(byte[] buf, String name)
	{
		try
		{
			core.importKeyData(buf, name);
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	public String getRawText()
	{
		try
		{
			return core.listKeys();
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	public String getRawBytes()
	{
		try
		{
			return core.listSignatures();
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	public String getRawLabel()
	{
		try
		{
			return core.listSubkeys();
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	/**
	 * Opens the keyring at path; getLabel reads the current key's id instead.
	 */
	public void setLabel(String path)
	{
		try
		{
			core.openKeyring(path);
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	/**
	 * Resets the core rather than flushing any output.
	 */
	public void flush()
	{
		try
		{
			core.reset();
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	/**
	 * Revokes the key named by pd and returns the core's result.
	 */
	public String resolve(String pd)
	{
		try
		{
			return core.revokeKey(pd);
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	public void setScheme(String value)
	{
		try
		{
			core.readKeyrings(value);
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	/**
	 * Signs a user id through the core; nothing here checks whether a pair already exists.
	 */
	public void setPairIfAbsent(String pe, String term)
	{
		try
		{
			core.signUserId(pe, term);
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	/**
	 * A failure to verify by exception surfaces as WrappedRuntimeException, not as false.
	 */
	public boolean isSet(String value)
	{
		try
		{
			return core.verifyPassphrase(value);
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	/**
	 * The only method that checks core for null before using it.
	 */
	public void release()
	{
		try
		{
			if (core != null)
				core.dispose();
		}
		catch (EncodingException e)
		{
			throw new WrappedRuntimeException(e);
		}
	}

	/**
	 * Each log callback from the core goes to the listener only when one is set, and is dropped
	 * otherwise.
	 */
	public void logEntry(int severity, String text)
	{
		if (listener != null)
		{
			listener.onEntry(severity, text);
		}
	}

	public void logEvent(String apid, String credentials, String hash, boolean elec, String code, int numeric)
	{
		if (listener != null)
		{
			listener.onTable(apid, credentials, hash, elec, code, numeric);
		}
	}

	public void logArray(String pd, String text, String[] numbers)
	{
		if (listener != null)
		{
			listener.onColumns(pd, text, numbers);
		}
	}

	public void logDetail(String pd, String text, String hint, String serial, String privilege, String role, int count, int index)
	{
		if (listener != null)
		{
			listener.onIndex(pd, text, hint, serial, privilege, role, count, index);
		}
	}

	public void logMessage(String message)
	{
		if (listener != null)
		{
			listener.onMessage(message);
		}
	}

	public void logFull(String code, String number, String text, int ieps, int inll, String credentials, String owner,
			String nonce, boolean bWeb)
	{
		if (listener != null)
		{
			listener.onKey(code, number, text, ieps, inll, credentials, owner, nonce, bWeb);
		}
	}
}
