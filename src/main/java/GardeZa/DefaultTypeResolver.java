/*
 * Chooses an integer type code for a function's result, trying sources in order. The first is the
 * column bound to the function symbol itself, unless its code is -99. Next comes the type of a
 * CellReference node, then the column bound to a TypedFunctionItem or FunctionSymbol node, with
 * small integer codes widened. Otherwise the result is the base class's getReturnType.
 */
package GardeZa;

class DefaultTypeResolver extends FunctionNames
{


    public DefaultTypeResolver()

    {


        super(SUM);

    }

    @Override
    public int resolveType(FunctionSymbol fs,Node node)

    {


        CipherEngine4 ud = fs.getBinding();

        if (ud != null && ud.getColumn() != null)

        {


            int scale = ud.getColumn().getSqlType();

            // A column code of -99 is not taken as the answer, so the node is examined instead.
            if (scale != -99)

                return scale;

        }


        if (node instanceof CellReference)

            return ((CellReference)node).getType().getTypeCode();


        if (node instanceof TypedFunctionItem || node instanceof FunctionSymbol)

        {


            CipherEngine4 ep = ((NamedEntity)node).getBinding();


            if (ep != null && ep.getColumn() != null)

            {


                int scale = ep.getColumn().getSqlType();


                // promote small integer types to a wider one
                switch (scale)

                {

                    // -6 becomes 4, 4 and 5 become -5, and any other code is returned unchanged.
                    case -6: return 4;

                    case 4:

                    case 5: return -5;

                    default: return scale;

                }

            }

        }


        return this.getReturnType();

    }
}
