/*
 * Sends a string body by HTTP POST and returns the response body as text, or an empty string when
 * the URL is malformed or an I/O error occurs. report forwards to urlPost; for HTTPS connections
 * urlPost installs a socket factory from getSLLContext and a hostname verifier that defers to the
 * platform default, and keeps the connection's default setup when no context can be built.
 */
package npc.sdk.crasher;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class HttpHandler {
	private static final String	TAG	= "HttpHandler";
	/**
	 * Delegates every check to the default verifier, looked up each time verify runs.
	 */
	private static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
    	@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
    };
    
    /**
     * Reads in 1024-byte chunks until read returns -1, so it blocks until the stream ends; an
     * empty stream gives an empty array.
     */
    private static byte[] bytesFrom(InputStream is) throws IOException {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while(true) {
            int rc = is.read(buffer);
            if (rc == -1) break;
            baos.write(buffer, 0, rc);
        }
        baos.close();
        return baos.toByteArray();
    }
    
    /**
     * Null key and trust managers make init use the platform defaults; any failure is printed and
     * null is returned, which urlPost takes as a signal to keep the connection's own socket
     * factory.
     */
    public static SSLContext getSLLContext(){
    	SSLContext sslcontext = null;
        try {
            sslcontext = SSLContext.getInstance("SSL");
            // default trust managers: server certificates are validated
            sslcontext.init(null, null, new SecureRandom());
        }catch(Exception e) {
        	e.printStackTrace();
        }
        
        return sslcontext;    	
    }
    
    public static String report(String url, String content, String channel, int timeout) {
        return urlPost(url, content, timeout);
    }
    
    private static String stringFrom(InputStream is) throws IOException {
        return new String(bytesFrom(is));
    }
    
    public static String urlPost(String urlAddress, String content, int timeout) {
        String ret = "";
        
        // Encoded with the platform default charset before the request, and the Content-Length
        // header below is this byte count, not the character count.
        byte[] bytes = content.getBytes();
        
        try {   
           URL url = new URL(urlAddress);
           HttpURLConnection conn = (HttpURLConnection)url.openConnection();
           conn.setRequestMethod("POST");
           if ( conn instanceof HttpsURLConnection ){
        	   SSLContext sslcontext = getSLLContext();
        	   if ( sslcontext != null ){
	        	   SSLSocketFactory sf = (SSLSocketFactory) sslcontext.getSocketFactory();
	        	   ((HttpsURLConnection) conn).setSSLSocketFactory(sf);
	        	   ((HttpsURLConnection) conn).setHostnameVerifier(hostnameVerifier);
        	   }
           }
           conn.setDoOutput(true);
           conn.setUseCaches(false);
           // Both timeouts are in milliseconds; zero means wait indefinitely.
           conn.setConnectTimeout(timeout);
           conn.setReadTimeout(timeout);
           conn.setRequestMethod("POST");
           conn.setRequestProperty("Connection","Keep-Alive");
           conn.setRequestProperty("Charset","UTF-8");
           conn.setRequestProperty("Content-Length",  String.valueOf(bytes.length));
           conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded") ;
           conn.connect();      
           OutputStream os = conn.getOutputStream(); 
           os.write(bytes);
           os.close();    
           InputStreamReader in;
           try {
        	   in = new InputStreamReader(conn.getInputStream(), "UTF-8");
           } catch (IOException e) {
        	   // on an HTTP error status, read the error body instead; with no body, fail as the read did
        	   if (conn.getErrorStream() == null) throw e;
        	   in = new InputStreamReader(conn.getErrorStream(), "UTF-8");
           }
           // 缓冲库
           BufferedReader bufferedReader = new BufferedReader(in);
           StringBuilder tempRscontent = new StringBuilder(); // 行结果集字符串
           String inputLine = null;

           // readLine drops line terminators, so a two-line reply "a" and "b" comes back as "ab".
           while ((inputLine = bufferedReader.readLine()) != null) {
        	   tempRscontent.append(inputLine);
           }
           bufferedReader.close();
           
           ret = tempRscontent.toString();
        }catch(MalformedURLException e1) {
           e1.printStackTrace();
           Log.i(TAG,"e an error occured, because " + e1.toString()); 
           ret = "";         
        }catch(IOException ioe) {
           ioe.printStackTrace();
           Log.i(TAG,"ioe an error occured, because " +  ioe.toString());
           ret = "";
        }
        // The result, empty or not, is logged before returning.
        Log.i(TAG, ret);
        return ret;
   }
    
}
