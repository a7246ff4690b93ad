package LanneTro;

import java.util.Vector;

/**
 * A chain of XML processors: each one's output feeds the next, and the last one writes into
 * output.
 */
class TransformPipe extends AlgorithmUriMapper
  implements Pipe
{
  protected Vector processors = new Vector();
  protected TextBuilder output = new TextBuilder();

  TransformPipe()
  {
    initialize();
  }

  public int size()
  {
    return this.processors.size();
  }

  /**
   * Appended processors start inactive at the next index. Debug mode is on only when a listener is
   * present.
   */
  public void addProcessor(String paramString, int paramInt)
  {
    this.processors.add(new ProcessorBase(null, new Object()));
    ProcessorBase localProcessorBase = (ProcessorBase)this.processors.get(this.processors.size() - 1);
    localProcessorBase.setListener(this);
    localProcessorBase.setListener(getListener());
    localProcessorBase.setProgressStep(this.processors.size() - 1);
    localProcessorBase.setActive(false);
    localProcessorBase.setOutputMode(paramInt);
    localProcessorBase.parseTransformSpecs(paramString);
    if (localProcessorBase.getListener() != null)
      localProcessorBase.setForceWrite(true);
  }

  public void addTransform(String paramString1, String paramString2, boolean paramBoolean1, boolean paramBoolean2, String paramString3)
  {
    this.processors.add(new XmlTransform(this, new Object()));
    XmlTransform localXmlTransform = (XmlTransform)this.processors.get(this.processors.size() - 1);
    localXmlTransform.setListener(this);
    localXmlTransform.setListener(getListener());
    localXmlTransform.setProgressStep(this.processors.size() - 1);
    localXmlTransform.setActive(false);
    localXmlTransform.parseTransformSpecs(paramString2);
    // An unknown algorithm name throws before the transform's remaining settings are applied.
    localXmlTransform.setAlgorithm(algorithmCode(paramString1));
    localXmlTransform.setStrict(paramBoolean1);
    localXmlTransform.setNested(paramBoolean2);
    localXmlTransform.setInclusivePrefixes(paramString3);
    if (localXmlTransform.getListener() != null)
      localXmlTransform.setForceWrite(true);
  }

  @Override
  public void reset()
  {
    this.processors.clear();
    this.output.clear();
  }

  public void setInput(String paramString, boolean paramBoolean)
  {
    if (this.processors.size() > 0)
      ((ProcessorBase)this.processors.get(0)).processString(paramString, paramBoolean);
    if (paramBoolean)
      debugDump();
  }

  public void setInputText(String paramString)
  {
    this.output.clear();
    if (this.processors.size() > 0)
    {
      ProcessorBase localProcessorBase = (ProcessorBase)this.processors.get(0);
      localProcessorBase.addOutputString(paramString);
      localProcessorBase.processNext();
    }
    debugDump();
  }

  public String getOutput()
  {
    return this.output.text();
  }

  /**
   * Called by processor paramInt with its output. It forwards to the next processor, or appends to
   * the pipe output if this is the last one.
   */
  public void feed(int paramInt, String paramString)
  {
    if (paramInt < size() - 1)
      ((ProcessorBase)this.processors.get(paramInt + 1)).processString(paramString, false);
    else
      this.output.append(paramString);
  }

  public void onOutput(int paramInt, String paramString) { feed(paramInt, paramString); }

  /**
   * Sends an empty final write downstream so the next processor can finish. The last processor has
   * nothing downstream.
   */
  public void flushFrom(int paramInt)
  {
    if (paramInt < size() - 1)
      ((ProcessorBase)this.processors.get(paramInt + 1)).processString("", true);
  }

  public void onComplete(int paramInt) { flushFrom(paramInt); }

  private int algorithmCode(String paramString)
  {
    int i = -1;
    TextBuilder localTextBuilder = new TextBuilder();
    localTextBuilder.assign(paramString);
    // The names are checked in a fixed order; keep it as is when adding or reordering entries.
    if (localTextBuilder.matches("EXC_C14N"))
      i = 2;
    else if (localTextBuilder.matches("EXC_C14N_COMMENTS"))
      i = 3;
    else if (localTextBuilder.matches("C14N"))
      i = 0;
    else if (localTextBuilder.matches("C14N_COMMENTS"))
      i = 1;
    else if (localTextBuilder.matches("C14N11"))
      i = 4;
    else if (localTextBuilder.matches("C14N11_COMMENTS"))
      i = 5;
    else
    {
      localTextBuilder = new TextBuilder();
      localTextBuilder.assign("The transform method '{0}' is not supported.");
      localTextBuilder.replace("{0}", paramString);
      throw new ConfigException(602, localTextBuilder.text());
    }
    return i;
  }

  /**
   * Logs each processor's input and then clears it, so every dump shows only input since the
   * previous dump.
   */
  protected void debugDump()
  {
    if (getListener() == null)
      return;
    notifyWarning(fillPlaceholderWithInt("The pipe contains {0} XML processors.", this.processors.size()));
    for (int i = 0; i < this.processors.size(); i++)
    {
      ProcessorBase localProcessorBase = (ProcessorBase)this.processors.get(i);
      notifyWarning(fillPlaceholderWithInt("Input for processor {0}:", i));
      notifyWarning(localProcessorBase.getOutputStrings());
      localProcessorBase.addOutputString("");
    }
    notifyWarning("Output for the last processor:");
    notifyWarning(this.output.text());
  }

  public void process(String paramString, boolean paramBoolean) { setInput(paramString, paramBoolean); }
}
