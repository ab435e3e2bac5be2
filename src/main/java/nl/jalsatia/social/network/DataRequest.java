package nl.jalsatia.social.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request to obtain data from the server, with a file cache per command or URL.
 */
public class DataRequest {
	private Context context = null;
	private boolean secure = false;

	/**
	 * Creates a Request to obtain data from the server.
	 * @param context A Context instance needed for caching.
	 * @param secure Whether to connect to the server over https.
	 */
	public DataRequest(Context context, boolean secure) {
		this.context = context;
		this.secure = secure;
	}

	/**
	 * Creates a Request to obtain data from the server.
	 * @param context A Context instance needed for caching.
	 */
	public DataRequest(Context context) {
		this(context, false);
	}
	
	/**
	 * The system property social.server, when set, replaces both the http and the https base URL.
	 */
	private static String server(String url) {
		return System.getProperty("social.server", url);
	}

	/**
	 * Get a JSONObject from the server.
	 * @return A JSONObject containing data returned from the server.
	 * @throws Exception 
	 */
	public JSONObject getJson(String command, String username, String password) throws Exception {
		String serverUrl = server("http://backend.example/web/");
		if(secure || (username != null && password != null)) {
			serverUrl = server("https://backend.example/web/");
		}
		URL url = new URL(serverUrl + command);

        URLConnection conn = url.openConnection();
        
        if(username != null && password != null) {
        	String userCredentials = username + ":" + password;
            String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
            conn.setRequestProperty ("Authorization", basicAuth);
        }
        
        conn.connect();
        
        byte[] byteArray = getBytesFromConnection(conn);

        String json = new String(byteArray);
        
        //cache
        int hash = command.hashCode();
		File cacheDir = context.getCacheDir();
		File cacheFile = new File(cacheDir, "Social_cache_" + hash);
		FileOutputStream os = new FileOutputStream(cacheFile, false);
		os.write(byteArray);
		os.close();
		
		return new JSONObject(json);
	}
	
	/**
	 * Get a byte array from generic URL.
	 * @return A byte array containing image or whatever file returned from external URL.
	 * @throws Exception
	 */
	public byte[] getBytesFromUrl(String url) throws Exception {
		URLConnection conn = new URL(url).openConnection();
        
        conn.connect();
        
        byte[] byteArray = getBytesFromConnection(conn);
		
        //cache
        int hash = url.hashCode();
		File cacheDir = context.getCacheDir();
		File cacheFile = new File(cacheDir, "Social_cache_" + hash);
		FileOutputStream os = new FileOutputStream(cacheFile, false);
		os.write(byteArray);
		os.close();
		
		return byteArray;
	}
	
	/**
	 * Read the bytes from a connection.
	 * @param conn A established connection.
	 * @return A byte array with data from the connection.
	 * @throws IOException
	 */
	private byte[] getBytesFromConnection(URLConnection conn) throws IOException {
		//Define InputStreams to read from the URLConnection.
        InputStream is = conn.getInputStream();

        BufferedInputStream bis = new BufferedInputStream(is);
        
        ByteArrayBuffer baf = new ByteArrayBuffer(50);
        int current = 0;
        while ((current = bis.read()) != -1) {
                baf.append((byte) current);
        }
        bis.close();
        return baf.toByteArray();
	}
	
	/**
	 * Checks if a command is cached.
	 * @param command The command.
	 * @return true if the command is already loaded from the server and cached.
	 */
	public boolean hasInCache(String command) {
		File cacheDir = context.getCacheDir();
		File cacheFile = new File(cacheDir, "Social_cache_" + command.hashCode());
		return cacheFile.exists();
	}

