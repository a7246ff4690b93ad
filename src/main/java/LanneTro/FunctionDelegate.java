/*
 * Wraps a Database: invoke forwards its arguments to execute, and getCount ignores its list and
 * returns getMinArgs.
 */
package LanneTro;

import java.util.List;

class FunctionDelegate
{
  private Database d; 

  public FunctionDelegate(Database d)
  {
    this.d=d;   
  }

  public Object invoke(Object[] x)throws Exception
  {
     return d.execute(x);
  }

  public int getCount(List<StatusSource> x)throws Exception
  {
    return d.getMinArgs();
  }

}
