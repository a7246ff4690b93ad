/*
 * Chains text processors so each one's output feeds the next, and collects the last one's output
 * in a TextBuilder. addProcessor and addTransform append processors, tagging each with its
 * position as its progress step. The onOutput and onComplete callbacks use that step to pass text
 * forward or to send an empty final chunk to the next processor. Input enters at processor 0
 * through setInput, process or setInputText, and when a listener is set the pipe writes each
 * processor's buffered strings out as warnings.
 */
package LanneTro;

import java.util.Vector;

class TransformPipe extends AlgorithmUriMapper
  implements Pipe
{
  /**
   * List order is pipeline order; a processor's index is its progress step, which feed uses to
   * find its successor.
   */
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

  public void addProcessor(String specs, int mode)
  {
    this.processors.add(new ProcessorBase(null, new Object()));
    ProcessorBase processor = (ProcessorBase)this.processors.get(this.processors.size() - 1);
    processor.setListener(this);
    processor.setListener(getListener());
    // The step is the index the processor was added at; reset empties the list, so steps restart
    // from 0.
    processor.setProgressStep(this.processors.size() - 1);
    processor.setActive(false);
    processor.setOutputMode(mode);
    processor.parseTransformSpecs(specs);
    if (processor.getListener() != null)
      processor.setForceWrite(true);
  }

  public void addTransform(String algorithm, String specs, boolean strict, boolean nested, String prefixes)
  {
    this.processors.add(new XmlTransform(this, new Object()));
    XmlTransform transform = (XmlTransform)this.processors.get(this.processors.size() - 1);
    transform.setListener(this);
    transform.setListener(getListener());
    transform.setProgressStep(this.processors.size() - 1);
    transform.setActive(false);
    transform.parseTransformSpecs(specs);
    // algorithmCode turns the name into a number and throws for an unknown name.
    transform.setAlgorithm(algorithmCode(algorithm));
    transform.setStrict(strict);
    transform.setNested(nested);
    transform.setInclusivePrefixes(prefixes);
    if (transform.getListener() != null)
      transform.setForceWrite(true);
  }

  @Override
  public void reset()
  {
    // Processors and collected output are cleared together.
    this.processors.clear();
    this.output.clear();
  }

  public void setInput(String text, boolean last)
  {
    // With no processors the input is dropped and the output stays as it was.
    if (this.processors.size() > 0)
      ((ProcessorBase)this.processors.get(0)).processString(text, last);
    // The diagnostic dump runs only on the final chunk.
    if (last)
      debugDump();
  }

  public void setInputText(String text)
  {
    // Unlike setInput, earlier output is cleared first, and the text is queued on processor 0 and
    // then run with processNext instead of being streamed.
    this.output.clear();
    if (this.processors.size() > 0)
    {
      ProcessorBase processor = (ProcessorBase)this.processors.get(0);
      processor.addOutputString(text);
      processor.processNext();
    }
    debugDump();
  }

  public String getOutput()
  {
    return this.output.text();
  }

  /**
   * Called by processor step with its output. It forwards to the next processor, or appends to
   * the pipe output if this is the last one.
   */
  public void feed(int step, String text)
  {
    // In a three-processor pipe, steps 0 and 1 forward to steps 1 and 2, and step 2 appends to the
    // output.
    if (step < size() - 1)
      ((ProcessorBase)this.processors.get(step + 1)).processString(text, false);
    else
      this.output.append(text);
  }

  public void onOutput(int step, String text) { feed(step, text); }

  public void flushFrom(int step)
  {
    // Completion of the last step sends nothing further, since its text already went to the
    // output.
    if (step < size() - 1)
      ((ProcessorBase)this.processors.get(step + 1)).processString("", true);
  }

  public void onComplete(int step) { flushFrom(step); }

  private int algorithmCode(String name)
  {
    int i = -1;
    TextBuilder builder = new TextBuilder();
    builder.assign(name);
    // Six names map to codes 0 to 5 in the order checked; any other name throws ConfigException
    // 602 with the name in its message.
    if (builder.matches("EXC_C14N"))
      i = 2;
    else if (builder.matches("EXC_C14N_COMMENTS"))
      i = 3;
    else if (builder.matches("C14N"))
      i = 0;
    else if (builder.matches("C14N_COMMENTS"))
      i = 1;
    else if (builder.matches("C14N11"))
      i = 4;
    else if (builder.matches("C14N11_COMMENTS"))
      i = 5;
    else
    {
      builder = new TextBuilder();
      builder.assign("The transform method '{0}' is not supported.");
      builder.replace("{0}", name);
      throw new ConfigException(602, builder.text());
    }
    return i;
  }

  protected void debugDump()
  {
    // Does nothing without a listener, since warnings are its only output.
    if (getListener() == null)
      return;
    notifyWarning(fillPlaceholderWithInt("The pipe contains {0} XML processors.", this.processors.size()));
    for (int i = 0; i < this.processors.size(); i++)
    {
      ProcessorBase processor = (ProcessorBase)this.processors.get(i);
      notifyWarning(fillPlaceholderWithInt("Input for processor {0}:", i));
      notifyWarning(processor.getOutputStrings());
      // Each dump also appends an empty string to every processor's output strings, so the dump
      // changes state.
      processor.addOutputString("");
    }
    notifyWarning("Output for the last processor:");
    notifyWarning(this.output.text());
  }

  public void process(String text, boolean last) { setInput(text, last); }
}
