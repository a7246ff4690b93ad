/*
 * Keeps per-link state: a row count, the ready, closed and failed flags, and five text settings
 * (server, database, user, password, language) held in AbstractSequence holders. reset zeroes the
 * counters, puts the flags back to their constructor values and clears each holder in place. clone
 * is shallow, so copies share the holders with the original.
 */
package GardeZa;

public class SharedLinkSettings implements Cloneable {
    private int rowCount;
    private int columnCount;
    private int messageId;
    private boolean ready;
    private boolean closed;
    private boolean failed;

    private AbstractSequence serverName;
    private AbstractSequence databaseName;
    private AbstractSequence userName;
    private AbstractSequence password;
    private AbstractSequence language;

    public SharedLinkSettings() {
        serverName = new AbstractSequence();
        databaseName = new AbstractSequence();
        userName = new AbstractSequence();
        password = new AbstractSequence();
        language = new AbstractSequence();
        rowCount = 0;
        columnCount = 0;
        messageId = 0;
        // A new instance starts ready, and reset sets the same value, so after a reset the object
        // reads as ready even if it was closed or failed before.
        ready = true;   // 初始状态可用
        closed = false;
        failed = false;
    }

    // 重置所有字段的快捷方法
    public void reset() {
        rowCount = 0;
        columnCount = 0;
        messageId = 0;
        ready = true;
        closed = false;
        failed = false;

        // The holders are cleared in place rather than replaced, so any clone that shares them is
        // cleared too.
        serverName.clear();
        databaseName.clear();
        userName.clear();
        password.clear();
        language.clear();
    }

    // Getter 方法
    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public String getUserName() {
        return userName.get();
    }

    public void setUserName(String userName) {
        this.userName.set(userName);
    }

    public String getServerName() {
        return serverName.get();
    }

    public void setServerName(String rn) {
        this.serverName.set(rn);
    }

    public String getDatabaseName() {
        return databaseName.get();
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName.set(databaseName);
    }

    // Setter 方法
    public void setPassword(String password) {
        this.password.set(password);
    }

    public String getLanguage() {
        return language.get();
    }

    public void setLanguage(String language) {
        this.language.set(language);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies only field values, so the copy and the original share the same five
        // holder objects, and a set call on either changes both, unlike MultiPartName.clone.
        return super.clone();
    }
}
