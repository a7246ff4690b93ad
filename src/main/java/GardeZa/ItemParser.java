/*
 * Encodes and decodes a DER-style SEQUENCE (tag 48) made of an optional [0] element, six required
 * child elements and optional context-specific elements [1] to [3]. encode writes the children
 * into a scratch writer in field order and appends its bytes. decodeContent reads them back in the
 * same order, threading one offset through each child's parse. The parsedFirst, parsedSecond and
 * parsedThird flags record that the presence check for each optional tagged field has been made.
 */
package GardeZa;

class ItemParser extends ByteFilter2 {
	ContentHandlerRegistry optionalReader = new ContentHandlerRegistry(160);
	SyncStatusBase statusReader = new SyncStatusBase();

	IndefiniteLengthDecoder lengthDecoder = new IndefiniteLengthDecoder();
	SequenceElementReader elementReader = new SequenceElementReader();

	PairSequence pairReader = new PairSequence();
	SequenceElementReader elementReader2 = new SequenceElementReader();
	PublicKeyInfo publicKeyReader = new PublicKeyInfo();

	AsyncFlushTask firstFlagField = new AsyncFlushTask();

	AsyncFlushTask secondFlagField = new AsyncFlushTask();

	AsyncFlushTask thirdFlagField = new AsyncFlushTask();

	private boolean parsedFirst = false;
	private boolean parsedSecond = false;
	private boolean parsedThird = false;

	public ItemParser() {
		// 48 is the constructed SEQUENCE tag, and 161 to 163 are the context-specific constructed
		// tags [1] to [3].
		this.tag = 48;

		this.firstFlagField.setTag(161);
		this.secondFlagField.setTag(162);
		this.thirdFlagField.setTag(163);

		// The tagged fields start absent. Decoding marks each one present only when its tag is
		// seen, and encode writes only the present ones.
		this.firstFlagField.setPresent(false);
		this.secondFlagField.setPresent(false);
		this.thirdFlagField.setPresent(false);

		this.optionalReader.inner = new ValueDecoder();
	}

	@Override
	public void encode(ByteWriter3 ele) throws CodedException2 {
		ByteWriter3 temp = new ByteWriter3();

		if (this.optionalReader.present)
			this.optionalReader.writeTo(temp);
		this.statusReader.writeTo(temp);

		this.lengthDecoder.writeTo(temp);
		this.elementReader.writeTo(temp);

		this.pairReader.writeTo(temp);
		this.elementReader2.writeTo(temp);
		this.publicKeyReader.writeTo(temp);

		temp.setTag(this.tag);
		// The tag is set again just before writing, so the output carries [1], [2] or [3] whatever
		// tag the field held before.
		if (this.firstFlagField.isPresent()) {
			this.firstFlagField.setTag(161);
			this.firstFlagField.writeTo(temp);
		}
		if (this.secondFlagField.isPresent()) {
			this.secondFlagField.setTag(162);
			this.secondFlagField.writeTo(temp);
		}
		if (this.thirdFlagField.isPresent()) {
			this.thirdFlagField.setTag(163);
			this.thirdFlagField.writeTo(temp);
		}

		ele.append(temp.toBytes());
	}

	@Override
	protected int decodeContent(byte[] content, int offset) {
		// Content with no bytes left at offset leaves every field as it was and returns the offset
		// unchanged.
		if (offset >= content.length){
			return offset;
		}
		// The [0] element is only peeked at. When the next tag is something else, the element is
		// marked absent and the same offset goes to statusReader.
		if (peekTag(content, offset) == 160) {
			offset = this.optionalReader.parse(content, offset);
		} else {
			this.optionalReader.setPresent(false);
		}
		offset = this.statusReader.parse(content, offset);
		// Each required child must parse as valid. At the first one that does not, decoding stops
		// and returns the offset reached, skipping the later children and parseEnd.
		if (!this.statusReader.valid){
			return offset;
		}
		offset = this.lengthDecoder.parse(content, offset);
		if (!this.lengthDecoder.valid){
			return offset;
		}
		offset = this.elementReader.parse(content, offset);
		if (!this.elementReader.valid){
			return offset;
		}
		offset = this.pairReader.parse(content, offset);
		if (!this.pairReader.valid){
			return offset;
		}

		offset = this.elementReader2.parse(content, offset);
		if (!this.elementReader2.valid){
			return offset;
		}
		offset = this.publicKeyReader.parse(content, offset);
		if (!this.publicKeyReader.valid){
			return offset;
		}
		// The context-specific fields [1], [2] and [3] are optional
		if (!this.parsedFirst) {
			if (offset >= content.length){
				return offset;
			}
			parseFirstOption(content, offset);
		}
		if (this.firstFlagField.isPresent()){
			offset = this.firstFlagField.parse(content, offset);
		}
		if (!this.parsedSecond) {
			if (offset >= content.length){
				return offset;
			}
			parseSecondOption(content, offset);
		}
		if (this.secondFlagField.isPresent()) {
			offset = this.secondFlagField.parse(content, offset);
		}
		if (!this.parsedThird) {
			if (offset >= content.length){
				return offset;
			}
			parseThirdOption(content, offset);
		}
		if (this.thirdFlagField.isPresent()) {
			offset = this.thirdFlagField.parse(content, offset);
		}
		offset = parseEnd(content, offset);

		return offset;
	}

	/**
	 * Only peeks at the tag and records that the check was made. The offset is advanced afterwards
	 * by the field's own parse.
	 */
	private void parseFirstOption(byte[] content, int offset) {
		if (peekTag(content, offset) == 161) {
			this.firstFlagField.setPresent(true);
		}
		this.parsedFirst = true;
	}

	private void parseSecondOption(byte[] content, int offset) {
		if (peekTag(content, offset) == 162) {
			this.secondFlagField.setPresent(true);
		}
		this.parsedSecond = true;
	}

	private void parseThirdOption(byte[] content, int offset) {
		if (peekTag(content, offset) == 163) {
			this.thirdFlagField.setPresent(true);
		}
		this.parsedThird = true;
	}
}
