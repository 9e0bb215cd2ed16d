import milato.y2.http.Y2HttpClientResponse;
import milato.y2.http.hc.Y2ApacheHttpClient;

/**
 * Sends a GET and a JSON POST to the root URL given as the argument and prints each reply.
 */
public class Example {
	public static void main(String[] args) throws Exception{
		Y2ApacheHttpClient client=new Y2ApacheHttpClient(args[0]);
		Y2HttpClientResponse resp=client.get("/");
		System.out.println("GET "+resp.getStatusCode()+"\n"+resp.getContentAsString("UTF-8"));
		resp=client.postJson("/","{\"hello\":\"y2\"}");
		System.out.println("POST "+resp.getStatusCode()+"\n"+resp.getContentAsString("UTF-8"));
		client.close();
	}
}
