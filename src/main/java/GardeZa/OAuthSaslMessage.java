package GardeZa;

class OAuthSaslMessage extends PositionedBase
{
  /**
   * Build the initial client response.
   *
   * @param principal
   *            The principal.
   * @param realm
   *            Not used.
   * @param accessToken
   *            The client's access token.
   * @return The initial response.
   */
  public String buildInitialResponse(String principal, String realm, String accessToken)
  {
    if (!accessToken.startsWith("Bearer "))
      accessToken = "Bearer " + accessToken;

    String response = "user=" + principal + '\u0001' + "auth=" + accessToken + '\u0001' + '\u0001';

    if (position != -1)
    {
      response = StringUtil4.fromBytes (StringUtil4.encode (StringUtil4.toBytes(response), false));
    }

    return response;
  }
}
