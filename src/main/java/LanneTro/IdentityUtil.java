/*
 * Recognises queries that ask for a session value such as LAST_INSERT_ID. findIdentityColumn scans
 * a GroupedQuery's columns for a function call whose name matches one of the eight names held in
 * the static fields. isSessionVariable does that match without regard to case by upper-casing the
 * name first.
 */
package LanneTro;

class IdentityUtil {
    public static String CONNECTION_ID = "CONNECTION_ID";
    public static String CURRENT_USER = "CURRENT_USER";
    public static String TIMEDIFF = "TIMEDIFF";
    public static String DATABASE = "DATABASE";
    public static String VERSION = "VERSION";
    public static String SCOPE_IDENTITY = "SCOPE_IDENTITY";
    public static String LAST_INSERT_ID = "LAST_INSERT_ID";
    public static String USER = "USER";

    /**
     * 函数调用表达式的别名若为系统变量则认为该查询为获取序列值的查询请求
     * @param statement
     * @return
     */
    public static String findIdentityColumn(AbstractStatement statement) {
        // Only GroupedQuery statements are inspected. Any other statement, or one with no matching
        // column, yields null.
        if (statement instanceof GroupedQuery) {
            for (QualifiedObject exp : statement.getColumns()) {
                if (exp instanceof FunctionCall2 && isSessionVariable(exp.getName())) {
                    // Returns the first matching column's name in its own case. A column named
                    // "last_insert_id" comes back as "last_insert_id", not upper-cased.
                    return exp.getName();
                }
            }
        }
        return null;
    }

    /**
     * 定义为变量的函数调用名称
     * @param alias
     * @return
     */
    public static boolean isSessionVariable(String alias) {
        // A null alias is treated as no variable instead of throwing. Upper-casing lets "Version"
        // match VERSION.
        final String var = alias == null ? "" : alias.toUpperCase();
        boolean isVariable = false;
        if (var.equals(CONNECTION_ID)) {
            isVariable = true;
        } else if (var.equals(CURRENT_USER)) {
            isVariable = true;
        } else if (var.equals(DATABASE)) {
            isVariable = true;
        } else if (var.equals(TIMEDIFF)) {
            isVariable = true;
        } else if (var.equals(VERSION)) {
            isVariable = true;
        } else if (var.equals(SCOPE_IDENTITY)) {
            isVariable = true;
        } else if (var.equals(LAST_INSERT_ID)) {
            isVariable = true;
        } else if (var.equals(USER)) {
            isVariable = true;
        }
        return isVariable;
    }
}
