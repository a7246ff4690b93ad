package LanneTro;

/**
 * Processors are kept in add order; each stage forwards its text to the stage at index + 1, and
 * the last stage writes into output.
 */
class TransformPipe2 extends BaseTransform implements OutputListener {
	protected java.util.Vector processors = new java.util.Vector();
	protected TextBuffer3 output = new TextBuffer3();
	
	TransformPipe2() {
		super(null, new Object());
		reset2();
	}

	/**
	 * Returns the number of XML processors in the pipe.
	 * @return The number of XML processors in the pipe. 
	 */
	public int init() {
		return processors.size();
	}
	/**
	 * Adds an XML processor to the pipe.
	 * @param prefix The prefix passed to the processor.
	 * @param mode The processor mode.
	 */
	public void addProcessor(String prefix, int mode) {
		// Registers a parser stage whose index is its position in the list; the pipe is set so the
		// stage can call feedStage and flushText.
		processors.add(new NamespaceXmlParser(null, new Object()));
		int procIndex = processors.size() - 1;
		NamespaceXmlParser processor = (NamespaceXmlParser)processors.get(procIndex);
		processor.setPipe(this);
		processor.setListener(getListener());
		processor.setIndex(procIndex);
		processor.setComplete(false);
		processor.setMode(mode);
		processor.resolvePrefix(prefix);
		// A stage is marked active only when the pipe has a listener at the time it is added; a
		// listener set later does not activate stages added earlier.
		if( processor.getListener() != null ) {
			processor.setActive(true);
		}	
	}

	/**
	 * Adds an XML canonicalizer to the pipe. 
	 * @param algorithmId Canonicalization algorithm: EXC_C14N, EXC_C14N_COMMENTS, C14N, C14N_COMMENTS, C14N11 or C14N11_COMMENTS.
	 * @param uri Canonicalization URI.
	 * @param comments Specifies whether to preserve the comments during canonicalization.
	 * @param exclusive Specifies if exclusive or inclusive canonicalization is used.
	 * @param prefixes The namespace prefixes passed to the canonicalizer.
	 */
	public void addCanonicalizer(String algorithmId, String uri, boolean comments, boolean exclusive, String prefixes) {
		// The canonicalizer is created with this pipe and is also given it through setPipe, the
		// same as parser stages.
		processors.add(new CanonicalProcessor(this, new Object()));
		int procIndex = processors.size() - 1;
		CanonicalProcessor processor = (CanonicalProcessor)processors.get(procIndex);
		processor.setPipe(this);
		processor.setListener(getListener());
		processor.setIndex(procIndex);
		processor.setComplete(false);
		processor.setUri(uri);
		// Maps the algorithm name to its integer code; an unknown name throws before the stage is
		// configured further, but the stage is already in the list.
		processor.setAlgorithmId(appendText(algorithmId));
		processor.setWithComments(comments);
		processor.setExclusive(exclusive);
		processor.setPrefixes(prefixes);
		if( processor.getListener() != null ) {
			processor.setActive(true);
		}	
	}
	/**
	 * Removes all processors and clears the output.
	 */
	@Override
	public void clearInput() {
		processors.clear();
		output.clear();
	}
	/**
	 * Feeds text to the first processor and logs the pipe state when complete.
	 */
	public void resolveElement(String value, boolean complete) {
		// With an empty pipe the input is dropped and output stays unchanged.
		if( processors.size() > 0) {
			((NamespaceXmlParser)processors.get(0)).feed(value, complete);
		}
		if( complete ) {
			logPipeState();
		}
	}
	/**
	 * Clears the output and processes the input with the first processor.
	 */
	public void resetWithInput(String input) {
		// Output is cleared first so reset returns only the result of this input.
		output.clear();
		if( processors.size() > 0) {
			NamespaceXmlParser processor = (NamespaceXmlParser)processors.get(0);
			processor.setInputText(input);
			processor.process(); 
 		}
		logPipeState();
	}
	/**
	 * Returns the output of the last processor.
	 */
	public String getOutput() {
		return output.getText();
	}	

	/**
	 * Passes text to the next processor, or to the output after the last one.
	 */
	public void feedStage(int index, String value) {
		// For the last stage (index == size - 1) text goes to output; earlier stages hand it to
		// the next stage as partial input.
		if( index < init()-1 ) {
			((NamespaceXmlParser)processors.get(index+1)).feed(value, false);
		} else {
			output.append(value);
		}
	}

	/**
	 * Signals the end of input to the next processor.
	 */
	public void flushText(int index) {
		// The last stage has no successor, so nothing is signalled for it.
		if( index < init()-1) {
			((NamespaceXmlParser)processors.get(index+1)).feed("", true);
		}
	}	


	/**
	 * Returns the integer code of a canonicalization algorithm.
	 * @param algorithm The algorithm name.
	 */
	private int appendText(String algorithm) {
		// Codes, for example: C14N gives 0 and EXC_C14N gives 2. The match is exact, so "c14n" is
		// rejected.
		int canonicalProcessor = -1; 
		TextBuffer3 algorithmId = new TextBuffer3();
		algorithmId.setText(algorithm);
		if( algorithmId.contentEquals("EXC_C14N")) {
			canonicalProcessor = 2;
		} else if( algorithmId.contentEquals("EXC_C14N_COMMENTS")) {
			canonicalProcessor = 3;
		} else if( algorithmId.contentEquals("C14N")) {
			canonicalProcessor = 0;
		} else if( algorithmId.contentEquals("C14N_COMMENTS")) {
			canonicalProcessor = 1;
		} else if( algorithmId.contentEquals("C14N11") ) {
			canonicalProcessor = 4;
		} else if( algorithmId.contentEquals("C14N11_COMMENTS") ) {
			canonicalProcessor = 5;
		}
		else {
			TextBuffer3 errorMessage = new TextBuffer3();
			errorMessage.setText("The transform method '{0}' is not supported.");
			errorMessage.replace("{0}", algorithm);
			// Error code 602 reports an unsupported transform name.
			throw new PgpException(602, errorMessage.getText());
		}
		return canonicalProcessor;
	}
	
	protected void logPipeState() {
		// Logging is skipped without a listener, so stage inputs are then not cleared here.
		if( this.getListener() == null){
			return;
		}
		notifyWarning(fillPlaceholderWithInt("The pipe contains {0} XML processors.", processors.size()));
		for(int i=0;i < processors.size();i++) {
			NamespaceXmlParser processor = (NamespaceXmlParser)processors.get(i);
			notifyWarning(fillPlaceholderWithInt("Input for processor {0}:", i));			
			notifyWarning(processor.getOutput());
			// Clears each stage input after it is logged.
			processor.setInput("");
		}
		notifyWarning("Output for the last processor:");
		notifyWarning(output.getText());
	}

	// The output listener's calls: a stage's text and the end of its input.

	public void notifyText(int index, String value) { feedStage(index, value); }

	public void notifyLevel(int index) { flushText(index); }

	/**
	 * A whole message written to the pipe goes to its output.
	 */
	public void write(String text) { output.append(text); }
}
