/*
 * Holds an ordered list of child items, each treated as a StatusSource, and answers most queries
 * by asking those children or the parent scope. Matching, validity and leaf-collection checks walk
 * the children in list order, while n() and o() defer to the parent scope and are false without
 * one. Copies built by the two Context2 evaluators keep the name and weights but have no parent
 * scope. Before a(BaseRecordType) compares records, a(DataSourceSession) should have padded the
 * weights to at least the item count, because the comparison indexes the weights by item position.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BaseRecordType extends ValueList implements StatusSource {

    public BaseRecordType(String name, TreeNode3 parent, boolean ordered,
                          int[] weights)
    {
        // Each construction takes the next value of the static counter, so the first record gets
        // 0, the next gets 1, and so on.
        super(nextId++);
        this.scope = parent;
        this.ordered = ordered;
        this.name = name;
        this.weights = weights;
    }


    /**
     * Used for copies: the scope is null, so n() and o() of a copy return false.
     */
    private BaseRecordType(String name, boolean ordered, int[] weights)
    {
       this(name, null, ordered, weights);
    }


    public BaseRecordType(String name, TreeNode3 parent)
    {
       this(name, parent, false, null);
    }


    private static int nextId = 0;

    /**
     * True when any child's b accepts the look-ahead; a null look-ahead or an empty record gives
     * false.
     */
    @Override
    public boolean b(Object lookAhead) {
       if (lookAhead == null)
       {
          return false;
       }

       for (StatusSource s : y())
       {
          if (s.b(lookAhead))
          {
             return true;
          }
       }

       return false;
    }


    /**
     * True as soon as any element of the list matches through b(Object); a null or empty list
     * gives false.
     */
    @Override
    public boolean a(List<Object> lookAheads) {
       if (lookAheads == null)
       {
          return false;
       }

       for (Object o : lookAheads)
       {
          if (b(o))
          {
             return true;
          }
       }

       return false;
    }

    @Override
    public void a(Object input) {

    }

    public boolean isOrdered()
    {
       return ordered;
    }


    public void addItem(StatusSource child)
    {
       super.b(child);
    }


    @Override
    public TreeNode3 q()
    {
       return scope;
    }


    /**
     * With a null origin the replacement is appended. Otherwise the first item identical to origin
     * (compared with ==, not equals) is removed and the replacement is put at the same index; if
     * no item matches, the list is left unchanged.
     */
    @Override
    public void a(StatusSource origin, StatusSource replacement)
    {
       if (origin == null)
       {
          add(replacement);
       } else {
          int index = 0;
          Iterator iter = this.iterator();

          Value item;
          while (iter.hasNext())
          {
             item = (Value) iter.next();

             if (item == origin)
             {
                remove(index);
                add(index, replacement);
                return;
             }

             index++;
          }

       }
    }

    /**
     * True only when every item, cast to TreeNode3, reports m(); an empty record gives true. Items
     * that are not TreeNode3 make the cast fail.
     */
    @Override
    public boolean m()
    {
       Iterator iter = this.iterator();

       while (iter.hasNext())
       {
          if (!((TreeNode3) iter.next()).m())
          {
             return false;
          }
       }

       return true;
    }

    @Override
    public boolean j()
    {
       return false;
    }

    @Override
    public boolean k()
    {
       return false;
    }


    @Override
    public boolean l()
    {
       return false;
    }

    @Override
    public boolean p()
    {
       return false;
    }


    @Override
    public boolean n()
    {
       return q() != null && q().n();
    }

    @Override
    public boolean o()
    {
       return q() != null && q().o();
    }


    /**
     * Pads the weights so each item has one: existing weights keep their positions and missing
     * positions get 1. For example, weights {3, 2} with four items become {3, 2, 1, 1}, and null
     * weights with three items become {1, 1, 1}. Weights already as long as the item count are
     * left as they are. Afterwards each child gets the session in list order.
     */
    @Override
    public void a(DataSourceSession dss) throws Exception
    {
       if (this.weights == null || this.weights.length < size())
       {
          int[] w2 = new int[size()];
          int i = 0;

          if (weights != null)
          {
             for (; i < weights.length; i++)
             {
                w2[i] = weights[i];
             }
          }

          for (; i < w2.length; i++)
          {
             w2[i] = 1;
          }

          this.weights = w2;
       }


       Value temp;

       for (Iterator<Value> iter = this.iterator(); iter.hasNext(); )
       {
          temp = iter.next();

          ((StatusSource) temp).a(dss);
       }

    }


    /**
     * Builds a parentless copy whose items are each child's a(context) result, in the same order;
     * the copy refers to the same weights array as this record.
     */
    @Override
    public Value a(Context2 context) throws Exception
    {
       BaseRecordType c = new BaseRecordType(this.name, this.ordered, this.weights);

       for (Value v : this)
       {
          c.b(((StatusSource) v).a(context));
       }

       return c;
    }


    @Override
    public Value b(Context2 context) throws Exception
    {
       return this;
    }

    /**
     * Like a(Context2), but each child is evaluated with b(context) and the copy takes the given
     * ordered flag instead of this record's own.
     */
    public Value a(Context2 context, boolean isOrdered) throws Exception
    {
       BaseRecordType c = new BaseRecordType(this.name, isOrdered, this.weights);

       for (Value v : this)
       {
          c.b(((StatusSource) v).b(context));
       }

       return c;
    }


    @Override
    public void c(Object output) {

    }


    @Override
    public void d(Object destination) {

    }


    @Override
    public boolean v()
    {
       for (Iterator<Value> iter = this.iterator(); iter.hasNext(); )
       {
          if (!iter.next().v())
          {
             return false;
          }
       }

       return true;
    }


    /**
     * Orders by hash code only; a null argument returns Integer.MAX_VALUE, so this compares
     * greater than null.
     */
    @Override
    public int a(Value o)
    {
       if (o == null)
          return Integer.MAX_VALUE;

       return Integer.compare(hashCode(), o.hashCode());
    }


    /**
     * Compares each item with the item of o at the same position and returns the first non-zero
     * result multiplied by that position's weight. For example, a result of -1 at position 1 with
     * weights {1, 5} gives -5. o needs at least as many items as this record, and the weights must
     * cover every position that can differ. When all items compare equal, an ordered record
     * returns 0 and an unordered one returns c() - o.c().
     */
    public int a(BaseRecordType o)
    {
       if (o == null)
          return Integer.MAX_VALUE;

       if (this == o)
          return 0;

       int i = 0;
       int result = 0;
       Value b;

       for (Iterator<Value> iter = this.iterator(); iter.hasNext(); i++)
       {
          b = iter.next();

          result = b.a(o.get(i));

          if (result != 0)
             return result * this.weights[i];
       }

       if (ordered)
          return 0;
       else
          return c() - o.c();
    }


    @Override
    public int w()
    {
       return TypedValue2.c.k.a();
    }


    @Override
    public int x()
    {
       return -99;
    }


    /**
     * Returns a new list on each call, so changing that list does not change the record.
     */
    @Override
    public List<StatusSource> y()
    {
       ArrayList<StatusSource> results = new ArrayList<>();

       for (Value v : this)
       {
          results.add((StatusSource) v);
       }

       return results;
    }


    @Override
    public String h()
    {
       return null;
    }


    @Override
    public String i()
    {
       return null;
    }

    /**
     * The index starts at -1 and changes only through c(int); b(int) ignores its argument.
     */
    @Override
    public int u()
    {
       return index;
    }


    @Override
    public void c(int index)
    {
       this.index = index;
    }


    @Override
    public void b(int index)
    {

    }


    @Override
    public int t()
    {
       return Integer.MAX_VALUE;
    }


    @Override
    public ColumnInfo2 d(int index)
    {
       return null;
    }


    @Override
    public String z()
    {
       return name;
    }


    /**
     * Concatenates each child's B() array in child order; total tracks the combined length so the
     * result array is sized exactly.
     */
    @Override
    public TreeNode3[] B()
    {
       List<TreeNode3> results = new ArrayList<>();
       TreeNode3[] temp;
       int total = 0;

       for (StatusSource v : y())
       {
          temp = v.B();
          for (TreeNode3 node : temp)
          {
             results.add(node);
          }

          total = total + temp.length;
       }

       return (TreeNode3[]) results.toArray(new TreeNode3[total]);
    }


    /**
     * Names are compared case-insensitively first; TreeNodeComparer decides only when the names
     * match.
     */
    @Override
    public boolean b(TreeNode3 reference) throws Exception
    {
       if (!FunctionUtil.equalsIgnoreCase(z(), reference.z()))
       {
          return false;
       } else {
          return TreeNodeComparer.a(this, reference);
       }

    }


    @Override
    public boolean C()
    {
       return false;
    }


    @Override
    public boolean b()
    {
       return false;
    }

    /**
     * Stores the given array itself, so later changes by the caller show up here;
     * a(DataSourceSession) may replace it with a padded copy.
     */
    public void setWeights(int[] columnWeights)
    {
       weights = columnWeights;
    }


    private int index = -1;
    private String name;
    private TreeNode3 scope;
    private int[] weights;
    private boolean ordered;
}
