package LanneTro;

/**
 * XMLSignatureProcessor is used to process the data as it is read from the XMLSignatures input stream.
 */
class XmlSignatureProcessor extends XmlProcessor {
	private XmlSignature signedInfo;

	//Expected digest values of the references, in reference order.
	private DataList digestList = new DataList();

	/**
	 * Create a new instance of XmlSignatureProcessor.
	 */
	public XmlSignatureProcessor() {
		super(null, new Object());
	}

	//Recalculate the digest of each reference and compare it with the expected value.
	public void verify(XmlSignature aRefs, boolean aIncludeComments, boolean aHasNamespaceQualifiedAttributes) {
		int i;
		SignedReference ref;
		signedInfo = aRefs;

		// The list is cleared so that index i matches reference i again on each call.
		digestList.clear();

		//Read the source data and calculate the digests for each SignedReference.
		for (i = 0; i < signedInfo.references.size(); i++) 
		{
			ref = (SignedReference) signedInfo.references.get(i);

			//Remember the expected digest and clear it for recalculation.
			digestList.add(ref.getDigestValue());
			// The expected digest is saved first and then cleared, so the digest recalculated
			// during process() can be compared with the saved one afterwards.
			ref.setDigestValue("");

			ref.prepare(getSource(), true, aIncludeComments, aHasNamespaceQualifiedAttributes);
		}

		// Progress is reported as 0 before processing and 100 after it.
		updateProgress(0, 0);
		process();
		updateProgress(100, 0);
		
		TextBuffer3 digest = new TextBuffer3();
		
		//Check the value of the digest, because we have read all the data for each SignedReference.
		for (i = 0; i < signedInfo.references.size(); i++) 
		{
			ref = (SignedReference) signedInfo.references.get(i);

			// Skip excluded references
			if(ref.isExcluded()) continue;
			
			// digestList is indexed by the reference's position, including excluded references, so
			// it stays aligned with references.
			digest.setText(digestList.get(i));

			if (!digest.matches(ref.getDigestValue())) 
			{
				TextBuffer3 err = new TextBuffer3();

				//Report the appropriate error.
				if (findElement(ref.getDigestValue()) == 0) {
					//The element specified by the reference does not exist!
					err.setText("Cannot find XMLElement \"{1}\" with URI \"{0}\".");
					err.replace("{0}", ref.getUri());
					err.replace("{1}", ref.getElementName());
				} else {
					//The digests do not match!
					err.setText("Failed to match digest value for the reference with URI \"{0}\": Expected \"{1}\" but was \"{2}\".");
					err.replace("{0}", ref.getUri());
					err.replace("{1}", digest.getText());
					err.replace("{2}", ref.getDigestValue());
				}

				log(formatMessage("Error matching digest {0} value:", i));
				log(err.getText());

				//Setup the exception
				throw new PgpException(603, err.getText());
			}
		}
	}
	
	public void calculateDigests(XmlSignature aRefs, boolean aIncludeComments, boolean aHasNamespaceQualifiedAttributes) 
	{
		int i;
		SignedReference ref;
		signedInfo = aRefs;

		//Read the source data and calculate the digests for each SignedReference.
		for (i = 0; i < signedInfo.references.size(); i++) 
		{
			ref = (SignedReference) signedInfo.references.get(i);

			ref.setDigestValue("");

			ref.prepare(getSource(), false, aIncludeComments, aHasNamespaceQualifiedAttributes);
		}

		updateProgress(0, 0);
		process();
		updateProgress(100, 0);
		
		// The buffer is new and empty, so any digest that still equals it after processing counts
		// as not calculated.
		TextBuffer3 digest = new TextBuffer3();
		
		//Fail for any reference whose digest still matches the empty buffer.
		for (i = 0; i < signedInfo.references.size(); i++) 
		{
			ref = (SignedReference) signedInfo.references.get(i);

			// Skip excluded references
			if(ref.isExcluded()) continue;
			
			if (digest.matches(ref.getDigestValue())) 
			{
				TextBuffer3 err = new TextBuffer3();

				err.setText("Failed to calculate digest value: Cannot find XMLElement \"{1}\" with URI \"{0}\".");
				err.replace("{0}", ref.getUri());
				err.replace("{1}", ref.getElementName());

				//Setup the exception
				throw new PgpException(603, err.getText());
			}
		}
	}
	
	@Override
	protected void handleContent(int aEventType, String aData, String aNamespaceUri, String aElemName, String aQualifiedName) {
		// Progress advances by the byte length of each chunk of content.
		updateProgress((long) ByteUtils.getBytes(aData).length, 0);

		for (int i = 0; i < signedInfo.references.size(); i++) {
			SignedReference ref = (SignedReference) signedInfo.references.get(i);

			// Skip excluded references
			if(ref.isExcluded()) continue;
			
			// Every chunk goes to every non-excluded reference; each reference decides for itself
			// whether the chunk belongs to it.
			ref.update(aData, false);
		}
	}

	//Called at the end of the stream to finish the digests of the references.
	@Override
	protected void onStreamEnd() {
		for (int i = 0; i < signedInfo.references.size(); i++) {
			SignedReference ref = (SignedReference) signedInfo.references.get(i);

			// Skip excluded references
			if(ref.isExcluded()) continue;

			// Passing true with empty data finishes each digest before the base class handles the
			// end of the stream.
			ref.update("", true);
		}

		super.onStreamEnd();
	}
}
