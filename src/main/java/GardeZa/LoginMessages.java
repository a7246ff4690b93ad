/*
 * Builds text for connection and login events: the first message goes through ErrorText
 * placeholder formatting, the second is plain concatenation.
 */
package GardeZa;

/**
 * Messages for connection and login events.
 */
class LoginMessages
{
    public static String formatConnectionMessage(String userName, String address, int port)
    {
        return ErrorText.format("User {0} connected from {1}:{2}.", new Object[]
        {
            userName, address, "" + port
        });
    }

    public static String formatLoginFailure(String userName)
    {
        return "Login failed for user '" + userName + "'.";
    }
}
