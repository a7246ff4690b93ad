/*
 * Parses a document of sync blocks into ModList sections, acting as the DocumentHandler for its
 * own Document2. getSections parses the source named in the constructor, and the callbacks drive a
 * state machine. onEmptyElement opens sync, before, after, table and field elements, onCdata
 * captures field text, and onElementStart, seen with the same names, stores fields and closes
 * blocks. The first problem found is kept in error, after which later callbacks do nothing, and
 * getSections throws it once parsing ends.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.List;

public class SyncBlockParser implements DocumentHandler
{
    public SyncBlockParser(String mode)
    {
        this.doc=new Document2(this, new Object());
        doc.reset();
        doc.config("CacheContent=false");
        this.state=0;
        sourceName=mode;
    }
    private Document2 doc;
    private String sourceName=null;
    private static final int STATE_IDLE=0;
    private static final int STATE_BEFORE=1;
    private static final int STATE_AFTER=2;
    private static final int STATE_DATA=3;
    private static final int STATE_SYNC=4;
    private String currentName="",currentValue="";
    private int state;
    /**
     * rows points at the setParams or whereParams list of the current mod, so adding to rows fills
     * that mod directly.
     */
    private List<ModList> sections=new ArrayList<ModList>();
    private List<NameValuePair> rows;
    private ModList currentSection=null;
    private Exception error;

    public ModList[] getSections() throws Exception
    {
        this.doc.parse(this.sourceName);
        if(error!=null)
            throw error;
        return sections.toArray(new ModList[0]);
    }

    @Override
    public void onCdata(String data) {

        if(this.state==STATE_DATA)
        {
            // Text is kept only inside a table element, and it stays in currentValue until the
            // closing field name stores it.
            this.currentValue=StringUtil.normalizeText(data);
        }
    }
    private static final String UPSERT_FLAG="isupsert";
    @Override
    public void onDoctype(String rootElementName) { }
    @Override
    public void onElementStart(String at, String localName, String tagName, boolean isEmptyTag) {

        if(this.error!=null)
        {
            return;
        }
        String tag=localName;
        // A namespace prefix is dropped, so "x:Table" is handled as "Table".
        int pos=tag.indexOf(':');
        if(pos>-1)
        {
            tag=localName.substring(pos+1);
        }
        if(this.state==STATE_DATA && tag.equalsIgnoreCase(this.currentName))
        {
            // Stores the field named by the last opening element, paired with the latest captured
            // text. rows is null until a table element opens, and again after sync closes.
            if(rows!=null) {
                rows.add(new NameValuePair(this.currentName, this.currentValue));
            }

        }else if(tag.equalsIgnoreCase("after"))
        {
            // Closing after clears the current mod, so the next before or after starts a new one.
            if(this.currentSection!=null) this.currentSection.current=null;
            this.state=STATE_AFTER;
        }else if(tag.equalsIgnoreCase("before"))
        {
            this.state=STATE_BEFORE;
        }else if(tag.equalsIgnoreCase("sync"))
        {
            // Closing sync resets the state to idle, so later table elements need a new sync.
            this.currentSection=null;
            rows=null;
            this.state=STATE_IDLE;
        }
    }
    @Override
    public void onElementEnd(String tagName) { }
    @Override
    public void onError(int line, String message) { }
    @Override
    public void onAttributes(String tagName, String[] attributes) { }
    @Override
    public void onEntity(String systemId) { }
    @Override
    public void onNotation(String systemId) { }
    @Override
    public void onNamespace(String systemId) { }

    @Override
    public void onPair(String name, String value) { }
    @Override
    public void onEmptyElement(String at, String localName, String tagName, boolean isEmptyTag) {

        if(this.error!=null)
        {
            return;
        }

        String tag=localName;

        int pos=localName.indexOf(':');
        if(pos>-1)
        {
            tag=localName.substring(pos+1);
        }




        if(tag.equalsIgnoreCase("after"))
        {
            // An after that follows a before reuses the mod that the before created, while a lone
            // after gets a new one; both rely on an enclosing sync having set currentSection.
            if(currentSection.current==null)
                currentSection.current=currentSection.addMod();
            this.state=STATE_AFTER;

            // Once a mod's upsert flag is set it is not rechecked. An isupsert attribute whose
            // value reads as true sets it, and errors reading attributes are ignored.
            if(!currentSection.current.upsert){
                int count = doc.getAttrCount();
                for(int i=0; i<count; i++)
                {
                    try{
                        String name=doc.getAttrName(i);
                        if(StringUtil.equalsIgnoreCase(name,UPSERT_FLAG)){
                            String value = StringUtil.normalizeText(doc.getAttrValue(i));
                            if(StringUtil.toBoolean(value, false))
                            {
                                currentSection.current.upsert = true;
                                break;
                            }

                        }
                    }catch (Exception ex)
                    {

                    }

                }
            }
        }else if(tag.equalsIgnoreCase("before"))
        {
            currentSection.current=currentSection.addMod();
            this.state=STATE_BEFORE;
        }else if(tag.equalsIgnoreCase("sync"))
        {
            this.currentSection=new ModList();
            sections.add(currentSection);
            this.state=STATE_SYNC;
        }else if(this.state==STATE_AFTER||this.state==STATE_BEFORE)
        {
            if(this.currentSection.current==null){
                // Reached when a table element follows a closed after without a new before or
                // after.
                this.error=new Exception("The <before> and <after> blocks must be contained in <sync> blocks. More than one set of <before> and <after> blocks must appear in pairs. Error Position: ("+this.doc.lineNumber+","+this.doc.getColumnNumber()+").");
                return;
            }

            StatementBuilder m=this.currentSection.current;
            String tableName=m.tableName;
            // The first table element of a mod names its table, and later ones must use the same
            // name ignoring case; a mismatch is recorded, but this element's attributes are still
            // added.
            if(tableName.length()==0)
            {
                m.tableName=tag;
            }else{
                if(!tableName.equalsIgnoreCase(tag)) {
                    this.error=new Exception("The table name does not match. Expected: ["+tableName+"]. Error Position: ("+this.doc.lineNumber+","+this.doc.getColumnNumber()+").");
                }
            }

            // after fills setParams and before fills whereParams, and every attribute of the table
            // element becomes a name-value pair.
            rows=this.state==STATE_AFTER?m.setParams:m.whereParams;
            int count=doc.getAttrCount();
            for(int i=0; i<count; i++)
            {
                rows.add(new NameValuePair(doc.getAttrName(i),StringUtil.normalizeText(doc.getAttrValue(i))));

            }
            this.state=STATE_DATA;
        }else if(this.state==STATE_DATA)
        {
            // Inside a table, each child element names a field whose text follows.
            currentName=tag;
        }else if(this.state!=STATE_IDLE)//unexpected element found.
        {
            // Other elements are an error only when the state is not idle; at idle they are
            // ignored.
            this.error=new Exception("Unexpected element encountered: ["+localName+"]");
        }
    }
    @Override
    public void onPrefixMapping(String prefix, String ns) { }


}
