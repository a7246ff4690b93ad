/*
 * Authenticates a user through the servlet container. handle takes the request from the
 * "http.service" accessor in the token store and calls request.login with the username and
 * password values. getName returns an XML description of the two required inputs.
 */
package LanneTro;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 Function for authenticating the current user in the context.
 */
public class AuthenticateUserFunction implements ProcedureCall {
    @Override
    public String getName() {
        return "<rsb:info desc='This authenticates a given user in the request.'>" +
                "<ns prefix='rsb' name='http://www.vendor.example/ns?Ops/v2/'/>" +
                "<input name='username' desc='The user name to authenticate.' required='true' />" +
                "<input name='password' desc='The user password to authenticate.' required='true' />" +
                "</rsb:info>";
    }

    @Override
    public void handle(TokenStore variables) throws FunctionException {
        try {
            HttpServletRequest request = (HttpServletRequest) ((ProviderAccessor) variables.getObject("http.service")).getRequest();
            HttpServletResponse response = (HttpServletResponse) ((ProviderAccessor) variables.getObject("http.service")).getResponse();


            // A failed login makes the servlet API throw. Like any other exception here, it is
            // rethrown as a FunctionException named rsbAuthenticateUser carrying the original
            // message.
            request.login(variables.getStringValue("username"), variables.getStringValue("password"));

        } catch (Exception ex) {
            throw new FunctionException("rsbAuthenticateUser", ex.getMessage());
        }
    }
}
