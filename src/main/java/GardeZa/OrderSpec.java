/*
 * Parses a column name and sort direction from text such as "name DESC", or takes both values
 * directly.
 */
package GardeZa;

/*---------------------------------------------------------------------------
  public class OrderSpec

  Description:
   This class represents a sort-order specification: a column name and
  its direction.

---------------------------------------------------------------------------*/
public class OrderSpec
{
    private String    column;
    private boolean   ascending;

    public OrderSpec( String fieldDef )
    {
        String[]  sa;
        String    order;
    
        // For empty input, as judged by StringUtil2.isEmpty, column stays null and ascending stays
        // false.
        if(!StringUtil2.isEmpty(fieldDef))
        {
            // The split is on single spaces, so only the first two tokens matter; "name  DESC"
            // yields an empty sa[1] and so an ascending order.
            sa = fieldDef.split(" ");
            if(sa.length == 1)
            {
                column = sa[0];
                ascending = true;
            }
            else
            {
                column = sa[0];
                order = sa[1];
                // The direction check is case-insensitive, and any token other than ASC or DESC
                // falls back to ascending.
                if(order.equalsIgnoreCase("ASC"))
                    ascending = true;
                else if(order.equalsIgnoreCase("DESC"))
                    ascending = false;
                else
                    ascending = true;
            }
        }
    }

    public OrderSpec( String column, boolean ascending )
    {
        this.column = column;
        this.ascending = ascending;
    }

    public String getColumn() { return column; }
    public boolean isAscending() { return ascending; }
}
