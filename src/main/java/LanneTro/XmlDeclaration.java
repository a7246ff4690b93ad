/*
 * Holds an XML declaration's version, encoding and standalone flag, defaulting to 1.0, utf-8 and
 * true, which reset restores. The three-argument constructor stores its values as given, while the
 * setters turn null into the empty string.
 */
package LanneTro;

public class XmlDeclaration extends PathNodeBase {
    private String version;
    private String encoding;
    private boolean standalone;

    public XmlDeclaration(){
        super();
        version="1.0";
        encoding="utf-8";
        standalone=true;
    }

    public XmlDeclaration(String version,String encoding,boolean standalone){
        super();
        this.version=version;
        this.encoding=encoding;
        this.standalone=standalone;
    }

    public void reset(){
        version="1.0";
        encoding="utf-8";
        standalone=true;
    }

    public String getVersion(){
        return version;
    }
    public void setVersion(String value){
        version=(value==null)?"":value;
    }
    public String getEncoding(){
        return encoding;
    }
    public void setEncoding(String value){
        encoding=(value==null)?"":value;
    }
    public boolean isStandalone(){
        return standalone;
    }
    public void setStandalone(boolean value){
        standalone=value;
    }

    /**
     * True for an empty version, which setVersion(null) also produces.
     */
    public boolean hasNoVersion(){
        return version.length() <= 0;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }


}
