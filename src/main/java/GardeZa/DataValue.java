/*
 * Holds one SQL-style value together with a type tag, and performs comparison, addition,
 * subtraction, division by a count and type conversion between values of mixed Java types. typeOf
 * tags each value from its runtime class, and the static operatorTable, indexed by the left
 * operand's tag and then the right's, picks a shared Operator INSTANCE that handles that exact
 * pair. Classes named Reversed… serve the mirrored cell: they swap the operands into their base
 * class and negate the result where order matters. When a String meets a typed value, the string
 * is parsed into that value's type on each call and the parsed form is passed back through
 * onChanged. Null operands are handled in compareValue and in the static helpers before any
 * operator runs.
 */
package GardeZa;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;

/**
 * Base for concrete value holders, which only supply getSqlType; storing the value and its tag,
 * null handling and all operator dispatch live here.
 */
public abstract class DataValue implements ValueResult {
    /**
     * Raw Java value, or null for an SQL null; isNull, hashCode and every static helper test this
     * field directly.
     */
    private Object value = null;
    /**
     * Tag derived from the class of value; assign always sets it together with value, so the
     * operatorTable lookup in compareValue always matches the stored object.
     */
    private TypeTag type;

    // Operators indexed by [left type][right type], in TypeTag order.
    private static Operator[][] operatorTable = new Operator[][]{
            {ByteOperator.INSTANCE, ByteShortOps.INSTANCE, ByteIntOps.INSTANCE, ByteLongOps.INSTANCE, ByteFloatOps.INSTANCE, ByteDoubleOps.INSTANCE, ByteArithmetic.INSTANCE, ByteBooleanOps.INSTANCE, ObjectOps.INSTANCE, ReversedByteDecimalOps.INSTANCE, ObjectOps.INSTANCE},
            {ReversedShortByteOps.INSTANCE, ShortOps.INSTANCE, ShortIntOps.INSTANCE, ShortLongOps.INSTANCE, ShortFloatOps.INSTANCE, ShortDoubleOps.INSTANCE, ShortStringOps.INSTANCE, ShortBooleanOps.INSTANCE, ObjectOps.INSTANCE, ReversedShortDecimalOps.INSTANCE, ObjectOps.INSTANCE},
            {ReversedIntByteOps.INSTANCE, IntShortLongOps.INSTANCE, IntOps.INSTANCE, IntLongOps.INSTANCE, IntFloatOps.INSTANCE, IntDoubleOps.INSTANCE, IntStringOps.INSTANCE, IntBooleanOps.INSTANCE, ObjectOps.INSTANCE, ReversedIntDecimalOps.INSTANCE, ObjectOps.INSTANCE},
            {ReversedLongByteOps.INSTANCE, LongShortOps.INSTANCE, LongIntOps.INSTANCE, LongOps.INSTANCE, LongFloatOps.INSTANCE, LongDoubleOps.INSTANCE, LongStringOps.INSTANCE, LongBooleanOps.INSTANCE, ObjectOps.INSTANCE, ReversedLongDecimalOps.INSTANCE, ObjectOps.INSTANCE},
            {ReversedFloatByteOps.INSTANCE, FloatShortOps.INSTANCE, FloatIntOps.INSTANCE, FloatLongOps.INSTANCE, FloatOps.INSTANCE, FloatDoubleOps.INSTANCE, FloatStringOps.INSTANCE, FloatBooleanOps.INSTANCE, ObjectOps.INSTANCE, ReversedFloatDecimalOps.INSTANCE, ObjectOps.INSTANCE},
            {ReversedDoubleByteOps.INSTANCE, DoubleShortOps.INSTANCE, DoubleIntOps.INSTANCE, DoubleLongOps.INSTANCE, DoubleFloatOps.INSTANCE, DoubleOps.INSTANCE, DoubleStringOps.INSTANCE, DoubleBooleanOps.INSTANCE, ObjectOps.INSTANCE, ReversedDoubleDecimalOps.INSTANCE, ObjectOps.INSTANCE},
            {ReversedByteArithmetic.INSTANCE, ReversedShortStringOps.INSTANCE, ReversedIntStringOps.INSTANCE, ReversedLongStringOps.INSTANCE, ReversedFloatStringOps.INSTANCE, ReversedDoubleStringOps.INSTANCE, StringOps.INSTANCE, StringBooleanOps.INSTANCE, DateOps.INSTANCE, ReversedDecimalStringOps.INSTANCE, ObjectOps.INSTANCE},
            {ReversedByteBooleanOps.INSTANCE, ReversedShortBooleanOps.INSTANCE, ReversedIntBooleanOps.INSTANCE, ReversedLongBooleanOps.INSTANCE, ReversedFloatBooleanOps.INSTANCE, ReversedDoubleBooleanOps.INSTANCE, ReversedBooleanStringOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE, ReversedBooleanDecimalOps.INSTANCE, ObjectOps.INSTANCE},
            {ObjectOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE, ReversedDateOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE},
            {ByteDecimalOps.INSTANCE, ShortDecimalOps.INSTANCE, IntDecimalOps.INSTANCE, LongDecimalOps.INSTANCE, FloatDecimalOps.INSTANCE, DoubleDecimalOps.INSTANCE, DecimalStringOps.INSTANCE, DecimalBooleanOps.INSTANCE, ObjectOps.INSTANCE, DecimalOperator.INSTANCE, ObjectOps.INSTANCE},
            {ObjectOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE}
    };

    /**
     * A DateValue2 is unwrapped to its java.util.Date before storing, so it tags as DATE and
     * reaches the Date-aware cells of the table. Any other object is stored as given.
     */
    protected DataValue(Object value) {
        if (value instanceof DateValue2) {
            value = ((DateValue2) value).toDate();
        }
        assign(value);
    }

    /**
     * The only method that writes value and type, so the two cannot drift apart. A non-null value
     * of an unrecognised class still gets the NULL tag, while isNull reports false for it.
     */
    private void assign(Object value) {
        type = typeOf(value);
        this.value = value;
    }

    /**
     * Row or column position in operatorTable, from 0 for BYTE up to 10 for NULL.
     */
    @Override
    public int typeIndex() {
        return type.index();

    }

