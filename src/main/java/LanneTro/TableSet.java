/*
 * Groups four FieldSlot holders, all created in the constructor so none starts as null. The fields
 * are public and may be replaced by callers.
 */
package LanneTro;

class TableSet
    {
    public FieldSlot primaryTable = null;
    public FieldSlot secondaryTable = null;
    public FieldSlot tertiaryTable = null;
    public FieldSlot quaternaryTable = null;
    
    public TableSet()
        {
        this.primaryTable = new FieldSlot();
        this.secondaryTable = new FieldSlot();
        this.tertiaryTable = new FieldSlot();
        this.quaternaryTable = new FieldSlot();
        }
    }
