/*
 * Lists the formatters found in an operation registry as output rows. getName returns an info
 * descriptor that declares the operation's inputs and outputs. apply reads the assembly and type
 * parameters, loads the registry from the request context or from the named assembly file, and
 * writes rows for the formatter groups that type selects. For each distinct class, writeFormatters
 * instantiates it to learn its description file, loads that file, and writes the row's columns
 * before emitting the row text.
 */
package GardeZa;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public class FormatterInfoCommand implements ExpressionSource
{

    @Override
    public String getName()

    {

        return "<rsb:info desc='Lists the formatters, and their usage information if available.'><ns prefix='rsb' name='http://www.rssbus.com/ns?RsbOps/v2/'/><input name=assembly desc='The name of the assembly to probe for formatters.'/><input name=mask desc='The pattern to use to list formatters.' default='*'/><input name=type desc='The type of formatters to list.' values='attribute, item, feed, all' default='all'/><output name=rsb:name desc='The name of the formatter.'/><output name=rsb:shortname desc='An alias for the formatter if available.'/><output name=rsb:type desc='The type of the formatter.'/><output name=rsb:description desc='Brief description of what the formatter does.'/><output name=rsb:output desc='The output of the formatter.'/><output name=rsb:module desc='The module name of the formatter.'/><output name=rsb:library desc='The library that contains the formatter.'/><output name=rsb:input_name# desc='The name of the input parameter.'/><output name=rsb:input_desc# desc='A short description of the input parameter.'/><output name=rsb:input_required# desc='Whether the input parameter is required or not.'/></rsb:info>";

    }

    /**
     * Set from the type parameter on each apply call.
     */
    private String type;

    @Override
    public void apply(TableAccessor accessor)throws ApiException2

    {

        // The accessor must be an RsbContext, or this cast throws ClassCastException.
        RequestContext sec3 = ((RsbContext)accessor).getRequestContext();


        accessor.getParameter("mask");


        String assembly = accessor.getParameter("assembly");


        this.type = accessor.getParameter("type");

        OperationRegistry tc = new OperationRegistry();

        // With no assembly, the registry is loaded from the request context; otherwise the name is
        // resolved to a path and loaded from that file.
        if (assembly == null || assembly.length() == 0)

            tc.load(sec3, true);
        else

        {


            String assemName = OperationRegistry.resolvePath(sec3, assembly);


            tc.loadFromFile(new File(assemName));

        }

        // "all" writes all three groups in the order attribute, item, feed; an unmatched type
        // writes nothing.
        if (this.type.equals("all") || this.type.equals("attribute"))

        {

            this.writeFormatters(accessor, tc.getAttributeTypes());

        }

        if (this.type.equals("all") || this.type.equals("item"))

        {

            this.writeFormatters(accessor, tc.getItemTypes());

        }

        if (this.type.equals("all") || this.type.equals("feed"))

        {

            this.writeFormatters(accessor, tc.getFeedTypes());

        }

    }

    private void writeFormatters(TableAccessor accessor,OperationRef[] formatters)throws ApiException2

    {

        // Deduplicates by class name within one group only, since each call gets a fresh table; a
        // class that appears in two groups is listed twice.
        Hashtable hash = new Hashtable();


        for (int i = 0; i < formatters.length; i++)

        {


            String formName = formatters[i].getClassName();

            if (!hash.containsKey(formName))

            {

                hash.put(formName, "");


                String filePath = this.loadDescription(formatters[i]);

                // The description file path comes from the instantiated formatter, so loading the
                // class must succeed first.
                OperationInfo info = new OperationInfo(formatters[i].getClassName());

                info.loadFromFile(filePath);

                accessor.writeColumn("rsb:name", formName);

                accessor.writeColumn("rsb:shortname", formatters[i].getLabel());

                accessor.writeColumn("rsb:description", info.getDescription());

                accessor.writeColumn("rsb:usage", info.title);

                // Only the first namespace prefix is written as the group.
                if (info.getNamespacePrefixes().size() > 0)

                    accessor.writeColumn("rsb:group", (String)info.getNamespacePrefixes().elementAt(0));


                accessor.writeColumn("rsb:type", formatters[i].getKindName());


                Vector<ParamInfo> v = info.getInputs();

                // The fields of each input share the index x, so one input's name, description and
                // required flag line up; for example, the second input gets index 1.
                for (int x = 0; x < v.size(); x++)

                {

                    ParamInfo ei = v.elementAt(x);

                    accessor.writeIndexed("rsb:input_name", ei.name, x);

                    accessor.writeIndexed("rsb:input_desc", ei.description, x);

                    accessor.writeIndexed("rsb:input_required", "" + ei.required, x);

                }

                Vector<ParamInfo> vo = info.getOutputs();

                for (int xo = 0; xo < vo.size(); xo++)

                {

                    // Every output description is written under the same column name, once per
                    // output.
                    accessor.writeColumn("rsb:output", vo.elementAt(xo).description);

                }


                accessor.writeColumn("rsb:library", formatters[i].getTitle());

                accessor.writeColumn("rsb:module", formatters[i].getKey());

                // writeText comes after all of the row's columns; an empty title falls back to
                // "Formatter " plus the class name.
                if (info.title.length() <= 0)

                    accessor.writeText("Formatter " + formName, (String)null);
                else

                    accessor.writeText(info.title, (String)null);

            }

        }

    }

    /**
     * Kinds 2, 3 and 4 each map to their own formatter interface for fetching the description
     * path. Any failure while loading or casting, a missing class included, becomes "Could not
     * load operation". A kind outside 2 to 4 leaves the try normally and reaches the "Invalid
     * formatter type" throw.
     */
    private String loadDescription(OperationRef formatter)throws ApiException2

    {

        try

        {

            Object fObj = ExtensionLoader.instantiate(Class.forName(formatter.getClassName()));

            switch (formatter.getKind())

            {

                case 2: return ((Formatter2)fObj).getInfo();
                case 3: return ((ItemFormatter)fObj).describe();
                case 4: return ((Formatter)fObj).getInfo();

            }

        }
        catch (Throwable e)

        {

            throw new ApiException2("rsb:getinfo", "Could not load operation " + formatter.getClassName());

        }

        throw new ApiException2("rsb:getinfo", "Invalid formatter type");

    }


}
