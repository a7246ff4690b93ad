package LanneTro;

class AuthCommand extends CountingRule {
  public AuthCommand(String p) {
		// The password is the only argument of the command.
		super(new String[] { p });
		commandType = CommandType.LOGIN;
	}

	//don't display password in commands
	@Override
	public String describe() {
		// The display text is fixed so the password never shows up in logged or displayed
		// commands.
		return "AUTH ******";
	}

}
