/*
 * Sends HTTP requests, optionally through a proxy, and returns the response as text or saves it to
 * a local file. Every request is opened by getAuthURLConnection, which first writes JVM-wide proxy
 * system properties, then opens the URL and turns on input and output. When a proxy user is set,
 * it also installs a default Authenticator and a Basic Proxy-Authorization header. The public
 * methods then write a body (form-encoded parameters, multipart file parts or raw file bytes) and
 * read the reply. Static helpers parse an "&"-separated HOST=/PORTA=/USER=/PASS= string into a map
 * or into a properties file.
 */
package it.dornetro.ibs.classes.lib;

import it.dornetro.ibs.library.StringEncrypter;
import it.dornetro.ibs.library.Tools;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import java.util.Base64;

public class IBSHttp {
	private String hostproxy,portproxy,user,pass;
	private boolean usoproxy = false;
	/**
	 * Static, so all instances share it; each authenticated connection overwrites it with the
	 * Base64 of the current user:pass.
	 */
	private static String ENCODED_REALM_VALUE;
	private static final String lineEnd = "\r\n";
	private static final String twoHyphens = "--";
	/**
	 * Must match the boundary that getAuthURLConnectionUpload puts in the Content-Type header,
	 * because uploadFile uses it to separate and close the multipart parts.
	 */
	private static final String boundary = "*****";
	private String response = "";
	/**
	 * Public and static, so changing it affects every instance; it is only ever applied with
	 * setConnectTimeout, so it limits connecting, not reading.
	 */
	public static int HttpTimeOut = 60000; //60 secondi
	
	public IBSHttp(String hostproxy, String portproxy, String user, String pass, boolean usoproxy){
		setHostproxy(hostproxy);
		setPortproxy(portproxy);
		setUser(user);
		setPass(pass);
		setUsoproxy(usoproxy);
	}
	
	/**
	 * The params travel in the query string, not the body; each pair gets a trailing "&", so {a=1}
	 * gives "url?a=1&". Hashtable enumeration order is unspecified, and the one-argument
	 * URLEncoder.encode uses the platform default charset. The body holds only the file parts, and
	 * the reply text is stored in the response field as well as returned.
	 */
	public String uploadFile(String url, Hashtable<String, String> params, String[] filefield, String[] fileName) throws IOException, StringEncrypter.EncryptionException {
		Enumeration<String> pnames = params.keys();
		String query = "",paramvalue,paramname;
		while (pnames.hasMoreElements()) {
			paramname = pnames.nextElement();
			paramvalue = params.get(paramname);
			query += paramname+"="+URLEncoder.encode(paramvalue)+"&";
		}

		// open a URL connection
		HttpURLConnection conn = (HttpURLConnection) getAuthURLConnectionUpload(url+"?"+query);
		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
		
		// One part per fileName entry, so filefield needs at least as many entries; the filename
		// attribute carries the path exactly as passed.
		for(int i=0;i<fileName.length;i++){
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\""+filefield[i]+"\";" + " filename=\"" +fileName[i] +"\"" + lineEnd);
			dos.writeBytes(lineEnd);

			// create a buffer of maximum size
			int maxBufferSize = 1024*1024;

			FileInputStream fileInputStream = new FileInputStream(new File(fileName[i]) );
			// available() sizes each chunk, capped at 1 MiB; when it reaches 0 the zero-length
			// read returns 0 and the loop ends.
			int bytesAvailable = fileInputStream.available();

			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];

			// read file and write it into form...
			int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			while (bytesRead > 0){
				dos.write(buffer, 0, bufferSize);
				bytesAvailable = fileInputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			}

