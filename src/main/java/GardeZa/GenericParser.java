package GardeZa;

/**
 * Collects the request arguments into the "_input" item, matching all fields. SoapParser reads a
 * SOAP body instead.
 */
class GenericParser implements ElementResolver
{
    @Override
    public RsbItem resolve(RequestContext context, RequestInfo request) throws ApiException2
    {
        RsbItem inputItem = context.getItem("_input");
        inputItem.setFilter("*");
        String[] names = request.getParameterNames();
        for (int i = 0; names != null && i < names.length; i++)
        {
            String name = names[i];
            if (name == null)
                continue;
            String[] values = request.getParameterValues(name);
            if (values == null || values.length == 0)
            {
                // A name with no values still appears, with an empty value.
                inputItem.addValue(name, "");
                continue;
            }
            for (int j = 0; j < values.length; j++)
            {
                // Values after the first are added under the name plus "#", so a, b for x gives
                // x=a, x#=b.
                inputItem.addValue(j == 0 ? name : name + "#", values[j]);
            }
        }
        return inputItem;
    }

    public final RsbItem parse(RequestContext context, RequestInfo request) throws ApiException2 { return resolve(context, request); }
}
