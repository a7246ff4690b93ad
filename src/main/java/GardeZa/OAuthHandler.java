/*
 * Refreshes an OAuth access token. apply builds a refresh_token grant from the call's settings and
 * posts it to access_token_url. It then parses the JSON reply from "/json" with this handler as
 * listener, and writeRecord copies the new access token, refresh token and expiry into outputs.
 * getName returns a descriptive markup block instead of a short name.
 */
package GardeZa;

import java.util.ArrayList;

public class OAuthHandler implements RecordChannel, ExpressionSource  
{
	@Override
	public String getName()
	{
		// The descriptor uses "*" for both input and output, so any inputs and outputs are
		// accepted.
		StringBuffer desc = new StringBuffer() ;

		desc.append( "<rsb:info " ) ;
		desc.append( "                    desc='Executes a request against Hubspot.'>" ) ;

		desc.append( "<input " ) ;
		desc.append( "name='*'               desc='Inputs may vary depending on the request being executed.' />" ) ;

		desc.append( "<output " ) ;
		desc.append( "name='*'              desc='Outputs may vary depending on the request being executed.' />" ) ;
 
		desc.append( "</rsb:info>" ) ;

		return desc.toString() ;
	}

	@Override
	public void apply(TableAccessor val) throws ApiException2
	{
		ConnectionSettings4 config = val.getInput() ;

		// The call's parameters are merged into the input settings before the four values are
		// read.
		StringUtil.parseInto( val.getParameters() , config , false ) ;
	
		String accessTokenUrl = config.get( "access_token_url" ) ;
		String refreshToken = config.get( "refresh_token" ) ;
		String clientId = config.get( "client_id" ) ;
		String clientSecret = config.get( "client_secret" ) ;

		String body = "" ;
		
		// The body is built as form text in a fixed order: grant_type, refresh_token, client_id
		// and client_secret.
		body += "grant_type=refresh_token" ;
		body += "&refresh_token=" + refreshToken ;
		body += "&client_id=" + clientId ;
		body += "&" + "client_secret=" + clientSecret ;

		HttpRequest request = new HttpRequest( config ) ;

		request.setCertificate( "application/json" ) ;
		request.setBody( body ) ;

		String response = request.postTo( accessTokenUrl ) ;

		PagedResultReader reader = new PagedResultReader( val ) ;

		reader.setListener( this ) ;

		reader.parse( response , "/json" ) ;
	}

	@Override
	public void writeRecord(TableAccessor val) throws ApiException2
	{
		ConnectionSettings4 res = val.getCurrentItem() ;

		val.setOutput( "OAuthAccessToken" , res.get( "access_token" ) ) ;
		val.setOutput( "OAuthRefreshToken" , res.get( "refresh_token" ) ) ;

		String expiresIn = res.get( "expires_in" ) ;
		
		// "" + expiresIn turns a null from get into the text "null".
		val.setOutput( "ExpiresIn" , "" + expiresIn ) ;
		
		val.pushOutput() ;
	}

	@Override
	public void readRecords(ArrayList<ConnectionSettings4> records)
	{
	}

}
