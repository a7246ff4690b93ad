/*
 * Evaluates one comparison between a left and a right value for the given operator. Each
 * comparison first picks a kind from the runtime types of both operands. Both sides are then
 * converted through the shared ValueConverter to long, double, date ticks or text and compared. IN
 * and NOT_IN build on equal instead, and IS and IS_NOT on boolean conversion.
 */
package GardeZa;

public class ConditionEvaluator {

    private static final int KIND_LONG = 0;
    private static final int KIND_DOUBLE = 1;
    private static final int KIND_NODE = 2;
    private static final int KIND_BOOLEAN = 3;
    private static final int KIND_STRING = 4;

    /**
     * Static, so one converter is shared by every instance and every call.
     */
    private static ValueConverter converter = new ValueConverter();

    /**
     * Negated operators invert the positive test, so NOT_EQUAL with a null right value is true
     * because equal returns false for it. An operator not listed returns false.
     */
    public boolean evaluate(Object lhs, Object value, CompareOperator operator)
        throws Exception {
        switch (operator) {
            case EQUAL :
                return equal(lhs, value);
            case NOT_EQUAL :
                return !equal(lhs, value);
            case BIGGER :
                return greaterThan(lhs, value, false);
            case BIGGER_EQUAL :
                return greaterThan(lhs, value, true);
            case SMALLER :
                return lessThan(lhs, value, false);
            case SMALLER_EQUAL :
                return lessThan(lhs, value, true);
            case IN :
                return inList(lhs, value);
            case NOT_IN :
                return !inList(lhs, value);
            case CONTAINS :
                return contains2(lhs, value);
            case LIKE :
                return like(lhs, value);
            case IS :
                return isMatch(lhs, value);
            case IS_NOT :
                return !isMatch(lhs, value);
            default :
                return false;
        }
    }

    /**
     * The checks are ordered: a Boolean on either side wins, then a CalendarDate, then a Double or
     * Float, then an integer type, otherwise text. Booleans and integer types return KIND_NODE
     * (compared as longs), dates KIND_STRING (ticks), floating types KIND_BOOLEAN (doubles), and
     * anything else KIND_DOUBLE (text). Example: Integer 3 against Double 3.0 gives KIND_BOOLEAN,
     * so both become 3.0 and are equal; "5" against Integer 5 gives KIND_NODE, and both go through
     * toLong.
     */
    private static int comparisonKind(Object lhs, Object rhs) {
        if (isBoolean(lhs) || isBoolean(rhs)) {
            return KIND_NODE;
        }
        if (isNode(lhs) || isNode(rhs)) {
            return KIND_STRING;
        }
        if (isFloat(lhs) || isFloat(rhs)) {
            return KIND_BOOLEAN;
        }
        if (isInteger(lhs) || isInteger(rhs)) {
            return KIND_NODE;
        }
        return KIND_DOUBLE;
    }

    private static boolean isInteger(Object value) {
        return value instanceof Long || value instanceof Integer
               || value instanceof Short || value instanceof Byte;
    }

    private static boolean isFloat(Object value) {
        return value instanceof Double || value instanceof Float;
    }

    private static boolean isNode(Object value) {
        return value instanceof CalendarDate;
    }

    private static boolean isBoolean(Object value) {
        return value instanceof Boolean;
    }

    /**
     * In every converted branch a null right value is never equal, even when the left is null too.
     * Null against null selects the text kind and returns false.
     */
    private static boolean equal(Object lhs, Object rhs) throws Exception {
        int kind = comparisonKind(lhs, rhs);
        if (kind == KIND_DOUBLE) {
            if (rhs == null) {
                return false;
            } else {
                String l = converter.toText(lhs, "");
                String r = converter.toText(rhs, "");
                return StringUtil.textEquals(l, r);
            }
        } else if (kind == KIND_NODE) {
            if (rhs == null) {
                return false;
            } else {
                long l = converter.toLong(lhs, 0L);
                long r = converter.toLong(rhs, 0L);
                return l == r;
            }
        } else if (kind == KIND_BOOLEAN) {
            if (rhs == null) {
                return false;
            } else {
                double l = converter.toDouble(lhs, 0.0);
                double r = converter.toDouble(rhs, 0.0);
                return l == r;
            }
        } else if (kind == KIND_STRING) {
            if (rhs == null) {
                return false;
            } else {
                // Dates compare by tick count. If asDate yields null for either side, the values
                // count as unequal.
                CalendarDate l = converter.asDate(lhs,
                    (CalendarDate) null);
                CalendarDate r = converter.asDate(rhs,
                    (CalendarDate) null);
                if (l == null || r == null) {
                    return false;
                }
                return l.getTicks() == r.getTicks();
            }
        } else {
            return lhs == rhs;
        }
    }