	/**
	 * Get a cached JSONObject from a previous getJson call.
	 */
	public JSONObject getJsonFromCache(String command) {
		JSONObject json = null;
        
        File cacheDir = context.getCacheDir();
		File cacheFile = new File(cacheDir, "Social_cache_" + command.hashCode());
		if(cacheFile.exists()) {
			try {
				byte[] byteData = new byte[(int)cacheFile.length()];
				FileInputStream is = new FileInputStream(cacheFile);
				is.read(byteData, 0, byteData.length);
				is.close();
				
				if(byteData.length > 0) { 
					String jsonString = new String(byteData);
					json = new JSONObject(jsonString);
				}
				else {
					json = new JSONObject();
				}
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return json;
	}

	/**
	 * Get a cached byte[] from a previous getBytesFromUrl call.
	 */
	public byte[] getBytesFromCache(String urlOrCommand) {
		byte[] byteData = null;
        
        File cacheDir = context.getCacheDir();
		File cacheFile = new File(cacheDir, "Social_cache_" + urlOrCommand.hashCode());
		if(cacheFile.exists()) {
			try {
				byteData = new byte[(int)cacheFile.length()];
				FileInputStream is = new FileInputStream(cacheFile);
				is.read(byteData, 0, byteData.length);
					
				is.close();
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return byteData;
	}

	/**
	 * Get a Bitmap from the server.
	 * @return A Bitmap containing data returned from the server.
	 * @throws Exception 
	 */
	public Bitmap getBitmap(Integer id, Integer height) throws Exception {
		String url = server("http://backend.example/web/");
				
		url += "servlet/media?action=image&width=1600&id="+ id + "&height=" + height;
        return getBitmap(url);
	}
	
	/**
	 * Get a Bitmap from a generic URL.
	 * @return A Bitmap containing data returned from the URL.
	 * @throws Exception 
	 */
	public Bitmap getBitmap(String url) throws Exception {
		URLConnection conn = new URL(url).openConnection();
        
        conn.connect();
        
        byte[] byteArray = getBytesFromConnection(conn);

        Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        
        //cache
        int hashCode = url.hashCode();
        File cacheDir = context.getCacheDir();
        File cacheFile = new File(cacheDir, "Social_cache_" + hashCode);
        FileOutputStream fileOutputStream = new FileOutputStream(cacheFile, false);
        fileOutputStream.write(byteArray);
        fileOutputStream.close();
                
        //return bitmap
        return bitmap;
	}

	/**
	 * Get a cached Bitmap from a previous getBitmap call.
	 */
	public Bitmap getBitmapFromCache(Integer id, Integer height) {
		String url = server("http://backend.example/web/");
		url += "servlet/media?action=image&width=1600&id="+ id + "&height=" + height;
		return getBitmapFromCache(url);
	}
	
	/**
	 * Get a cached Bitmap from a previous getBitmap call.
	 */
	public Bitmap getBitmapFromCache(String url) {
		Bitmap bitmap = null;
		
		File cacheDir = context.getCacheDir();
		File cacheFile = new File(cacheDir, "Social_cache_" + url.hashCode());
				
		if(cacheFile.exists()) {
			FileInputStream is;
			try {
				is = new FileInputStream(cacheFile);
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	/**
	 * Posts the values form-encoded to the given path on the server.
	 * @param subUrl
	 * @param values
	 */
	public void post(String subUrl, Hashtable<String, String> values) {
		try {
			String serverUrl = server("http://backend.example/web/");
			if(secure) {
				serverUrl = server("https://backend.example/web/");
			}
			URL url = new URL(serverUrl + subUrl);
            HttpURLConnection conn= (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setAllowUserInteraction(false); 
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		
			DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
		
			StringBuilder builder = new StringBuilder();
			for (String key : values.keySet()) {
				builder.append(URLEncoder.encode(key, "ASCII"));
				builder.append("=");
				builder.append(URLEncoder.encode(values.get(key), "ASCII"));
				builder.append("&");
			}
			if(builder.length() > 0) {
				builder.setLength(builder.length() - 1); //remove last '&'
			}
			outStream.writeBytes(builder.toString());
			outStream.close();
            conn.getResponseCode();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts the given data to the given path on the server.
	 * @param subUrl
	 * @param postData
	 */
	public void post(String subUrl, String postData) {
		try {
			String serverUrl = server("http://backend.example/web/");
			if(secure) {
				serverUrl = server("https://backend.example/web/");
			}
			URL url = new URL(serverUrl + subUrl);
            HttpURLConnection conn= (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setAllowUserInteraction(false); 
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
			outStream.writeBytes(postData);
			outStream.close();
            conn.getResponseCode();
		} catch (MalformedURLException e) {
			Log.e("Social", "DataRequest.post: " +  e.getMessage());
		} catch (ProtocolException e) {
			Log.e("Social", "DataRequest.post: " +  e.getMessage());
		} catch (IOException e) {
			Log.e("Social", "DataRequest.post: " +  e.getMessage());
		}
	}
	
	public JSONObject postWithResponse(String subUrl, String postData, String username, String password) {
		try {
			String serverUrl = server("http://backend.example/web/");
			if(secure || (username != null && password != null)) {
				serverUrl = server("https://backend.example/web/");
			}
			URL url = new URL(serverUrl + subUrl);
            HttpURLConnection conn= (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setAllowUserInteraction(false); 
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			if(username != null && password != null) {
	        	String userCredentials = username + ":" + password;
	            String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
	            conn.setRequestProperty ("Authorization", basicAuth);
	        }
			
			conn.connect();
			
			DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
			outStream.writeBytes(postData);
			outStream.close();
			
            //return jsonObject
            InputStream is = conn.getInputStream();

            BufferedInputStream bis = new BufferedInputStream(is);
            
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current = 0;
            while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
            }
            bis.close();
            byte[] byteArray = baf.toByteArray();

            String json = new String(byteArray);
			return new JSONObject(json);
		} catch (MalformedURLException e) {
			Log.e("Social", "MalformedURLException - DataRequest.post: " +  e.getMessage());
		} catch (ProtocolException e) {
			Log.e("Social", "ProtocolException - DataRequest.post: " +  e.getMessage());
		} catch (IOException e) {
			Log.e("Social", "IOException - DataRequest.post: " +  e.getMessage());
		} catch (JSONException e) {
			Log.e("Social", "JSONException - DataRequest.post: " +  e.getMessage());
		}
		
		return null;
	}
}
