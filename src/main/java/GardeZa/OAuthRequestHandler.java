/*
 * Routes OAuth operations for a connection to one of two providers and maps their results back.
 * apply stores the request, picks the provider from the connection source, applies that provider's
 * defaults, copies request parameters into the record, prefixes the operation with the provider's
 * extension and invokes the matching operation. handle is the per-result callback: it renames
 * token fields and pushes the record through the stored request, so apply must run first.
 */
package GardeZa;

public class OAuthRequestHandler  implements RowConsumer,CollectorContext
{
	/**
	 * Assigned by apply and used by handle to push results.
	 */
	private TableAccessor request = null;


	@Override
	public void handle(ConnectionSettings4 rec)
	throws ApiException2
	{		
		// Each non-empty result field is copied to its output name and the prefixed key is
		// removed. For example, authtoken becomes OAuthAccessToken.
		if (!StringUtil2.isEmpty(rec.getValue("authtoken")))
		{
			rec.setValue("OAuthAccessToken",rec.getValue("authtoken"));
			rec.remove("ggl:authtoken");
		}
		if (!StringUtil2.isEmpty(rec.getValue("refresh_token")))
		{
			rec.setValue("OAuthRefreshToken",rec.getValue("refresh_token"));
			rec.remove("ggl:refresh_token");
		}
		if (!StringUtil2.isEmpty(rec.getValue("expires_in")))
		{
			rec.setValue("ExpiresIn",rec.getValue("expires_in"));
			rec.remove("ggl:expires_in");
		}
		if (!StringUtil2.isEmpty(rec.getValue("url")))
		{
			rec.setValue("URL",rec.getValue("url"));
			rec.remove("ggl:url");
		}

		// Emits the renamed record.
		request.push();
	}

	@Override
	public String getName()
	{
		return "";
	}

	@Override
	public void apply(TableAccessor request)
	throws ApiException2
	{
		this.request = request;
		ConnectionSettings4 rec = this.request.getRecord();
		String operation = "";

		ConfigSource srcRec  = (ConfigSource) this.request.getObject("connection");
		
		String authExtension = "";
		String provider = "";

		// URI wins when it is non-empty; otherwise DataSource is used.
		String source = StringUtil2.isEmpty(srcRec.getValue("URI"))?srcRec.getValue("DataSource"):srcRec.getValue("URI");
		// This is a case-insensitive substring match, so any source whose text contains "box"
		// selects that branch.
		if ( !StringUtil2.isEmpty(source) && source.toLowerCase().contains("box") )			
		{
			BoxOAuth.applyOAuthFromContext(this.request, rec);
			provider = "box";
		}
		else
		{
			OAuthDefaults.applyConnectionOAuth(this.request,rec);
			provider = "googledrive";
		}
		
		// Copied after the provider defaults, so request parameters apply on top of them.
		StringUtil2.copyInto(this.request.getParameters(),rec,false);
		operation = this.request.getParam("operation");
		
		
		if (!StringUtil2.isEmpty(request.getParam("GrantType")))
		{
			rec.setValue("grant_type", request.getParam("GrantType"));
		}
		if (StringUtil2.isEqual(provider,"box"))
		{
			// A GetOAuthAccessToken call with grant_type exactly "REFRESH" becomes a refresh
			// operation that uses the stored refresh token.
			if (!StringUtil2.isEmpty(rec.getValue("grant_type")) && operation.equals("GetOAuthAccessToken") && rec.getValue("grant_type").equals("REFRESH"))
			{
				
				rec.setValue("refresh_token",rec.getValue("oauthrefreshtoken"));
				operation = "RefreshOAuthAccessToken";
				
			}
			authExtension = "boxauth";
		}
		else
		{
			authExtension = "googleauth";
		}
		
		// The provider's extension is prefixed to the operation to form the names tested below; a
		// name that matches none of them invokes nothing.
		operation = authExtension + operation;
		
		if (StringUtil2.isEqual(operation, "googleauthGetOAuthAccessToken"))
		{
			// Normalization runs before the defaults, so values the caller supplied are not
			// overwritten.
			normalizeParams(rec);
			applyDefaultScopes(rec);
			// Only these two calls pass this handler as the consumer, so handle runs only for
			// their results.
			this.request.invoke(new OAuthAccessTokenOperation(), rec,this);
		}
		else if (StringUtil2.isEqual(operation, "googleauthGetOAuthAuthorizationURL"))
		{
			normalizeParams(rec);
			applyDefaultScopes(rec);
			this.request.invoke(new OAuthAuthorizeCommand(), rec,this);
		}
		else if (StringUtil2.isEqual(operation, "boxauthGetOAuthAccessToken"))
		{
			this.request.invoke(new OAuthAccessTokenOperation(), rec);
		}
		else if (StringUtil2.isEqual(operation, "boxauthGetOAuthAuthorizationURL"))		
		{
			this.request.invoke(new OAuthAuthorizeCommand(), rec);
		}

		else if (StringUtil2.isEqual(operation, "boxauthRefreshOAuthAccessToken"))		
		{
			this.request.invoke(new OAuthHandler(), rec);
		}
		
	}
	
