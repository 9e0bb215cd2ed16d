/*
 * Holds an HTTP response's status code and its full body. The body is read into memory at
 * construction, so the connection's stream is closed at once.
 */
package milato.y2.http.hc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import milato.y2.http.Y2HttpClientResponse;

import org.apache.http.HttpResponse;

public class Y2ApacheHttpClientResponse implements Y2HttpClientResponse {
	private final int code;
	private final byte[] content;

	Y2ApacheHttpClientResponse(HttpResponse httpResponse) throws IOException{
		this.code=httpResponse.getStatusLine().getStatusCode();
		// A response with no entity leaves content null, not an empty array.
		if (httpResponse.getEntity() != null) {
			InputStream inputStream = httpResponse.getEntity().getContent();
			try {
				ByteArrayOutputStream result = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int length;
				while ((length = inputStream.read(buffer)) != -1) {
				    result.write(buffer, 0, length);
				}
				this.content=result.toByteArray();
			} finally {
			    // The stream is closed even if reading fails partway.
			    inputStream.close();
			}
		}else{
		 this.content=null;
		}
	}

	@Override
	public int getStatusCode() {
		return code;
	}

	@Override
	public byte[] getContent() {
		return this.content;
	}

	@Override
	public String getContentAsString(String charsetName) {
		try{
			return content==null?null: new String(this.content,charsetName);
		}catch(Exception ex){
			return null;
		}
	}



}
