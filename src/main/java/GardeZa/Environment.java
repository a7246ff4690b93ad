/*
 * Holds a table of four named session options and updates them from name and value strings.
 * setOption matches a name case-insensitively, converts the value by the option's type code,
 * stores it and returns a short code; findOption returns the stored entry for reading. resolveType
 * and lookup only forward to these two. The array is an instance field, so each Environment keeps
 * its own values.
 */
package GardeZa;

class Environment {

    /**
     * The first case-insensitive match wins in both setOption and findOption, so names in this
     * table must stay distinct.
     */
    private ResolvedValue[] options = {
            new ResolvedValue("NO_BROWSETABLE", ColumnValue2.BOOLEAN),
            new ResolvedValue("XACT_ABORT", ColumnValue2.BOOLEAN),
            new ResolvedValue(
                    "COLLATIONNAME",
                    ColumnValue2.withCollation((short) 128, Collation.fromCode(38735446068L))),
            new ResolvedValue("DATEFIRST", ColumnValue2.INTEGER)
    };

    // returns the info code for the change; throws for unknown or unsupported options
    public short setOption(String name, String value) throws CodecException {
        // name must not be null, because equalsIgnoreCase is called on it.
        for (ResolvedValue opt : options) {
            if (name.equalsIgnoreCase(opt.getName())) {
                switch (opt.getType().typeCode) {
                    case 104: {
                        // boolean
                        boolean boolValue = isOn(value, "ON");
                        opt.setValue(boolValue);
                        return (short) (boolValue ? 185 : 186);
                    }
                    case 56: { // int
                        // If parsing throws, 7 is stored and 0 is still returned, so bad input is
                        // not reported as an error.
                        int intValue = parseIntOrDefault(value, 7);
                        opt.setValue(intValue);
                        return 0;
                    }
                    // This type is accepted without storing anything, so the option keeps its
                    // previous value and 249 is returned.
                    case -25:
                        //ignore
                        return 249;
                    default:
                        throw new CodecException(16, ErrorMessages.UNSUPPORTED_OPTION_TYPE);
                }
            }
        }

        // Reached only when no option name matches.
        throw new CodecException(16, ErrorMessages.UNKNOWN_OPTION);
    }

    public short resolveType(String name, String value) throws CodecException { return setOption(name, value); }

    // 获取选项
    public ResolvedValue findOption(String name) {
        for (ResolvedValue opt : options) {
            if (name.equalsIgnoreCase(opt.getName())) {
                return opt;
            }
        }
        // An unknown name gives null here, while setOption throws for it.
        return null;
    }

    public ResolvedValue lookup(String name) { return findOption(name); }

    // 工具方法
    private static boolean isOn(String value, String onLiteral) {
        return value != null && value.equalsIgnoreCase(onLiteral);
    }

    private static int parseIntOrDefault(String val, int def) {
        try {
            return StringUtil2.parseInt(val);
        } catch (Exception e) {
            return def;
        }
    }
}
