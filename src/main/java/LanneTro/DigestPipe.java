/*
 * Runs a chain of text processors and hashes the output of the last one. Text reaching the final
 * stage is converted to UTF-8, counted and fed to a SHA-1, SHA-256 or SHA-512 digest. A flush of
 * that stage finishes the hash and stores its encoded text as the pipe's output, and earlier
 * stages are handled by the parent pipe.
 */
package LanneTro;

class DigestPipe extends TransformPipe
{
  private ByteBuf algorithmName;
  private ByteBuf outputBuffer2;
  private HashEngine digest;
  private long byteCount;

  public DigestPipe()
  {
    this.algorithmName = new ByteBuf();
    this.outputBuffer2 = new ByteBuf();
    this.digest = new HashEngine(null, new Object());
    this.digest.setFinalizing(false);
    this.byteCount = 0L;
  }

  public void algorithmCode(String code)
  {
    // Only SHA1, SHA256 and SHA512 are accepted; each is mapped to the code that setAlgorithm
    // takes for it, and any other name raises ConfigException 602 naming the algorithm.
    algorithmName.setText(code);
    if(algorithmName.matches("SHA1"))
      digest.setAlgorithm(0);
    else
    if(algorithmName.matches("SHA256"))
      digest.setAlgorithm(2);
    else
    if(algorithmName.matches("SHA512"))
      digest.setAlgorithm(4);
    else
    {
      ByteBuf message = new ByteBuf();
      message.setText("The hash algorithm '{0}' is not supported.");
      message.replace("{0}", code);
      throw new ConfigException(602, message.getText());
    }
  }

  public void setByteCount(long count)
  {
    this.byteCount = count;
  }

  public long getByteCount()
  {
    return this.byteCount;
  }

  @Override
  public void feed(int index, String text)
  {
    // Only the last stage's text is hashed; text for earlier stages goes through the parent pipe.
    if(index == size() - 1)
    {
      appendOutput(text);
      byte bytes[] = StringUtil3.toUtf8Bytes(text);
      // The count is of UTF-8 bytes, not characters: "é" adds 2.
      this.byteCount += bytes.length;
      digest.processBlock(bytes, false);
    }
    else
    {
      super.feed(index, text);
    }
  }

  @Override
  public void flushFrom(int index)
  {
    if(index == size() - 1)
    {
      // An empty final block completes the digest without adding data, so the hash covers exactly
      // the text that feed passed in.
      digest.processBlock(new byte[0], true);
      output.setText(StringUtil3.bytesToText(StringUtil3.encodeBytes(digest.digest())));
    }
    else
    {
      super.flushFrom(index);
    }
  }

  @Override
  protected void debugDump()
  {
    if(getLogger() == null)
      return;

    logDebug(formatText("The digest method of the pipe is {0}.", algorithmName.getText()));
    logDebug(formatInt("There are {0} XML processors.", processors.size()));
    for(int i = 0; i < processors.size(); i++)
    {
      ProcessorBase processor = (ProcessorBase)processors.get(i);
      logDebug(formatInt("Input for processor {0}:", i));
      logDebug(processor.getOutputStrings());
      // An empty string is added to each processor's output after it has been logged.
      processor.addOutputString("");
    }

    logVerbose("Output for the last processor:");
    logVerbose(outputBuffer2.getText());
    logDebug("The digest value of the pipe:");
    logDebug(output.getText());
    outputBuffer2.clear();
  }

  private void appendOutput(String text)
  {
    // Output is kept only when the logger is at level 3, so the verbose dump in debugDump has
    // something to show, and nothing is buffered otherwise.
    if(getLogger() == null || getLogger().getLevel() != 3)
      return;
    else
      outputBuffer2.append(text);
  }
}