    private static boolean greaterThan(Object lhs, Object rhs,
                                       boolean orEqualTo) throws Exception {
        int kind = comparisonKind(lhs, rhs);
        if (kind == KIND_DOUBLE) {
            if (rhs == null) {
                return false;
            } else {
                String l = converter.toText(lhs, "");
                String r = converter.toText(rhs, "");
                // Text kinds are ordered by String.compareTo, character by character, so "10" is
                // not greater than "9", because '1' sorts before '9'.
                return orEqualTo ? l.compareTo(r) >= 0 : l.compareTo(r) > 0;
            }
        } else if (kind == KIND_NODE) {
            if (rhs == null) {
                return false;
            } else {
                long l = converter.toLong(lhs, 0L);
                long r = converter.toLong(rhs, 0L);
                return orEqualTo ? l >= r : l > r;
            }
        } else if (kind == KIND_BOOLEAN) {
            if (rhs == null) {
                return false;
            } else {
                double l = converter.toDouble(lhs, 0.0);
                double r = converter.toDouble(rhs, 0.0);
                return orEqualTo ? l >= r : l > r;
            }
        } else if (kind == KIND_STRING) {
            // This branch has no up-front null check. A side that asDate turns into null makes the
            // result false.
            CalendarDate l = converter.asDate(lhs,
                (CalendarDate) null);
            CalendarDate r = converter.asDate(rhs,
                (CalendarDate) null);
            if (l == null || r == null) {
                return false;
            }
            long lt = l.getTicks();
            long rt = r.getTicks();
            return orEqualTo ? lt >= rt : lt > rt;
        } else {
            return false;
        }
    }

    private static boolean lessThan(Object lhs, Object rhs, boolean orEqualTo)
        throws Exception {
        int kind = comparisonKind(lhs, rhs);
        if (kind == KIND_DOUBLE) {
            if (rhs == null) {
                return false;
            } else {
                String l = converter.toText(lhs, "");
                String r = converter.toText(rhs, "");
                return orEqualTo ? l.compareTo(r) <= 0 : l.compareTo(r) < 0;
            }
        } else if (kind == KIND_NODE) {
            if (rhs == null) {
                return false;
            } else {
                long l = converter.toLong(lhs, 0L);
                long r = converter.toLong(rhs, 0L);
                return orEqualTo ? l <= r : l < r;
            }
        } else if (kind == KIND_BOOLEAN) {
            if (rhs == null) {
                return false;
            } else {
                double l = converter.toDouble(lhs, 0.0);
                double r = converter.toDouble(rhs, 0.0);
                return orEqualTo ? l <= r : l < r;
            }
        } else if (kind == KIND_STRING) {
            CalendarDate l = converter.asDate(lhs,
                (CalendarDate) null);
            CalendarDate r = converter.asDate(rhs,
                (CalendarDate) null);
            if (l == null || r == null) {
                return false;
            }
            long lt = l.getTicks();
            long rt = r.getTicks();
            return orEqualTo ? lt <= rt : lt < rt;
        } else {
            return false;
        }
    }

    /**
     * Only text-kind pairs can match; a number, date or boolean on either side yields false. For
     * example, contains("abc123", 12) is false, because 12 selects the long kind.
     */
    private static boolean contains2(Object lhs, Object rhs) throws Exception {
        int kind = comparisonKind(lhs, rhs);
        if (kind == KIND_DOUBLE) {
            String l = converter.toText(lhs, "");
            String r = converter.toText(rhs, "");
            return l.contains(r);
        }
        return false;
    }

    /**
     * As with contains2, only text kinds can match. The right value is turned into a pattern by
     * StringUtil.toLikePattern and matched with WildcardMatch.matchesIgnoreCase.
     */
    private static boolean like(Object lhs, Object rhs) throws Exception {
        int kind = comparisonKind(lhs, rhs);
        if (kind == KIND_DOUBLE) {
            String l = converter.toText(lhs, "");
            String r = converter.toText(rhs, "");
            return WildcardMatch.matchesIgnoreCase(l, StringUtil.toLikePattern(r));
        }
        return false;
    }

    /**
     * The right value must be an Object[]; anything else gives false, so NOT_IN then returns true.
     * Elements are tested with equal in order, and the scan stops at the first match. An empty
     * array gives false.
     */
    private static boolean inList(Object lhs, Object rhs) throws Exception {
        if (rhs instanceof Object[]) {
            Object[] l = (Object[]) rhs;
            for (int i = 0; i < l.length; i++) {
                if (equal(lhs, l[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null right value matches only a null left value. A Boolean right value compares both sides
     * after toBoolean, with false as the fallback. Any other right value gives false.
     */
    private static boolean isMatch(Object lhs, Object rhs) throws Exception {
        if (rhs == null) {
            return lhs == null;
        }
        if (rhs instanceof Boolean) {
            return converter.toBoolean(lhs, false) == converter.toBoolean(rhs,
                false);
        }
        return false;
    }

}
