/*
 * Mutable name and text pair built on CertificateBase. Both fields start as empty strings, and
 * isNameEqual compares names ignoring case.
 */
package LanneTro;

public class QualifiedName2 extends  CertificateBase
{
   public QualifiedName2()
   {
	     this("", "");
   }

   public QualifiedName2(String name, String text)
  {
    this.name = name;
  this.text = text;
  }

  public void setName(String name)
  {
   this.name = name;
  }

  public String getName()
 {
    return this.name;
  }

  public void setText(String text)
  {
   this.text = text;
  }

  public String getText()
  {
    return this.text;
  }

  public void appendText(String text)
  {
    // Adds one space only when text is already non-empty, so "a" then "b" gives "a b". text must
    // not be null here.
    if (this.text.length() > 0) {
      this.text += " ";
    }
   this.text += text;
  }

 public boolean isNameEqual(String name)
  {
   return name.equalsIgnoreCase(this.name);
  }

  private String name = "";
 private String text = "";
}