    @Override
    public abstract int getSqlType();

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Object object) {
        assign(object);
    }

    /**
     * Hook that the string-parsing operators call with the parsed form of this operand, for
     * example the Integer 42 parsed from "42". Here it does nothing, so the stored string stays as
     * it was.
     */
    @Override
    public void onChanged(Object object) {
    }

    /**
     * Every null value hashes to -1; otherwise the hash comes from the wrapped object, so Integer
     * 5 and Long 5L hash differently even though isEqualTo treats them as equal.
     */
    @Override
    public int hashCode() {
        return isNull() ? -1 : value.hashCode();
    }

    /**
     * Equality goes through the operator table, so values of different types can match: Integer 5
     * against Long 5L goes to IntLongOps, 5 - 5 = 0, and the result is true. Two nulls also
     * compare as 0 and count as equal.
     */
    public boolean isEqualTo(ValueResult value) throws Exception {
        return compareValue(value) == 0;
    }

    @Override
    public boolean isNull() {
        return value == null;
    }

    /**
     * Nulls are resolved before any table lookup. If both sides are null the result is 0. A
     * non-null left against a null right gives Integer.MAX_VALUE, and a null left against a
     * non-null right gives Integer.MIN_VALUE + 1, whose negation is exactly Integer.MAX_VALUE,
     * whereas negating Integer.MIN_VALUE yields Integer.MIN_VALUE. Otherwise this value's tag
     * selects the row, the right value's tag selects the column, and that operator's compare gives
     * the result.
     */
    @Override
    public int compareValue(ValueResult right) {
        try {
            return right == null || right.isNull() ? (isNull() ? 0 : Integer.MAX_VALUE) : (isNull() ? Integer.MIN_VALUE + 1 : operatorTable[typeIndex()][right.typeIndex()].compare(this, right));
        } catch (Exception e) {
            throw new RuntimeException("Cannot compare data type of " + right.getValue().getClass().toString() + " to " + getValue().getClass().toString() + " [" + e.getMessage() + "]", e);
        }
    }

    /**
     * Boxed wrappers and String are final, so the order of these checks does not change their
     * result. The Date and BigDecimal checks also accept subclasses, so a java.sql.Timestamp tags
     * as DATE. Any other class, for example Character or byte[], falls through to NULL, which
     * sends it to ObjectOps in every cell of the last row and column.
     */
    private static TypeTag typeOf(Object value) {
        if (value == null) {
            return TypeTag.NULL;
        } else if (Long.class.isAssignableFrom(value.getClass())) {
            return TypeTag.LONG;
        } else if (Integer.class.isAssignableFrom(value.getClass())) {
            return TypeTag.INT;
        } else if (Double.class.isAssignableFrom(value.getClass())) {
            return TypeTag.DOUBLE;
        } else if (Float.class.isAssignableFrom(value.getClass())) {
            return TypeTag.FLOAT;
        } else if (Boolean.class.isAssignableFrom(value.getClass())) {
            return TypeTag.BOOLEAN;
        } else if (String.class.isAssignableFrom(value.getClass())) {
            return TypeTag.STRING;
        } else if (Date.class.isAssignableFrom(value.getClass())) {
            return TypeTag.DATE;
        } else if (Short.class.isAssignableFrom(value.getClass())) {
            return TypeTag.SHORT;
        } else if (Byte.class.isAssignableFrom(value.getClass())) {
            return TypeTag.BYTE;
        } else if (BigDecimal.class.isAssignableFrom(value.getClass())) {
            return TypeTag.DECIMAL;
        } else {
            return TypeTag.NULL;
        }
    }

    /**
     * Either side being null yields a null-valued ObjectValue without consulting the table.
     * Otherwise the raw sum from the cell's add3 is wrapped, and its Java type depends on the
     * pair: Integer 2 + Long 5L goes to IntLongOps and gives Long 7; Byte 1 + Byte 2 gives Integer
     * 3 through unboxing; String + String concatenates. AbstractOperator cells, such as Integer
     * with Boolean, throw, and ObjectOps cells return null, which wraps as a null value.
     */
    public static ValueResult add2(ValueResult lparam, ValueResult rparam) throws Exception {
        if (lparam.isNull() || rparam.isNull()) {
            return new ObjectValue(null);
        }
        return new ObjectValue(operatorTable[lparam.typeIndex()][rparam.typeIndex()].add3(lparam, rparam));
    }

    /**
     * Same null rule and dispatch as add2. With Short 3 on the left and the String "10" on the
     * right, ShortStringOps parses the string and returns the Integer -7. Pairs that involve a
     * Boolean on one side and a number or string on the other go to AbstractOperator and throw.
     */
    public static ValueResult subtract(ValueResult lparam, ValueResult rparam) throws Exception {
        if (lparam.isNull() || rparam.isNull()) {
            return new ObjectValue(null);
        }
        return new ObjectValue(operatorTable[lparam.typeIndex()][rparam.typeIndex()].subtract(lparam, rparam));
    }

    /**
     * A null reference, a null value or a zero divisor all return LabeledValue.EMPTY instead of
     * dividing. Strings, Booleans, Dates and unrecognised types also end at the final EMPTY
     * return.
     */
    public static ValueResult divide2(ValueResult value, long l) {
        if (value == null || value.isNull() || l == 0) {
            return LabeledValue.EMPTY;
        }
        Object result = value.getValue();
        // Each primitive wrapper is widened to double before dividing, so integral inputs do not
        // truncate: Integer 7 with l = 2 gives 3.5, and Short 1 with l = 3 gives 0.333….
        if (Float.class.isAssignableFrom(result.getClass())) {
            return new ObjectValue((double) (Float) result / (double) l);
        } else if (Double.class.isAssignableFrom(result.getClass())) {
            return new ObjectValue((double) (Double) result / (double) l);
        } else if (Short.class.isAssignableFrom(result.getClass())) {
            return new ObjectValue((double) (Short) result / (double) l);
        } else if (Integer.class.isAssignableFrom(result.getClass())) {
            return new ObjectValue((double) (Integer) result / (double) l);
        } else if (Long.class.isAssignableFrom(result.getClass())) {
            return new ObjectValue((double) (Long) result / (double) l);
        } else if (Byte.class.isAssignableFrom(result.getClass())) {
            return new ObjectValue((double) (Byte) result / (double) l);
        } else if (BigDecimal.class.isAssignableFrom(result.getClass())) {
            // The divide(BigDecimal, int) overload treats the int as a rounding mode and keeps the
            // dividend's scale: 10.00 divided by 3 gives 3.33, while 1 (scale 0) divided by 3
            // gives 0.
            BigDecimal d = ((BigDecimal) result).divide(new BigDecimal(l), 5);
            return new ObjectValue(d);
        }
        return LabeledValue.EMPTY;
    }

    /**
     * Returns a shared default per JDBC type code; repeated calls return the same ObjectValue
     * instance. DATE, TIME and TIMESTAMP all map to the same NOW_DATE. Any code not listed, such
     * as CHAR, BIT or REAL, gets NULL_VALUE.
     */
    public static ValueResult fromSqlType(int sqlType) {
        switch (sqlType) {
            case Types.VARCHAR:
                return Defaults.EMPTY_STRING;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return Defaults.DECIMAL_ZERO;
            case Types.INTEGER:
                return Defaults.INT_ZERO;
            case Types.SMALLINT:
                return Defaults.SHORT_ZERO;
            case Types.TINYINT:
                return Defaults.BYTE_ZERO;
            case Types.BIGINT:
                return Defaults.LONG_ZERO;
            case Types.FLOAT:
                return Defaults.FLOAT_ZERO;
            case Types.DOUBLE:
                return Defaults.DOUBLE_ZERO;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return Defaults.NOW_DATE;
            case Types.BOOLEAN:
                return Defaults.TRUE_VALUE;
            default:
                return Defaults.NULL_VALUE;
        }
    }

    /**
     * type is a TypeTag index, not a java.sql.Types code, because it selects the table column; the
     * operator at [source tag][type] converts the value toward that column's type. For example,
     * Long 7 toward DECIMAL (9) goes to ReversedLongDecimalOps and gives BigDecimal 7, and "12"
     * toward INT (2) goes to ReversedIntStringOps and gives Integer 12. direction is passed
     * through unchanged and only DateOps reads it. A null reference or null value is returned as
     * is.
     */
    public static ValueResult convert(ValueResult value, int type, int direction) {
        try {
            return (value == null || value.isNull()) ? value : operatorTable[value.typeIndex()][type].convert(value, direction);
        } catch (Exception e) {
            throw new RuntimeException("Cannot convert value of type " + value.getValue().getClass().toString() + " [" + e.getMessage() + "]", e);
        }
    }

    /**
     * Base for every pair in which a BigDecimal meets a number or a String, and for the
     * BigDecimal-with-BigDecimal cell. Both operands are BigDecimal here. compare calls subtract
     * through virtual dispatch, so each subclass that overrides subtract also gets a matching
     * compare without redefining it.
     */
    private static class DecimalOperator extends Operator {
        public static DecimalOperator INSTANCE = new DecimalOperator();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) throws Exception {
            return ((BigDecimal) lparam.getValue()).add((BigDecimal) rparam.getValue());
        }

        /**
         * Adding the negated right operand is equivalent to subtracting it, and the result keeps
         * the larger scale: 1.5 - 0.25 = 1.25.
         */
        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) throws Exception {
            return ((BigDecimal) lparam.getValue()).add(((BigDecimal) rparam.getValue()).negate());
        }

        /**
         * Uses the sign of the difference rather than equals, so 2.0 and 2.00 compare as 0 even
         * though their scales differ.
         */
        @Override
        public int compare(ValueResult lparam, ValueResult rparam) throws Exception {
            BigDecimal bd2 = (BigDecimal) subtract(lparam, rparam);
            return bd2.signum() > 0 ? +1 : bd2.signum() < 0 ? -1 : 0;
        }

        /**
         * The result is a Double rather than a BigDecimal, so 2.50 becomes 2.5. DecimalStringOps,
         * FloatDecimalOps and DoubleDecimalOps share this same body.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(((BigDecimal) value.getValue()).doubleValue());
        }
    }

    /**
     * Serves the cell with a BigDecimal on the left and a Long on the right; the Long is turned
     * into an exact BigDecimal before adding or subtracting.
     */
    private static class LongDecimalOps extends DecimalOperator {
        public static LongDecimalOps INSTANCE = new LongDecimalOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return ((BigDecimal) lparam.getValue()).add(new BigDecimal((Long) rparam.getValue()));
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return ((BigDecimal) lparam.getValue()).add(new BigDecimal((Long) rparam.getValue()).negate());
        }

        /**
         * Truncates to scale 0 and keeps the truncated form only when no fraction was lost: 12.00
         * becomes 12, while 12.5 is returned unchanged. In both cases the result remains a
         * BigDecimal.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            BigDecimal bda = (BigDecimal) value.getValue();
            BigDecimal bdb = bda.setScale(0, BigDecimal.ROUND_DOWN);
            return bdb.compareTo(bda) == 0 ? new ObjectValue(bdb) : value;
        }
    }

    /**
     * Serves the cell with a Long on the left and a BigDecimal on the right. Addition just swaps
     * the operands into LongDecimalOps. compare is inherited from DecimalOperator and uses the
     * subtract below, so its sign is taken from the Long's side.
     */
    private static class ReversedLongDecimalOps extends LongDecimalOps {
        public static ReversedLongDecimalOps INSTANCE = new ReversedLongDecimalOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return super.add3(rparam, lparam);
        }

        /**
         * Computes decimal minus long and negates it to get long minus decimal: 10L - 2.5 becomes
         * -(2.5 - 10) = 7.5.
         */
        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return ((BigDecimal) super.subtract(rparam, lparam)).negate();
        }

        /**
         * Converting a Long toward DECIMAL yields an exact BigDecimal, so 7L becomes 7.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(new BigDecimal((Long) value.getValue()));
        }
    }

    /**
     * Int counterpart of ReversedLongDecimalOps: an Integer on the left and a BigDecimal on the
     * right, with subtraction computed the other way round and then negated.
     */
    private static class ReversedIntDecimalOps extends IntDecimalOps {
        public static ReversedIntDecimalOps INSTANCE = new ReversedIntDecimalOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return super.add3(rparam, lparam);
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return ((BigDecimal) super.subtract(rparam, lparam)).negate();
        }

        /**
         * Integer 3 becomes BigDecimal 3.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(new BigDecimal((Integer) value.getValue()));
        }
    }

    /**
     * Serves the cell with a BigDecimal on the left and an Integer on the right; the Integer is
     * turned into an exact BigDecimal for the arithmetic.
     */
    private static class IntDecimalOps extends DecimalOperator {
        public static IntDecimalOps INSTANCE = new IntDecimalOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return ((BigDecimal) lparam.getValue()).add(new BigDecimal((Integer) rparam.getValue()));
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return ((BigDecimal) lparam.getValue()).add(new BigDecimal((Integer) rparam.getValue()).negate());
        }

        /**
         * Same whole-number truncation rule as in LongDecimalOps: 4.0 becomes 4, while 4.2 stays
         * 4.2.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            BigDecimal bda = (BigDecimal) value.getValue();
            BigDecimal bdb = bda.setScale(0, BigDecimal.ROUND_DOWN);
            return bdb.compareTo(bda) == 0 ? new ObjectValue(bdb) : value;
        }
    }

    /**
     * Serves the cell with a Short on the left and a BigDecimal on the right, swapping into
     * ShortDecimalOps and negating its subtraction.
     */
    private static class ReversedShortDecimalOps extends ShortDecimalOps {
        public static ReversedShortDecimalOps INSTANCE = new ReversedShortDecimalOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return super.add3(rparam, lparam);
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return ((BigDecimal) super.subtract(rparam, lparam)).negate();
        }

        /**
         * Short 5 becomes BigDecimal 5.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            BigDecimal ret = new BigDecimal((Short) value.getValue());
            return new ObjectValue(ret);
        }
    }

    /**
     * Serves the cell with a BigDecimal on the left and a Short on the right; the Short is turned
     * into an exact BigDecimal for the arithmetic.
     */
    private static class ShortDecimalOps extends DecimalOperator {
        public static ShortDecimalOps INSTANCE = new ShortDecimalOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return ((BigDecimal) lparam.getValue()).add(new BigDecimal((Short) rparam.getValue()));
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return ((BigDecimal) lparam.getValue()).add(new BigDecimal((Short) rparam.getValue()).negate());
        }

        /**
         * Same whole-number truncation rule as the Long and Int variants: 3.00 becomes 3, while
         * 3.5 stays 3.5.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            BigDecimal bda = (BigDecimal) value.getValue();
            BigDecimal bdb = bda.setScale(0, BigDecimal.ROUND_DOWN);
            return bdb.compareTo(bda) == 0 ? new ObjectValue(bdb) : value;
        }
    }

    /**
     * Serves the cell with a Float on the left and a BigDecimal on the right. Both the addition
     * and the negated subtraction run through FloatDecimalOps with the operands swapped.
     */
    private static class ReversedFloatDecimalOps extends FloatDecimalOps {
        public static ReversedFloatDecimalOps INSTANCE = new ReversedFloatDecimalOps();

        /**
         * Swaps the operands so that FloatDecimalOps receives the BigDecimal first, as its casts
         * require.
         */
        public Object reversedAdd(ValueResult lparam, ValueResult rparam) {
            return super.add3(rparam, lparam);
        }

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return reversedAdd(lparam, rparam);
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return ((BigDecimal) super.subtract(rparam, lparam)).negate();
        }

        /**
         * Converting a Float toward DECIMAL yields a Double rather than a BigDecimal, so 1.5f
         * becomes 1.5.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(((Float) value.getValue()).doubleValue());
        }
    }

    /**
     * Serves the cell with a BigDecimal on the left and a Float on the right.
     */
    private static class FloatDecimalOps extends DecimalOperator {
        public static FloatDecimalOps INSTANCE = new FloatDecimalOps();

        /**
         * The Float is widened to double and rounded to seven significant digits by
         * MathContext.DECIMAL32, so 0.1f enters as 0.1000000 instead of its full binary expansion
         * 0.100000001490116…; 1.0 + 0.1f therefore gives 1.1000000.
         */
        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return ((BigDecimal) lparam.getValue()).add(new BigDecimal((Float) rparam.getValue(), MathContext.DECIMAL32));
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return ((BigDecimal) lparam.getValue()).add(new BigDecimal((Float) rparam.getValue(), MathContext.DECIMAL32).negate());
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(((BigDecimal) value.getValue()).doubleValue());
        }
    }

    /**
     * Serves the cell with a Double on the left and a BigDecimal on the right, swapping into
     * DoubleDecimalOps and negating its subtraction.
     */
    private static class ReversedDoubleDecimalOps extends DoubleDecimalOps {
        public static ReversedDoubleDecimalOps INSTANCE = new ReversedDoubleDecimalOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return super.add3(rparam, lparam);
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return ((BigDecimal) super.subtract(rparam, lparam)).negate();
        }

        /**
         * Converting a Double toward DECIMAL keeps the Double unchanged.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a BigDecimal on the left and a Double on the right.
     */
    private static class DoubleDecimalOps extends DecimalOperator {
        public static DoubleDecimalOps INSTANCE = new DoubleDecimalOps();

        /**
         * The Double is rounded to sixteen significant digits by MathContext.DECIMAL64, so 0.1
         * enters as 0.1000000000000000.
         */
        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return ((BigDecimal) lparam.getValue()).add(new BigDecimal((Double) rparam.getValue(), MathContext.DECIMAL64));
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return ((BigDecimal) lparam.getValue()).add(new BigDecimal((Double) rparam.getValue(), MathContext.DECIMAL64).negate());
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(((BigDecimal) value.getValue()).doubleValue());
        }
    }


    /**
     * Serves the cell with a String on the left and a BigDecimal on the right, swapping into
     * DecimalStringOps so that the string is the operand it parses.
     */
    private static class ReversedDecimalStringOps extends DecimalStringOps {
        public static ReversedDecimalStringOps INSTANCE = new ReversedDecimalStringOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) throws Exception {
            return super.add3(rparam, lparam);
        }

        /**
         * Computes decimal minus parsed string and negates it: "5" - 1.5 becomes -(1.5 - 5) = 3.5.
         */
        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) throws Exception {
            return ((BigDecimal) super.subtract(rparam, lparam)).negate();
        }

        /**
         * The string is parsed through the same converter as the arithmetic, with Types.DECIMAL,
         * and the resulting BigDecimal is returned as a Double.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            BigDecimal val = (BigDecimal) QueryPlanner.getDateConfig(true).convert(value.getValue().toString(), Types.DECIMAL, -1);
            return new ObjectValue(val.doubleValue());
        }
    }

    /**
     * Serves the cell with a BigDecimal on the left and a String on the right. The string is
     * converted on every call through QueryPlanner.getDateConfig(true) with Types.DECIMAL, and the
     * result must be a BigDecimal or the cast throws. Unlike the integral string parsers, no
     * onChanged call is made here.
     */
    private static class DecimalStringOps extends DecimalOperator {
        public static DecimalStringOps INSTANCE = new DecimalStringOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) throws Exception {
            return ((BigDecimal) lparam.getValue()).add((BigDecimal) QueryPlanner.getDateConfig(true).convert(rparam.getValue().toString(), Types.DECIMAL, -1));
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) throws Exception {
            return ((BigDecimal) lparam.getValue()).add(((BigDecimal) QueryPlanner.getDateConfig(true).convert(rparam.getValue().toString(), Types.DECIMAL, -1)).negate());
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(((BigDecimal) value.getValue()).doubleValue());
        }
    }

    /**
     * Left Boolean, right BigDecimal. compare swaps the operands and negates the result.
     */
    private static class ReversedBooleanDecimalOps extends DecimalBooleanOps {
        public static ReversedBooleanDecimalOps INSTANCE = new ReversedBooleanDecimalOps();

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            return -super.compare(rparam, lparam);
        }

        /**
         * A Boolean converted toward DECIMAL stays a Boolean. Addition and subtraction for this
         * pair come from AbstractOperator and always throw.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a BigDecimal on the left and a Boolean on the right, for comparison
     * only; addition and subtraction throw through AbstractOperator.
     */
    private static class DecimalBooleanOps extends AbstractOperator {
        public static DecimalBooleanOps INSTANCE = new DecimalBooleanOps();

        /**
         * The Boolean counts as 1 or 0, and the integer part of the difference is returned: 5
         * against false gives 5, and 1 against true gives 0.
         */
        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            BigDecimal val = (BigDecimal) lparam.getValue();
            BigDecimal bda = val.add(((Boolean) rparam.getValue() ? new BigDecimal(1) : new BigDecimal(0)).negate());
            return bda.intValue();
        }

        /**
         * Only a value numerically equal to 1 (1, 1.0, 1.00) becomes true; 0 and 2 both become
         * false.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            Boolean flag = ((BigDecimal) value.getValue()).compareTo(new BigDecimal(1)) == 0;
            return new ObjectValue(flag);
        }
    }

    /**
     * Serves the cell with a Byte on the left and a BigDecimal on the right, swapping into
     * ByteDecimalOps and negating its subtraction.
     */
    private static class ReversedByteDecimalOps extends ByteDecimalOps {
        public static ReversedByteDecimalOps INSTANCE = new ReversedByteDecimalOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return super.add3(rparam, lparam);
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return ((BigDecimal) super.subtract(rparam, lparam)).negate();
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            BigDecimal ret = new BigDecimal((Byte) value.getValue());
            return new ObjectValue(ret);
        }
    }

    /**
     * Serves the cell with a BigDecimal on the left and a Byte on the right; the Byte is turned
     * into an exact BigDecimal for the arithmetic.
     */
    private static class ByteDecimalOps extends DecimalOperator {
        public static ByteDecimalOps INSTANCE = new ByteDecimalOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return ((BigDecimal) lparam.getValue()).add(new BigDecimal((Byte) rparam.getValue()));
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return ((BigDecimal) lparam.getValue()).add(new BigDecimal((Byte) rparam.getValue()).negate());
        }

        /**
         * Same whole-number truncation rule as the other integral decimal operators: 8.00 becomes
         * 8, while 8.25 stays 8.25.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            BigDecimal bda = (BigDecimal) value.getValue();
            BigDecimal bdb = bda.setScale(0, BigDecimal.ROUND_DOWN);
            return bdb.compareTo(bda) == 0 ? new ObjectValue(bdb) : value;
        }
    }


    /**
     * Serves the cell with a Boolean on the left and a String on the right. The swap in compare
     * puts the string on the side that StringBooleanOps parses.
     */
    private static class ReversedBooleanStringOps extends StringBooleanOps {
        public static ReversedBooleanStringOps INSTANCE = new ReversedBooleanStringOps();

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) throws Exception {
            return -super.compare(rparam, lparam);
        }

        /**
         * A Boolean converted toward STRING stays a Boolean.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }


    /**
     * Serves the cell with a String on the left and a Boolean on the right. Only compare and
     * convert give results; addition and subtraction throw through AbstractOperator.
     */
    private static class StringBooleanOps extends AbstractOperator {
        public static StringBooleanOps INSTANCE = new StringBooleanOps();

        /**
         * Accepts "true" or "1" as true and "false" or "0" as false, matched through
         * CompareUtil.equalsIgnoreCase. Any other text, for example "yes", reaches
         * AbstractOperator.subtract, which throws a "Cannot cast" exception, so no flag is
         * returned for it.
         */
        private Boolean throwCastError(ValueResult lparam, ValueResult rparam) throws Exception {
            String val = (String) lparam.getValue();
            Boolean flag = (CompareUtil.equalsIgnoreCase(val, "true") ||
                    CompareUtil.equalsIgnoreCase(val, "1"));

            if (!flag) {
                if (!CompareUtil.equalsIgnoreCase(val, "false") && !CompareUtil.equalsIgnoreCase(val, "0")) {
                    super.subtract(lparam, rparam);
                }
            }
            return flag;
        }

        /**
         * The string is parsed first, so unrecognised text throws before any comparison, and the
         * parsed flag is passed to onChanged. Equal Booleans give 0, since their hash codes are
         * the same; unequal ones give a non-zero difference of the two hash codes.
         */
        @Override
        public int compare(ValueResult lparam, ValueResult rparam) throws Exception {
            Boolean flag = throwCastError(lparam, rparam);
            Boolean flag2 = (Boolean) rparam.getValue();
            lparam.onChanged(flag);
            return flag.hashCode() - flag2.hashCode();
        }

        /**
         * Passes the value as both operands, so if the text is rejected the exception names String
         * on both sides.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(throwCastError(value, value));
        }
    }

    /**
     * Serves the cell with a String on the left and a Short on the right. compare is inherited and
     * calls the subtract below, so it also parses the string first.
     */
    private static class ReversedShortStringOps extends ShortStringOps {
        public static ReversedShortStringOps INSTANCE = new ReversedShortStringOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) throws Exception {
            return super.add3(rparam, lparam);
        }

        /**
         * ShortStringOps returns an Integer, because Short arithmetic is promoted to int, hence
         * this cast: "10" - Short 3 becomes -(3 - 10) = 7.
         */
        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) throws Exception {
            return -((Integer) super.subtract(rparam, lparam));
        }

        /**
         * A String converted toward SHORT is parsed: "12" becomes Short 12, while "70000" fails
         * with a "Parsing error" exception.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(parseShort(value));
        }
    }

    /**
     * Serves the cell with a Short on the left and a String on the right. It extends ShortOps, so
     * compare uses the parsing subtract below.
     */
    private static class ShortStringOps extends ShortOps {
        public static ShortStringOps INSTANCE = new ShortStringOps();

        /**
         * The parsed value is passed to onChanged. Any exception from parsing or from onChanged is
         * rethrown as a checked Exception with the prefix "Parsing error", which compareValue and
         * convert then wrap again.
         */
        protected Short parseShort(ValueResult value) throws Exception {
            try {
                Short val = Short.parseShort(value.getValue().toString());
                value.onChanged(val);
                return val;
            } catch (Exception ex) {
                throw new Exception("Parsing error " + ex.getMessage());
            }
        }

        /**
         * Short 3 + "4" gives the Integer 7, because the short operands are promoted to int.
         */
        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) throws Exception {
            Short val = (Short) lparam.getValue();
            return val + parseShort(rparam);
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) throws Exception {
            Short val = (Short) lparam.getValue();
            return val - parseShort(rparam);
        }

        /**
         * A Short converted toward STRING stays a Short.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Int counterpart of ReversedShortStringOps: a String on the left and an Integer on the right,
     * parsed through IntStringOps, with subtraction computed the other way round and negated.
     */
    private static class ReversedIntStringOps extends IntStringOps {
        public static ReversedIntStringOps INSTANCE = new ReversedIntStringOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) throws Exception {
            return super.add3(rparam, lparam);
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) throws Exception {
            return -((Integer) super.subtract(rparam, lparam));
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(parseInt(value));
        }
    }

    /**
     * Serves the cell with an Integer on the left and a String on the right. It extends IntOps, so
     * compare parses the string through the subtract below.
     */
    private static class IntStringOps extends IntOps {
        public static IntStringOps INSTANCE = new IntStringOps();

        /**
         * Same contract as parseShort: "42" gives 42 and is passed to onChanged, while "4.2" or
         * "abc" gives a "Parsing error" exception.
         */
        protected Integer parseInt(ValueResult value) throws Exception {
            try {
                Integer val = Integer.parseInt(value.getValue().toString());
                value.onChanged(val);
                return val;
            } catch (Exception ex) {
                throw new Exception("Parsing error " + ex.getMessage());
            }
        }

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) throws Exception {
            Integer val = (Integer) lparam.getValue();
            return val + parseInt(rparam);
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) throws Exception {
            Integer val = (Integer) lparam.getValue();
            return val - parseInt(rparam);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Long counterpart for a String on the left and a Long on the right. The negated subtraction
     * casts to Long because LongStringOps produces long arithmetic.
     */
    private static class ReversedLongStringOps extends LongStringOps {
        public static ReversedLongStringOps INSTANCE = new ReversedLongStringOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) throws Exception {
            return super.add3(rparam, lparam);
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) throws Exception {
            return -((Long) super.subtract(rparam, lparam));
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(parseLong(value));
        }
    }

    /**
     * Serves the cell with a Long on the left and a String on the right, with compare inherited
     * from LongOps and parsing the string on each call.
     */
    private static class LongStringOps extends LongOps {
        public static LongStringOps INSTANCE = new LongStringOps();

        /**
         * Same contract as parseShort, using Long.parseLong.
         */
        protected Long parseLong(ValueResult value) throws Exception {
            try {
                Long val = Long.parseLong(value.getValue().toString());
                value.onChanged(val);
                return val;
            } catch (Exception ex) {
                throw new Exception("Parsing error " + ex.getMessage());
            }
        }

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) throws Exception {
            Long val = (Long) lparam.getValue();
            return val + parseLong(rparam);
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) throws Exception {
            Long val = (Long) lparam.getValue();
            return val - parseLong(rparam);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Float counterpart for a String on the left and a Float on the right. The negated subtraction
     * casts to Float because FloatStringOps produces float arithmetic.
     */
    private static class ReversedFloatStringOps extends FloatStringOps {
        public static ReversedFloatStringOps INSTANCE = new ReversedFloatStringOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) throws Exception {
            return super.add3(rparam, lparam);
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) throws Exception {
            return -((Float) super.subtract(rparam, lparam));
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(parseFloat(value));
        }
    }

    /**
     * Serves the cell with a Float on the left and a String on the right, with compare inherited
     * from FloatOps.
     */
    private static class FloatStringOps extends FloatOps {
        public static FloatStringOps INSTANCE = new FloatStringOps();

        /**
         * Float.parseFloat also accepts forms such as "1e3", giving 1000.0; the parsed value is
         * passed to onChanged.
         */
        protected Float parseFloat(ValueResult value) throws Exception {
            try {
                Float val = Float.parseFloat(value.getValue().toString());
                value.onChanged(val);
                return val;
            } catch (Exception ex) {
                throw new Exception("Parsing error " + ex.getMessage());
            }
        }

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) throws Exception {
            Float val = (Float) lparam.getValue();
            return val + parseFloat(rparam);
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) throws Exception {
            Float val = (Float) lparam.getValue();
            return val - parseFloat(rparam);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Double counterpart for a String on the left and a Double on the right. The negated
     * subtraction casts to Double, matching the result of DoubleStringOps.
     */
    private static class ReversedDoubleStringOps extends DoubleStringOps {
        public static ReversedDoubleStringOps INSTANCE = new ReversedDoubleStringOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) throws Exception {
            return super.add3(rparam, lparam);
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) throws Exception {
            return -((Double) super.subtract(rparam, lparam));
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(parseDouble(value));
        }
    }

    /**
     * Serves the cell with a Double on the left and a String on the right, with compare inherited
     * from DoubleOps.
     */
    private static class DoubleStringOps extends DoubleOps {
        public static DoubleStringOps INSTANCE = new DoubleStringOps();

        /**
         * Same contract as parseFloat, using Double.parseDouble.
         */
        protected Double parseDouble(ValueResult value) throws Exception {
            try {
                Double d = Double.parseDouble(value.getValue().toString());
                value.onChanged(d);
                return d;
            } catch (Exception ex) {
                throw new Exception("Parsing error " + ex.getMessage());
            }
        }

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) throws Exception {
            Double d = (Double) lparam.getValue();
            return d + parseDouble(rparam);
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) throws Exception {
            Double d = (Double) lparam.getValue();
            return d - parseDouble(rparam);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a String on both sides.
     */
    private static class StringOps extends ObjectOps {
        public static StringOps INSTANCE = new StringOps();

        /**
         * Plain concatenation: "ab" + "cd" gives "abcd".
         */
        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return (String) lparam.getValue() + (String) rparam.getValue();
        }

        /**
         * Ordering is left entirely to CompareUtil.compare.
         */
        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            return CompareUtil.compare((String) lparam.getValue(), (String) rparam.getValue());
        }

        /**
         * value is non-null here, because the static convert returns null values before
         * dispatching. toLowerCase uses the default locale: "ABC" becomes "abc".
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            String val = String.valueOf(value.getValue());
            return new ObjectValue(val.toLowerCase());
        }
    }

    /**
     * Serves the cell with a String on the left and a Date on the right. Addition returns null and
     * conversion parses the string, both inherited or defined here on top of ObjectOps.
     */
    private static class DateOps extends ObjectOps {
        public static DateOps INSTANCE = new DateOps();

        /**
         * The text is converted through QueryPlanner.getDateConfig(true) as Types.TIME when
         * direction equals Types.TIME, and as Types.TIMESTAMP for any other direction. The result
         * must be a DateValue2 or the cast throws.
         */
        protected Date toDate(ValueResult value, int direction) throws ApiException2 {
            String val = String.valueOf(value.getValue());
            return ((DateValue2) QueryPlanner.getDateConfig(true).convert(val, direction == Types.TIME ? Types.TIME : Types.TIMESTAMP, 0)).toDate();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) throws Exception {
            // The right operand's getSqlType() picks how the left string is parsed, so a TIME column
            // compares only the time portion as the config parses it.
            final Date lval = toDate(lparam, rparam.getSqlType());
            final Date rval = (Date) rparam.getValue();
            lparam.onChanged(lval);
            return lval.compareTo(rval);
        }

        /**
         * A String converted toward DATE is parsed, with direction choosing TIME or TIMESTAMP
         * handling as in toDate.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(toDate(value, direction));
        }
    }

    /**
     * Serves the cell with a Date on the left and a String on the right, which is the mirror of
     * DateOps.
     */
    private static class ReversedDateOps extends DateOps {
        public static ReversedDateOps INSTANCE = new ReversedDateOps();

        /**
         * The left Date's SQL type decides how the right-hand string is parsed, and the parsed
         * Date is passed to the right operand's onChanged before comparing.
         */
        @Override
        public int compare(ValueResult lparam, ValueResult rparam) throws Exception {
            final Date lval = (Date) lparam.getValue();
            final Date rval = toDate(rparam, lparam.getSqlType());
            rparam.onChanged(rval);
            return lval.compareTo(rval);
        }

        /**
         * A Date converted toward STRING stays a Date.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a Byte on both sides. Unboxing promotes the arithmetic to int, so 100 +
     * 100 gives the Integer 200 rather than wrapping around at byte size.
     */
    private static class ByteOperator extends Operator {
        public static ByteOperator INSTANCE = new ByteOperator();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) throws Exception {
            return (Byte) lparam.getValue() + (Byte) rparam.getValue();
        }

        /**
         * shortValue does not change the result type: short minus byte is still int arithmetic,
         * which is why compare casts the result to Integer.
         */
        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) throws Exception {
            return ((Byte) lparam.getValue()).shortValue() - (Byte) rparam.getValue();
        }

        /**
         * Maps the difference to -1, 0 or +1, for example 5 against 9 gives -4 and then -1. The
         * pattern is shared by every numeric operator below.
         */
        @Override
        public int compare(ValueResult lparam, ValueResult rparam) throws Exception {
            Integer d2 = (Integer) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a Byte on the left and a String on the right. compare is inherited from
     * ByteOperator and runs the parsing subtract below.
     */
    private static class ByteArithmetic extends ByteOperator {
        public static ByteArithmetic INSTANCE = new ByteArithmetic();

        /**
         * Byte.parseByte accepts only -128 to 127: "127" parses, while "128" throws, and the
         * failure is rethrown as "Parsing error".
         */
        protected Byte parseByte(ValueResult value) throws Exception {
            try {
                Byte val = Byte.parseByte(value.getValue().toString());
                value.onChanged(val);
                return val;
            } catch (Exception ex) {
                throw new Exception("Parsing error " + ex.getMessage());
            }
        }

        /**
         * Byte 5 + "3" gives the Integer 8.
         */
        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) throws Exception {
            Byte val = (Byte) lparam.getValue();
            return val + parseByte(rparam);
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) throws Exception {
            Byte val = (Byte) lparam.getValue();
            return val - parseByte(rparam);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a String on the left and a Byte on the right.
     */
    private static class ReversedByteArithmetic extends ByteArithmetic {
        public static ReversedByteArithmetic INSTANCE = new ReversedByteArithmetic();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) throws Exception {
            return super.add3(rparam, lparam);
        }

        /**
         * "5" - Byte 2 becomes -(2 - 5) = 3.
         */
        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) throws Exception {
            return -((Integer) super.subtract(rparam, lparam));
        }

        /**
         * A String converted toward BYTE is parsed under the same range rules as parseByte.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(parseByte(value));
        }
    }

    /**
     * Serves the cell with a Byte on the left and a Short on the right. In every numeric
     * cross-type cell, convert widens the value when the column type is wider and returns it
     * unchanged when it is narrower.
     */
    private static class ByteShortOps extends Operator {
        public static ByteShortOps INSTANCE = new ByteShortOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return (Byte) lparam.getValue() + (Short) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return (Byte) lparam.getValue() - (Short) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Integer d2 = (Integer) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        /**
         * Byte 7 becomes Short 7.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(((Byte) value.getValue()).shortValue());
        }
    }

    /**
     * Serves the cell with a Short on the left and a Byte on the right. compare is inherited and
     * uses the negated subtract below, so the sign reflects short minus byte.
     */
    private static class ReversedShortByteOps extends ByteShortOps {
        public static ReversedShortByteOps INSTANCE = new ReversedShortByteOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return super.add3(rparam, lparam);
        }

        /**
         * Short 10 minus Byte 3 becomes -(3 - 10) = 7.
         */
        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return -((Integer) super.subtract(rparam, lparam));
        }

        /**
         * A Short converted toward BYTE is not narrowed; it stays a Short.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a Byte on the left and an Integer on the right. The results are
     * Integers, and convert widens Byte to Integer.
     */
    private static class ByteIntOps extends Operator {
        public static ByteIntOps INSTANCE = new ByteIntOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return (Byte) lparam.getValue() + (Integer) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return (Byte) lparam.getValue() - (Integer) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Integer d2 = (Integer) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(((Byte) value.getValue()).intValue());
        }
    }

    /**
     * Serves the cell with an Integer on the left and a Byte on the right, swapping into
     * ByteIntOps and negating its difference.
     */
    private static class ReversedIntByteOps extends ByteIntOps {
        public static ReversedIntByteOps INSTANCE = new ReversedIntByteOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return super.add3(rparam, lparam);
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return -((Integer) super.subtract(rparam, lparam));
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a Byte on the left and a Long on the right. The arithmetic is promoted
     * to long, so compare casts to Long.
     */
    private static class ByteLongOps extends Operator {
        public static ByteLongOps INSTANCE = new ByteLongOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return (Byte) lparam.getValue() + (Long) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return (Byte) lparam.getValue() - (Long) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Long d2 = (Long) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(((Byte) value.getValue()).longValue());
        }
    }

    /**
     * Serves the cell with a Long on the left and a Byte on the right, negating the swapped Long
     * difference.
     */
    private static class ReversedLongByteOps extends ByteLongOps {
        public static ReversedLongByteOps INSTANCE = new ReversedLongByteOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return super.add3(rparam, lparam);
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return -((Long) super.subtract(rparam, lparam));
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a Byte on the left and a Float on the right. The results are Floats:
     * Byte 2 + 0.5f gives 2.5f.
     */
    private static class ByteFloatOps extends Operator {
        public static ByteFloatOps INSTANCE = new ByteFloatOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return (Byte) lparam.getValue() + (Float) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return (Byte) lparam.getValue() - (Float) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Float d2 = (Float) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(((Byte) value.getValue()).floatValue());
        }
    }

    /**
     * Serves the cell with a Float on the left and a Byte on the right, negating the swapped Float
     * difference.
     */
    private static class ReversedFloatByteOps extends ByteFloatOps {
        public static ReversedFloatByteOps INSTANCE = new ReversedFloatByteOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return super.add3(rparam, lparam);
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return -((Float) super.subtract(rparam, lparam));
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a Byte on the left and a Double on the right, with Double results and a
     * Byte-to-Double convert.
     */
    private static class ByteDoubleOps extends Operator {
        public static ByteDoubleOps INSTANCE = new ByteDoubleOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return (Byte) lparam.getValue() + (Double) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return (Byte) lparam.getValue() - (Double) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Double d2 = (Double) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(((Byte) value.getValue()).doubleValue());
        }
    }

    /**
     * Serves the cell with a Double on the left and a Byte on the right, negating the swapped
     * Double difference.
     */
    private static class ReversedDoubleByteOps extends ByteDoubleOps {
        public static ReversedDoubleByteOps INSTANCE = new ReversedDoubleByteOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return super.add3(rparam, lparam);
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return -((Double) super.subtract(rparam, lparam));
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a Short on both sides. The difference is int arithmetic, so -32768 -
     * 32767 gives -65535 without short overflow, and compare casts to Integer.
     */
    private static class ShortOps extends Operator {
        public static ShortOps INSTANCE = new ShortOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) throws Exception {
            return (Short) lparam.getValue() + (Short) rparam.getValue();
        }

        /**
         * ShortStringOps extends this class, so the compare inherited there goes to its own
         * parsing subtract instead of this one.
         */
        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) throws Exception {
            return (Short) lparam.getValue() - (Short) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) throws Exception {
            Integer d2 = (Integer) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with an Integer on both sides; IntStringOps reuses compare through
     * inheritance in the same way.
     */
    private static class IntOps extends Operator {
        public static IntOps INSTANCE = new IntOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) throws Exception {
            return (Integer) lparam.getValue() + (Integer) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) throws Exception {
            return (Integer) lparam.getValue() - (Integer) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) throws Exception {
            Integer d2 = (Integer) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a Short on the left and an Integer on the right, with int results and a
     * Short-to-Integer convert.
     */
    private static class ShortIntOps extends Operator {
        public static ShortIntOps INSTANCE = new ShortIntOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return (Short) lparam.getValue() + (Integer) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return (Short) lparam.getValue() - (Integer) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Integer d2 = (Integer) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(((Short) value.getValue()).intValue());
        }
    }

    /**
     * Serves the cell with a Short on the left and a Long on the right, with long results and a
     * Short-to-Long convert.
     */
    private static class ShortLongOps extends Operator {
        public static ShortLongOps INSTANCE = new ShortLongOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return (Short) lparam.getValue() + (Long) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return (Short) lparam.getValue() - (Long) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Long d2 = (Long) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(((Short) value.getValue()).longValue());
        }
    }

    /**
     * Serves the cell with an Integer on the left and a Short on the right. Both operands are
     * widened to long, so the result is a Long even though neither input is: Integer 5 + Short 2
     * gives 7L, and compare casts to Long to match.
     */
    private static class IntShortLongOps extends Operator {
        public static IntShortLongOps INSTANCE = new IntShortLongOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return ((Integer) lparam.getValue()).longValue() + ((Short) rparam.getValue()).longValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return ((Integer) lparam.getValue()).longValue() - ((Short) rparam.getValue()).longValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Long d2 = (Long) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a Long on the left and a Short on the right, with long results.
     */
    private static class LongShortOps extends Operator {
        public static LongShortOps INSTANCE = new LongShortOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return (Long) lparam.getValue() + (Short) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return (Long) lparam.getValue() - (Short) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Long d2 = (Long) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a Short on the left and a Float on the right, with float results and a
     * Short-to-Float convert.
     */
    private static class ShortFloatOps extends Operator {
        public static ShortFloatOps INSTANCE = new ShortFloatOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return (Short) lparam.getValue() + (Float) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return (Short) lparam.getValue() - (Float) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Float d2 = (Float) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(((Short) value.getValue()).floatValue());
        }
    }

    /**
     * Serves the cell with a Float on the left and a Short on the right, with float results; the
     * Float is kept on conversion.
     */
    private static class FloatShortOps extends Operator {
        public static FloatShortOps INSTANCE = new FloatShortOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return (Float) lparam.getValue() + (Short) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return (Float) lparam.getValue() - (Short) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Float d2 = (Float) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a Double on the left and a Short on the right, with double results.
     */
    private static class DoubleShortOps extends Operator {
        public static DoubleShortOps INSTANCE = new DoubleShortOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return (Double) lparam.getValue() + (Short) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return (Double) lparam.getValue() - (Short) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Double d2 = (Double) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a Short on the left and a Double on the right, with double results and
     * a Short-to-Double convert.
     */
    private static class ShortDoubleOps extends Operator {
        public static ShortDoubleOps INSTANCE = new ShortDoubleOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return (Short) lparam.getValue() + (Double) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return (Short) lparam.getValue() - (Double) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Double d2 = (Double) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(((Short) value.getValue()).doubleValue());
        }
    }

    /**
     * Serves the cell with a Long on both sides; LongStringOps inherits compare from here.
     */
    private static class LongOps extends Operator {
        public static LongOps INSTANCE = new LongOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) throws Exception {
            return (Long) lparam.getValue() + (Long) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) throws Exception {
            return (Long) lparam.getValue() - (Long) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) throws Exception {
            Long d2 = (Long) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a Long on the left and an Integer on the right, with long results.
     */
    private static class LongIntOps extends Operator {
        public static LongIntOps INSTANCE = new LongIntOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return (Long) lparam.getValue() + (Integer) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return (Long) lparam.getValue() - (Integer) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Long d2 = (Long) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a Long on the left and a Float on the right. Long combined with float
     * is float arithmetic, so 7L + 0.5f gives 7.5f, and convert turns the Long into a Float.
     */
    private static class LongFloatOps extends Operator {
        public static LongFloatOps INSTANCE = new LongFloatOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return (Long) lparam.getValue() + (Float) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return (Long) lparam.getValue() - (Float) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Float d2 = (Float) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(((Long) value.getValue()).floatValue());
        }
    }

    /**
     * Serves the cell with a Long on the left and a Double on the right, with double results and a
     * Long-to-Double convert.
     */
    private static class LongDoubleOps extends Operator {
        public static LongDoubleOps INSTANCE = new LongDoubleOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return (Long) lparam.getValue() + (Double) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return (Long) lparam.getValue() - (Double) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Double d2 = (Double) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(((Long) value.getValue()).doubleValue());
        }
    }

    /**
     * Serves the cell with a Float on the left and a Long on the right, with float results.
     */
    private static class FloatLongOps extends Operator {
        public static FloatLongOps INSTANCE = new FloatLongOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return (Float) lparam.getValue() + (Long) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return (Float) lparam.getValue() - (Long) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Float d2 = (Float) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a Double on the left and a Long on the right, with double results.
     */
    private static class DoubleLongOps extends Operator {
        public static DoubleLongOps INSTANCE = new DoubleLongOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return (Double) lparam.getValue() + (Long) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return (Double) lparam.getValue() - (Long) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Double d2 = (Double) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with an Integer on the left and a Long on the right, with long results and
     * an Integer-to-Long convert.
     */
    private static class IntLongOps extends Operator {
        public static IntLongOps INSTANCE = new IntLongOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return (Integer) lparam.getValue() + (Long) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return (Integer) lparam.getValue() - (Long) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Long d2 = (Long) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(((Integer) value.getValue()).longValue());
        }
    }

    /**
     * Serves the cell with an Integer on the left and a Float on the right, with float results and
     * an Integer-to-Float convert.
     */
    private static class IntFloatOps extends Operator {
        public static IntFloatOps INSTANCE = new IntFloatOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return (Integer) lparam.getValue() + (Float) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return (Integer) lparam.getValue() - (Float) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Float d2 = (Float) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(((Integer) value.getValue()).floatValue());
        }
    }

    /**
     * Serves the cell with a Float on the left and an Integer on the right, with float results.
     */
    private static class FloatIntOps extends Operator {
        public static FloatIntOps INSTANCE = new FloatIntOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return (Float) lparam.getValue() + (Integer) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return (Float) lparam.getValue() - (Integer) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Float d2 = (Float) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a Double on the left and an Integer on the right, with double results.
     */
    private static class DoubleIntOps extends Operator {
        public static DoubleIntOps INSTANCE = new DoubleIntOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return (Double) lparam.getValue() + (Integer) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return (Double) lparam.getValue() - (Integer) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Double d2 = (Double) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with an Integer on the left and a Double on the right, with double results
     * and an Integer-to-Double convert.
     */
    private static class IntDoubleOps extends Operator {
        public static IntDoubleOps INSTANCE = new IntDoubleOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return (Integer) lparam.getValue() + (Double) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return (Integer) lparam.getValue() - (Double) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Double d2 = (Double) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(((Integer) value.getValue()).doubleValue());
        }
    }

    /**
     * Serves the cell with a Double on the left and a Float on the right. The Float is widened
     * exactly, so 1.0 + 0.1f gives 1.100000001490116… rather than 1.1.
     */
    private static class DoubleFloatOps extends Operator {
        public static DoubleFloatOps INSTANCE = new DoubleFloatOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return (Double) lparam.getValue() + (Float) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return (Double) lparam.getValue() - (Float) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Double d2 = (Double) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a Float on the left and a Double on the right, with double results and
     * a Float-to-Double convert.
     */
    private static class FloatDoubleOps extends Operator {
        public static FloatDoubleOps INSTANCE = new FloatDoubleOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return (Float) lparam.getValue() + (Double) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) {
            return (Float) lparam.getValue() - (Double) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Double d2 = (Double) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue(((Float) value.getValue()).doubleValue());
        }
    }

    /**
     * Serves the cell with a Double on both sides; DoubleStringOps inherits compare from here.
     */
    private static class DoubleOps extends Operator {
        public static DoubleOps INSTANCE = new DoubleOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) throws Exception {
            return (Double) lparam.getValue() + (Double) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) throws Exception {
            return (Double) lparam.getValue() - (Double) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) throws Exception {
            Double d2 = (Double) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a Float on both sides; FloatStringOps inherits compare from here.
     */
    private static class FloatOps extends Operator {
        public static FloatOps INSTANCE = new FloatOps();

        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) throws Exception {
            return (Float) lparam.getValue() + (Float) rparam.getValue();
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) throws Exception {
            return (Float) lparam.getValue() - (Float) rparam.getValue();
        }

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) throws Exception {
            Float d2 = (Float) subtract(lparam, rparam);
            return d2 == 0 ? 0 : (d2 > 0 ? +1 : -1);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a Byte on the left and a Boolean on the right, for comparison and
     * conversion only.
     */
    private static class ByteBooleanOps extends AbstractOperator {
        public static ByteBooleanOps INSTANCE = new ByteBooleanOps();

        /**
         * The Boolean counts as 1 or 0 and the raw difference is returned: Byte 3 against true
         * gives 2, and 0 against false gives 0.
         */
        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Byte left = (Byte) lparam.getValue();
            Byte right = (Boolean) rparam.getValue() ? (byte) 0x01 : (byte) 0;
            return left - right;
        }

        /**
         * Any non-zero byte becomes true, so -1 and 5 both map to true.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue((Byte) value.getValue() != 0);
        }
    }

    /**
     * Serves the cell with a Boolean on the left and a Byte on the right; the Boolean is kept on
     * conversion.
     */
    private static class ReversedByteBooleanOps extends ByteBooleanOps {
        public static ReversedByteBooleanOps INSTANCE = new ReversedByteBooleanOps();

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            return -super.compare(rparam, lparam);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a Short on the left and a Boolean on the right; Short 5 against false
     * gives 5.
     */
    private static class ShortBooleanOps extends AbstractOperator {
        public static ShortBooleanOps INSTANCE = new ShortBooleanOps();

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Short left = (Short) lparam.getValue();
            Short right = (Boolean) rparam.getValue() ? (short) 1 : (short) 0;
            return left - right;
        }

        /**
         * Unlike the Byte rule, only exactly 1 becomes true, so Short 2 becomes false.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue((Short) value.getValue() == 1);
        }
    }

    /**
     * Serves the cell with a Boolean on the left and a Short on the right.
     */
    private static class ReversedShortBooleanOps extends ShortBooleanOps {
        public static ReversedShortBooleanOps INSTANCE = new ReversedShortBooleanOps();

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            return -super.compare(rparam, lparam);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with an Integer on the left and a Boolean on the right, using the same
     * 1-or-0 difference as the Short variant.
     */
    private static class IntBooleanOps extends AbstractOperator {
        public static IntBooleanOps INSTANCE = new IntBooleanOps();

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Integer left = (Integer) lparam.getValue();
            Integer right = (Boolean) rparam.getValue() ? 1 : 0;
            return left - right;
        }

        /**
         * Only the Integer 1 becomes true.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue((Integer) value.getValue() == 1);
        }
    }

    /**
     * Serves the cell with a Boolean on the left and an Integer on the right.
     */
    private static class ReversedIntBooleanOps extends IntBooleanOps {
        public static ReversedIntBooleanOps INSTANCE = new ReversedIntBooleanOps();

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            return -super.compare(rparam, lparam);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a Long on the left and a Boolean on the right; the long difference is
     * cast to int, so 4L against true gives 3.
     */
    private static class LongBooleanOps extends AbstractOperator {
        public static LongBooleanOps INSTANCE = new LongBooleanOps();

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Long left = (Long) lparam.getValue();
            Long right = (Boolean) rparam.getValue() ? 1L : 0L;
            return (int) (left - right);
        }

        /**
         * Only 1L becomes true.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue((Long) value.getValue() == 1);
        }
    }

    /**
     * Serves the cell with a Boolean on the left and a Long on the right.
     */
    private static class ReversedLongBooleanOps extends LongBooleanOps {
        public static ReversedLongBooleanOps INSTANCE = new ReversedLongBooleanOps();

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            return -super.compare(rparam, lparam);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a Float on the left and a Boolean on the right; the difference is
     * truncated to int, so 3.0f against true gives 2.
     */
    private static class FloatBooleanOps extends AbstractOperator {
        public static FloatBooleanOps INSTANCE = new FloatBooleanOps();

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Float left = (Float) lparam.getValue();
            Float right = (Boolean) rparam.getValue() ? 1.00f : 0.00f;
            return (int) (left - right);
        }

        /**
         * Only exactly 1.0f becomes true.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue((Float) value.getValue() == 1.00f);
        }
    }

    /**
     * Serves the cell with a Boolean on the left and a Float on the right.
     */
    private static class ReversedFloatBooleanOps extends FloatBooleanOps {
        public static ReversedFloatBooleanOps INSTANCE = new ReversedFloatBooleanOps();

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            return -super.compare(rparam, lparam);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Serves the cell with a Double on the left and a Boolean on the right; 3.0 against true gives
     * 2 after truncation.
     */
    private static class DoubleBooleanOps extends AbstractOperator {
        public static DoubleBooleanOps INSTANCE = new DoubleBooleanOps();

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            Double left = (Double) lparam.getValue();
            Double right = (Boolean) rparam.getValue() ? 1.00 : 0.00;
            return (int) (left - right);
        }

        /**
         * Only exactly 1.0 becomes true.
         */
        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return new ObjectValue((Double) value.getValue() == 1.00);
        }
    }

    /**
     * Serves the cell with a Boolean on the left and a Double on the right.
     */
    private static class ReversedDoubleBooleanOps extends DoubleBooleanOps {
        public static ReversedDoubleBooleanOps INSTANCE = new ReversedDoubleBooleanOps();

        @Override
        public int compare(ValueResult lparam, ValueResult rparam) {
            return -super.compare(rparam, lparam);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Fallback for every cell without a type-specific operator, including Date with Date, Boolean
     * with Boolean and any value tagged NULL. StringOps and DateOps build on it.
     */
    private static class ObjectOps extends Operator {
        public static ObjectOps INSTANCE = new ObjectOps();

        /**
         * Addition is undefined here, so add2 wraps this null as a null-valued result.
         */
        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) {
            return null;
        }

        /**
         * Requires one operand's class to be assignable from the other's. Related Comparables use
         * compareTo, so two Dates order chronologically and Boolean true against false gives 1.
         * Related non-Comparables give a hash-code difference. Unrelated classes, such as a Byte
         * against a Date, throw an "Impossible to cast" exception.
         */
        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) throws Exception {
            Object lval = lparam.getValue();
            Object rval = rparam.getValue();
            if (lval.getClass().isAssignableFrom(rval.getClass()) ||
                    rval.getClass().isAssignableFrom(lval.getClass())) {
                if (lval instanceof Comparable && rval instanceof Comparable) {
                    return ((Comparable) lval).compareTo(rval);
                }
                return lval.hashCode() - rval.hashCode();
            } else {
                throw new Exception("Impossible to cast type of " + lval.getClass().toString() + " to " + rval.getClass().toString() + " for value '" + lval.toString() + "'");
            }
        }

        /**
         * The subtract above only produces Integer results, so this cast holds for StringOps
         * subclasses' inherited paths as well.
         */
        @Override
        public int compare(ValueResult lparam, ValueResult rparam) throws Exception {
            return (Integer) subtract(lparam, rparam);
        }

        @Override
        public ValueResult convert(ValueResult value, int direction) throws Exception {
            return value;
        }
    }

    /**
     * Base for pairs that can only be compared or converted; subclasses supply compare and
     * convert.
     */
    private static abstract class AbstractOperator extends Operator {
        private void throwCastError(ValueResult lparam, ValueResult rparam) throws Exception {
            Object lval = lparam.getValue();
            Object rval = rparam.getValue();
            throw new Exception("Cannot cast data type of " + lval.getClass().toString() + " to " + rval.getClass().toString() + " for value '" + lval.toString() + "'");
        }

        /**
         * Always throws, naming the left and right classes and the left value's text, so the
         * return that follows is never reached.
         */
        @Override
        public Object add3(ValueResult lparam, ValueResult rparam) throws Exception {
            throwCastError(lparam, rparam);
            return null;
        }

        @Override
        public Object subtract(ValueResult lparam, ValueResult rparam) throws Exception {
            throwCastError(lparam, rparam);
            return null;
        }
    }

    /**
     * Contract for each table cell. add3 and subtract return a raw Java value, not a ValueResult;
     * compare returns an int whose sign orders left against right; convert takes a value of the
     * row's type and returns it converted toward the column's type.
     */
    private abstract static class Operator {

        public abstract Object add3(ValueResult lparam, ValueResult rparam) throws Exception;

        public abstract Object subtract(ValueResult lparam, ValueResult rparam) throws Exception;

        /**
         * Many implementations return exactly -1, 0 or +1, but callers may only rely on the sign:
         * the Boolean operators return raw differences, and compareValue itself can return
         * Integer.MAX_VALUE.
         */
        public abstract int compare(ValueResult lparam, ValueResult rparam) throws Exception;

        /**
         * direction is read only by the Date operators, as a java.sql.Types code that selects TIME
         * or TIMESTAMP parsing.
         */
        public abstract ValueResult convert(ValueResult value, int direction) throws Exception;
    }

    /**
     * Indices come from a shared counter in declaration order, from BYTE = 0 to NULL = 10, which
     * is the row and column order of operatorTable. Reordering or inserting a constant shifts the
     * indices, and the table must then be rearranged to match.
     */
    public static class TypeTag implements Comparable<TypeTag> {
        /**
         * Declared before the constants so that its initializer runs before the first constructor
         * call, because static fields initialize in textual order.
         */
        private static int nextIndex = 0;
        private int index = 0;

        public static final TypeTag BYTE = new TypeTag();
        public static final TypeTag SHORT = new TypeTag();
        public static final TypeTag INT = new TypeTag();
        public static final TypeTag LONG = new TypeTag();
        public static final TypeTag FLOAT = new TypeTag();
        public static final TypeTag DOUBLE = new TypeTag();
        public static final TypeTag STRING = new TypeTag();
        public static final TypeTag BOOLEAN = new TypeTag();
        public static final TypeTag DATE = new TypeTag();
        public static final TypeTag DECIMAL = new TypeTag();
        public static final TypeTag NULL = new TypeTag();

        private TypeTag() {
            index = nextIndex++;
        }

        public int index() {
            return index;
        }

        /**
         * The index difference cannot overflow, since indices stay within 0 to 10.
         */
        @Override
        public int compareTo(TypeTag o) {
            return index - o.index;
        }
    }

    /**
     * Shared default values handed out by fromSqlType. As a nested class, it is initialized on
     * first access, which is the first fromSqlType call that reads any of these fields.
     */
    private static class Defaults {
        public static final ValueResult BYTE_ZERO = new ObjectValue((byte) 0);
        public static final ValueResult SHORT_ZERO = new ObjectValue((short) 0);
        public static final ValueResult INT_ZERO = new ObjectValue(0);
        public static final ValueResult LONG_ZERO = new ObjectValue(0L);
        public static final ValueResult FLOAT_ZERO = new ObjectValue(0.0f);
        public static final ValueResult DOUBLE_ZERO = new ObjectValue(0.0);
        public static final ValueResult DECIMAL_ZERO = new ObjectValue(BigDecimal.valueOf(0));
        public static final ValueResult EMPTY_STRING = new ObjectValue("");
        public static final ValueResult NULL_VALUE = new ObjectValue(null);
        public static final ValueResult TRUE_VALUE = new ObjectValue(true);
        /**
         * Captured once during that initialization, so every later DATE, TIME or TIMESTAMP request
         * returns the same moment instead of the time of the call.
         */
        public static final ValueResult NOW_DATE = new ObjectValue(Calendar.getInstance().getTime());
    }
}
