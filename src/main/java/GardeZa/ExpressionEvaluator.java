/*
 * Answers statements that need no table by working against the RecordInfo environment. write
 * dispatches on the parsed statement. DECLARE records a type in environment.extra. SET either
 * evaluates its expression through a one-field SELECT and stores the result in extra, or it sends
 * a done-token packet. A SELECT without a field spec resolves each field into one result row.
 * Names are looked up by prefix across three maps of the environment, and any other statement type
 * raises a CodecException with code 16.
 */
package GardeZa;

import java.util.Vector;

class ExpressionEvaluator extends RowDataWriter {

    private RecordInfo environment;
    
	public ExpressionEvaluator(RecordInfo environment) {
        this.environment = environment;
	}

    @Override
    public void write(ClientSession session, ParsedStatement stmt, Object[] coll) throws CodecException {
        AbstractFieldNode selectStmt = stmt.getBuffer();
        if(selectStmt instanceof DeclareStatement){  
            storeLiteral(session, (DeclareStatement) selectStmt);
        } else if(selectStmt instanceof SetStatement) {
            SetStatement decl = (SetStatement) selectStmt;
            if(decl.isVariable()){
                storeCachedVariable(session, decl);
            } else {
                storeVariable(session, decl);
            }
        } else if(selectStmt instanceof SelectQuery){
            storeResultSet(session, (SelectQuery) selectStmt);
        } else {
            throw new CodecException(16, 
                    MessageFormatter2.unsupported(stmt.getListener()));
        }
    }

    private void storeLiteral(ClientSession session, DeclareStatement expr) throws CodecException {
        ColumnValue2 type = ColumnValue2.of(expr.dataType);
        // Only the declared type is stored under the variable name; no value is set here.
        environment.extra.put(expr.variableName, type);
    }

    /**
     * Sends one done-token packet built from the environment size and from the type resolved for
     * the option and value; nothing is stored in the environment.
     */
    private void storeVariable(ClientSession session, SetStatement expr) throws CodecException {
        short varStatus = (short) 4;
        short dataType = environment.options.resolveType(expr.option, expr.value);
        ByteBuilder packet = new ByteBuilder();
        short status = (short) 0;
        TdsProtocol.writeDoneToken(packet, environment.size, status, dataType, 0L);
        session.sendPacket(varStatus, packet.getTimestamp(), 3);
    }

    private void storeCachedVariable(ClientSession session, SetStatement expr) throws CodecException {
        try {
            DatabaseDriver ctx = session.createStatement(environment.comment);
            CloneableList<NamedEntity> coll = new CloneableList<NamedEntity>();
            // The expression must be a FunctionSymbol; any other type throws ClassCastException,
            // which the catch below turns into code 16.
            coll.add((FunctionSymbol) expr.expression);
            SelectQuery expr2 = new SelectQuery(null);
            expr2.setFields(coll);
            SqlText suffix = new SqlText(expr2);
            ResultCursor cursor = ctx.prepareCursor(suffix, new ExecutionContext(), 0);
            cursor.isOpen();
            Object value = cursor.getObject(0);
            // Column 0 of the cursor is stored under the statement's text field.
            environment.extra.put(expr.text, value);
        } catch(Exception e){
            throw new CodecException(16, ExceptionFormatter.format(e));
        } 
    }

    private void storeResultSet(ClientSession session, SelectQuery stmt) throws CodecException {
        // A SELECT with a field spec writes nothing.
        if(stmt.getFieldSpec() == null){
            // SELECT x,y,z
            ColumnBinding[] cols = new ColumnBinding[stmt.getFieldList().size()];
            Vector coll = new Vector();
            Vector subcoll = new Vector();
            int counter = 0;
            // Each field adds one column binding and one value to a single row, and a field that
            // resolves to null stops with an unknown-name error.
            for(NamedEntity expr : stmt.getFieldList()){
                ResolvedValue foundType = resolveItem(session, stmt, expr);
                if(foundType != null){
                    ColumnValue2 type = foundType.getType();
                    cols[counter++] = ColumnBinder.create(expr.getAlternateName(), type.typeCode, (int) type.length, type.precision, type.scale, false, false, false);
                    subcoll.add(foundType.getValue()); 
                } else {
                    throw new CodecException(16, MessageFormatter2.unknownName(expr.getPrimaryName()));
                }
            }
            coll.add(subcoll);
            Vector columns = ColumnBinder.bindAll(cols, stmt);
            ResultSetMetaAdapter pkt = new ResultSetMetaAdapter(columns, coll);
            writeRows(session, pkt, (short) 193, false); 
        }
    }

    /**
     * Functions are first looked up as names. Otherwise they are evaluated with every extra
     * variable in a fresh context, and an Integer result is typed INTEGER while any other result,
     * such as a Long or a String, is typed VARCHAR.
     */
    private ResolvedValue resolveItem(ClientSession session, AbstractFieldNode stmt, NamedEntity expr) throws CodecException {
        if(expr instanceof FunctionSymbol){
            FunctionSymbol fn = (FunctionSymbol) expr;
            ResolvedValue typeInfo = parse(fn.getPrimaryName());
            if(typeInfo != null) return typeInfo;
            try {
                FormulaFunction expr2 = FormulaFunction.create(new EvalContext(null), stmt, fn, stmt.getDisplayName(), null, null);
                // eval phase
                ConnectionSettings4 cxt = MetadataRowFactory.newContext();
                for(ResolvedValue var : environment.extra.entries()){
                    // Values are passed as strings, and a null value hands null to defaultIfNull
                    // with an empty-string default.
                    cxt.put(var.getName(), StringUtil2.defaultIfNull(var.getValue() == null ? null : var.getValue().toString(), ""));
                }
                Object value = expr2.transform(cxt);
                // result set phase
                ColumnValue2 type = (value instanceof Integer) ? ColumnValue2.INTEGER : ColumnValue2.VARCHAR;
                ResolvedValue var = new ResolvedValue(fn.getAlternateName(), type);
                var.setValue(value);
                return var;
            } catch(Exception e){
                // Evaluation failures use code 0, unlike the code 16 used elsewhere in this class.
                throw new CodecException(0, StringUtil2.messageOf(e));
            }
        } else if(expr instanceof NamedSymbolExpression){
            TypedValue type = expr.getSuperType().getType();
            ResolvedValue resolved = null;
            // A NUMBER symbol becomes an INTEGER binding from its int value; if reading that value
            // throws, the binding is still returned with no value.
            if(type.getKind() == DataType.NUMBER){
                resolved = new ResolvedValue(expr.getAlternateName(), ColumnValue2.INTEGER);
                try {
                    resolved.setValue(Integer.valueOf(type.getIntValue(0)));
                } catch(Exception e){  
                    // an unreadable number leaves the value unset
                }
            } else {
                resolved = new ResolvedValue(expr.getAlternateName(), ColumnValue2.VARCHAR);
                resolved.setValue((Object) type.getString(""));
            }
            return resolved;
        } else {
            return parse(expr.getPrimaryName());
        }
    }

    private ResolvedValue findOption(String name){
        if(name == null) return null;
        return environment.options.lookup(name);
    }

    private ResolvedValue parse(String name){
        if(name == null) return null;
        if(name.startsWith("@@")){
            return environment.defaultValue.lookup(name);
        } else if(name.startsWith("@")){
            return environment.extra.get(name);
        } else {
            return environment.options.lookup(name);
        }
    } 

}
