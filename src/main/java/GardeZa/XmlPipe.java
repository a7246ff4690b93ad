/*
 * Chains XML processors in order, feeding each one's output to the next and collecting the last
 * one's output as text. addProcessor and addTransform append a processor that reports back to this
 * pipe as listener and records its list index as position. onOutput routes data from position i
 * into processor i + 1, or into the output buffer when i is the last index. onComplete sends the
 * next processor an empty final write. setFirstInput and setInputText start the chain at processor
 * 0, and dump logs each processor's input only when a logger is set.
 */
package GardeZa;

import java.util.Vector;

class XmlPipe extends AbstractSignature implements XmlOutputListener
{

    protected Vector processors = new Vector();

    protected ByteBuffer2 output = new ByteBuffer2();

    XmlPipe()
    {
        init();
    }

    public int size()
    {
        return processors.size();
    }

    public void addProcessor(String rootElement, int namespace)
    {
        processors.add(new NamespaceStack(null, new Object()));

        NamespaceStack processor = (NamespaceStack) processors.get(processors.size() - 1);

        processor.setListener(this);
        processor.setLogger(getLogger());
        // The position equals the processor's list index; onOutput and onComplete later use it to
        // find the next stage.
        processor.setPosition(processors.size() - 1);

        processor.setStandalone(false);
        processor.setMode(namespace);
        processor.setFilters(rootElement);

        // Forced writing is switched on only when a logger was attached.
        if (processor.getLogger() != null)
        {
            processor.setForceWrite(true);
        }
    }

    public void addTransform(String name, String text, boolean comments, boolean exclusive, String ns)
    {
        processors.add(new TransformProcessor(this, new Object()));

        TransformProcessor processor = (TransformProcessor) processors.get(processors.size() - 1);

        processor.setListener(this);
        processor.setLogger(getLogger());
        processor.setPosition(processors.size() - 1);

        processor.setStandalone(false);
        processor.setFilters(text);
        // An unknown transform name throws here, after the processor is already in the list.
        processor.setAlgorithm(toAlgorithmCode(name));
        processor.setIncludeComments(comments);
        processor.setExclusive(exclusive);
        processor.setNamespaces(ns);

        if (processor.getLogger() != null)
        {
            processor.setForceWrite(true);
        }
    }

    @Override
	public void reset()
    {
        processors.clear();
        output.clear();
    }

    public void setFirstInput(String data, boolean isfile)
    {
        if (processors.size() > 0)
        {
            ((NamespaceStack) processors.get(0)).writeBoth(data, isfile);
        }

        // Only file input is logged straight away.
        if (isfile)
        {
            dump();
        }
    }

    public void setInputText(String text)
    {

        // Cleared first so text from an earlier run does not mix into this one.
        output.clear();

        if (processors.size() > 0)
        {
            NamespaceStack processor = (NamespaceStack) processors.get(0);
            processor.setErrorFile(text);
            processor.process();
        }

        dump();
    }

    public String getOutput()
    {
        return output.getText();
    }

    public void setProcessorInput(int index, String data)
    {
        // With three processors, index 0 feeds processor 1, index 1 feeds processor 2, and index 2
        // appends to the pipe output.
        if (index < size() - 1)
        {
            ((NamespaceStack) processors.get(index + 1)).writeBoth(data, false);
        }
        else
        {
            output.append(data);
        }
    }

    public void resetProcessorInput(int index)
    {
        // Completion of the last processor has no next stage, so nothing is sent.
        if (index < size() - 1)
        {
            ((NamespaceStack) processors.get(index + 1)).writeBoth("", true);
        }
    }

    private int toAlgorithmCode(String name)
    {
        int value2;
        int value = -1;

        ByteBuffer2 xform = new ByteBuffer2();
        xform.assign(name);

        if (xform.matches("EXC_C14N"))
        {
            value2 = 2;
        }
        else if (xform.matches("EXC_C14N_COMMENTS"))
        {
            value2 = 3;
        }
        else if (xform.matches("C14N"))
        {
            value2 = 0;
        }
        else if (xform.matches("C14N_COMMENTS"))
        {
            value2 = 1;
        }
        else if (xform.matches("C14N11"))
        {
            value2 = 4;
        }
        else if (xform.matches("C14N11_COMMENTS"))
        {
            value2 = 5;
        }
        else
        {
            // Any name outside the six listed raises code 602, with the name substituted into the
            // message.
            ByteBuffer2 lm = new ByteBuffer2();
            lm.assign("The transform method '{0}' is not supported.");
            lm.replace("{0}", name);
            throw new CodedException2(602, lm.getText());
        }
        return value2;
    }

    protected void dump()
    {
        if (getLogger() == null)
        {
            return;
        }

        log(formatMessage("The pipe contains {0} XML processors.", processors.size()));

        for (int x = 0; x < processors.size(); x++)
        {
            NamespaceStack processor = (NamespaceStack) processors.get(x);

            log(formatMessage("Input for processor {0}:", x));
            log(processor.getErrorFile());

            // Clears each recorded input after logging so the next dump shows only new data.
            processor.setErrorFile("");
        }

        log("Output for the last processor:");
        log(output.getText());
    }

    public void onOutput(int position, String value) { setProcessorInput(position, value); }

    public void onComplete(int position) { resetProcessorInput(position); }
}
