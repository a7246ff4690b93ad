/*
 * Wraps one value with a type tag taken from its runtime class, and does add, subtract, compare
 * and convert across mixed byte, short, int, long, float, double, string, boolean, date and
 * BigDecimal values. Each operation picks a singleton handler from the static OPERATIONS table by
 * the two operands' tag ordinals (for convertTo, the value's ordinal and a target kind) and
 * delegates to it. Handlers named Negated serve the mirrored cell by swapping the operands of the
 * opposite-order handler and negating its result. Parsing handlers turn a string operand into the
 * other side's type and pass the parsed value to that operand's notifyChanged. Static helpers also
 * supply defaults per SQL type and divide a value by a count.
 */
package LanneTro;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;

/**
 * Subclasses supply only getKind. The value and its tag are written only through assign, so after
 * each constructor or setValue call the tag matches the stored value.
 */
public abstract class TypedValue2 implements Operator {

	private Object value = null;

	/**
	 * Its ordinal selects the row of OPERATIONS. It is NULL both for a null value and for any
	 * class typeTagOf does not recognise.
	 */
	private TypeTag type;

	/**
	 * A Context3 argument is stored as the Date it returns. The value is then tagged DATE, or NULL
	 * if that date is null, rather than by the Context3 class.
	 */
	protected TypedValue2(Object value) {
		if (value instanceof Context3)
			value = ((Context3) value).getDate();
		assign(value);
	}

	private void assign(Object value) {
		// The tag is computed from the incoming value before the value is stored. Both fields
		// change in the same call.
		this.type = typeTagOf(value);
		this.value = value;
	}

	@Override
	public int getTypeIndex() {
		// Returns 0 to 10, in TypeTag declaration order, which is the index compareWith, add,
		// subtract and convertTo use into OPERATIONS.
		return type.getOrdinal();
	}

	@Override
	public abstract int getKind();

	@Override
	public Object getValue() {
		return this.value;
	}

	@Override
	public void setValue(Object value) {
		// Unlike the constructor, this does not unwrap a Context3. The object is tagged by
		// typeTagOf according to its own class.
		assign(value);
	}

	/**
	 * Parsing handlers call this with the value they parsed from this operand's string, for
	 * example the Integer 42 parsed from "42". Here the call has no effect.
	 */
	@Override
	public void notifyChanged(Object object) {
		// nothing to do
	}

	@Override
	public int hashCode() {
		// A null value hashes to -1; otherwise the wrapped value's own hash is used. equals is not
		// overridden here, and value equality goes through isEqualTo instead.
		return isNull() ? -1 : value.hashCode();
	}

	public boolean isEqualTo(Operator other) throws Exception {
		// Two nulls count as equal. A numeric string and a number are equal when the string parses
		// to the same number: Integer 7 against "7" goes through IntParsingOps, whose difference 7
		// - 7 gives 0. Any handler failure reaches the caller as the RuntimeException from
		// compareWith.
		return compareWith(other) == 0;
	}

	@Override
	public boolean isNull() {
		return value == null;
	}

	// Rows are indexed by the left operand's type ordinal, columns by the right operand's.
	private static AbstractOperations[][] OPERATIONS = { { ByteOps.INSTANCE, ByteShortOps.INSTANCE,
			ByteIntOps.INSTANCE, ByteLongOps.INSTANCE, ByteFloatOps.INSTANCE, ByteDoubleOps.INSTANCE,
			ByteParsingOps.INSTANCE, ByteBooleanOps.INSTANCE, ObjectOps.INSTANCE, NegatedBigDecimalByteOps.INSTANCE,
			ObjectOps.INSTANCE },
			{ NegatedShortOps.INSTANCE, ShortOps.INSTANCE, ShortIntOps.INSTANCE, ShortLongOps.INSTANCE,
					ShortFloatOps.INSTANCE, ShortDoubleOps.INSTANCE, ShortParsingOps.INSTANCE,
					ShortBooleanOps.INSTANCE, ObjectOps.INSTANCE, NegatedShortBigDecimalOps.INSTANCE,
					ObjectOps.INSTANCE },
			{ NegatedIntOps.INSTANCE, IntShortOps.INSTANCE, IntOps.INSTANCE, IntLongOps.INSTANCE,
					IntFloatOps.INSTANCE, IntDoubleOps.INSTANCE, IntParsingOps.INSTANCE, IntBooleanOps.INSTANCE,
					ObjectOps.INSTANCE, NegatedIntBigDecimalOps.INSTANCE, ObjectOps.INSTANCE },
			{ NegatedLongOps.INSTANCE, LongShortOps.INSTANCE, LongIntOps.INSTANCE, LongOps.INSTANCE,
					LongFloatOps.INSTANCE, LongDoubleOps.INSTANCE, LongParsingOps.INSTANCE, LongBooleanOps.INSTANCE,
					ObjectOps.INSTANCE, NegatedLongBigDecimalOps.INSTANCE, ObjectOps.INSTANCE },
			{ NegatedFloatOps.INSTANCE, FloatShortOps.INSTANCE, FloatIntOps.INSTANCE, FloatLongOps.INSTANCE,
					FloatOps.INSTANCE, FloatDoubleOps.INSTANCE, FloatParsingOps.INSTANCE, FloatBooleanOps.INSTANCE,
					ObjectOps.INSTANCE, NegatedFloatBigDecimalOps.INSTANCE, ObjectOps.INSTANCE },
			{ NegatedDoubleOps.INSTANCE, DoubleShortOps.INSTANCE, DoubleIntOps.INSTANCE, DoubleLongOps.INSTANCE,
					DoubleFloatOps.INSTANCE, DoubleOps.INSTANCE, DoubleParsingOps.INSTANCE, DoubleBooleanOps.INSTANCE,
					ObjectOps.INSTANCE, NegatedDoubleBigDecimalOps.INSTANCE, ObjectOps.INSTANCE },
			{ NegatedByteParsingOps.INSTANCE, NegatedShortParseOps.INSTANCE, NegatedIntParsingOps.INSTANCE,
					NegatedLongParsingOps.INSTANCE, NegatedFloatParsingOps.INSTANCE, NegatedDoubleParsingOps.INSTANCE,
					StringOps.INSTANCE, BooleanOps.INSTANCE, DateParsingOps.INSTANCE,
					NegatedBigDecimalStringOps.INSTANCE, ObjectOps.INSTANCE },
			{ NegatedByteBooleanOps.INSTANCE, NegatedShortBooleanOps.INSTANCE, NegatedIntBooleanOps.INSTANCE,
					NegatedLongBooleanOps.INSTANCE, NegatedFloatBooleanOps.INSTANCE, NegatedDoubleBooleanOps.INSTANCE,
					NegatedBooleanOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE,
					NegatedBigDecimalBooleanOps.INSTANCE, ObjectOps.INSTANCE },
			{ ObjectOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE,
					ObjectOps.INSTANCE, DateOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE,
					ObjectOps.INSTANCE },
			{ BigDecimalByteOps.INSTANCE, ShortBigDecimalOps.INSTANCE, IntBigDecimalOps.INSTANCE,
					LongBigDecimalOps.INSTANCE, FloatBigDecimalOps.INSTANCE, DoubleBigDecimalOps.INSTANCE,
					BigDecimalStringOps.INSTANCE, BigDecimalBooleanOps.INSTANCE, ObjectOps.INSTANCE,
					BigDecimalOps.INSTANCE, ObjectOps.INSTANCE },
			{ ObjectOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE,
					ObjectOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE, ObjectOps.INSTANCE,
					ObjectOps.INSTANCE } };

	/**
	 * Nulls are settled first. Both null gives 0, and only the other null gives Integer.MAX_VALUE.
	 * Only this null gives Integer.MIN_VALUE + 1, which negates exactly to MAX_VALUE, while
	 * MIN_VALUE itself would negate to MIN_VALUE. Otherwise the handler at OPERATIONS[this
	 * tag][other tag] compares this, as op1, against the other. Some handlers return only -1, 0 or
	 * 1 and others a raw difference, so callers should test only the sign.
	 */
	@Override
	public int compareWith(Operator operator) {
		try {
			return operator == null || operator.isNull() ? isNull() ? 0 : Integer.MAX_VALUE
					: isNull() ? Integer.MIN_VALUE + 1 : OPERATIONS[getTypeIndex()][operator.getTypeIndex()]
							.compare(this, operator);
		} catch (Exception e) {
			// Any handler failure, including a ClassCastException or a parse error, is rethrown
			// unchecked. The message names the other operand's class first and keeps the cause.
			throw new RuntimeException("Cannot compare data type of " + operator.getValue().getClass().toString()
					+ " to " + this.getValue().getClass().toString() + " [" + e.getMessage() + "]", e);
		}
	}

	/**
	 * Each constant takes the next counter value in declaration order, which gives BYTE 0, SHORT
	 * 1, INT 2, LONG 3, FLOAT 4, DOUBLE 5, STRING 6, BOOLEAN 7, DATE 8, BIG_DECIMAL 9 and NULL 10.
	 * These ordinals are the row and column indices of the 11 by 11 OPERATIONS table. Inserting or
	 * reordering a constant therefore requires the table's rows and columns to be changed to
	 * match.
	 */
	public static class TypeTag implements Comparable<TypeTag> {

		/**
		 * Shared by all tags. Only the eleven constant initialisers below call the private
		 * constructor that advances it.
		 */
		private static int nextOrdinal = 0;

		private TypeTag() {
			this.ordinal = nextOrdinal++;
		}

		private int ordinal = 0;

		public int getOrdinal() {
			return ordinal;
		}

		@Override
		public int compareTo(TypeTag o) {
			// Ordinals lie in 0..10, so the subtraction cannot overflow.
			return this.ordinal - o.ordinal;
		}

		public final static TypeTag BYTE = new TypeTag();
		public final static TypeTag SHORT = new TypeTag();
		public final static TypeTag INT = new TypeTag();
		public final static TypeTag LONG = new TypeTag();
		public final static TypeTag FLOAT = new TypeTag();
		public final static TypeTag DOUBLE = new TypeTag();
		public final static TypeTag STRING = new TypeTag();
		public final static TypeTag BOOLEAN = new TypeTag();
		public final static TypeTag DATE = new TypeTag();
		public final static TypeTag BIG_DECIMAL = new TypeTag();
		public final static TypeTag NULL = new TypeTag();

	}

