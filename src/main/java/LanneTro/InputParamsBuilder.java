/*
 * Copies every named request argument into the "_input" item of the context, with filter "*", and
 * returns that item.
 */
package LanneTro;

class InputParamsBuilder implements Executable {
    @Override
    public ODataAnnotations execute(RequestContext ctx, RequestInfo args) throws FunctionException
    {
        ODataAnnotations inputItem=ctx.getOrCreateItemRaw("_input");
        inputItem.setFilter("*");
        String[] allNames=args.getNames();
        for(int i=0; i<allNames.length;i++)
        {
            String pname=allNames[i];
            if(pname!=null)
            {
                String[] values=args.getValues(pname);
                // A name with no values is still recorded, with an empty string.
                if(values.length==0)
                {
                    inputItem.addValue(pname,"");
                }else{
                    for(int j=0;j<values.length;j++)
                    {
                        // Only the first value keeps the plain name and later ones go under the
                        // name plus "#", so values ["1","2"] for "id" give id=1 and id#=2.
                        if(j==0){
                            inputItem.addValue(pname,values[j]);
                        }else
                        {
                            inputItem.addValue(pname+"#",values[j]);
                        }

                    }
                }
            }
        }
        return inputItem;
    }
}
