/*
 * Operation that lists profile attributes with their values and the connectors and operations that
 * refer to each. execute loads every profile name into a sorted map, then passes itself to
 * putValueWithPair. accept, its RecordConsumer method, reads each row's source list and adds the
 * row's connector and short name to the matching entry, or to a pending entry for a name absent
 * from the profile. The chosen map is then filtered by mask and written out as one record per
 * entry.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class ProfileLister
    implements RecordConsumer, OperationDefinition {
    /**
     * Keyed by attribute name, and the TreeMap keeps the output sorted by name.
     */
    SortedMap entries = new TreeMap();
    /**
     * Names that rows refer to but that are not in the profile, gathered by accept.
     */
    SortedMap pendingEntries = new TreeMap();

    public ProfileLister() {
    }
    
    @Override
    public String getDescription() {
        return "<rsb:info desc='Shows the attributes held in the profile.'>"
        +
        "<ns prefix='rsb' name='http://www.rssbus.com/ns?RsbOps/v2/'/>"
        +

         "<input name=mask desc='The pattern to use to filter profile attributes.' default='*'/>"
        +
         "<input name=source desc='The profile to be listed.' values='set, missing' default='set'/>"
        + "<output name=name desc='The name of the profile attribute.'/>"
        +
         "<output name=value desc='The current value of the profile attribute.'/>"
        +
         "<output name=connector# desc='The connectors that use this profile entry.'/>"
        + "<output name=operation# desc='The operations that use this profile entry.'/>"
        + "</rsb:info>";

    }
    @Override
    public void execute(TokenStore pars) throws FunctionException {
        RequestContext context = ((ConnectionHandle)pars).getContext();
        String mask = pars.getStringValue("mask");
        String source = pars.getStringValue("source");
        ODataAnnotations tracer = context.peekItem("_profile");
        // All names are loaded regardless of mask, so references can attach to any of them; the
        // mask is applied only when writing.
        Vector entryNames = tracer.listNames("*");
        for (int i = 0; i < entryNames.size(); i++) {
            ProfileEntry entry = new ProfileEntry();
            String name = (String)entryNames.get(i);
            entry.name = name;
            entry.value = tracer.getValue(name);
            entries.put(name, entry);

        }
        // Runs after the profile load, so any row accept receives during this call finds profile
        // names in entries instead of creating pending entries for them.
        pars.putValueWithPair("rsbListOperations?listsource=true",null, this, null);
        
        // "missing" switches output to the pending names, which have no profile value and so print
        // an empty one.
        if (source.equals("missing")) {
            entries = new TreeMap(pendingEntries);
        }
        
        Iterator iter = entries.values().iterator();

        while (iter.hasNext()) {
            ProfileEntry entry = (ProfileEntry)iter.next();
            if (NameUtils.matchesMask(entry.name, mask)) {
                pars.putString("name", entry.name);
                pars.putString("value", entry.value);
                // Each connector and each operation is written as a separate repeated output, and
                // flush then emits the record.
                for (int i = 0; i < entry.connectors.size(); i++) {
                    pars.putString("connector#",
                                   (String)entry.connectors.get(i));
                    
                }
                
                for (int i = 0; i < entry.operations.size(); i++) {
                    pars.putString("operation#",
                                   (String)entry.operations.get(i));
                }
                pars.flush();
            }

        }
    }

    @Override
    public void accept(MetadataRow row) throws  FunctionException {
        String profileLine = row.getStringProperty("rsb:source");
        
        if (profileLine != null) {

            // Example: a row whose source names "a" and "b", where only "a" is in the profile,
            // adds its connector and short name to a's entry and creates a pending entry for "b".
            Vector matches = NameUtils.splitList(profileLine, null);
        
            for (int i = 0; i < matches.size(); i++) {
                ProfileEntry entry =
                    (ProfileEntry)entries.get((String)matches.get(i));
                if (entry == null) {
                    entry = (ProfileEntry)pendingEntries.get((String)matches.get(i));
                    if (entry == null) {
                        entry = new ProfileEntry();
                        pendingEntries.put((String)matches.get(i), entry);
                    }
                }
                // A name listed twice in one row adds the same connector and operation twice.
                entry.name = (String)matches.get(i);
                entry.connectors.add(row.getStringProperty("rsb:connector"));
                entry.operations.add(row.getStringProperty("rsb:shortname"));
                
            }
        }
        
    }

    class ProfileEntry {
        public ArrayList connectors = new ArrayList();
        public ArrayList operations = new ArrayList();
        public String value = "";
        public String name = "";
        
        public ProfileEntry() {
            
        }
    }

}