	/**
	 * One instance serves one (left type, right type) cell. add and subtract return a boxed result
	 * whose type depends on the handler, and compare returns a value whose sign orders op1 against
	 * op2. convert receives the value and convertTo's len argument in its kind parameter. It
	 * returns either a new CodedValue or the input operand unchanged.
	 */
	private abstract static class AbstractOperations {
		public AbstractOperations() {
		}

		public abstract Object add(Operator op1, Operator op2) throws Exception;

		public abstract Object subtract(Operator op1, Operator op2) throws Exception;

		public abstract int compare(Operator op1, Operator op2) throws Exception;

		public abstract Operator convert(Operator op1, int kind) throws Exception;
	}

	/**
	 * Base for cells where arithmetic is refused: add and subtract always throw, and subclasses
	 * supply only compare and convert. BooleanOps routes its own parse failure through subtract to
	 * raise this same error.
	 */
	private abstract static class AbstractCastOps extends AbstractOperations {

		private void throwCastError(Operator left, Operator right) throws Exception {
			Object lvalue = left.getValue();
			Object rvalue = right.getValue();
			// The message names the left value's class, then the right value's class, and quotes
			// the left value's text.
			throw new Exception("Cannot cast data type of " + lvalue.getClass().toString() + " to "
					+ rvalue.getClass().toString() + " for value '" + lvalue.toString() + "'");
		}

		@Override
		public Object add(Operator left, Operator right) throws Exception {
			throwCastError(left, right);
			// This statement exists only to satisfy the return type, since throwCastError always
			// throws.
			return null;
		}

		@Override
		public Object subtract(Operator left, Operator right) throws Exception {
			throwCastError(left, right);
			return null;
		}
	}

	/**
	 * Handles BIG_DECIMAL against BIG_DECIMAL and is the base for the mixed BigDecimal handlers.
	 * Those override add and subtract and inherit compare, so compare works for them unchanged.
	 */
	private static class BigDecimalOps extends AbstractOperations {

		public static BigDecimalOps INSTANCE = new BigDecimalOps();

		private BigDecimalOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) throws Exception {
			return ((BigDecimal) op1.getValue()).add((BigDecimal) op2.getValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) throws Exception {
			// Subtraction is done as the addition of the negation. It is exact, with no rounding,
			// and the result scale is the larger of the two operand scales.
			return ((BigDecimal) op1.getValue()).add(((BigDecimal) op2.getValue()).negate());
		}

		@Override
		public int compare(Operator op1, Operator op2) throws Exception {
			// subtract is called virtually, so a subclass's subtract decides the difference; for
			// NegatedBigDecimalByteOps it is byte minus decimal. Scale does not matter: 5.0
			// against 5.00 gives 0.00, whose signum is 0.
			BigDecimal dif = (BigDecimal) subtract(op1, op2);
			return dif.signum() > 0 ? 1 : dif.signum() < 0 ? -1 : 0;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// Always yields a Double whatever the target, so digits beyond double precision are
			// lost.
			return new CodedValue(((BigDecimal) op.getValue()).doubleValue());
		}
	}

	/**
	 * Serves a Byte on the left against a BigDecimal on the right, by reusing BigDecimalByteOps
	 * with the operands swapped.
	 */
	private static class NegatedBigDecimalByteOps extends BigDecimalByteOps {

		public static NegatedBigDecimalByteOps INSTANCE = new NegatedBigDecimalByteOps();

		private NegatedBigDecimalByteOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			// Addition is commutative, so swapping the operands alone gives the right sum.
			return super.add(op2, op1);
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			// The swapped call gives decimal minus byte, and the negation restores byte minus
			// decimal. For Byte 3 against 10.5: 10.5 - 3 = 7.5, which is returned as -7.5, so the
			// inherited compare answers -1.
			BigDecimal result = (BigDecimal) super.subtract(op2, op1);
			return result.negate();
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// The byte widens exactly to a scale-0 BigDecimal.
			BigDecimal result = new BigDecimal(((Byte) op.getValue()).byteValue());
			return new CodedValue(result);
		}
	}

	/**
	 * BigDecimal on the left, Byte on the right. The byte becomes an exact scale-0 BigDecimal
	 * before the arithmetic.
	 */
	private static class BigDecimalByteOps extends BigDecimalOps {

		public static BigDecimalByteOps INSTANCE = new BigDecimalByteOps();

		private BigDecimalByteOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return ((BigDecimal) op1.getValue()).add(new BigDecimal(((Byte) op2.getValue()).byteValue()));
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return ((BigDecimal) op1.getValue())
					.add(new BigDecimal(((Byte) op2.getValue()).byteValue()).negate());
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			BigDecimal decimal1 = (BigDecimal) op.getValue();
			// Truncates toward zero to scale 0 and keeps the result only when nothing was cut off.
			// 12.00 becomes 12, because compareTo ignores scale. 12.5 truncates to 12, compares
			// unequal, and the original operand is returned. Either way the value stays a
			// BigDecimal.
			BigDecimal decimal2 = decimal1.setScale(0, BigDecimal.ROUND_DOWN);
			return (decimal2.compareTo(decimal1) == 0) ? new CodedValue(decimal2) : op;
		}
	}

	/**
	 * Short on the left, BigDecimal on the right; the short-operand handler runs with the operands
	 * swapped and its difference negated.
	 */
	private static class NegatedShortBigDecimalOps extends ShortBigDecimalOps {

		public static NegatedShortBigDecimalOps INSTANCE = new NegatedShortBigDecimalOps();

		private NegatedShortBigDecimalOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return super.add(op2, op1);
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			BigDecimal result = (BigDecimal) super.subtract(op2, op1);
			return result.negate();
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// The short widens exactly to a scale-0 BigDecimal.
			BigDecimal result = new BigDecimal(((Short) op.getValue()).shortValue());
			return new CodedValue(result);
		}
	}

	private static class ShortBigDecimalOps extends BigDecimalOps {
		public static ShortBigDecimalOps INSTANCE = new ShortBigDecimalOps();

		private ShortBigDecimalOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			// The short becomes an exact BigDecimal, so the sum needs no rounding.
			return ((BigDecimal) op1.getValue()).add(new BigDecimal(((Short) op2.getValue()).shortValue()));
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return ((BigDecimal) op1.getValue())
					.add(new BigDecimal(((Short) op2.getValue()).shortValue()).negate());
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			BigDecimal decimal1 = (BigDecimal) op.getValue();
			BigDecimal decimal2 = decimal1.setScale(0, BigDecimal.ROUND_DOWN);
			// Same rule as the byte case: an integral value such as 40.0 becomes 40, and a
			// fractional one is returned unchanged.
			return (decimal2.compareTo(decimal1) == 0) ? new CodedValue(decimal2) : op;
		}
	}

	/**
	 * Integer on the left, BigDecimal on the right, handled by the mirrored IntBigDecimalOps.
	 */
	private static class NegatedIntBigDecimalOps extends IntBigDecimalOps {
		public static NegatedIntBigDecimalOps INSTANCE = new NegatedIntBigDecimalOps();

		private NegatedIntBigDecimalOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return super.add(op2, op1);
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			// For Integer 2 against 5.5, the mirrored difference 3.5 is negated to -3.5.
			BigDecimal result = (BigDecimal) super.subtract(op2, op1);
			return result.negate();
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			BigDecimal result = new BigDecimal(((Integer) op.getValue()).intValue());
			return new CodedValue(result);
		}
	}

	private static class IntBigDecimalOps extends BigDecimalOps {
		public static IntBigDecimalOps INSTANCE = new IntBigDecimalOps();

		private IntBigDecimalOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			// The int widens exactly to a BigDecimal, so no precision is lost for any int.
			return ((BigDecimal) op1.getValue()).add(new BigDecimal(((Integer) op2.getValue()).intValue()));
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return ((BigDecimal) op1.getValue())
					.add(new BigDecimal(((Integer) op2.getValue()).intValue()).negate());
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			BigDecimal decimal1 = (BigDecimal) op.getValue();
			BigDecimal decimal2 = decimal1.setScale(0, BigDecimal.ROUND_DOWN);
			// An integral decimal becomes a scale-0 BigDecimal, while 7.25 is returned as is.
			return (decimal2.compareTo(decimal1) == 0) ? new CodedValue(decimal2) : op;
		}
	}

	/**
	 * Long on the left, BigDecimal on the right, handled through LongBigDecimalOps with the
	 * operands swapped.
	 */
	private static class NegatedLongBigDecimalOps extends LongBigDecimalOps {
		public static NegatedLongBigDecimalOps INSTANCE = new NegatedLongBigDecimalOps();

		private NegatedLongBigDecimalOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return super.add(op2, op1);
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			BigDecimal result = (BigDecimal) super.subtract(op2, op1);
			return result.negate();
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			BigDecimal result = new BigDecimal(((Long) op.getValue()).longValue());
			return new CodedValue(result);
		}
	}

	private static class LongBigDecimalOps extends BigDecimalOps {
		public static LongBigDecimalOps INSTANCE = new LongBigDecimalOps();

		private LongBigDecimalOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			// The long widens exactly to a BigDecimal, unlike the double path used by some other
			// numeric handlers.
			return ((BigDecimal) op1.getValue()).add(new BigDecimal(((Long) op2.getValue()).longValue()));
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return ((BigDecimal) op1.getValue())
					.add(new BigDecimal(((Long) op2.getValue()).longValue()).negate());
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			BigDecimal decimal1 = (BigDecimal) op.getValue();
			BigDecimal decimal2 = decimal1.setScale(0, BigDecimal.ROUND_DOWN);
			return (decimal2.compareTo(decimal1) == 0) ? new CodedValue(decimal2) : op;
		}
	}

	/**
	 * Float on the left, BigDecimal on the right, reusing FloatBigDecimalOps' DECIMAL32 rounding
	 * of the float.
	 */
	private static class NegatedFloatBigDecimalOps extends FloatBigDecimalOps {
		public static NegatedFloatBigDecimalOps INSTANCE = new NegatedFloatBigDecimalOps();

		private NegatedFloatBigDecimalOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return super.add(op2, op1);
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			BigDecimal result = (BigDecimal) super.subtract(op2, op1);
			return result.negate();
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// Float to double widening is exact, so the Double holds the same number as the float.
			Float float1 = (Float) op.getValue();
			return new CodedValue(Double.valueOf(float1.doubleValue()));
		}
	}

	private static class FloatBigDecimalOps extends BigDecimalOps {
		public static FloatBigDecimalOps INSTANCE = new FloatBigDecimalOps();

		private FloatBigDecimalOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			// The float is widened to double and rounded to DECIMAL32's 7 significant digits.
			// 0.1F, held as 0.100000001490116..., therefore enters the sum as 0.1000000.
			return ((BigDecimal) op1.getValue()).add(
					new BigDecimal(((Float) op2.getValue()).floatValue(), MathContext.DECIMAL32));
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			// This path uses doubleValue where add uses floatValue. The float-to-double widening
			// is exact either way, so both methods see the same number.
			return ((BigDecimal) op1.getValue())
					.add(new BigDecimal(((Float) op2.getValue()).doubleValue(), MathContext.DECIMAL32).negate());
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			BigDecimal decimal1 = (BigDecimal) op.getValue();
			// The BigDecimal is turned into a Double, losing any digits beyond double precision.
			return new CodedValue(Double.valueOf(decimal1.doubleValue()));
		}
	}

	private static class NegatedDoubleBigDecimalOps extends DoubleBigDecimalOps {
		public static NegatedDoubleBigDecimalOps INSTANCE = new NegatedDoubleBigDecimalOps();

		private NegatedDoubleBigDecimalOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return super.add(op2, op1);
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			BigDecimal dec = (BigDecimal) super.subtract(op2, op1);
			return dec.negate();
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// Double on the left stays unchanged when the target is BIG_DECIMAL.
			return op;
		}
	}

	private static class DoubleBigDecimalOps extends BigDecimalOps {
		public static DoubleBigDecimalOps INSTANCE = new DoubleBigDecimalOps();

		private DoubleBigDecimalOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			// The double is rounded to DECIMAL64's 16 significant digits, so 0.1 enters as
			// 0.1000000000000000 and not as its full binary expansion.
			return ((BigDecimal) op1.getValue()).add(
					new BigDecimal(((Double) op2.getValue()).doubleValue(), MathContext.DECIMAL64));
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return ((BigDecimal) op1.getValue())
					.add(new BigDecimal(((Double) op2.getValue()).doubleValue(), MathContext.DECIMAL64).negate());
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			BigDecimal decimal1 = (BigDecimal) op.getValue();
			// Yields a Double, which may round a decimal with more than about 16 significant
			// digits.
			return new CodedValue(Double.valueOf(decimal1.doubleValue()));
		}
	}

	/**
	 * Used for a BOOLEAN on the left and a BIG_DECIMAL on the right. Like the other negated
	 * classes, the result of the swapped compare is negated.
	 */
	private static class NegatedBigDecimalBooleanOps extends BigDecimalBooleanOps {
		public static NegatedBigDecimalBooleanOps INSTANCE = new NegatedBigDecimalBooleanOps();

		private NegatedBigDecimalBooleanOps() {
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			int result = -super.compare(op2, op1);
			return result;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// A Boolean on the left is returned unchanged for a BIG_DECIMAL target.
			return op;
		}
	}

	/**
	 * String on the left, BigDecimal on the right. The string is parsed inside the inherited add
	 * and subtract.
	 */
	private static class NegatedBigDecimalStringOps extends BigDecimalStringOps {
		public static NegatedBigDecimalStringOps INSTANCE = new NegatedBigDecimalStringOps();

		private NegatedBigDecimalStringOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) throws Exception {
			return super.add(op2, op1);
		}

		@Override
		public Object subtract(Operator op1, Operator op2) throws Exception {
			BigDecimal result = (BigDecimal) super.subtract(op2, op1);
			return result.negate();
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// The string is parsed to a BigDecimal by the driver's number format and then turned
			// into a Double. A result of any other type fails the cast, which convertTo reports as
			// a RuntimeException.
			TypeConverter nf = DriverConfig.getFormat(true);
			BigDecimal decimal = (BigDecimal) nf.parse(op.getValue().toString(), 3,
					-1);
			return new CodedValue(Double.valueOf(decimal.doubleValue()));
		}
	}

	private static class BigDecimalStringOps extends BigDecimalOps {
		public static BigDecimalStringOps INSTANCE = new BigDecimalStringOps();

		private BigDecimalStringOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) throws Exception {
			// The string is parsed by the driver's number format on every call, and the result
			// must be a BigDecimal for the cast to succeed. A parse failure makes add throw.
			BigDecimal decimal = (BigDecimal) DriverConfig.getFormat(true).parse(
					op2.getValue().toString(), 3, -1);
			return ((BigDecimal) op1.getValue()).add(decimal);
		}

		@Override
		public Object subtract(Operator op1, Operator op2) throws Exception {
			BigDecimal decimal = (BigDecimal) DriverConfig.getFormat(true).parse(
					op2.getValue().toString(), 3, -1);
			return ((BigDecimal) op1.getValue()).add(decimal.negate());
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// The target here is STRING, yet the value comes back as a Double and not as text.
			BigDecimal decimal = (BigDecimal) op.getValue();
			return new CodedValue(Double.valueOf(decimal.doubleValue()));
		}
	}

	/**
	 * BigDecimal on the left, Boolean on the right. Arithmetic throws the cast error, and only
	 * compare and convert work.
	 */
	private static class BigDecimalBooleanOps extends AbstractCastOps {
		public static BigDecimalBooleanOps INSTANCE = new BigDecimalBooleanOps();

		private BigDecimalBooleanOps() {
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			BigDecimal d1 = (BigDecimal) op1.getValue();
			// true counts as 1 and false as 0.
			BigDecimal d2 = (Boolean) op2.getValue() ? new BigDecimal(1)
					: new BigDecimal(0);
			d1 = d1.add(d2.negate());
			// intValue drops the fraction, so only the integer part of the difference survives.
			// 3.7 against true gives 2.7 and returns 2, while 0.5 against true gives -0.5 and
			// returns 0.
			return d1.intValue();
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// The result is true only when the value numerically equals 1, so 1.00 converts to
			// true and both 2 and 0.5 convert to false.
			Boolean result = ((BigDecimal) op.getValue()).compareTo(new BigDecimal(
					1)) == 0;
			return new CodedValue(result);
		}
	}

	/**
	 * String on the left, Boolean on the right. The string must be a boolean literal and is parsed
	 * on every compare or convert.
	 */
	private static class BooleanOps extends AbstractCastOps {
		public static BooleanOps INSTANCE = new BooleanOps();

		private BooleanOps() {
		}

		/**
		 * Accepts "true" and "1" as true and "false" and "0" as false, ignoring case. op2 serves
		 * only the error message.
		 */
		private Boolean parseBoolean(Operator op1, Operator op2) throws Exception {
			String val = (String) op1.getValue();
			Boolean result = StringUtils.equalsIgnoreCase(val, "true")
					|| StringUtils.equalsIgnoreCase(val, "1");
			// anything that is neither a true nor a false literal raises the cast error
			if (!result && !StringUtils.equalsIgnoreCase(val, "false")
					&& !StringUtils.equalsIgnoreCase(val, "0"))
				super.subtract(op1, op2);
			return result;
		}

		@Override
		public int compare(Operator op1, Operator op2) throws Exception {
			// The parsed Boolean is handed back to op1 through notifyChanged before the
			// comparison.
			Boolean time1 = parseBoolean(op1, op2);
			Boolean time2 = (Boolean) op2.getValue();
			op1.notifyChanged(time1);
			// Ordering uses Boolean.hashCode, 1231 for true and 1237 for false. So "true" against
			// false returns -6 and "false" against true returns 6, while equal values give 0.
			return time1.hashCode() - time2.hashCode();
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// The same operand is passed as both sides, so a failure message names the string's
			// class twice.
			return new CodedValue(parseBoolean(op, op));
		}
	}

	private static class NegatedBooleanOps extends BooleanOps {
		public static NegatedBooleanOps INSTANCE = new NegatedBooleanOps();

		private NegatedBooleanOps() {
		}

		@Override
		public int compare(Operator op1, Operator op2) throws Exception {
			// Boolean on the left, String on the right. For true against "false" the mirrored
			// result 6 becomes -6.
			int result = -super.compare(op2, op1);
			return result;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// A Boolean on the left is returned unchanged for a STRING target.
			return op;
		}
	}

	private static class NegatedByteBooleanOps extends ByteBooleanOps {
		public static NegatedByteBooleanOps INSTANCE = new NegatedByteBooleanOps();

		private NegatedByteBooleanOps() {
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			// Boolean on the left, Byte on the right. True against Byte 5 becomes -(5 - 1) = -4.
			int result = -super.compare(op2, op1);
			return result;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// A Boolean on the left is returned unchanged for a numeric target. The other Negated
			// boolean handlers below do the same.
			return op;
		}
	}

	private static class ByteBooleanOps extends AbstractCastOps {
		public static ByteBooleanOps INSTANCE = new ByteBooleanOps();

		private ByteBooleanOps() {
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			Byte b1 = ((Byte) op1.getValue()).byteValue();
			Byte b2 = ((Boolean) op2.getValue()) ? (byte) 1 : (byte) 0;
			// Raw, unclamped difference: Byte 5 against true returns 4, and Byte 0 against true
			// returns -1.
			return b1.byteValue() - b2.byteValue();
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// Any nonzero byte converts to true, including -3.
			Boolean result = ((Byte) op.getValue()).byteValue() != 0;
			return new CodedValue(result);
		}
	}

	private static class NegatedShortBooleanOps extends ShortBooleanOps {
		public static NegatedShortBooleanOps INSTANCE = new NegatedShortBooleanOps();

		private NegatedShortBooleanOps() {
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			int result = -super.compare(op2, op1);
			return result;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	private static class ShortBooleanOps extends AbstractCastOps {
		public static ShortBooleanOps INSTANCE = new ShortBooleanOps();

		private ShortBooleanOps() {
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			Short s1 = ((Short) op1.getValue()).shortValue();
			Short s2 = ((Boolean) op2.getValue()) ? (short) 1 : (short) 0;
			// The difference is the short minus 0 or 1, for example Short 0 against true gives -1.
			return s1.shortValue() - s2.shortValue();
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// Only exactly 1 becomes true, and 0, 2 and -1 all become false, unlike the byte case
			// where any nonzero value is true.
			Boolean result = ((Short) op.getValue()).shortValue() == 1;
			return new CodedValue(result);
		}
	}

	private static class NegatedIntBooleanOps extends IntBooleanOps {
		public static NegatedIntBooleanOps INSTANCE = new NegatedIntBooleanOps();

		private NegatedIntBooleanOps() {
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			// Boolean on the left, Integer on the right. The int-versus-boolean difference is
			// computed and then negated.
			int result = -super.compare(op2, op1);
			return result;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	private static class IntBooleanOps extends AbstractCastOps {
		public static IntBooleanOps INSTANCE = new IntBooleanOps();

		private IntBooleanOps() {
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			Integer i1 = ((Integer) op1.getValue()).intValue();
			Integer i2 = ((Boolean) op2.getValue()) ? 1 : 0;
			// The difference is plain int arithmetic, for example Integer 10 against false gives
			// 10.
			return i1.intValue() - i2.intValue();
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// Only 1 maps to true, so 2 converts to false.
			Boolean result = ((Integer) op.getValue()).intValue() == 1;
			return new CodedValue(result);
		}
	}

	private static class NegatedLongBooleanOps extends LongBooleanOps {
		public static NegatedLongBooleanOps INSTANCE = new NegatedLongBooleanOps();

		private NegatedLongBooleanOps() {
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			// Boolean on the left, Long on the right. The narrowed long difference is negated.
			int result = -super.compare(op2, op1);
			return result;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	private static class LongBooleanOps extends AbstractCastOps {
		public static LongBooleanOps INSTANCE = new LongBooleanOps();

		private LongBooleanOps() {
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			Long l1 = ((Long) op1.getValue()).longValue();
			Long l2 = ((Boolean) op2.getValue()) ? 1L : 0L;
			// The long difference is narrowed to int by the cast, which keeps only its low 32
			// bits.
			return (int) (l1.longValue() - l2.longValue());
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// Only 1L maps to true.
			Boolean result = ((Long) op.getValue()).longValue() == 1L;
			return new CodedValue(result);
		}
	}

	private static class NegatedFloatBooleanOps extends FloatBooleanOps {
		public static NegatedFloatBooleanOps INSTANCE = new NegatedFloatBooleanOps();

		private NegatedFloatBooleanOps() {
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			// Boolean on the left, Float on the right. The truncated float difference is negated.
			int result = -super.compare(op2, op1);
			return result;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	private static class FloatBooleanOps extends AbstractCastOps {
		public static FloatBooleanOps INSTANCE = new FloatBooleanOps();

		private FloatBooleanOps() {
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			Float f1 = ((Float) op1.getValue()).floatValue();
			Float f2 = ((Boolean) op2.getValue()) ? 1.0F : 0.0F;
			// The cast truncates toward zero, so 0.4F against false gives 0 and compares equal,
			// and 1.9F against true gives 0.9, which is also 0.
			return (int) (f1.floatValue() - f2.floatValue());
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// Exactly 1.0F is required, so 0.999F converts to false.
			Boolean result = ((Float) op.getValue()).floatValue() == 1.0F;
			return new CodedValue(result);
		}
	}

	private static class NegatedDoubleBooleanOps extends DoubleBooleanOps {
		public static NegatedDoubleBooleanOps INSTANCE = new NegatedDoubleBooleanOps();

		private NegatedDoubleBooleanOps() {
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			// Boolean on the left, Double on the right. The truncated double difference is
			// negated.
			int result = -super.compare(op2, op1);
			return result;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	private static class DoubleBooleanOps extends AbstractCastOps {
		public static DoubleBooleanOps INSTANCE = new DoubleBooleanOps();

		private DoubleBooleanOps() {
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			Double d1 = Double.valueOf(((Double) op1.getValue()).doubleValue());
			Double d2 = Double.valueOf(((Boolean) op2.getValue()) ? 1.0D : 0.0D);
			// Truncates toward zero like the float case, so only differences of magnitude 1 or
			// more are nonzero.
			return (int) (d1.doubleValue() - d2.doubleValue());
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// A boxed Double compared with a double literal is unboxed, so this test is numeric
			// and not a reference check.
			Boolean result = Double.valueOf(((Double) op.getValue()).doubleValue()) == 1.0D;
			return new CodedValue(result);
		}
	}

	/**
	 * String on the left, Integer on the right. The string is parsed by the inherited parseValue.
	 */
	private static class NegatedIntParsingOps extends IntParsingOps {
		public static NegatedIntParsingOps INSTANCE = new NegatedIntParsingOps();

		private NegatedIntParsingOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) throws Exception {
			return super.add(op2, op1);
		}

		@Override
		public Object subtract(Operator op1, Operator op2) throws Exception {
			// The mirrored call parses the string and subtracts it from the int, and the negation
			// restores string minus int. For "10" against 3: 3 - 10 = -7, which is returned as 7.
			int result = ((Integer) super.subtract(op2, op1)).intValue();
			return -result;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// Parses the string to an Integer, for example "42" becomes 42. A non-numeric string
			// raises "Parsing error", which convertTo rethrows unchecked.
			return new CodedValue(parseValue(op));
		}
	}

	private static class NegatedShortParseOps extends ShortParsingOps {
		public static NegatedShortParseOps INSTANCE = new NegatedShortParseOps();

		private NegatedShortParseOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) throws Exception {
			return super.add(op2, op1);
		}

		@Override
		public Object subtract(Operator op1, Operator op2) throws Exception {
			// The cast is to Integer because ShortParsingOps returns the int that short arithmetic
			// promotes to.
			int result = ((Integer) super.subtract(op2, op1)).intValue();
			return -result;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// The string becomes a Short, so "40000" fails as out of range.
			return new CodedValue(parseValue(op));
		}
	}

	private static class NegatedLongParsingOps extends LongParsingOps {
		public static NegatedLongParsingOps INSTANCE = new NegatedLongParsingOps();

		private NegatedLongParsingOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) throws Exception {
			return super.add(op2, op1);
		}

		@Override
		public Object subtract(Operator op1, Operator op2) throws Exception {
			// The mirrored subtraction parses the string as a long and yields a Long, which is
			// negated here.
			long result = ((Long) super.subtract(op2, op1)).longValue();
			return -result;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return new CodedValue(parseValue(op));
		}
	}

	private static class NegatedFloatParsingOps extends FloatParsingOps {
		public static NegatedFloatParsingOps INSTANCE = new NegatedFloatParsingOps();

		private NegatedFloatParsingOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) throws Exception {
			return super.add(op2, op1);
		}

		@Override
		public Object subtract(Operator op1, Operator op2) throws Exception {
			// The float difference is negated, and the inherited FloatOps compare then takes its
			// sign.
			float result = ((Float) super.subtract(op2, op1)).floatValue();
			return -result;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// The string is parsed by Float.parseFloat, so forms such as "1e3" are accepted.
			return new CodedValue(parseValue(op));
		}
	}

	private static class NegatedDoubleParsingOps extends DoubleParsingOps {
		public static NegatedDoubleParsingOps INSTANCE = new NegatedDoubleParsingOps();

		private NegatedDoubleParsingOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) throws Exception {
			return super.add(op2, op1);
		}

		@Override
		public Object subtract(Operator op1, Operator op2) throws Exception {
			// The mirrored call parses the string as a double, and the negation restores string
			// minus double.
			double result = ((Double) super.subtract(op2, op1)).doubleValue();
			return -result;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return new CodedValue(parseValue(op));
		}
	}

	private static class NegatedByteParsingOps extends ByteParsingOps {
		public static NegatedByteParsingOps INSTANCE = new NegatedByteParsingOps();

		private NegatedByteParsingOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) throws Exception {
			return super.add(op2, op1);
		}

		@Override
		public Object subtract(Operator op1, Operator op2) throws Exception {
			// The cast is to Integer because byte arithmetic promotes to int in ByteParsingOps.
			int result = ((Integer) super.subtract(op2, op1)).intValue();
			return -result;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// The string becomes a Byte, so anything outside -128..127 fails to parse.
			return new CodedValue(parseValue(op));
		}
	}

	/**
	 * Integer on the left, String on the right. The compare inherited from IntOps calls this
	 * class's subtract, so every comparison parses the string first.
	 */
	private static class IntParsingOps extends IntOps {
		public static IntParsingOps INSTANCE = new IntParsingOps();

		private IntParsingOps() {
		}

		protected Integer parseValue(Operator op1) throws Exception {
			try {
				// parseInt accepts only an optional sign and digits, so " 7" and "7.0" both fail.
				Integer second = Integer.parseInt(op1.getValue().toString());
				// Each successful parse is reported back to the string operand through
				// notifyChanged before it is used.
				op1.notifyChanged(second);
				return second;
			} catch (Exception e) {
				throw new Exception("Parsing error " + e.getMessage());
			}
		}

		@Override
		public Object add(Operator op1, Operator op2) throws Exception {
			int addend = ((Integer) op1.getValue()).intValue();
			// Parsing happens inside the arithmetic, so a bad string makes add throw. Integer 5
			// plus "7" gives 12.
			return addend + parseValue(op2).intValue();
		}

		@Override
		public Object subtract(Operator op1, Operator op2) throws Exception {
			int minuend = ((Integer) op1.getValue()).intValue();
			return minuend - parseValue(op2).intValue();
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// An Integer is returned unchanged for a STRING target, so it is not turned into text.
			return op;
		}
	}

	private static class ShortParsingOps extends ShortOps {
		public static ShortParsingOps INSTANCE = new ShortParsingOps();

		private ShortParsingOps() {
		}

		protected Short parseValue(Operator op1) throws Exception {
			try {
				// parseShort accepts only -32768..32767, so "40000" raises the parsing error.
				short second = Short.parseShort(op1.getValue().toString());
				op1.notifyChanged(Short.valueOf(second));
				return Short.valueOf(second);
			} catch (Exception e) {
				throw new Exception("Parsing error " + e.getMessage());
			}
		}

		@Override
		public Object add(Operator op1, Operator op2) throws Exception {
			short addend = ((Short) op1.getValue()).shortValue();
			// Short arithmetic promotes to int, so the sum is returned as an Integer, not a Short.
			return addend + parseValue(op2).shortValue();
		}

		@Override
		public Object subtract(Operator op1, Operator op2) throws Exception {
			short minuend = ((Short) op1.getValue()).shortValue();
			return minuend - parseValue(op2).shortValue();
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	private static class LongParsingOps extends LongOps {
		public static LongParsingOps INSTANCE = new LongParsingOps();

		private LongParsingOps() {
		}

		protected Long parseValue(Operator op1) throws Exception {
			try {
				// Long.parseLong takes a decimal integer only, with no fraction or exponent.
				Long second = Long.parseLong(op1.getValue().toString());
				op1.notifyChanged(second);
				return second;
			} catch (Exception e) {
				throw new Exception("Parsing error " + e.getMessage());
			}
		}

		@Override
		public Object add(Operator op1, Operator op2) throws Exception {
			long addend = ((Long) op1.getValue()).longValue();
			// Long arithmetic wraps past Long.MAX_VALUE.
			return addend + parseValue(op2).longValue();
		}

		@Override
		public Object subtract(Operator op1, Operator op2) throws Exception {
			long minuend = ((Long) op1.getValue()).longValue();
			return minuend - parseValue(op2).longValue();
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	private static class FloatParsingOps extends FloatOps {
		public static FloatParsingOps INSTANCE = new FloatParsingOps();

		private FloatParsingOps() {
		}

		protected Float parseValue(Operator op1) throws Exception {
			try {
				// parseFloat trims surrounding whitespace and accepts "NaN" and exponent forms.
				Float second = Float.parseFloat(op1.getValue().toString());
				op1.notifyChanged(second);
				return second;
			} catch (Exception e) {
				throw new Exception("Parsing error " + e.getMessage());
			}
		}

		@Override
		public Object add(Operator op1, Operator op2) throws Exception {
			float addend = ((Float) op1.getValue()).floatValue();
			// The result stays a Float.
			return addend + parseValue(op2).floatValue();
		}

		@Override
		public Object subtract(Operator op1, Operator op2) throws Exception {
			float minuend = ((Float) op1.getValue()).floatValue();
			return minuend - parseValue(op2).floatValue();
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	private static class DoubleParsingOps extends DoubleOps {
		public static DoubleParsingOps INSTANCE = new DoubleParsingOps();

		private DoubleParsingOps() {
		}

		protected Double parseValue(Operator op1) throws Exception {
			try {
				// Parsed with Double.parseDouble, which also trims whitespace.
				Double second = Double.parseDouble(op1.getValue().toString());
				op1.notifyChanged(second);
				return second;
			} catch (Exception e) {
				throw new Exception("Parsing error " + e.getMessage());
			}
		}

		@Override
		public Object add(Operator op1, Operator op2) throws Exception {
			double addend = ((Double) op1.getValue()).doubleValue();
			return addend + parseValue(op2).doubleValue();
		}

		@Override
		public Object subtract(Operator op1, Operator op2) throws Exception {
			double minuend = ((Double) op1.getValue()).doubleValue();
			return minuend - parseValue(op2).doubleValue();
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	private static class ByteParsingOps extends ByteOps {
		public static ByteParsingOps INSTANCE = new ByteParsingOps();

		private ByteParsingOps() {
		}

		protected Byte parseValue(Operator o) throws Exception {
			try {
				// parseByte accepts only -128..127, so "200" raises the parsing error.
				Byte second = Byte.parseByte(o.getValue().toString());
				o.notifyChanged(second);
				return second;
			} catch (Exception e) {
				throw new Exception("Parsing error " + e.getMessage());
			}
		}

		@Override
		public Object add(Operator op1, Operator op2) throws Exception {
			byte addend = ((Byte) op1.getValue()).byteValue();
			// Byte arithmetic promotes to int, so the sum comes back as an Integer.
			return addend + parseValue(op2).byteValue();
		}

		@Override
		public Object subtract(Operator op1, Operator op2) throws Exception {
			byte minuend = ((Byte) op1.getValue()).byteValue();
			return minuend - parseValue(op2).byteValue();
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	/**
	 * Short on the left, Byte on the right, reusing ByteShortOps with the operands swapped.
	 */
	private static class NegatedShortOps extends ByteShortOps {
		public static NegatedShortOps INSTANCE = new NegatedShortOps();

		private NegatedShortOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return super.add(op2, op1);
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			// For Short 300 against Byte 5, ByteShortOps gives 5 - 300 = -295, and the negation
			// yields 295. The inherited compare then returns 1.
			int result = ((Integer) super.subtract(op2, op1)).intValue();
			return -result;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	/**
	 * Integer on the left, Byte on the right. The negated ByteIntOps difference gives int minus
	 * byte.
	 */
	private static class NegatedIntOps extends ByteIntOps {
		public static NegatedIntOps INSTANCE = new NegatedIntOps();

		private NegatedIntOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return super.add(op2, op1);
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			int result = ((Integer) super.subtract(op2, op1)).intValue();
			return -result;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	/**
	 * Long on the left, Byte on the right. The result is a negated Long difference.
	 */
	private static class NegatedLongOps extends ByteLongOps {
		public static NegatedLongOps INSTANCE = new NegatedLongOps();

		private NegatedLongOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return super.add(op2, op1);
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			long result = ((Long) super.subtract(op2, op1)).longValue();
			return -result;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	/**
	 * Float on the left, Byte on the right. The sum and difference are Float.
	 */
	private static class NegatedFloatOps extends ByteFloatOps {
		public static NegatedFloatOps INSTANCE = new NegatedFloatOps();

		private NegatedFloatOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return super.add(op2, op1);
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			float result = ((Float) super.subtract(op2, op1)).floatValue();
			return -result;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	/**
	 * Double on the left, Byte on the right. The sum and difference are Double.
	 */
	private static class NegatedDoubleOps extends ByteDoubleOps {
		public static NegatedDoubleOps INSTANCE = new NegatedDoubleOps();

		private NegatedDoubleOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return super.add(op2, op1);
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			double result = ((Double) super.subtract(op2, op1)).doubleValue();
			return -result;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	/**
	 * Byte against Byte. Results are widened to Integer, so they cannot overflow.
	 */
	private static class ByteOps extends AbstractOperations {
		public static ByteOps INSTANCE = new ByteOps();

		private ByteOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) throws Exception {
			// Byte 100 plus Byte 100 gives Integer 200, which would not fit a byte.
			return Integer.valueOf(((Byte) op1.getValue()).byteValue() + ((Byte) op2
					.getValue()).byteValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) throws Exception {
			// Both operands promote to int, so the difference lies in -255..255.
			return Integer.valueOf(((Byte) op1.getValue()).shortValue() - ((Byte) op2
					.getValue()).byteValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) throws Exception {
			Integer dif = (Integer) subtract(op1, op2);
			// The difference is collapsed to -1, 0 or 1.
			return dif.intValue() == 0 ? 0 : dif.intValue() > 0 ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	/**
	 * Short against Short. Results are Integer, and the difference lies in -65535..65535.
	 */
	private static class ShortOps extends AbstractOperations {
		public static ShortOps INSTANCE = new ShortOps();

		private ShortOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) throws Exception {
			return Integer.valueOf(((Short) op1.getValue()).shortValue() + ((Short) op2
					.getValue()).shortValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) throws Exception {
			return Integer.valueOf(((Short) op1.getValue()).shortValue() - ((Short) op2
					.getValue()).shortValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) throws Exception {
			Integer dif = (Integer) subtract(op1, op2);
			return dif.intValue() == 0 ? 0 : dif.intValue() > 0 ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	/**
	 * Integer against Integer, with Integer results.
	 */
	private static class IntOps extends AbstractOperations {
		public static IntOps INSTANCE = new IntOps();

		private IntOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) throws Exception {
			return Integer.valueOf(((Integer) op1.getValue()).intValue()
					+ ((Integer) op2.getValue()).intValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) throws Exception {
			// The difference is plain int arithmetic, which wraps if it leaves int range, and
			// compare then takes the sign of the wrapped value.
			return Integer.valueOf(((Integer) op1.getValue()).intValue()
					- ((Integer) op2.getValue()).intValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) throws Exception {
			Integer dif = (Integer) subtract(op1, op2);
			return dif.intValue() == 0 ? 0 : dif.intValue() > 0 ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	/**
	 * Long against Long, with Long results.
	 */
	private static class LongOps extends AbstractOperations {
		public static LongOps INSTANCE = new LongOps();

		private LongOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) throws Exception {
			return Long.valueOf(((Long) op1.getValue()).longValue()
					+ ((Long) op2.getValue()).longValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) throws Exception {
			// The difference is plain long arithmetic and wraps past the long range.
			return Long.valueOf(((Long) op1.getValue()).longValue()
					- ((Long) op2.getValue()).longValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) throws Exception {
			Long dif = (Long) subtract(op1, op2);
			return dif.longValue() == 0 ? 0 : dif.longValue() > 0 ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	/**
	 * Float against Float, with Float results.
	 */
	private static class FloatOps extends AbstractOperations {
		public static FloatOps INSTANCE = new FloatOps();

		private FloatOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) throws Exception {
			return Float.valueOf(((Float) op1.getValue()).floatValue()
					+ ((Float) op2.getValue()).floatValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) throws Exception {
			return Float.valueOf(((Float) op1.getValue()).floatValue()
					- ((Float) op2.getValue()).floatValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) throws Exception {
			Float dif = (Float) subtract(op1, op2);
			// A NaN difference fails both tests and returns -1, while -0.0F equals 0.0F and
			// returns 0.
			return dif.floatValue() == 0.0F ? 0 : dif.floatValue() > 0.0F ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	/**
	 * Double against Double, with Double results.
	 */
	private static class DoubleOps extends AbstractOperations {
		public static DoubleOps INSTANCE = new DoubleOps();

		private DoubleOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) throws Exception {
			return Double.valueOf(((Double) op1.getValue()).doubleValue()
					+ ((Double) op2.getValue()).doubleValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) throws Exception {
			return Double.valueOf(((Double) op1.getValue()).doubleValue()
					- ((Double) op2.getValue()).doubleValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) throws Exception {
			Double dif = (Double) subtract(op1, op2);
			// As with floats, a NaN difference returns -1.
			return dif.doubleValue() == 0.0D ? 0 : dif.doubleValue() > 0.0D ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	/**
	 * String against String. subtract is inherited from ObjectOps and is case-sensitive, while
	 * compare ignores case.
	 */
	private static class StringOps extends ObjectOps {
		public static StringOps INSTANCE = new StringOps();

		private StringOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			// Plain concatenation, so "ab" plus "cd" gives "abcd".
			return ((String) op1.getValue()) + ((String) op2.getValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			// Case is ignored, so "Abc" against "abc" returns 0.
			return StringUtils.compareIgnoreCase((String) op1.getValue(),
					(String) op2.getValue());
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			String first = String.valueOf(op.getValue());
			// Lowercases with the default locale.
			return new CodedValue(first.toLowerCase());
		}
	}

	/**
	 * Date on the left, String on the right. add and subtract are inherited from ObjectOps.
	 */
	private static class DateOps extends DateParsingOps {
		public static DateOps INSTANCE = new DateOps();

		private DateOps() {
		}

		@Override
		public int compare(Operator op1, Operator op2) throws Exception {
			Date first = ((Date) op1.getValue());
			// The string is parsed using the Date operand's kind, so the format is chosen by the
			// date side.
			Date second = parseDate(op2, op1.getKind());
			// The parsed Date is reported back to the string operand.
			op2.notifyChanged(second);
			return first.compareTo(second);
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// A Date is returned unchanged for a STRING target.
			return (op);
		}
	}

	/**
	 * String on the left, Date on the right. Only compare and convert parse, and the inherited
	 * subtract throws because String and Date are unrelated classes.
	 */
	private static class DateParsingOps extends ObjectOps {

		public static DateParsingOps INSTANCE = new DateParsingOps();

		private DateParsingOps() {
		}

		protected Date parseDate(Operator operand,
				int k) throws FunctionException {
			// The format's parse result must be a Context3 for the cast, and the Date it holds is
			// returned.
			String value = String.valueOf(operand.getValue());
			// kind 92 is parsed as a time, anything else as a timestamp
			Context3 context = (Context3) DriverConfig.getFormat(true).parse(
					value, k == 92 ? 92 : 93, 0);
			return context.getDate();
		}

		@Override
		public int compare(Operator op1, Operator op2) throws Exception {
			// The string is parsed using the Date operand's kind and reported back to the string
			// operand.
			Date first = parseDate(op1, op2.getKind());
			Date second = (Date) op2.getValue();
			op1.notifyChanged(first);
			return first.compareTo(second);
		}

		@Override
		public Operator convert(Operator op1, int kind) throws Exception {
			// kind here is the len argument of convertTo, which selects how the string is parsed.
			return new CodedValue(parseDate(op1, kind));
		}
	}

	/**
	 * Fallback for any cell without a type-specific handler, including the whole NULL-tag row and
	 * column and Date against Date.
	 */
	private static class ObjectOps extends AbstractOperations {
		public static ObjectOps INSTANCE = new ObjectOps();

		private ObjectOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			// Cells using this handler add to a null value, which the static add wraps in a
			// CodedValue.
			return null;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object subtract(Operator op1, Operator op2) throws Exception {
			Object o1 = op1.getValue();
			Object o2 = op2.getValue();
			// The two classes must be the same or one must be a subclass of the other, otherwise
			// this throws. Date against java.sql.Timestamp passes, while Integer against String
			// does not.
			if (!o1.getClass().isAssignableFrom(o2.getClass()))
				if (!o2.getClass().isAssignableFrom(o1.getClass()))
					throw new Exception("Impossible to cast type of " + o1.getClass().toString() + " to "
							+ o2.getClass().toString() + " for value '" + o1.toString() + "'");
			if ((o1 instanceof Comparable) && (o2 instanceof Comparable)) {
				// Comparable values use their own compareTo, so Boolean orders false before true
				// and Dates order in time.
				return Integer.valueOf(((Comparable) o1).compareTo(o2));
			}
			// Non-Comparable values are ordered by raw hash-code difference.
			return Integer.valueOf(o1.hashCode() - o2.hashCode());
		}

		@Override
		public int compare(Operator op1, Operator op2) throws Exception {
			Integer dif = (Integer) subtract(op1, op2);
			// The raw difference is returned unclamped, so callers test only the sign.
			return dif.intValue();
		}

		@Override
		public Operator convert(Operator op1, int kind) throws Exception {
			return op1;
		}
	}

	/**
	 * Float on the left, Integer on the right. Mixed numeric handlers convert to the target's type
	 * when it is wider and return the operand unchanged otherwise, as here.
	 */
	private static class FloatIntOps extends AbstractOperations {
		public static FloatIntOps INSTANCE = new FloatIntOps();

		private FloatIntOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			// Converting the int to float rounds values above 2^24, so 16777217 enters as
			// 16777216.0.
			return Float.valueOf(((Float) op1.getValue()).floatValue()
					+ ((Integer) op2.getValue()).floatValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return Float.valueOf(((Float) op1.getValue()).floatValue()
					- ((Integer) op2.getValue()).floatValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			Float dif = (Float) subtract(op1, op2);
			return dif.floatValue() == 0.0F ? 0 : dif.floatValue() > 0.0F ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	/**
	 * Float on the left, Short on the right. Every short is exact as a float.
	 */
	private static class FloatShortOps extends AbstractOperations {
		public static FloatShortOps INSTANCE = new FloatShortOps();

		private FloatShortOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return Float.valueOf(((Float) op1.getValue()).floatValue()
					+ ((Short) op2.getValue()).floatValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return Float.valueOf(((Float) op1.getValue()).floatValue()
					- ((Short) op2.getValue()).floatValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			Float dif = (Float) subtract(op1, op2);
			return dif.floatValue() == 0.0F ? 0 : dif.floatValue() > 0.0F ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	/**
	 * Short on the left, Float on the right, with Float results.
	 */
	private static class ShortFloatOps extends AbstractOperations {
		public static ShortFloatOps INSTANCE = new ShortFloatOps();

		private ShortFloatOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return Float.valueOf(((Short) op1.getValue()).floatValue()
					+ ((Float) op2.getValue()).floatValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return Float.valueOf(((Short) op1.getValue()).floatValue()
					- ((Float) op2.getValue()).floatValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			Float dif = (Float) subtract(op1, op2);
			return dif.floatValue() == 0.0F ? 0 : dif.floatValue() > 0.0F ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// Widens to Float for a FLOAT target, which is exact for every short.
			return new CodedValue(Float.valueOf(((Short) op.getValue()).floatValue()));
		}
	}

	/**
	 * Integer on the left, Float on the right. The int is rounded to float before the arithmetic.
	 */
	private static class IntFloatOps extends AbstractOperations {
		public static IntFloatOps INSTANCE = new IntFloatOps();

		private IntFloatOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return Float.valueOf(((Integer) op1.getValue()).floatValue()
					+ ((Float) op2.getValue()).floatValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return Float.valueOf(((Integer) op1.getValue()).floatValue()
					- ((Float) op2.getValue()).floatValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			Float dif = (Float) subtract(op1, op2);
			return dif.floatValue() == 0.0F ? 0 : dif.floatValue() > 0.0F ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// Widens to Float, rounding ints larger in magnitude than 2^24.
			return new CodedValue(Float.valueOf(((Integer) op.getValue()).floatValue()));
		}
	}

	/**
	 * Long on the left, Float on the right. The long is rounded to float, so nearby large longs
	 * can compare equal.
	 */
	private static class LongFloatOps extends AbstractOperations {
		public static LongFloatOps INSTANCE = new LongFloatOps();

		private LongFloatOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return Float.valueOf(((Long) op1.getValue()).floatValue()
					+ ((Float) op2.getValue()).floatValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return Float.valueOf(((Long) op1.getValue()).floatValue()
					- ((Float) op2.getValue()).floatValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			final Float dif = (Float) subtract(op1, op2);
			if (dif.floatValue() == 0.0F)
				return 0;
			return (dif.floatValue() > 0.0F) ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return new CodedValue(Float.valueOf(((Long) op.getValue()).floatValue()));
		}
	}

	/**
	 * Long on the left, Double on the right. Longs beyond 2^53 lose low bits when widened.
	 */
	private static class LongDoubleOps extends AbstractOperations {
		public static LongDoubleOps INSTANCE = new LongDoubleOps();

		private LongDoubleOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return Double.valueOf(((Long) op1.getValue()).doubleValue()
					+ ((Double) op2.getValue()).doubleValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return Double.valueOf(((Long) op1.getValue()).doubleValue()
					- ((Double) op2.getValue()).doubleValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			final Double dif = (Double) subtract(op1, op2);
			if (dif.doubleValue() == 0.0D)
				return 0;
			return (dif.doubleValue() > 0.0D) ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// Widens to Double, which is exact only up to 2^53 in magnitude.
			return new CodedValue(Double.valueOf(((Long) op.getValue()).doubleValue()));
		}
	}

	/**
	 * Double on the left, Short on the right. A SHORT target leaves the double unchanged.
	 */
	private static class DoubleShortOps extends AbstractOperations {
		public static DoubleShortOps INSTANCE = new DoubleShortOps();

		private DoubleShortOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return Double.valueOf(((Double) op1.getValue()).doubleValue()
					+ ((Short) op2.getValue()).doubleValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return Double.valueOf(((Double) op1.getValue()).doubleValue()
					- ((Short) op2.getValue()).doubleValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			final Double dif = (Double) subtract(op1, op2);
			if (dif.doubleValue() == 0.0D)
				return 0;
			return (dif.doubleValue() > 0.0D) ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	/**
	 * Byte on the left, Double on the right, with Double results.
	 */
	private static class ByteDoubleOps extends AbstractOperations {
		public static ByteDoubleOps INSTANCE = new ByteDoubleOps();

		private ByteDoubleOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return Double.valueOf(((Byte) op1.getValue()).doubleValue()
					+ ((Double) op2.getValue()).doubleValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return Double.valueOf(((Byte) op1.getValue()).doubleValue()
					- ((Double) op2.getValue()).doubleValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			final Double dif = (Double) subtract(op1, op2);
			if (dif.doubleValue() == 0.0D)
				return 0;
			return (dif.doubleValue() > 0.0D) ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return new CodedValue(Double.valueOf(((Byte) op.getValue()).doubleValue()));
		}
	}

	/**
	 * Long on the left, Short on the right, with Long results.
	 */
	private static class LongShortOps extends AbstractOperations {
		public static LongShortOps INSTANCE = new LongShortOps();

		private LongShortOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return Long.valueOf(((Long) op1.getValue()).longValue()
					+ ((Short) op2.getValue()).longValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return Long.valueOf(((Long) op1.getValue()).longValue()
					- ((Short) op2.getValue()).longValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			final Long dif = (Long) subtract(op1, op2);
			if (dif.longValue() == 0L)
				return 0;
			return (dif.longValue() > 0L) ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	/**
	 * Short on the left, Long on the right. The short widens to Long for a LONG target.
	 */
	private static class ShortLongOps extends AbstractOperations {
		public static ShortLongOps INSTANCE = new ShortLongOps();

		private ShortLongOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return Long.valueOf(((Short) op1.getValue()).longValue()
					+ ((Long) op2.getValue()).longValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return Long.valueOf(((Short) op1.getValue()).longValue()
					- ((Long) op2.getValue()).longValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			final Long dif = (Long) subtract(op1, op2);
			if (dif.longValue() == 0L)
				return 0;
			return (dif.longValue() > 0L) ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return new CodedValue(Long.valueOf(((Short) op.getValue()).longValue()));
		}
	}

	/**
	 * Integer on the left, Short on the right. The results are Long even though both operands fit
	 * an int, so the static add returns a Long here.
	 */
	private static class IntShortOps extends AbstractOperations {
		public static IntShortOps INSTANCE = new IntShortOps();

		private IntShortOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return Long.valueOf(((Integer) op1.getValue()).longValue()
					+ ((Short) op2.getValue()).longValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return Long.valueOf(((Integer) op1.getValue()).longValue()
					- ((Short) op2.getValue()).longValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			final Long dif = (Long) subtract(op1, op2);
			if (dif.longValue() == 0L)
				return 0;
			return (dif.longValue() > 0L) ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	/**
	 * Integer results: Short 2 plus Integer 3 gives Integer 5.
	 */
	private static class ShortIntOps extends AbstractOperations {
		public static ShortIntOps INSTANCE = new ShortIntOps();

		private ShortIntOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return Integer.valueOf(((Short) op1.getValue()).intValue()
					+ ((Integer) op2.getValue()).intValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return Integer.valueOf(((Short) op1.getValue()).intValue()
					- ((Integer) op2.getValue()).intValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			final Integer dif = (Integer) subtract(op1, op2);
			if (dif.intValue() == 0)
				return 0;
			return (dif.intValue() > 0) ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return new CodedValue(Integer.valueOf(((Short) op.getValue()).intValue()));
		}
	}

	/**
	 * Long on the left, Integer on the right. An INT target leaves the long unchanged.
	 */
	private static class LongIntOps extends AbstractOperations {
		public static LongIntOps INSTANCE = new LongIntOps();

		private LongIntOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return Long.valueOf(((Long) op1.getValue()).longValue()
					+ ((Integer) op2.getValue()).longValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return Long.valueOf(((Long) op1.getValue()).longValue()
					- ((Integer) op2.getValue()).longValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			final Long dif = (Long) subtract(op1, op2);
			if (dif.longValue() == 0L)
				return 0;
			return (dif.longValue() > 0L) ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	/**
	 * Integer on the left, Long on the right. The int widens to Long for a LONG target.
	 */
	private static class IntLongOps extends AbstractOperations {
		public static IntLongOps INSTANCE = new IntLongOps();

		private IntLongOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return Long.valueOf(((Integer) op1.getValue()).longValue()
					+ ((Long) op2.getValue()).longValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return Long.valueOf(((Integer) op1.getValue()).longValue()
					- ((Long) op2.getValue()).longValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			final Long dif = (Long) subtract(op1, op2);
			if (dif.longValue() == 0L)
				return 0;
			return (dif.longValue() > 0L) ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return new CodedValue(Long.valueOf(((Integer) op.getValue()).longValue()));
		}
	}

	/**
	 * Float on the left, Long on the right. The long is rounded to float before the arithmetic.
	 */
	private static class FloatLongOps extends AbstractOperations {
		public static FloatLongOps INSTANCE = new FloatLongOps();

		private FloatLongOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return Float.valueOf(((Float) op1.getValue()).floatValue()
					+ ((Long) op2.getValue()).floatValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return Float.valueOf(((Float) op1.getValue()).floatValue()
					- ((Long) op2.getValue()).floatValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			final Float dif = (Float) subtract(op1, op2);
			if (dif.floatValue() == 0.0F)
				return 0;
			return (dif.floatValue() > 0.0F) ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	/**
	 * Double on the left, Long on the right. The long is widened to double.
	 */
	private static class DoubleLongOps extends AbstractOperations {
		public static DoubleLongOps INSTANCE = new DoubleLongOps();

		private DoubleLongOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return Double.valueOf(((Double) op1.getValue()).doubleValue()
					+ ((Long) op2.getValue()).doubleValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return Double.valueOf(((Double) op1.getValue()).doubleValue()
					- ((Long) op2.getValue()).doubleValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			final Double dif = (Double) subtract(op1, op2);
			if (dif.doubleValue() == 0.0D)
				return 0;
			return (dif.doubleValue() > 0.0D) ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	/**
	 * The float widens exactly to double, so 0.1F against 0.1 compares as 0.10000000149... against
	 * 0.1 and returns 1.
	 */
	private static class FloatDoubleOps extends AbstractOperations {
		public static FloatDoubleOps INSTANCE = new FloatDoubleOps();

		private FloatDoubleOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return Double.valueOf(((Float) op1.getValue()).doubleValue()
					+ ((Double) op2.getValue()).doubleValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return Double.valueOf(((Float) op1.getValue()).doubleValue()
					- ((Double) op2.getValue()).doubleValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			final Double dif = (Double) subtract(op1, op2);
			if (dif.doubleValue() == 0.0D)
				return 0;
			return (dif.doubleValue() > 0.0D) ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			// Widens the Float to Double for a DOUBLE target.
			return new CodedValue(Double.valueOf(((Float) op.getValue()).doubleValue()));
		}
	}

	/**
	 * Double on the left, Float on the right. A FLOAT target leaves the double unchanged.
	 */
	private static class DoubleFloatOps extends AbstractOperations {
		public static DoubleFloatOps INSTANCE = new DoubleFloatOps();

		private DoubleFloatOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return Double.valueOf(((Double) op1.getValue()).doubleValue()
					+ ((Float) op2.getValue()).doubleValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return Double.valueOf(((Double) op1.getValue()).doubleValue()
					- ((Float) op2.getValue()).doubleValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			final Double dif = (Double) subtract(op1, op2);
			if (dif.doubleValue() == 0.0D)
				return 0;
			return (dif.doubleValue() > 0.0D) ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	/**
	 * Double on the left, Integer on the right. Every int is exact as a double.
	 */
	private static class DoubleIntOps extends AbstractOperations {
		public static DoubleIntOps INSTANCE = new DoubleIntOps();

		private DoubleIntOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return Double.valueOf(((Double) op1.getValue()).doubleValue()
					+ ((Integer) op2.getValue()).doubleValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return Double.valueOf(((Double) op1.getValue()).doubleValue()
					- ((Integer) op2.getValue()).doubleValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			final Double dif = (Double) subtract(op1, op2);
			if (dif.doubleValue() == 0.0D)
				return 0;
			return (dif.doubleValue() > 0.0D) ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return op;
		}
	}

	/**
	 * Integer on the left, Double on the right. The int widens to Double for a DOUBLE target.
	 */
	private static class IntDoubleOps extends AbstractOperations {
		public static IntDoubleOps INSTANCE = new IntDoubleOps();

		private IntDoubleOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return Double.valueOf(((Integer) op1.getValue()).doubleValue()
					+ ((Double) op2.getValue()).doubleValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return Double.valueOf(((Integer) op1.getValue()).doubleValue()
					- ((Double) op2.getValue()).doubleValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			final Double dif = (Double) subtract(op1, op2);
			if (dif.doubleValue() == 0.0D)
				return 0;
			return (dif.doubleValue() > 0.0D) ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return new CodedValue(Double.valueOf(((Integer) op.getValue()).doubleValue()));
		}
	}

	/**
	 * Short on the left, Double on the right, with Double results.
	 */
	private static class ShortDoubleOps extends AbstractOperations {
		public static ShortDoubleOps INSTANCE = new ShortDoubleOps();

		private ShortDoubleOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return Double.valueOf(((Short) op1.getValue()).doubleValue()
					+ ((Double) op2.getValue()).doubleValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return Double.valueOf(((Short) op1.getValue()).doubleValue()
					- ((Double) op2.getValue()).doubleValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			final Double dif = (Double) subtract(op1, op2);
			if (dif.doubleValue() == 0.0D)
				return 0;
			return (dif.doubleValue() > 0.0D) ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return new CodedValue(Double.valueOf(((Short) op.getValue()).doubleValue()));
		}
	}

	/**
	 * Byte on the left, Float on the right, with Float results.
	 */
	private static class ByteFloatOps extends AbstractOperations {
		public static ByteFloatOps INSTANCE = new ByteFloatOps();

		private ByteFloatOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return Float.valueOf(((Byte) op1.getValue()).floatValue()
					+ ((Float) op2.getValue()).floatValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return Float.valueOf(((Byte) op1.getValue()).floatValue()
					- ((Float) op2.getValue()).floatValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			final Float dif = (Float) subtract(op1, op2);
			if (dif.floatValue() == 0.0F)
				return 0;
			return (dif.floatValue() > 0.0F) ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return new CodedValue(Float.valueOf(((Byte) op.getValue()).floatValue()));
		}
	}

	/**
	 * Byte on the left, Long on the right, with Long results.
	 */
	private static class ByteLongOps extends AbstractOperations {
		public static ByteLongOps INSTANCE = new ByteLongOps();

		private ByteLongOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return Long.valueOf(((Byte) op1.getValue()).longValue()
					+ ((Long) op2.getValue()).longValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return Long.valueOf(((Byte) op1.getValue()).longValue()
					- ((Long) op2.getValue()).longValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			final Long dif = (Long) subtract(op1, op2);
			if (dif.longValue() == 0L)
				return 0;
			return (dif.longValue() > 0L) ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return new CodedValue(Long.valueOf(((Byte) op.getValue()).longValue()));
		}
	}

	/**
	 * Byte on the left, Integer on the right, with Integer results.
	 */
	private static class ByteIntOps extends AbstractOperations {
		public static ByteIntOps INSTANCE = new ByteIntOps();

		private ByteIntOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			return Integer.valueOf(((Byte) op1.getValue()).intValue()
					+ ((Integer) op2.getValue()).intValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return Integer.valueOf(((Byte) op1.getValue()).intValue()
					- ((Integer) op2.getValue()).intValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			final Integer dif = (Integer) subtract(op1, op2);
			if (dif.intValue() == 0)
				return 0;
			return (dif.intValue() > 0) ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return new CodedValue(Integer.valueOf(((Byte) op.getValue()).intValue()));
		}
	}

	private static class ByteShortOps extends AbstractOperations {
		public static ByteShortOps INSTANCE = new ByteShortOps();

		private ByteShortOps() {
		}

		@Override
		public Object add(Operator op1, Operator op2) {
			// Both operands are read as short and then promoted to int, so the result is an
			// Integer.
			return Integer.valueOf(((Byte) op1.getValue()).shortValue()
					+ ((Short) op2.getValue()).shortValue());
		}

		@Override
		public Object subtract(Operator op1, Operator op2) {
			return Integer.valueOf(((Byte) op1.getValue()).shortValue()
					- ((Short) op2.getValue()).shortValue());
		}

		@Override
		public int compare(Operator op1, Operator op2) {
			final Integer dif = (Integer) subtract(op1, op2);
			if (dif.intValue() == 0)
				return 0;
			return (dif.intValue() > 0) ? 1 : -1;
		}

		@Override
		public Operator convert(Operator op, int kind) throws Exception {
			return new CodedValue(Short.valueOf(((Byte) op.getValue()).shortValue()));
		}
	}

	public static Operator add(Operator operator1, Operator operator2) throws Exception {
		// Both arguments must be non-null references; only null values are handled, and they yield
		// a fresh CodedValue(null) instead of an error. Otherwise the handler's boxed result is
		// wrapped in a new CodedValue, so the result type follows the handler. Byte 100 plus Byte
		// 100 gives Integer 200, Integer 1 plus Short 2 gives Long 3, and ObjectOps cells give a
		// null value. Handler exceptions propagate as thrown.
		return operator1.isNull() || operator2.isNull() ? new CodedValue(null)
				: new CodedValue(OPERATIONS[operator1.getTypeIndex()][operator2.getTypeIndex()]
						.add(operator1, operator2));
	}

	public static Operator subtract(Operator operator1, Operator operator2) throws Exception {
		// Follows the same null and dispatch rules as add. Integer 5 minus "2" parses the string
		// and gives Integer 3, while a Boolean operand in a numeric cell throws the cast error.
		return operator1.isNull() || operator2.isNull() ? new CodedValue(null)
				: new CodedValue(OPERATIONS[operator1.getTypeIndex()][operator2.getTypeIndex()].subtract(operator1,
						operator2));
	}

	/**
	 * Each call returns the same shared instance rather than a new one. NUMERIC and DECIMAL share
	 * the zero BigDecimal, and DATE, TIME and TIMESTAMP share one date. Any other code, CHAR for
	 * example, returns the null-valued default.
	 */
	public static Operator fromSqlType(int sqlType) {
		switch (sqlType) {
		case Types.TINYINT:
			return DefaultValues.ZERO_BYTE;
		case Types.BIGINT:
			return DefaultValues.ZERO_LONG;
		case Types.NUMERIC:
		case Types.DECIMAL:
			return DefaultValues.ZERO_DECIMAL;
		case Types.INTEGER:
			return DefaultValues.ZERO_INT;
		case Types.SMALLINT:
			return DefaultValues.ZERO_SHORT;
		case Types.FLOAT:
			return DefaultValues.ZERO_FLOAT;
		case Types.DOUBLE:
			return DefaultValues.ZERO_DOUBLE;
		case Types.VARCHAR:
			return DefaultValues.EMPTY_STRING;
		case Types.BOOLEAN:
			return DefaultValues.TRUE_VALUE;
		case Types.DATE:
			return DefaultValues.NOW_DATE;
		case Types.TIME:
			return DefaultValues.NOW_DATE;
		case Types.TIMESTAMP:
			return DefaultValues.NOW_DATE;
		default:
			return DefaultValues.NULL_VALUE;
		}
	}

	/**
	 * Its constants are created once, when the class is first used, so NOW_DATE holds the moment
	 * of that first use and not the time of each later call.
	 */
	private static class DefaultValues {
		public static final Operator ZERO_BYTE = new CodedValue(Byte.valueOf((byte) 0));
		public static final Operator ZERO_SHORT = new CodedValue(Short.valueOf((short) 0));
		public static final Operator ZERO_INT = new CodedValue(Integer.valueOf(0));
		public static final Operator ZERO_LONG = new CodedValue(Long.valueOf(0L));
		public static final Operator ZERO_FLOAT = new CodedValue(Float.valueOf(0.0F));
		public static final Operator ZERO_DOUBLE = new CodedValue(Double.valueOf(0.0D));
		public static final Operator EMPTY_STRING = new CodedValue("");
		public static final Operator TRUE_VALUE = new CodedValue(Boolean.valueOf(true));
		public static final Operator NOW_DATE = new CodedValue(Calendar.getInstance().getTime());
		public static final Operator ZERO_DECIMAL = new CodedValue(BigDecimal.valueOf(0L));
		public static final Operator NULL_VALUE = new CodedValue(null);
	}

	public static Operator divide(Operator valueObj, long counter) {
		// A null operand, a null value or a zero count all give the shared null default, so
		// division by zero never reaches the arithmetic.
		if ((valueObj == null) || (valueObj.isNull()) || (counter == 0L))
			return DefaultValues.NULL_VALUE;
		Object value = valueObj.getValue();
		// Primitive numeric types divide as double and always return a Double. Integer 7 divided
		// by a count of 2 gives 3.5.
		if (Float.class.isAssignableFrom(value.getClass()))
			return new CodedValue(Double.valueOf((double) ((Float) value).floatValue() / counter));
		if (Double.class.isAssignableFrom(value.getClass()))
			return new CodedValue(Double.valueOf(((Double) value).doubleValue() / counter));
		if (Short.class.isAssignableFrom(value.getClass()))
			return new CodedValue(Double.valueOf((double) ((Short) value).shortValue() / counter));
		if (Integer.class.isAssignableFrom(value.getClass()))
			return new CodedValue(Double.valueOf((double) ((Integer) value).intValue() / counter));
		if (Long.class.isAssignableFrom(value.getClass()))
			return new CodedValue(Double.valueOf((double) ((Long) value).longValue() / counter));
		if (Byte.class.isAssignableFrom(value.getClass()))
			return new CodedValue(Double.valueOf((double) ((Byte) value).byteValue() / counter));
		if (BigDecimal.class.isAssignableFrom(value.getClass())) {
			// In this overload the second argument selects the rounding mode and the result keeps
			// the dividend's scale. 7.00 divided by 4 gives 1.75, while a scale-0 BigDecimal 7
			// divided by 4 is rounded to a whole number.
			BigDecimal result = ((BigDecimal) value).divide(new BigDecimal(counter), 5);
			return new CodedValue(result);
		}
		// String, Boolean, Date and unrecognised values all yield the null default.
		return DefaultValues.NULL_VALUE;
	}

	public static Operator convertTo(Operator operator, int kind, int len) {
		try {
			// kind is a target type ordinal that picks the column, and len reaches convert as its
			// kind parameter, where only date parsing reads it. Integer 5 with kind 5 goes to
			// IntDoubleOps and gives Double 5.0, and "42" with kind 2 goes to NegatedIntParsingOps
			// and gives Integer 42. A null operand or null value is returned as is.
			return operator == null || operator.isNull() ? operator
					: OPERATIONS[operator.getTypeIndex()][kind].convert(operator, len);
		} catch (Exception e) {
			// Failures, including a kind outside 0..10 indexing past the table, are rethrown
			// unchecked with the value's class.
			throw new RuntimeException("Cannot convert value of type "
					+ operator.getValue().getClass().toString() + " [" + e.getMessage() + "]", e);
		}
	}

	/**
	 * The boxed number classes, Boolean and String are final, so those checks match only the exact
	 * class, while Date and BigDecimal also accept subclasses, so a java.sql.Timestamp is tagged
	 * DATE. Any other class, such as BigInteger or Character, falls through to NULL although the
	 * value is not null. isNull then stays false and its comparisons land in the ObjectOps row.
	 */
	private static TypeTag typeTagOf(Object value) {
		if (value == null)
			return TypeTag.NULL;
		if (Long.class.isAssignableFrom(value.getClass()))
			return TypeTag.LONG;
		if (Integer.class.isAssignableFrom(value.getClass()))
			return TypeTag.INT;
		if (Double.class.isAssignableFrom(value.getClass()))
			return TypeTag.DOUBLE;
		if (Float.class.isAssignableFrom(value.getClass()))
			return TypeTag.FLOAT;
		if (Boolean.class.isAssignableFrom(value.getClass()))
			return TypeTag.BOOLEAN;
		if (String.class.isAssignableFrom(value.getClass()))
			return TypeTag.STRING;
		if (Date.class.isAssignableFrom(value.getClass()))
			return TypeTag.DATE;
		if (Short.class.isAssignableFrom(value.getClass()))
			return TypeTag.SHORT;
		if (Byte.class.isAssignableFrom(value.getClass()))
			return TypeTag.BYTE;
		if (BigDecimal.class.isAssignableFrom(value.getClass()))
			return TypeTag.BIG_DECIMAL;
		return TypeTag.NULL;
	}

}
