package LanneTro;

import java.util.ArrayList;

class StatementBuilder {
    public String tableName = "";
    public ArrayList<NameValuePair> whereParams = new ArrayList<>();
    public ArrayList<NameValuePair> setParams = new ArrayList<>();
    public ArrayList<NameValuePair> sqlParams = new ArrayList<>();
    public boolean upsert = false;

    /**
     * Generate a data manipulation statement. The argument can be used to force the
     * statement to be a temp table insert.
     *
     * @param temp whether to build an insert into the temporary table
     * @return String
     * @throws Exception if neither set nor where parameters are present
     */
    public String buildStatement(boolean temp) throws Exception {
        if (this.setParams.size() == 0 && this.whereParams.size() == 0) {
            throw new Exception(
                    "Unable to execute command: either 'after' or 'before' must be present.");
        }

        String stmt = null;
        // With no set parameters the statement is driven only by the where parameters: a temp
        // insert of the key values, or a delete.
        if (this.setParams.size() == 0) {
            if (temp) {
                stmt = this.buildTempInsert(false);
            } else {
                stmt = this.buildDelete();
            }
        } else if (temp) {
            stmt = this.buildTempInsert(true);
        } else if ((this.upsert) || (this.whereParams.size() == 0)) {
            stmt = this.buildInsert();
        } else {
            stmt = this.buildUpdate();
        }

        return stmt;
    }

    /**
     * Generate an update statement.
     *
     * @return String
     */
    private String buildUpdate() {
        // The where clause is built first, so its parameters take the low numbers and the SET
        // parameters follow, e.g. WHERE [id]=@_0 then SET [name]=@_1.
        String where = this.buildWhere();

        StringBuilder sb = new StringBuilder();
        for (NameValuePair setParam : this.setParams) {
            String value = setParam.value;
            boolean match = false;

            // Only the first where parameter with the same name is compared; a column whose new
            // value equals its key value is left out of the SET list.
            for (NameValuePair whereParam : this.whereParams) {
                if (!whereParam.name.equals(setParam.name)) {
                    continue;
                }

                if (whereParam.value.equals(value)) {
                    match = true;
                }

                break;
            }

            if (!match) {
                if (sb.length() > 0) {
                    sb.append(",");
                }

                int cnt = this.sqlParams.size();
                sb.append("[").append(
                                unquote(setParam.name)).append("]").append(
                        "=").append("@_").append(cnt);
                this.sqlParams.add(new NameValuePair("_" + cnt,
                        unquote(setParam.value)));
            }
        }

        // If every set value matches its key, SET assigns the first set column to itself.
        if (sb.length() == 0) {
            String column = "[" + unquote(this.setParams.get(0).name) + "]";
            sb.append(column).append("=").append(column);
        }

        StringBuilder ret = new StringBuilder();
        ret.append(
                "UPDATE ").append("[").append(this.tableName).append(
                "]").append(" SET ").append(sb).append(" WHERE ").append(where);

        return ret.toString();
    }

    /**
     * Generate an insert statement.
     *
     * @return String
     */
    private String buildInsert() {
        StringBuilder sb1 = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();

        for (NameValuePair setParam : this.setParams) {
            if (sb1.length() > 0) {
                sb1.append(",");
                sb2.append(",");
            }

            int cnt = this.sqlParams.size();
            sb1.append("[").append(unquote(setParam.name)).append(
                    "]");
            sb2.append("@_").append(cnt);
            this.sqlParams.add(new NameValuePair("_" + cnt,
                    unquote(setParam.value)));
        }

        StringBuilder ret = new StringBuilder();
        // The keyword is the only difference between the upsert and the plain insert; the column
        // list and values are built the same way.
        ret.append((this.upsert) ? "UPSERT" : "INSERT").append(
                        " INTO [").append(this.tableName).append("] ").append(
                        "(").append(sb1.toString()).append(") ").append(
                        "VALUES(").append(sb2.toString()).append(")");

        return ret.toString();
    }

    /**
     * Unquote a string at its ends.
     *
     * @param name String to unquote
     * @return String
     */
    protected static String unquote(String name) {
        String result = name;
        // Strings of length two or less are returned unchanged, so "\"\"" stays as two quote
        // characters rather than becoming empty.
        if (name.length() > 2) {
            if (name.startsWith("\"") && name.endsWith("\"")) {
                result = name.substring(1, name.length() - 1);
            }
        }
        return result;
    }

    /**
     * Build an insert statement to fill the temporary table.
     *
     * @param temp whether to use the set parameters instead of the where parameters
     * @return String
     */
    private String buildTempInsert(boolean temp) {
        StringBuilder ret = new StringBuilder();
        StringBuilder sb1 = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();

        // The parameter says which list to copy: set parameters when true, where parameters when
        // false.
        for (NameValuePair nv : (temp ? this.setParams : this.whereParams)) {
            if (sb1.length() > 0) {
                sb1.append(",");
                sb2.append(",");
            }

            sb1.append("[").append(unquote(nv.name)).append(
                    "]");

            int cnt = this.sqlParams.size();
            sb2.append("@_").append(cnt);
            this.sqlParams.add(new NameValuePair("_" + cnt,
                    unquote(nv.value)));
        }


        // The target is the table name with "#Temp" appended, e.g. "Orders" becomes [Orders#Temp].
        ret.append("INSERT INTO [").append(this.tableName + "#Temp").append("] ")
                .append("(").append(sb1.toString()).append(") ").append("VALUES(")
                .append(sb2.toString()).append(")");

        return ret.toString();
    }

    /**
     * Generate a deletion statement.
     *
     * @return String
     */
    private String buildDelete() {
        String where = this.buildWhere();
        StringBuilder ret = new StringBuilder();

        ret.append(
                "DELETE FROM [").append(this.tableName).append("] ").append(
                "WHERE ").append(where);

        return ret.toString();
    }

    /**
     * Generate a where clause based upon the where parameters.
     *
     * @return String
     */
    private String buildWhere() {
        StringBuilder ret = new StringBuilder();

        // Conditions are joined with AND; with no where parameters the result is an empty string.
        for (NameValuePair nv : this.whereParams) {
            if (ret.length() > 0) {
                ret.append(" AND ");
            }

            int cnt = this.sqlParams.size();
            ret.append("[").append(unquote(nv.name)).append("]").append(
                    "=").append("@_").append(cnt);
            this.sqlParams.add(new NameValuePair("_" + cnt,
                    unquote(nv.value)));
        }

        return ret.toString();
    }
}
