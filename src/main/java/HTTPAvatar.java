import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

import java.util.Base64;

/**
 * Basic HTTP Avatar.  Utilizes read thread for timeout management on the network Avatars.
 */
public class HTTPAvatar 
{
    public static final String DEFAULT_STRING_ENCODING = "UTF-8";
    public static int DEFAULT_TIMEOUT = 8;
    public static final int DEFAULT_WAIT_INTERVAL = 1000;
    private static String proxyAuth = null;
    private boolean didSendRequest = false;
    private HttpURLConnection conn = null;


    protected int timeout = DEFAULT_TIMEOUT;


    private byte[] _responseData; 

    /** 
     * Creates and initializes a HTTPAvatar object.
     */
    private HTTPAvatar()
    {
    }
    
    /**
     * Creates and initializes a HTTPAvatar object with the associated url
     */
    public static HTTPAvatar createWithURL(String urlString) throws MalformedURLException, IOException
    {
        return HTTPAvatar.createWithURL(new URL(urlString));
    }
    
    /**
     * Creates and initializes a HTTPAvatar object with the associated URL
     */
    public static HTTPAvatar createWithURL(URL urlObject) throws IOException
    {
        HTTPAvatar aHTTPAvatar = new HTTPAvatar();
        aHTTPAvatar.finishInitializationWithConnection( (HttpURLConnection)urlObject.openConnection() );
        return aHTTPAvatar;
    }

    /**
     * Create and initializes a HTTPAvatar with the HttpURLConnection object
     */
    public static HTTPAvatar createWithURLConnection(HttpURLConnection urlConnection) throws IOException
    {
        HTTPAvatar aHTTPAvatar = new HTTPAvatar();
        aHTTPAvatar.finishInitializationWithConnection(urlConnection);
        return aHTTPAvatar;
    }

    private void finishInitializationWithConnection(HttpURLConnection urlConnection) throws IOException {
	conn = urlConnection;
	conn.setDoOutput(true);
        conn.setUseCaches(false);
        if (proxyAuth != null)
            conn.setRequestProperty("Proxy-Authorization", proxyAuth);
    }

    /**
     * Set the timeout interval for this HTTPAvatar.
     */
    public void setTimeout(int timeoutInterval)
    {
        timeout = timeoutInterval;
    }

    public HttpURLConnection connection()
    {
        return(conn);
    }

    public static void setProxyAuthentication(String user, String password)
    {
        if (user == null || password == null)
            return;

        String token = user + ":" + password;
        proxyAuth =  "Basic " + Base64.getEncoder().encodeToString(token.getBytes());
    }

    /**
     * Add properties to the URLConnection.
     * @param (Dictionary *)properties:  A dictionary object with properties about the request.
     */
    public void setRequestPropertiesWithDictionary(Hashtable properties)
    {
	String requestKey, requestValue;
	Enumeration keyEnumerator = properties.keys();
	while(keyEnumerator.hasMoreElements())
	{
        requestKey = (String)keyEnumerator.nextElement();
        requestValue = (String)properties.get(requestKey);
        conn.setRequestProperty(requestKey, requestValue);
	}
    }

    /**
     * HTTP GET method
     */
    public void get() throws Exception
    {
        doResponse(null);
    }

    /**
     * Performs HTTP POST method, posting the given data.
     */
    public void post(String data) throws Exception
    {
        doResponse(data);
    }

    /**
     * Performs HTTP POST method, posting the given parameters
     */
    public void post(Hashtable parameters) throws Exception
    {
        doResponse(requestFromDictionary(parameters));
    }

    /**
     * Response data, of type byte[]
     */
    public byte[] responseData() 
    {
        return(_responseData);
    }

    /**
     * Returns response interpreted as a string with the default encoding;
     * null if it has no response or the response is invalid.
     */
    public String response()
    {
        return(this.responseWithEncoding(DEFAULT_STRING_ENCODING));
    }

    /**
     * Returns response interpreted as a string with the given encoding;
     */
    public String responseWithEncoding(String encodingName)
    {
        byte data[] = responseData();

        if ((data != null) && (data.length != 0))
        {
            String responseText = null;
            try
            {
                responseText = new String(data, encodingName);
            }
            catch (UnsupportedEncodingException e)
            {
                try
                {
                    responseText = new String(data, DEFAULT_STRING_ENCODING);
                }
                catch (UnsupportedEncodingException ex)
                {
                    return(null);
                }
            }

            return(responseText);
        }

        return(null);
    }


