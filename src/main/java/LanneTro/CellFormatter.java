package LanneTro;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Modifies the query before it is sent to the server.
 * Rewrites numeric string literals from US number format to the locale of the driver settings.
 */

class CellFormatter extends QueryRewriter {

    private RedisConnection2 context;


    CellFormatter(RedisConnection2 context) {
	this.context = context;
    }


    /**
     * Rewrites the literal value bound to a selected column.
     */
    @Override
    protected QualifiedObject rewriteExpression(QualifiedObject expr) throws Exception {
	
	// Only a selected column that already carries a bound value is rewritten; everything else
	// falls through to the base rewriter.
	if (clause == Clause.COLUMNS) {
	    if (expr instanceof ColumnRef4) {
		ColumnRef4 cell = (ColumnRef4)expr;
		if (cell.getBoundValue() != null)
		    return (QualifiedObject)formatCell(cell, null);
	    }
	}

	return super.rewriteExpression(expr);
    }


    /**
     * Rewrites the literal side of a comparison between a column and a literal.
     */
    @Override
    protected Expression rewriteCondition(Expression cond) throws Exception {

	
	if (cond instanceof BinaryExpression2) {
	    BinaryExpression2 binary = (BinaryExpression2)cond;
	    AbstractValue left = binary.getLeft();
	    AbstractValue right = binary.getRight();

	    // does left side refer to an untyped resource? fill in type.
	    if (MetadataBinder.isUntyped(left)) {
                ResourceBinding resource = (ResourceBinding)left;
                if (resource != null) {
                    ColumnValue data_value = resource.getType();
		    Object value = data_value.getValue();

                    if (value == null)
                        left = new ResourceBinding(ColumnValue.getNull());
                    else  if (TypeResolver.isNumber(value))
                        left = new ResourceBinding(DataType2.NUMBER, data_value.getString((String)null));
                    else if (value instanceof Boolean)
                        left = new ResourceBinding(DataType2.BOOLEAN, data_value.getString((String)null));
                    else
                        left = new ResourceBinding(DataType2.STRING, data_value.getString((String)null));
                }
	    }
		

	    // The literal is reformatted according to the column it is compared with, whichever side
	    // of the comparison holds the column.
	    if (left instanceof ColumnRef4 && right instanceof ResourceBinding) {
		// Modify the right side literal expression.
		right = formatCell((ColumnRef4)left, (ResourceBinding)right);
	    } else if (left instanceof ResourceBinding && right instanceof ColumnRef4) {
		// Modify the left side literal expression.
		left = formatCell((ColumnRef4)right, (ResourceBinding)left);
	    }

	    // A new expression is built only when one side was replaced, so unchanged conditions keep
	    // their identity.
	    if (left != binary.getLeft() || right != binary.getRight())
		return new BinaryExpression2(left, binary.getOperator(), binary.getFlags(), right);
	}

	return cond;
    }

    /**
     * Formats a literal value depending on the type of the associated column in the query.
     */
    private AbstractValue formatCell(ColumnRef4 cell, ResourceBinding value) throws Exception {

	// With no literal given, the column's own bound value is used, and the result is the column,
	// or a copy of it, rather than a bare literal.
	boolean create_new_value = true;
	if (value== null) {
	    if (cell.getBoundValue() instanceof ResourceBinding)
		value = (ResourceBinding)cell.getBoundValue();
	    create_new_value = false;
	}

	// Literals with a prefix and NULL-typed values are passed through untouched.
	if (value != null && ! value.hasPrefix()) {
	    ColumnValue data_value = value == null ? null : value.getType();
	    if (data_value != null && data_value.getType() != DataType2.NULL) {
		Object o = data_value.getValue();

		Locale fromLocale = context.getDriverSettings().getLocale();
		Locale toLocale = Locale.US;
		
		// Did the user set a locale?
		if ((o instanceof String)  && isNumeric(data_value.getType()) && ! sameLocale(fromLocale, toLocale)) {

		    // Column metadata is looked up by the lowercased name of the column's table.
		    SqlIdentifier table_id = query.findTable(cell.getTableRef() == null ? null : cell.getTableRef().getName());
		    String table = table_id.getColumn().toLowerCase();
		    ColumnSet2 columns = context.getColumnSets(query).get(table);
		    
		    String newValue = formatValue(columns, cell.getColumnName(), (String)o, toLocale, fromLocale);
		    
		    // A reference comparison is enough here, because formatValue returns the very same
		    // string when it makes no change.
		    if (newValue != o) {			
			// The replacement value is tagged with the driver locale, which the string is now
			// formatted in.
			value = new ResourceBinding(null, new ColumnValue(data_value.getType(), newValue, fromLocale));
			// a literal was passed in: return the new literal itself.
			if (create_new_value)
			    return value;
			if (cell.hasAlias())
			    return new ColumnRef4(cell.getTableRef(), cell.getColumnName(), cell.getAlias(), value);
			else
			    return new ColumnRef4(cell.getTableRef(), cell.getColumnName(), value);
		    }
		}
		
	    }

	}

	return create_new_value ? value : cell;
    }

