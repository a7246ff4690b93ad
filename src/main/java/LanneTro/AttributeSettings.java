/*
 * Ten TextBuilder buffers hold raw RSA key parts. applyTo copies each non-empty one onto the
 * matching AttributeBag field and then normalizes the bag, so an empty buffer leaves that field as
 * it was. reset empties every buffer. isEmpty reports whether any of the eight buffers read by
 * applyTo holds data. state is a plain integer status that applyTo and reset leave alone.
 */
package LanneTro;

public class AttributeSettings extends AbstractSettings
{
	private TextBuilder primaryBytes = new TextBuilder();
	private TextBuilder secondaryBytes = new TextBuilder();

	private TextBuilder firstSlot = new TextBuilder();
	private TextBuilder secondSlot = new TextBuilder();

	private TextBuilder thirdSlot = new TextBuilder();
	private TextBuilder fourthSlot = new TextBuilder();

	private TextBuilder fifthSlot = new TextBuilder();
	private TextBuilder sixthSlot = new TextBuilder();

	private TextBuilder seventhSlot = new TextBuilder();
	private TextBuilder eighthSlot = new TextBuilder();

	/**
	 * Status value kept apart from the buffers: reset does not clear it, so only the constructor
	 * and setState change it.
	 */
	private int state;

	/*
	 * Initializes a new instance of AttributeSettings.
	 */
	public AttributeSettings()
	{
		// The builders already exist from their field initializers; reset here makes sure every
		// buffer starts empty before state is set.
		reset();

		this.state = 0;
	}

	public byte[] getPrimaryBytes()
	{
		return readBytes(primaryBytes);
	}

	public byte[] getSecondaryBytes()
	{
		return readBytes(secondaryBytes);
	}

	public byte[] getSecondSlot()
	{
		return readBytes(secondSlot);
	}

	public byte[] getFirstSlot()
	{
		return readBytes(firstSlot);
	}

	public byte[] getThirdSlot()
	{
		return readBytes(thirdSlot);
	}

	public byte[] getFourthSlot()
	{
		return readBytes(fourthSlot);
	}

	public byte[] getFifthSlot()
	{
		return readBytes(fifthSlot);
	}

	public byte[] getSixthSlot()
	{
		return readBytes(sixthSlot);
	}

	/**
	 * Gets key status.
	 */
	public int getState()
	{
		return state;
	}

	/**
	 * Sets key status.
	 */
	public void setState(int aleState)
	{
		this.state = aleState;
	}

	/**
	 * Applies all bytes to specified key's attribute.
	 */
	public void applyTo(AttributeBag attribs)
	{
		// Same as applyTo(attribs, true): every non-empty buffer, private parts included, is
		// copied.
		applyTo(attribs, true);
	}

	/**
	 * Applies bytes to key's attribute.
	 * 
	 * @param specifyParams specifies if the slot values should be filled
	 * as well.
	 */
	public void applyTo(AttributeBag attribs, boolean specifyParams)
	{
		// primaryBytes becomes modulus and secondaryBytes becomes publicExponent whatever
		// specifyParams says, so passing false sets only the public part. A field of the bag keeps
		// its old value wherever the matching buffer is empty.
		if (primaryBytes.length() > 0)
			attribs.modulus = this.getPrimaryBytes();

		if (secondaryBytes.length() > 0)
			attribs.publicExponent = this.getSecondaryBytes();

		if (specifyParams)
		{
			// sixthSlot supplies the private exponent. first to fifth supply primeP, primeQ, the
			// two prime exponents and the CRT coefficient, in that order.
			if (sixthSlot.length() > 0)
				attribs.privateExponent = this.getSixthSlot();

			if (firstSlot.length() > 0)
				attribs.primeP = this.getFirstSlot();

			if (secondSlot.length() > 0)
				attribs.primeQ = this.getSecondSlot();

			if (thirdSlot.length() > 0)
				attribs.primeExponentP = this.getThirdSlot();

			if (fourthSlot.length() > 0)
				attribs.primeExponentQ = this.getFourthSlot();

			if (fifthSlot.length() > 0)
				attribs.crtCoefficient = this.getFifthSlot();
		}

		// Runs even when no field was assigned, for instance on a freshly reset instance.
		CertificateKeyUtil.normalizeRsaKey(attribs);
	}

	public void reset()
	{
		primaryBytes.clear();
		secondaryBytes.clear();

		firstSlot.clear();
		secondSlot.clear();

		thirdSlot.clear();
		fourthSlot.clear();

		fifthSlot.clear();
		sixthSlot.clear();

		seventhSlot.clear();
		eighthSlot.clear();
	}

	public boolean isEmpty()
	{
		// Checks the same eight buffers that applyTo reads and returns false at the first
		// non-empty one.
		if (secondaryBytes.length() > 0)
			return false;

		if (primaryBytes.length() > 0)
			return false;

		if (firstSlot.length() > 0)
			return false;

		if (secondSlot.length() > 0)
			return false;

		if (thirdSlot.length() > 0)
			return false;

		if (fourthSlot.length() > 0)
			return false;

		if (fifthSlot.length() > 0)
			return false;

		if (sixthSlot.length() > 0)
			return false;

		return true;
	}

	private byte[] readBytes(TextBuilder vstep)
	{
		return vstep.getBytes();
	}

	/*
	 * Performs clone operation.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
