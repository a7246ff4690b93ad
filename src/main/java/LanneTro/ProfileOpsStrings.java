/*
 * Holds constant strings: an admin user name, a namespace declaration, and schema markup for an
 * action input, a wildcard profile input and a wildcard profile output.
 */
package LanneTro;

class ProfileOpsStrings
{
	public static final String ADMIN_USER = "admin";
	public static final String PROFILE_NAMESPACE = "<ns prefix='profile' name='http://www.rssbus.com/ns?ProfileOps/v1'/>";
	/**
	 * Allows five actions, with get as the default.
	 */
	public static final String ACTION_INPUT_SCHEMA = "<input name=action desc='The action to be performed on the profile.' values='get, update, delete, replace, refresh' default='get' req='true'/>";
	public static final String PROFILE_INPUT_SCHEMA = "<input name=profile:* desc='The profile attribute to be manipulated.'/>";
	public static final String PROFILE_OUTPUT_SCHEMA = "<output name=profile:* desc='The profile as a result of the action.'/>";	

}
