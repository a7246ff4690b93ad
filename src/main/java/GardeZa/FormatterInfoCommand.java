package GardeZa;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Lists formatters found in the default registry or in a named assembly file.
 */
public class FormatterInfoCommand implements ExpressionSource
{

    @Override
    public String getName()

    {

        return "<rsb:info desc='Lists the formatters, and their usage information if available.'><ns prefix='rsb' name='http://www.rssbus.com/ns?RsbOps/v2/'/><input name=assembly desc='The name of the assembly to probe for formatters.'/><input name=mask desc='The pattern to use to list formatters.' default='*'/><input name=type desc='The type of formatters to list.' values='attribute, item, feed, all' default='all'/><output name=rsb:name desc='The name of the formatter.'/><output name=rsb:shortname desc='An alias for the formatter if available.'/><output name=rsb:type desc='The type of the formatter.'/><output name=rsb:description desc='Brief description of what the formatter does.'/><output name=rsb:output desc='The output of the formatter.'/><output name=rsb:module desc='The module name of the formatter.'/><output name=rsb:library desc='The library that contains the formatter.'/><output name=rsb:input_name# desc='The name of the input parameter.'/><output name=rsb:input_desc# desc='A short description of the input parameter.'/><output name=rsb:input_required# desc='Whether the input parameter is required or not.'/></rsb:info>";

    }

    private String type;

    @Override
    public void apply(TableAccessor param0)throws ApiException2

    {

        RequestContext sec3 = ((RsbContext)param0).getRequestContext();


        // The mask value is read but not used to filter the results.
        param0.getParameter("mask");


        String assembly = param0.getParameter("assembly");


        // type has no null check, so a missing type input fails at the equals calls below.
        this.type = param0.getParameter("type");

        OperationRegistry tc = new OperationRegistry();

        if (assembly == null || assembly.length() == 0)

            tc.load(sec3, true);
        else

        {


            // A given assembly is resolved against the request context and loaded from that file
            // in place of the default set.
            String assemName = OperationRegistry.resolvePath(sec3, assembly);


            tc.loadFromFile(new File(assemName));

        }

        if (this.type.equals("all") || this.type.equals("attribute"))

        {

            this.writeFormatters(param0, tc.getAttributeTypes());

        }

        if (this.type.equals("all") || this.type.equals("item"))

        {

            this.writeFormatters(param0, tc.getItemTypes());

        }

        if (this.type.equals("all") || this.type.equals("feed"))

        {

            this.writeFormatters(param0, tc.getFeedTypes());

        }

    }

    private void writeFormatters(TableAccessor param0,OperationRef[] param1)throws ApiException2

    {

        // Tracks class names already written so each formatter appears only once, even if it is
        // listed under several labels.
        Hashtable hash = new Hashtable();


        for (int i = 0; i < param1.length; i++)

        {


            String formName = param1[i].getClassName();

            if (!hash.containsKey(formName))

            {

                hash.put(formName, "");


                String filePath = this.loadDescription(param1[i]);

                OperationInfo info = new OperationInfo(param1[i].getClassName());

                info.loadFromFile(filePath);

                param0.writeColumn("rsb:name", formName);

                param0.writeColumn("rsb:shortname", param1[i].getLabel());

                param0.writeColumn("rsb:description", info.getDescription());

                param0.writeColumn("rsb:usage", info.title);

                // Only the first namespace prefix is written as the group.
                if (info.getNamespacePrefixes().size() > 0)

                    param0.writeColumn("rsb:group", (String)info.getNamespacePrefixes().elementAt(0));


                param0.writeColumn("rsb:type", param1[i].getKindName());


                Vector<ParamInfo> v = info.getInputs();

                for (int x = 0; x < v.size(); x++)

                {

                    ParamInfo ei = v.elementAt(x);

                    // Inputs share the index x, so name, description and required for one
                    // parameter keep the same suffix.
                    param0.writeIndexed("rsb:input_name", ei.name, x);

                    param0.writeIndexed("rsb:input_desc", ei.description, x);

                    param0.writeIndexed("rsb:input_required", "" + ei.required, x);

                }

                Vector<ParamInfo> vo = info.getOutputs();

                for (int xo = 0; xo < vo.size(); xo++)

                {

                    param0.writeColumn("rsb:output", vo.elementAt(xo).description);

                }


                param0.writeColumn("rsb:library", param1[i].getTitle());

                param0.writeColumn("rsb:module", param1[i].getKey());

                // Falls back to a generated title when the usage title is empty.
                if (info.title.length() <= 0)

                    param0.writeText("Formatter " + formName, (String)null);
                else

                    param0.writeText(info.title, (String)null);

            }

        }

    }

    /**
     * Instantiates the class and asks it for its info according to its kind; only kinds 2 to 4 are
     * handled.
     */
    private String loadDescription(OperationRef param0)throws ApiException2

    {

        try

        {

            Object fObj = ExtensionLoader.instantiate(Class.forName(param0.getClassName()));

            switch (param0.getKind())

            {

                case 2: return ((Formatter2)fObj).getInfo();
                case 3: return ((ItemFormatter)fObj).describe();
                case 4: return ((Formatter)fObj).getInfo();

            }

        }
        catch (Throwable e)

        {

            // Any failure while loading or casting is reported as one generic error.
            throw new ApiException2("rsb:getinfo", "Could not load operation " + param0.getClassName());

        }

        // Reached for a kind outside 2 to 4.
        throw new ApiException2("rsb:getinfo", "Invalid formatter type");

    }


}