    /**
     * Gathers response data
     */
    private void doResponse(String parms) throws Exception
    {
        if (didSendRequest)
        {
            return;
        }
        else
        {
            didSendRequest = true;
        }

        int waitCount = 0;

        // kick off worker thread
        HTTPAvatarWorkerThread thread = new HTTPAvatarWorkerThread(this, conn);
        thread.setDaemon(true);
        thread.setRequest(parms);
        thread.start();
        synchronized(thread)
        {
            while ((_responseData == null || _responseData.length == 0)
                   && waitCount < timeout
                   && !thread.isError())
            {
                thread.wait(DEFAULT_WAIT_INTERVAL);
                waitCount++;
                _responseData = thread.responseData();
            }

            if ((_responseData == null || _responseData.length == 0) && !thread.isError())
            {
                // Timing out
                thread.interrupt();
                throw new HTTPAvatar.TimeoutException(this, "Timeout while reading response");
            }
            else if (thread.isError())
            {
                throw thread.exception();
            }

            if (_responseData == null || _responseData.length == 0)
            {
                throw new Exception("ERROR:  Response data is null");
            }
        }
    }

    private String requestFromDictionary(Hashtable parameters)
    {
        StringBuffer request = new StringBuffer();        
        String key = null;
        Enumeration keyEnumerator = parameters.keys();
        while(keyEnumerator.hasMoreElements())
        {	
            key = (String)keyEnumerator.nextElement();   
	        request.append(key);
	        request.append("=");
	        request.append(URLEncoder.encode((String)parameters.get(key)));
	        if (keyEnumerator.hasMoreElements())
	            request.append("&");
        }

        request.append("\r\n");
        return(request.toString());
    }

    static class HTTPAvatarWorkerThread extends Thread
    {	
        private int MAX_RESPONSE_SIZE = 32000; // size of the read buffer
        private String request = null;
        private byte responseData[] = null;
        private URL url = null;
        private HttpURLConnection conn = null;
	    private boolean isError = false;
	    private Exception theException = null;
	    private final HTTPAvatar owner;

        public HTTPAvatarWorkerThread(HTTPAvatar argOwner, HttpURLConnection urlConnection)
        {
            owner = argOwner;
            conn = urlConnection;
        }

        public void setRequest(String data)
        {
            request = data;
        } 

        public void run()
        {	
            int bytesRead = 0;
            BufferedInputStream responseStream = null;  // HTTP reads get performed on BufferedInputStream objects
            try
            {
                if ((request == null) || (request.trim().length() == 0))
                {	
                    conn.setRequestMethod("GET");
                }
                else
                {            
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-length",""+request.length());
                    DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
            		ds.writeBytes(request);
            		ds.close();
                }

                byte readBuf[] = new byte[MAX_RESPONSE_SIZE];
                ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();

                //Connect to the resource and get the response BufferedInputStream
                responseStream = new BufferedInputStream(conn.getInputStream());
		
                while (bytesRead >= 0)
                {
                    bytesRead = responseStream.read(readBuf,0, MAX_RESPONSE_SIZE);
                    if (bytesRead > 0)
                    {
                        responseBuffer.write(readBuf, 0, bytesRead);
                    }

                    Thread.sleep(10);
                }
                responseData = responseBuffer.toByteArray();
            }
            catch (InterruptedException e)
            {
                System.out.println("HTTPAvatarWorkerThread: Timeout while reading response" + e);
            }
            catch (Exception e)
            {
		        isError = true;
		        theException = e;
		        return;  // doResponse throws it
            }
            finally
            {
                if (responseStream != null)
                {
                    try 
                    {
                        responseStream.close();
                    } 
                    catch (IOException e)
                    {
                        System.out.println("HTTPAvatarWorkerThread:  Exception closing input buffer" + e);
                    }
                }
        
                if (conn != null)
                    conn.disconnect();
            } // END try
        } // END run

        public byte[] responseData() 
        {
            return(responseData);
        }

        /**
         * Will be set to true when an Exception occurs during network read.
         */
        public boolean isError()
        {
            return(isError);
        }

        /**
         * If an exception occurs during the network read, this method will deliver
         * the exception.
         */
        public Exception exception()
        {
            return(theException);
        }

    } // END class HTTPAvatar.HTTPAvatarWorkerThread

    /**
     * Sets the timeout interval for all subsequently created HTTPAvatar objects.
     */
    public static void setDefaultTimeout(int timeoutInterval)
    {
        DEFAULT_TIMEOUT = timeoutInterval;
    }

    public static class TimeoutException extends Exception
    {
        private final HTTPAvatar owner;

        public TimeoutException(HTTPAvatar argOwner, String message)
        {
            super(message);
            owner = argOwner;
        }
    } // END class HTTPAvatar.TimeoutException

} // END class HTTPAvatar
