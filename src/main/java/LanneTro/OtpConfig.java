package LanneTro;

/**
 * OtpConfig is the public wrapper for the OtpGenerator class.
 * 
 *
 */
public class OtpConfig implements CipherCallback {
	/**
	 * Constant for Time Based One-Time Password authorization mode.
	 */
	public final static int MODE_TOTP = 0;
	
	/**
	 * Constant for Hash Based One-Time Password authorization mode.
	 */
	public final static int MODE_HOTP = 1;

	private OtpGenerator core = null;
	private LogSink5 listener = null;
		
	public OtpConfig(){
		this(null);
	}
	
	public OtpConfig(LogSink5 l){
		listener = l;
		try{
			// The object is passed twice, for two callback roles in the generator.
			core = new OtpGenerator(this, this);
			
			// set while the defaults are applied
			core.initializing = true;
			
			core.setForceSecurityApi(false);
			core.setCounter(0L);
			core.setPassword("");
			core.setCounterBased(0);
			core.setSecret("");
			core.setTimeStep(30);
			
		}catch(ConfigException e){}	// no processing to catch.

		// Runs even after a ConfigException; if the generator constructor itself threw, core is
		// null here and this line throws.
		core.initializing = false;
	}
	
	/**
	 * Set's the object for callback.
	 * @param listener - the callback listener.
	 */
	public void setListener(LogSink5 listener){
		this.listener = listener;
	}
	
	/**
	 * Setter for the shared-secret key's password.
	 * @param secret - the shared-secret key's password.
	 */
	public void setSecret(String secret){
		try{
			core.setPassword(secret);
		}catch(ConfigException e){
			// Checked configuration errors are rethrown unchecked so callers need not declare
			// them.
			throw new CodedRuntimeException(e);
		}
	}
	
	/**
	 * Getter for the shared-secret key's password.
	 * @return the shared-secret key's password.
	 */
	public String getSecret(){
		// Note the mapping: the secret property here reads the generator's password.
		return(core.getPassword());
	}
	
	/**
	 * Getter for the One-Time Password's Counter value.
	 * @return the One-Time Password's Counter value.
	 */
	public long getCounter(){
		return(core.getCounter());
	}
	
	/**
	 * Setter for the One-Time Password's Counter value.
	 * @param counter - the One-Time Password's Counter value.
	 */
	public void setCounter(long counter){
		try{
			core.setCounter(counter);
		}catch(ConfigException e){
			throw new CodedRuntimeException(e);
		}
	}
	
	/**
	 * Getter for the One-Time Password mode.
	 * @return the One-Time Password mode name.
	 */
	public String getModeName(){
		try{
			// Any value other than 0 or 1 is reported as an invalid enum value.
			int mode = getMode();
			switch(mode){
			case MODE_TOTP:  return("TOTP");
			case MODE_HOTP: return("HOTP");
			default: throw new ConfigException("The Enum value '" + mode + "' is invalid.");
			}
		}catch(ConfigException e){
			throw new CodedRuntimeException(e);
		}
	}
	
	/**
	 * Setter for the One-Time Password mode.
	 * @param mode - the one-time password mode name, TOTP or HOTP.
	 */
	public void setModeName(String mode){
		try{
			if(mode == null){
				throw new ConfigException("The Enum string value can't be null.");
			}
			
			// Matching is case-insensitive; null and any other text throw.
			if(mode.equalsIgnoreCase("TOTP")){
				setMode(MODE_TOTP);
				return;
			}
			
			if(mode.equalsIgnoreCase("HOTP")){
				setMode(MODE_HOTP);
				return;
			}
			
			throw new ConfigException("The Enum string value '" + mode + "' is invalid.");
		} catch(ConfigException e){
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Getter for the One-Time Password mode.
	 * @return the One-Time Password mode.
	 */
	public int getMode(){
		// The mode is stored as the generator's counter-based flag, 0 for TOTP and 1 for HOTP.
		return(core.getCounterBasedFlag());
	}
	
	/**
	 * Setter for the One-Time Password mode.
	 * @param mode - the One-Time Password mode.
	 */
	public void setMode(int mode){
		try{
			core.setCounterBased(mode);
		}catch(ConfigException e){
			throw new CodedRuntimeException(e);
		}
	}
	
	/**
	 * Getter for the One-Time Password hash Function.
	 * @return the One-Time Password hash Function name.
	 */
	public String getHashName(){
		// The hash name is kept in the generator's secret field.
		return(core.getSecret());
	}
	
	/**
	 * Setter for the One-Time Password hash Function.
	 * @param hashName - the One-Time Password hash Function name.
	 */
	public void setHashName(String hashName){
		try{
			core.setSecret(hashName);
		}catch(ConfigException e){
			throw new CodedRuntimeException(e);
		}
	}
	
	/**
	 * Getter for the One-Time Password number of digits for the resulting authentication code.
	 * @return the One-Time Password number of digits for the resulting authentication code.
	 */
	public int getDigits(){
		// The digit count is kept in the generator's time step field, whose default is 30.
		return(core.getTimeStep());
	}
	
	/**
	 * Setter for the One-Time Password number of digits for the resulting authentication code.
	 * @param digits - the One-Time Password number of digits for the resulting authentication code.
	 */
	public void setDigits(int digits){
		try{
			core.setTimeStep(digits);
		}catch(ConfigException e){
			throw new CodedRuntimeException(e);
		}
	}
	
	/**
	 * Generates a code through the OtpGenerator.
	 * 
	 * @param cipherTag - the input passed to the generator.
	 * @return the generated code.
	 */
	public String generateCode(String cipherTag){
		try{
			return(core.getProperty(cipherTag));
		}catch(ConfigException e){
			throw new CodedRuntimeException(e);
		}
	}
	
	/**
	 * Forces the One-Time Password Generator to re-generate a new password.
	 */
	public void reset(){
		try{
			// reset() maps to generatePassword() while advance() maps to the generator's reset().
			core.generatePassword();
		}catch(ConfigException e){
			throw new CodedRuntimeException(e);
		}
	}
	
	/**
	 * Advances the One-Time Password Generator.
	 */
	public void advance(){
		try{
			core.reset();
		}catch(ConfigException e){
			throw new CodedRuntimeException(e);
		}
	}
	
	/**
	 * Verifies the validity of the password.
	 * @return the validity of the password.
	 */
	public boolean isValid(){
		try{
			return(core.validatePassword());
		}catch(ConfigException e){
			throw new CodedRuntimeException(e);
		}
	}
	
	/**
	 * Disposes the underlying One-Time Password Generator.
	 */
	public void dispose(){
		try{
			// The null check allows dispose after a failed construction.
			if(core != null){
				core.clearState();
			}
		}catch(ConfigException e){
			throw new CodedRuntimeException(e);
		}
	}
	
	/***The implementation for the CipherCallback interface method.
	 * 
	 * @param code - the integer code of the callback handler.
	 * @param message - the message of the callback.
	 */
	@Override
	public void notifyListener(int code, String message) {
		// Notifications are dropped while no listener is set.
		if(listener != null){
			listener.log(code, message);
		}
	}
}
