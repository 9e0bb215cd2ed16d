/*
 * Runs each client test against a real HTTP server bound to a free local port, whose single
 * handler records the method, path, headers and body of the last request and answers with
 * configurable status, body, delay and dropped connections. Each test sets the reply fields first,
 * makes a call through the client, then asserts on what the handler captured and on the response.
 * The handler fills the captured fields before sending its reply, so assertions made after a call
 * see that call's request.
 */
package milato.y2.http.hc;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import milato.y2.http.Y2FormBinary;
import milato.y2.http.Y2HttpClientResponse;

import org.apache.http.impl.client.HttpClientBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class Y2ApacheHttpClientTest {
	// ////////////////////////////////////////////////////////////////////
	// Field section
	private HttpServer server;
	private String root;
	// What the server answers with.
	private int status=200;
	private String reply="ok";
	private int delay=0;
	// How many connections to close before answering.
	private int drops=0;
	// What the server last received; the body read byte for byte as ISO-8859-1.
	private String method, path, body;
	private Headers headers;

	@Before
	public void start() throws IOException{
		// Port 0 lets the system choose a free port, which is read back when building root.
		server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
		server.createContext("/", new HttpHandler(){
			public void handle(HttpExchange ex) throws IOException{
				// Each request decrements the counter, so with drops=1 only the first connection
				// is cut; throwing from the handler ends the exchange with no response.
				if (drops-->0){
					throw new IOException("dropped");
				}
				method=ex.getRequestMethod();
				path=ex.getRequestURI().toString();
				headers=ex.getRequestHeaders();
				// The "\A" delimiter makes the whole stream one token; an empty body has no token,
				// so hasNext is false and body becomes "".
				Scanner in=new Scanner(ex.getRequestBody(),"ISO-8859-1").useDelimiter("\\A");
				body=in.hasNext()?in.next():"";
				try{
					Thread.sleep(delay);
				}catch(InterruptedException e){
					return;
				}
				byte[] out=reply.getBytes("UTF-8");
				// A length of -1 tells the JDK server that no body follows; 0 would mean a chunked
				// body of unknown length.
				ex.sendResponseHeaders(status, out.length==0?-1:out.length);
				ex.getResponseBody().write(out);
				ex.close();
			}
		});
		server.start();
		root="http://127.0.0.1:"+server.getAddress().getPort();
	}

	@After
	public void stop(){
		server.stop(0);
	}

	@Test
	public void getSendsDefaultAndCallHeadersWithTheBuildersSettings() throws Exception{
		reply="héllo";
		Y2ApacheHttpClient client=new Y2ApacheHttpClient(root,
				HttpClientBuilder.create().setUserAgent("y2-test"),
				Collections.singletonMap("X-Default","d"));
		Y2HttpClientResponse resp=client.get("/items?id=1",Collections.singletonMap("X-Call","c"));
		assertEquals("GET",method);
		assertEquals("/items?id=1",path);
		assertEquals("d",headers.getFirst("X-Default"));
		assertEquals("c",headers.getFirst("X-Call"));
		assertEquals("y2-test",headers.getFirst("User-Agent"));
		assertEquals(200,resp.getStatusCode());
		assertArrayEquals("héllo".getBytes("UTF-8"),resp.getContent());
		assertEquals("héllo",resp.getContentAsString("UTF-8"));
	}

	@Test
	public void postJsonAndXmlSendTheirBodyAndType() throws Exception{
		Y2ApacheHttpClient client=new Y2ApacheHttpClient(root);
		client.postJson("/j","{\"a\":1}");
		assertEquals("POST",method);
		assertEquals("{\"a\":1}",body);
		assertTrue(headers.getFirst("Content-Type").startsWith("application/json"));
		client.postXml("/x","<a/>");
		assertEquals("<a/>",body);
		assertTrue(headers.getFirst("Content-Type").startsWith("application/xml"));
	}

	@Test
	public void deleteWithNoReplyBodyGivesNullContent() throws Exception{
		status=204;
		reply="";
		Y2HttpClientResponse resp=new Y2ApacheHttpClient(root).delete("/items/1");
		assertEquals("DELETE",method);
		assertEquals(204,resp.getStatusCode());
		// The handler sends an empty reply with length -1, and the client is expected to report
		// that as null content rather than an empty array.
		assertNull(resp.getContent());
	}

	@Test
	public void uploadFileAndBinarySendTheBytesUnderTheMd5() throws Exception{
		String md5="0123456789abcdef0123456789abcdef";
		// The bytes include CR, LF and 255 to check that binary data crosses the multipart
		// encoding unchanged.
		byte[] bytes={0,1,'\r','\n',(byte)255};
		File file=File.createTempFile("y2-",".bin");
		file.deleteOnExit();
		Files.write(file.toPath(),bytes);
		Y2ApacheHttpClient client=new Y2ApacheHttpClient(root);
		client.uploadFile("/up",file,md5);
		assertUploaded(md5,bytes);
		client.uploadBinary("/up",bytes,md5);
		assertUploaded(md5,bytes);
	}

	private void assertUploaded(String md5, byte[] bytes) throws IOException{
		assertEquals("*/*",headers.getFirst("Accept"));
		String type=headers.getFirst("Content-Type");
		// The boundary may wrap the md5 in other non-space text; only its presence is required.
		assertTrue(type,type.matches("multipart/form-data; boundary=\\S*"+md5+"\\S*"));
		String boundary=type.substring(type.indexOf('=')+1);
		assertTrue(body.startsWith("--"+boundary+"\r\n"));
		assertTrue(body.contains("name=\""+md5+"\"; filename=\""+md5+"\""));
		// ISO-8859-1 maps each byte to one char, so the raw bytes can be matched inside the
		// captured body string.
		assertTrue(body.contains("\r\n\r\n"+new String(bytes,"ISO-8859-1")+"\r\n--"+boundary+"--"));
	}

	@Test
	public void uploadDynamicSendsTheCommandAndEachResource() throws Exception{
		Map<String, Y2FormBinary> resources=new TreeMap<String, Y2FormBinary>();
		resources.put("m1",new Y2FormBinary("png".getBytes(),"image/png","a.png"));
		resources.put("m2",new Y2FormBinary("raw".getBytes(),null,"b.bin"));
		new Y2ApacheHttpClient(root).uploadDynamic("/dyn","run",resources);
		assertTrue(body.contains("name=\"command\"\r\n\r\nrun\r\n"));
		// With a null type the part falls back to application/octet-stream, as the next assertion
		// expects.
		assertTrue(body.contains("name=\"m1\"; filename=\"a.png\"\r\nContent-Type: image/png\r\n\r\npng\r\n"));
		assertTrue(body.contains("name=\"m2\"; filename=\"b.bin\"\r\nContent-Type: application/octet-stream\r\n\r\nraw\r\n"));
	}

	@Test
	public void basicAuthIsSentOnlyWithAUserAndReplacesTheCallersHeader() throws Exception{
		Y2ApacheHttpClient client=new Y2ApacheHttpClient(root);
		// With no user set, the caller's own Authorization header goes through untouched.
		client.get("/",Collections.singletonMap("Authorization","mine"));
		assertEquals("mine",headers.getFirst("Authorization"));
		client.setUser("a");
		client.get("/");
		assertEquals("Basic YTo=",headers.getFirst("Authorization"));
		client.setPassword("b");
		client.get("/",Collections.singletonMap("Authorization","mine"));
		// A single-element list shows that the caller's header was replaced, not sent alongside
		// the basic credentials.
		assertEquals(Collections.singletonList("Basic YTpi"),headers.get("Authorization"));
	}

	@Test
	public void errorStatusesComeBackAndAnUnknownCharsetGivesNull() throws Exception{
		Y2ApacheHttpClient client=new Y2ApacheHttpClient(root);
		status=404;
		assertEquals(404,client.get("/none").getStatusCode());
		status=500;
		Y2HttpClientResponse resp=client.postJson("/fail","{}");
		assertEquals(500,resp.getStatusCode());
		// An unknown charset name yields null instead of an exception.
		assertNull(resp.getContentAsString("no-such-charset"));
	}

	@Test
	public void aDroppedConnectionIsTriedAgainUpToTheRetryCount() throws Exception{
		Y2ApacheHttpClient client=new Y2ApacheHttpClient(root);
		drops=1;
		// With the default settings one dropped connection is retried and the call succeeds.
		assertEquals(200,client.get("/").getStatusCode());
		client.setRetryCount(1);
		drops=1;
		try{
			// After setRetryCount(1), the same single drop is expected to surface as an
			// IOException.
			client.get("/");
			fail();
		}catch(IOException expected){
		}
	}

	@Test(expected=IOException.class)
	public void aSlowServerPastTheTimeoutThrows() throws Exception{
		delay=3000;
		// The 300 ms timeout is far below the 3000 ms delay, so the read must time out.
		new Y2ApacheHttpClient(root,300).get("/slow");
	}
}
