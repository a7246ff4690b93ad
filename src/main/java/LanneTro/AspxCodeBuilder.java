/*
 * A CodeWriter that changes only the language name it reports.
 */
package LanneTro;

class AspxCodeBuilder extends CodeWriter
{

  @Override
  public String getLanguage()
  {
    return "ASPX Code Builder";
  }

}
