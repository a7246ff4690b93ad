/*
 * Rebuilds the command's parameter list from the parameters of the parsed call and gives each one
 * a starting value before the base class refreshes its context.
 */
package LanneTro;

class CommandParameterBinder extends StoredProcedureCommand {
    @Override
    protected SqlIdentifier createParamSource() {
        return query.getCall().getTarget();
    }

    @Override
    protected void refreshContext() throws Exception {
        prepare();

        ParameterList newctx =
            new ParameterList();
        for (QualifiedObject obj : query.getCall().getParameters()) {
            String rpName = obj.getName();
            // A leading "@" is dropped, so "@id" is bound as "id".
            if (rpName.startsWith("@")) rpName = rpName.substring(1);

            Object dummyVal = null;
            if (obj.isTemporary()) {
                // A temporary parameter takes its value from the existing parameter it references,
                // and a missing reference aborts binding with a CommandException.
                String parent = ((ColumnRef2)obj).getReferencedName();
                ParamValue rcolumn = TypeResolver.findParam(parameters, parent);
                if (rcolumn == null) {
                    throw Messages2.createException("CommandException", "Unable to bind the parameter: {0}.", new Object[] {
                        rpName });
                }
                dummyVal = rcolumn.getValue();
            } else {
                // Other parameters take the value of their parent's type, or null when they have
                // no parent.
                dummyVal =
                        obj.getParent() == null ? null : obj.getParent().getType().getValue();
            }

            ParamValue column =
                new ParamValue(rpName, dummyVal);
            column.setFormats(ClassCache.settings.getStrings(ConfigKey.PreferredDateFormats, new String[0]));
            newctx.add(column);
        }

        // The list is replaced only after the loop, because findParam above must still read the
        // old list.
        parameters = newctx;
        
        super.refreshContext();
    }


}
