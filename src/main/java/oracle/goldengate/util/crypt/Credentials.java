package oracle.goldengate.util.crypt;

/**
 * A user name and password read from a {@link CredentialStore}.
 */
public class Credentials {
	/**
	 * Both fields stay null until set, and the setters accept null.
	 */
	private String userName;
	private String password;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