	private void applyDefaultScopes(ConnectionSettings4 rec)
	throws ApiException2
	{
		// Each default is set only when its key is empty.
		if (StringUtil2.isEmpty( rec.getValue("authmode")))
		{
			rec.setValue("authmode", "WEB");
		}
		if (StringUtil2.isEmpty( rec.getValue("scope")))
		{
			rec.setValue("scope", "https://www.googleapis.com/auth/drive https://www.googleapis.com/auth/devstorage.full_control");
		}

		if (StringUtil2.isEmpty( rec.getValue("approval_prompt")))
		{
			rec.setValue("approval_prompt", "FORCE");
		}
		if (StringUtil2.isEmpty( rec.getValue("access_type")))
		{
			rec.setValue("access_type", "OFFLINE");
		}

	}
	
	private void normalizeParams(ConnectionSettings4 rec)
	throws ApiException2
	{
		// Copies mixed-case connection properties onto the lowercase keys the operations read,
		// uppercasing mode, prompt, response type and access type.
		if (!StringUtil2.isEmpty( rec.getValue("AuthMode")))
		{
			rec.setValue("authmode", rec.getValue("AuthMode").toUpperCase());
		}
		if (!StringUtil2.isEmpty( rec.getValue("Scope")))
		{
			rec.setValue("scope", rec.getValue("Scope"));
		}
		if (!StringUtil2.isEmpty( rec.getValue("CallbackURL")))
		{
			rec.setValue("redirect_uri", rec.getValue("CallbackURL"));
		}
		
		if (!StringUtil2.isEmpty( rec.getValue("ApprovalPrompt")))
		{
			rec.setValue("approval_prompt", rec.getValue("ApprovalPrompt").toUpperCase());

		}
		if (!StringUtil2.isEmpty( rec.getValue("ResponseType")))
		{
			rec.setValue("response_type", rec.getValue("ResponseType").toUpperCase());
		}
		if (!StringUtil2.isEmpty( rec.getValue("AccessType")))
		{
			rec.setValue("access_type", rec.getValue("AccessType").toUpperCase());
		}
		// APP mode forces OFFLINE access, even over an AccessType given above.
		if (!StringUtil2.isEmpty( rec.getValue("authmode")) && rec.getValue("authmode").equalsIgnoreCase("APP") )
		{
			rec.setValue("access_type","OFFLINE");
		}
		if (!StringUtil2.isEmpty( rec.getValue("OAuthRefreshToken")))
		{
			rec.setValue("refreshToken",rec.getValue("OAuthRefreshToken"));
		}
		if (!StringUtil2.isEmpty( rec.getValue("Verifier")))
		{
			// The verifier is passed on as the authorization code.
			rec.setValue("code", rec.getValue("Verifier"));
			
		}

	}
	

	
}
