package oracle.goldengate.util.crypt;

/**
 * Contract for a pluggable credential source: init must run before getCredentials, and close
 * releases whatever init acquired.
 */
public interface CredentialStore<T> {
	/**
	 * This method should be called before calling getCredentials() with the input to initialize the credential store.
	 * The input is an object containing the required information to intialize the provider.
	 * 
	 * @param input Hold the input information to intialize the credential store provider.
	 */
	void init(final T input);

	/**
	 * Returns on object access the credentials stored in the credential store based on the input specified in init().
	 * 
	 * @return Object which has access to credential
	 */
	Credentials getCredentials();

	/**
	 * Close the connection to crendentia store and release the resources held by the store
	 */
	void close();

}
