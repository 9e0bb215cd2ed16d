package milato.y2.http;

/**
 * A response read whole: its status code and its body.
 */
public interface Y2HttpClientResponse {
	int getStatusCode();

	byte[] getContent();

	String getContentAsString(String charsetName);
}
