/*
 * Sends HTTP requests through an Apache HttpClient by appending an action path to a root URL, and
 * wraps each reply in a Y2ApacheHttpClientResponse. Every constructor leads to the four-argument
 * one, which sets default socket and connect timeouts and a retry rule, then builds the single
 * client kept for the object's life. Each request method builds a GET, a DELETE or a POST with a
 * JSON, XML or multipart body. It then hands the request to execute, which adds default headers,
 * per-call headers and Basic auth before sending. Upload methods give their request a socket
 * timeout that grows with payload size.
 */
package milato.y2.http.hc;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import milato.y2.http.Y2FormBinary;
import milato.y2.http.Y2HttpClient;
import milato.y2.http.Y2HttpClientResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;

public class Y2ApacheHttpClient extends Y2HttpClient {
	/**
	 * Total attempts per request. The retry handler reads this field at each failure, so
	 * setRetryCount also affects a client that is already built.
	 */
	private int retryCount = 2;

	// ////////////////////////////////////////////////////////////////////
	// Field section
	private final CloseableHttpClient client;

	public Y2ApacheHttpClient(String rootURL){
		this(rootURL,HttpClientBuilder.create(),new TreeMap<String, String>(),
				timeout());
	}  
	
	public Y2ApacheHttpClient(String rootURL, int timeout){
		this(rootURL,HttpClientBuilder.create(),new TreeMap<String, String>(),
				timeout);
	}

	public Y2ApacheHttpClient(String rootURL, Map<String, String> headersDefault){
		this(rootURL,HttpClientBuilder.create(),headersDefault,
				timeout());
	}  
	
	public Y2ApacheHttpClient(String rootURL, Map<String, String> headersDefault, int timeout){
		this(rootURL,HttpClientBuilder.create(),headersDefault,timeout);
	}  
	
	public Y2ApacheHttpClient(String rootURL, HttpClientBuilder builder){
		this(rootURL,builder,new TreeMap<String, String>(),timeout());
	}  
	
	public Y2ApacheHttpClient(String rootURL, HttpClientBuilder builder,
			Map<String, String> headersDefault){
		this(rootURL,builder,headersDefault,timeout());
	}
	
