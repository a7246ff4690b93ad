/*
 * Profile operation that does no work for "refresh" and hands "get" to a ProfileStore opened from
 * the connection's file path. Every other action ends in a FunctionException. Before handling get,
 * execute reloads the admin user list from the store's admin_users property.
 */
package LanneTro;

import java.util.Vector;

public class ProfileOperation implements OperationDefinition {
	
	public static final String PROFILE_OPERATION_NAME = "RSBProfileOperation";
	public static final String ADMIN_USERS_KEY = "admin_users";

	private String cachedUser = null;
	private Vector adminUsers = new Vector();

	public ProfileOperation() {
	}

	@Override
	public String getDescription() {
		return "<rsb:info desc='Manages Vantex profile settings.'>" +
			"<ns prefix='profile' name='http://www.vantex.example/ns?ProfileOps/v1'/>" +
			"<input name=action desc='The action to be performed on the profile.' values='get, update, delete, replace, refresh' default='get' req='true'/>" +
			"<input name=profile:* desc='The profile attribute to be manipulated.'/>" +
			"<output name=profile:* desc='The profile as a result of the action.'/>" +
		"</rsb:info>";
	}

	/**
	 * Executes a profile operation. "refresh" does nothing, "get" passes the
	 * request to the profile store; any other action fails.
	 * @param holder The parameters to the stored procedure.
	 * @exception FunctionException if the action is neither get nor refresh
	 */
	@Override
	public void execute(TokenStore holder) throws FunctionException {
		// Action matching is case-insensitive.
		String action = holder.getStringValue("action").toLowerCase();

		if (action.equals("refresh")) {
			return;
		}

		// The cast requires holder to be a ConnectionHandle.
		String filePath = (((ConnectionHandle)holder).getContext().options).filePath;
		ProfileStore ps = new ProfileStore(filePath);
		String au = ps.getProperty(ADMIN_USERS_KEY);
		// A missing or empty property leaves the previous list in place.
		if (au != null && au.length() > 0) {
			adminUsers = NameUtils.splitList(au, ",");
		}
		if (action.equals("get")) {
			ps.handleRequest(holder);
			return;
		}
	
		// The update, delete and replace actions listed in the description all reach this throw.
		throw new FunctionException("rsb:profile", "Vantex profile entries cannot be modified.");
	}

	private String currentUser() {
		String uname = null;
		ComponentDescriptor cd = RequestContext2.get();
		if (cd != null && cd.isEnabled()) {
			uname = cd.getDescription();
		}
		return uname;
	}

	/**
	 * Uses an exact, case-sensitive match against the list that execute loads. Before any load the
	 * list is empty, so the result is false.
	 */
	private boolean isAdminUser(String u) {
		for (int i = 0; i < adminUsers.size(); i++) {
			if (((String) adminUsers.elementAt(i)).equals(u)) {
				return true;
			}
		}
		return false;
	}
}