			// close streams
			fileInputStream.close();
			dos.writeBytes(lineEnd);
		}
		// The closing delimiter "--*****--" ends the multipart body; the request is sent when
		// getInputStream is called next.
		dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
		// Response from the server
		DataInputStream inStream = new DataInputStream(conn.getInputStream());

			String str;
			response = "";
			// Lines are joined with CRLF and no separator goes before the first, so "a" and "b"
			// give "a\r\nb".
			while ((str = inStream.readLine()) != null) {
				response += (response.equals("")?response:lineEnd)+	str;
			}
			inStream.close();
			return response;
	}

	/**
	 * Opening and closing an empty output stream, with doOutput already true, makes
	 * HttpURLConnection send a POST with no body. The reply is then copied in 4 KiB chunks to
	 * localFilename, replacing any existing file.
	 */
	public void downloadFile(String url, String localFilename) throws IOException {
		FileOutputStream fos = null;
		URLConnection connection = getAuthURLConnection(url);
		connection.setConnectTimeout(HttpTimeOut);
		DataOutputStream output = new DataOutputStream(connection.getOutputStream());
		output.close();
		
		InputStream is = connection.getInputStream();
		if (is != null) {
			fos = new FileOutputStream(localFilename);

			byte[] buffer = new byte[4096];
			int len;

			while ((len = is.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
			}

		}
		if(fos!=null)fos.close();
	}

	/**
	 * Same as the two-argument version, except the POST body is the form-encoded params with a
	 * trailing "&", for example "k=v&".
	 */
	public void downloadFile(String url, String localFilename, Hashtable<String, String> params) throws IOException {
		FileOutputStream fos = null;
		URLConnection connection = getAuthURLConnection(url);
		connection.setConnectTimeout(HttpTimeOut);

		DataOutputStream output = new DataOutputStream(connection.getOutputStream());

		Enumeration<String> pnames = params.keys();
		String query = "",paramvalue,paramname;
		while (pnames.hasMoreElements()) {
			paramname = pnames.nextElement();
			paramvalue = params.get(paramname);
			query += paramname+"="+URLEncoder.encode(paramvalue)+"&";
		}
		output.writeBytes(query);
		output.close();
		
		InputStream is = connection.getInputStream();
		if (is != null) {
			fos = new FileOutputStream(localFilename);

			byte[] buffer = new byte[4096];
			int len;

			while ((len = is.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
			}

		}
		if(fos!=null)fos.close();
	}
	/**
	 * Sends an empty POST and returns the reply through fromStream, so line breaks are lost.
	 */
	public String getStringFromUrl(String url) throws IOException{
		URLConnection connection = getAuthURLConnection(url);
		connection.setConnectTimeout(HttpTimeOut);
		DataOutputStream output = new DataOutputStream(connection.getOutputStream());
		output.close();
		return fromStream(connection.getInputStream());
	}

	/**
	 * Line terminators are dropped and lines are concatenated directly, so "a\nb" becomes "ab";
	 * bytes are decoded with the platform default charset.
	 */
	private String fromStream(InputStream in) throws IOException
	{
	    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	    StringBuilder out = new StringBuilder();
	    String line = "";
	    while ((line = reader.readLine()) != null) {
	        out.append(line);
	    }
	    return out.toString();
	}

	/**
	 * Changes the system properties of the whole JVM; the proxy keys are only ever added here, so
	 * an instance without a proxy does not clear values set by an earlier proxied call.
	 */
	private void setProperties(){
		Properties props = System.getProperties();
		if(usoproxy){
			props.put("proxySet", "true");
			props.put("proxyHost", hostproxy);
			props.put("proxyPort", portproxy);
		}
		props.put("java.protocol.handler.pkgs",	"java.net.URL");
	}
	
	/**
	 * Properties are set before the URL is opened so that the connection sees them. When usoproxy
	 * is true, user must be non-null or trim() throws. The Authenticator is JVM-wide. The header
	 * value is Base64 of user:pass, e.g. "u" and "p" give "u:p", which encodes to "dTpw".
	 */
	private URLConnection getAuthURLConnection(String urlpath) throws MalformedURLException, IOException{
		setProperties();
		URL     url = new URL(urlpath);
        URLConnection connection = url.openConnection();
        
		if (usoproxy && !user.trim().equals("")) {

			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, pass.toCharArray());
				}
			});
			ENCODED_REALM_VALUE = Base64.getEncoder().encodeToString((user + ":" + pass).getBytes());
			connection.setRequestProperty("Proxy-Authorization", "Basic " + ENCODED_REALM_VALUE);
		}
		// doOutput is enabled on every connection, which lets callers call getOutputStream and
		// makes HTTP requests POST.
		connection.setDoInput(true);
        connection.setDoOutput(true);
		return connection;
	}
	
	/**
	 * The cast needs an http or https URL, otherwise it throws ClassCastException; the multipart
	 * Content-Type set here is what uploadFile relies on.
	 */
	private URLConnection getAuthURLConnectionUpload(String urlpath) throws MalformedURLException, IOException{
		HttpURLConnection connection = (HttpURLConnection)getAuthURLConnection(urlpath);
		connection.setConnectTimeout(HttpTimeOut);
		connection.setUseCaches(false);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Content-Type",	"multipart/form-data;" + "boundary="+boundary);

		return connection;
	}
	
	/**
	 * A missing key gives "" and a later duplicate overwrites an earlier one, e.g.
	 * "HOST=h&PORTA=8080" gives host=h, porta=8080, user="", psw="".
	 */
	public static HashMap<String,String> getProxyFromString(String paramProxy) throws IOException, StringEncrypter.EncryptionException{
		String serverproxy = "";
    	String poproxy = "";
    	String usrproxy = "";
    	String pproxy = "";
    	String[] param = paramProxy.split("&");
    	for(int i=0;i<param.length;i++)
    	{
    		if(param[i].startsWith("HOST=")) serverproxy = param[i].replace("HOST=", "");
    		if(param[i].startsWith("PORTA=")) poproxy = param[i].replace("PORTA=", "");
    		if(param[i].startsWith("USER=")) usrproxy = param[i].replace("USER=", "");
    		if(param[i].startsWith("PASS=")) pproxy = param[i].replace("PASS=", "");
    	}
		HashMap<String,String> map = new HashMap<String, String>();
		map.put("host", serverproxy);
		map.put("porta", poproxy);
		map.put("user", usrproxy);
		map.put("psw", pproxy);
		
		return map;
	}
	
	/**
	 * The path must have a parent directory, because a null getParent() makes new File(null)
	 * throw. Any old file is deleted before writing. The port is stored under "port", unlike the
	 * "porta" key of getProxyFromString. The password goes through StringEncrypter only when it is
	 * not blank.
	 */
	public static void createFileProxyTmp(String paramProxy,String pathFileConfProxy) throws IOException, StringEncrypter.EncryptionException{
    	//Crea cartella temporanea per salvare parametri Proxy
    	new File(new File(pathFileConfProxy).getParent()).mkdirs();
    	if(new File(pathFileConfProxy).exists()) new File(pathFileConfProxy).delete();
    	//Salva file Proxy
    	String serverproxy = "";
    	String poproxy = "";
    	String usrproxy = "";
    	String pproxy = "";
    	String[] param = paramProxy.split("&");
    	for(int i=0;i<param.length;i++)
    	{
    		if(param[i].startsWith("HOST=")) serverproxy = param[i].replace("HOST=", "");
    		if(param[i].startsWith("PORTA=")) poproxy = param[i].replace("PORTA=", "");
    		if(param[i].startsWith("USER=")) usrproxy = param[i].replace("USER=", "");
    		if(param[i].startsWith("PASS=")) pproxy = param[i].replace("PASS=", "");
    	}
		Properties prop = new Properties();
    	prop.setProperty("host", serverproxy);
    	prop.setProperty("port", poproxy);
    	prop.setProperty("user", usrproxy);
        StringEncrypter encripter = new StringEncrypter("DES");
    	prop.setProperty("pass", !pproxy.trim().equals("")? encripter.encrypt(pproxy):pproxy);
    	Tools.saveProperty(prop, pathFileConfProxy);	
	}

	
	/**
	 * Reuses the multipart connection setup, then replaces its Content-Type with text/plain and
	 * posts the bytes that IBSFile.file_get_contents returns for filein. Redirects are not
	 * followed, the reply is written to fileout, and the connection is disconnected in finally
	 * whether or not the request succeeded.
	 */
	public void getFileFromUrl(String urlString,String filein,String fileout) throws IOException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) getAuthURLConnectionUpload(urlString);
    		conn.setDoOutput(true);
    	    conn.setInstanceFollowRedirects(false);
    	    conn.setRequestMethod("POST");
    	    conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(IBSFile.file_get_contents(filein));
            out.flush();
            
    		InputStream in = conn.getInputStream();
    		FileOutputStream fos = null;
    		if (in != null) {
    			fos = new FileOutputStream(fileout);
    			byte[] buffer = new byte[4096];
    			int len;
    			while ((len = in.read(buffer)) > 0) {	fos.write(buffer, 0, len); }
    		}
    		if(fos!=null)fos.close();
        } catch (IOException e) {
            throw e;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }



	/**
	 * Prints the URL and the encoded query to standard output, posts the query as the body and
	 * returns the reply with its line breaks removed, or null when no input stream is returned.
	 */
	public String callUrl(String url,Hashtable<String, String> params) throws IOException{
		System.out.println("URL 1.0--->"+url);
		URLConnection connection = getAuthURLConnection(url);
		connection.setConnectTimeout(HttpTimeOut);
		DataOutputStream output = new DataOutputStream(connection.getOutputStream());
		Enumeration<String> pnames = params.keys();
		String query = "",paramvalue,paramname;
		while (pnames.hasMoreElements()) {
			paramname = pnames.nextElement();
			paramvalue = params.get(paramname);
			query += paramname+"="+URLEncoder.encode(paramvalue)+"&";
		}
		System.out.println("URL----->"+query);
		output.writeBytes(query);
		output.close();

		InputStream is = connection.getInputStream();
		if (is != null) {
			return fromStream(is);
		}
		return null;
	}

	public String getHostproxy() {	return hostproxy;}
	/**
	 * Setters only change fields; proxy properties and authentication take effect on the next
	 * connection opened.
	 */
	public void setHostproxy(String hostproxy) {this.hostproxy = hostproxy;}
	public String getPortproxy() {return portproxy;}
	public void setPortproxy(String portproxy) {this.portproxy = portproxy;}
	public String getUser() {return user;}
	public void setUser(String user) {this.user = user;}
	public String getPass() {return pass;}
	public void setPass(String pass) {this.pass = pass;}
	public boolean isUsoproxy() {	return usoproxy;}
	public void setUsoproxy(boolean usoproxy) {	this.usoproxy = usoproxy;}
	public String getResponse() {return response;}
	public void setResponse(String response) {this.response = response;}
}