    private boolean sameLocale(Locale fromLocale, Locale toLocale) {
	// Two null locales count as the same locale.
	if (fromLocale == null)
	    return toLocale == null;
	return fromLocale.equals(toLocale);
    }

    /**
     * Parses the value in toLocale and formats it in fromLocale, depending on the column's type code.
     */
    private String formatValue(ColumnSet2 columns, String column, String value, 
					Locale toLocale, Locale fromLocale) {
	int precision;

	// Empty values and empty or missing column sets are returned as they are.
	if (value == null || value.length() <= 0 || columns == null || columns.getColumnCount() <= 0)
	    return value;

	
	String newValue = value;
	// This value is the default for columns that are not listed.
	precision = 12;
	if (columns.hasColumn(column)) {
	    try {
		precision = columns.getPrecision(column);
	    }
	    catch (Exception e) {
		// If the column's type cannot be read, the value is left unchanged.
		return newValue;
	    }
	}
	
	// Type code 8 goes through double and may lose digits; type code 3 is parsed as BigDecimal so
	// every digit is kept. In both branches a parse failure leaves the value unchanged.
	if (precision == 8) { // double
	    try {
		Number num = NumberFormat.getInstance(toLocale).parse(value);
		newValue = formatDouble(num.doubleValue(), fromLocale);
	    }
	    catch(Exception e) {}
	}
	else if (precision == 3) { // decimal
	    try {
		DecimalFormat format = (DecimalFormat)NumberFormat.getInstance(toLocale);
		format.setMaximumFractionDigits(Integer.MAX_VALUE); // retain as many digits are possible.
		format.setParseBigDecimal(true);
		newValue = formatNumber(format.parse(newValue), fromLocale);
	    }
	    catch (Exception e) {}
	}
	
	return newValue;

    }

    private static boolean isNumeric(DataType2 type) {
	if (type == DataType2.NUMBER)
	    return true;
	return false;
    }

    public static String formatDouble(double d, Locale locale) {
	NumberFormat doubleFormat= null;
	doubleFormat = NumberFormat.getInstance(locale);
	// Grouping is turned off so the output carries no thousands separators; for example 1234.5 in
	// a German locale becomes "1234,5".
	doubleFormat.setGroupingUsed(false);
	doubleFormat.setMaximumFractionDigits(Integer.MAX_VALUE);
	return doubleFormat.format(d);
    }

    public static String formatNumber(Number n, Locale locale) {
	NumberFormat doubleFormat= null;
	doubleFormat = NumberFormat.getInstance(locale);
	doubleFormat.setGroupingUsed(false);
	doubleFormat.setMaximumFractionDigits(Integer.MAX_VALUE);
	return doubleFormat.format(n);
    }

    private final static String defaultDateFormat = "yyyy-MM-dd HH:mm:ss";
    public static String formatDate(Date d, Locale locale) {
	String[] dateFormats = ClassCache.config.getStringArray(ConfigKey.PreferredDateFormats);

	// The first configured preferred format is used; without one, "yyyy-MM-dd HH:mm:ss" applies.
	String dateFormat = dateFormats != null && dateFormats.length > 0 ? 
	    dateFormats[0] : defaultDateFormat;

	SimpleDateFormat dfm = new SimpleDateFormat(dateFormat, locale);

	return dfm.format(d);
    }

    public static String formatTimestamp(Timestamp t, Locale locale) {
	String[] dateFormats = ClassCache.config.getStringArray(ConfigKey.PreferredDateFormats);

	String dateFormat = dateFormats != null && dateFormats.length > 0 ? 
	    dateFormats[0] : defaultDateFormat;

	SimpleDateFormat dfm = new SimpleDateFormat(dateFormat, locale);

	return dfm.format(t);
    }

}