	public Y2ApacheHttpClient(String rootURL,
			HttpClientBuilder builder,
			Map<String, String> headersDefault,
			int timeout){
		// The given builder is changed in place: it keeps this default config and retry handler
		// if it is built again elsewhere.
		super(rootURL,headersDefault);
		
		RequestConfig.Builder requestBuilder=RequestConfig.custom();
		requestBuilder.setSocketTimeout(timeout).setConnectTimeout(timeout);
		builder.setDefaultRequestConfig(requestBuilder.build());

		// A failed request is tried up to retryCount times in all, where the library's default rules
		// allow it: not after a timeout, and not for a POST that was sent whole.
		this.client= builder.setRetryHandler(new DefaultHttpRequestRetryHandler(Integer.MAX_VALUE, false){
			@Override
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context){
				// executionCount is 1 after the first failure. With retryCount 2, the first
				// failure is retried (1<2) and the second is not (2<2 is false).
				return executionCount<retryCount && super.retryRequest(exception, executionCount, context);
			}
		}).build();
	}

	// ////////////////////////////////////////////////////////////////////////
	// Public method section

	public void close() throws Exception {
		// Every request goes through this one client, so close it only when this object is no
		// longer used.
		client.close();
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		// Values below 1 become 1, which means a single attempt and no retry.
		this.retryCount = Math.max(1, retryCount);
	}

	public Y2HttpClientResponse get(String action) throws IOException{
		return get(action,null);
	}  
	
	public Y2HttpClientResponse get(String action, Map<String, String> headersOthers) throws IOException{
		// The action is joined to rootURL as it stands, so any slash between them must come from
		// one of the two.
		HttpGet getMethod = new HttpGet(rootURL + action);
		return execute(getMethod,headersOthers);
	}

	public Y2HttpClientResponse postJson(String action, String json) throws IOException{
		return postJson(action,json,null);
	}  
	
	public Y2HttpClientResponse postJson(String action, String json, Map<String, String> headersOthers) throws IOException{
		StringEntity requestEntity = new StringEntity( json ,
		        ContentType.APPLICATION_JSON);
		HttpPost postMethod = new HttpPost(rootURL + action);
		postMethod.setEntity(requestEntity);
		return execute(postMethod,headersOthers);
	}

	public Y2HttpClientResponse postXml(String action, String xml) throws IOException{
		return postXml(action,xml,null);
	}
	
	public Y2HttpClientResponse postXml(String action, String xml, Map<String, String> headersOthers) throws IOException{
		StringEntity requestEntity = new StringEntity(xml,ContentType.APPLICATION_XML);
		HttpPost postMethod = new HttpPost(rootURL + action);
		postMethod.setEntity(requestEntity);
		return execute(postMethod, headersOthers);
	}
	
	public Y2HttpClientResponse delete(String action) throws IOException{
		return delete(action, null);
	}
	
	public Y2HttpClientResponse delete(String action, Map<String, String> headersOthers) throws IOException{
		HttpDelete deleteMethod = new HttpDelete(rootURL + action);
		return execute(deleteMethod, headersOthers);
	}
	
	public Y2HttpClientResponse uploadFile(String action, File file,
			String md5) throws IOException {
		// The md5 value is passed to boundary and also serves as the form field name and the file
		// name of the single part.
		HttpEntity entity = MultipartEntityBuilder.create()
			.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
			.setBoundary(boundary(md5))
			.addBinaryBody(md5, file, ContentType.DEFAULT_BINARY, md5)
			.build();
		TreeMap<String, String> props=new TreeMap<String, String>();
		// The upload methods send only this Accept header as per-call headers, and callers cannot
		// add others.
		props.put("Accept", "*/*");

		HttpPost postMethod = new HttpPost(rootURL + action);
		// This config takes the place of the client's default config for this request. Its socket
		// timeout is therefore the size-based value, not the constructor's.
		postMethod.setConfig(RequestConfig.custom().setSocketTimeout(
				calcTimeout(5000, file.length())
				).build());
		postMethod.setEntity(entity);
		return execute(postMethod,props);
	}
	

	public Y2HttpClientResponse uploadBinary(String action, byte[] binary,
			String md5) throws IOException {
		HttpEntity entity = MultipartEntityBuilder.create()
			.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
			.setBoundary(boundary(md5))
			.addBinaryBody(md5, binary, ContentType.DEFAULT_BINARY, md5)
			.build();
		TreeMap<String, String> props=new TreeMap<String, String>();
		props.put("Accept", "*/*");

		HttpPost postMethod = new HttpPost(rootURL + action);
		// Same timeout rule as uploadFile, taken from the array length.
		postMethod.setConfig(RequestConfig.custom().setSocketTimeout(
				calcTimeout(5000, binary.length)
				).build());
		postMethod.setEntity(entity);
		return execute(postMethod,props);
	}

	public Y2HttpClientResponse uploadDynamic(String action, String command,
			Map<String, Y2FormBinary> resources) throws IOException {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create()
			.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
			.setBoundary("dyn"+System.currentTimeMillis())
			.addTextBody("command", command);
		int timeout=5000;
		for(Map.Entry<String, Y2FormBinary> e:resources.entrySet()){
			String md5=e.getKey();
			Y2FormBinary bin=e.getValue();
			// A part with no MIME type is sent as application/octet-stream.
			if (bin.mineType!=null){
				builder=builder.addBinaryBody(md5, bin.binary, ContentType.create(bin.mineType), bin.fileName);
			}else{
				builder.addBinaryBody(md5, bin.binary, ContentType.DEFAULT_BINARY, bin.fileName);
			} 
			// The timeout grows with each part, truncated per part: two 1000-byte parts give
			// 5000+2+2=5004 ms.
			timeout=calcTimeout(timeout, bin.binary.length);
		}
		
		HttpEntity entity =builder.build();
		TreeMap<String, String> props=new TreeMap<String, String>();
		props.put("Accept", "*/*");

		HttpPost postMethod = new HttpPost(rootURL + action);
		postMethod.setConfig(RequestConfig.custom().setSocketTimeout(
				timeout
				).build());
		postMethod.setEntity(entity);
		return execute(postMethod,props);
	}
	
	// ////////////////////////////////////////////////////////////////////
	// Private method section
	private Y2HttpClientResponse execute(HttpUriRequest request, 
			Map<String, String> headersOthers) throws IOException{
		 // Defaults are added before per-call headers, and addHeader appends rather than replaces,
		 // so a name present in both maps is sent twice.
		 if (headersDefault!=null){
			 for(Map.Entry<String, String> e:headersDefault.entrySet()){
				 request.addHeader(e.getKey(), e.getValue());
			 }
		 }
		 
		if (headersOthers!=null){
			 for(Map.Entry<String, String> e:headersOthers.entrySet()){
				 request.addHeader(e.getKey(), e.getValue());
			 }
		}
		// This runs last because it uses setHeader, which replaces any Authorization header from
		// either map.
		applyBasicAuth(request);
		HttpResponse response=client.execute(request);
		// The wrapper reads the whole body before returning.
		return new Y2ApacheHttpClientResponse(response);
	}

	// ////////////////////////////////////////////////////////////////////////
	// Protected method section
	protected void applyBasicAuth(HttpUriRequest request) {
		if (user==null){
			return;
		}
		// A null password still yields the "user:" form. For user "a" and password "b" the header
		// becomes "Basic YTpi".
		String auth = password == null ? user + ":" : user + ":"+ password;
		// getBytes uses the platform default charset, so how non-ASCII credentials are encoded
		// depends on it.
		byte[] encodedAuth = Base64.encodeBase64(auth.getBytes());
		String authHeader = "Basic " + new String(encodedAuth);
		request.setHeader("Authorization", authHeader);
	}

	
	// ////////////////////////////////////////////////////////////////////////
	// Private method section
	private static int calcTimeout(int orig, long size){
		// Adds one millisecond per 400 bytes, dropping any remainder: 1,000,000 bytes gives
		// 5000+2500=7500 ms.
		return orig+(int)(size/400);
	}
}
