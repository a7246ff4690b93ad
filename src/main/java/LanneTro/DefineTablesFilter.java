/*
 * Reports every predicate as supported only while the schema's "DefineTables" property is null or
 * empty.
 */
package LanneTro;

class DefineTablesFilter extends SqlCapabilityChecker {

    private AbstractSelectQuery selectQuery = null;    

    @Override
    protected boolean isPredicateSupported(AbstractValue predicate) {
       if (getDefineTablesState() == 2)
            return false;
        else
            return true;
    }


    /**
     * Returns 1 when the property is unset and 2 when it has a value; only 2 changes the answer.
     */
    private int getDefineTablesState() {
        if (StringUtil.isNullOrEmpty(schema.getProperty("DefineTables")))
            return 1;
        else
            return 2;
    }

}
