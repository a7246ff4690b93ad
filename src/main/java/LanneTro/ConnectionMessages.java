/*
 * Builds log text for a user's successful connection, filling placeholders {0} to {2} through
 * RemotingMessages.format, and for a failed login.
 */
package LanneTro;

class ConnectionMessages {
    public static String connectedMessage(String userName, String host, int port) {
        return RemotingMessages.format("User {0} connected from {1}:{2}.", new Object[]{userName, host, (new Integer(port)).toString()});
    }

    public static String loginFailedMessage(String userName) {
        return "Login failed for user \'" + userName + "\'.";
    }
}
