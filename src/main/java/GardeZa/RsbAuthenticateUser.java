package GardeZa;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Script operation that logs the user in through the servlet container with the given credentials.
 */
public class RsbAuthenticateUser implements ExpressionSource
{
    public RsbAuthenticateUser()
    {
    }

	/// <summary>
	/// <p>Returns information about the expression.</p>
	/// </summary>
	/// <returns>A String value that returns information about the expression.</returns>
	@Override
	public String getName()
	{
        return "<rsb:info desc='This authenticates a given user in the request.'>" +
        		"<ns prefix='rsb' name='http://www.product.example/ns?RsbOps/v2/'/>"+
        		"<input name='username' desc='The user name to authenticate.' required='true' />" +
                "<input name='password' desc='The user password to authenticate.' required='true' />" +
                "</rsb:info>";
	}
	
	/// <summary>
	/// <p>Logs in the user given by the username and password inputs on the current HTTP request.</p>
	/// </summary>
	/// <param name="provider">The method invocation provider.</param>
	@Override
	public void apply(TableAccessor provider) throws ApiException2
	{
		try
		{
			// The "http.service" object holds the request as its first item and the response as
			// its second.
			HttpServletRequest request = (HttpServletRequest)((SessionValueProvider)provider.getObject("http.service")).getFirst();
			HttpServletResponse response = (HttpServletResponse)((SessionValueProvider)provider.getObject("http.service")).getSecond();
			
			String username = provider.getString("username");
			String password = provider.getString("password");
			
			// Any failure, including rejected credentials, is rethrown as ApiException2 carrying
			// the original message.
			request.login(username, password);
		}
		catch (Exception ex) 
		{
			throw new ApiException2("rsbAuthenticateUser", ex.getMessage());
		}
	}
}
