package milato.y2.http;

import java.util.Map;

/**
 * Base of the clients: the root URL, the headers sent with every request and the basic auth
 * credentials.
 */
public abstract class Y2HttpClient {
	// ////////////////////////////////////////////////////////////////////
	// Field section
	protected final String rootURL;
	protected final Map<String, String> headersDefault;
	protected String user;
	protected String password;

	protected Y2HttpClient(String rootURL, Map<String, String> headersDefault){
		this.rootURL=rootURL;
		this.headersDefault=headersDefault;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Public method section

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Protected method section

	/** The default timeout, in milliseconds. */
	protected static int timeout(){
		return 30000;
	}

	/** The multipart boundary made from the md5 string. */
	protected String boundary(String md5){
		return "y2"+md5;
	}
}
