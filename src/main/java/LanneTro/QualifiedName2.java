package LanneTro;

/**
 * A name with free text, both defaulting to empty strings.
 */
public class QualifiedName2 extends  CertificateBase
{
   public QualifiedName2()
   {
	     this("", "");
   }

   public QualifiedName2(String paramString1, String paramString2)
  {
    this.name = paramString1;
  this.text = paramString2;
  }

  public void setName(String paramString)
  {
   this.name = paramString;
  }

  public String getName()
 {
    return this.name;
  }

  public void setText(String paramString)
  {
   this.text = paramString;
  }

  public String getText()
  {
    return this.text;
  }

  /**
   * Joins with a single space, but adds no leading space when the text is empty.
   */
  public void appendText(String paramString)
  {
    if (this.text.length() > 0) {
      this.text += " ";
    }
   this.text += paramString;
  }

 /**
  * Name comparison ignores case; a null argument throws NullPointerException.
  */
 public boolean isNameEqual(String paramString)
  {
   return paramString.equalsIgnoreCase(this.name);
  }

  private String name = "";
 private String text = "";
}
