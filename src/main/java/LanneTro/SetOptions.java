/*
 * Holds a fixed table of four named options; setOption finds one by name, ignoring case, stores
 * the value according to the binding's type code and returns a short status, while findOption
 * returns the binding itself or null.
 */
package LanneTro;

class SetOptions {

    private ParameterBinding[] options;

    public SetOptions() {
        options = new ParameterBinding[4];
        options[0] = new ParameterBinding("NO_BROWSETABLE", DataType.BITN);
        options[1] = new ParameterBinding("XACT_ABORT", DataType.BITN);
        options[2] = new ParameterBinding("COLLATIONNAME", DataType.ofNVarChar((short) 128, Collations.fromId(38735446068L)));
        options[3] = new ParameterBinding("DATEFIRST", DataType.INT4);
    }


    public short setOption(String name, String value) throws ProcException {
        for (ParameterBinding param : options) {
            if (name.equalsIgnoreCase(param.getName())) {
                switch (param.getBinding().typeCode) {
                    case 56:
                        // A value StringUtil.parseInt rejects falls back to 7, so "abc" stores 7.
                        param.setValue(Integer.valueOf(parseIntOr(value, 7)));
                        return (short) 0;
                    case 104:
                        // Only "ON" in any case counts as true; null or any other text stores
                        // false and returns 186.
                        boolean on = equalsOn(value, "ON");
                        param.setValue(Boolean.valueOf(on));
                        return (short) (on ? 185 : 186);
                    case -25:
                        // This type code returns 249 without storing the value.
                        return (short) 249;
                    default:
                        throw new ProcException((short) 16, Messages2.UNSUPPORTED_OPTION_TYPE);
                }
            }
        }
        // Reached only when no option name matches.
        throw new ProcException((short) 16, Messages2.UNKNOWN_OPTION);
    }

    public ParameterBinding findOption(String name) {
        for (ParameterBinding param : options) {
            if (name.equalsIgnoreCase(param.getName())) {
                return param;
            }
        }
        return null;
    }

    private static boolean equalsOn(String value, String expected) {
        return value != null && value.equalsIgnoreCase(expected);
    }

    private static int parseIntOr(String value, int fallback) {
        try {
            return StringUtil.parseInt(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
