/*
 * Wraps one HttpURLConnection for a single request. The constructor opens the connection and sets
 * the method, then callers add headers, timeouts and an optional body before reading the status,
 * headers and body. setBody obtains the output stream, which connects, so headers and timeouts
 * must be set before it. After disconnect the field is null and any further call throws
 * NullPointerException.
 */
package com.eltanix.bf_http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Set;

class HttpConnection {
    private HttpURLConnection m_connection = null;

    public HttpConnection(String method, String url) throws MalformedURLException, IOException
    {
        // A malformed url throws here. openConnection does not contact the server yet.
        URL _url = new URL(url);

        m_connection = (HttpURLConnection)_url.openConnection();
        m_connection.setRequestMethod(method);
    }

    public void disconnect()
    {
        m_connection.disconnect();
        m_connection = null;
    }

    public int getResponseCode() throws IOException
    {
        return m_connection.getResponseCode();
    }

    public String[] getResponseHeaderNames()
    {
        String[] rVal = null;
        // Reading header fields sends the request if it has not been sent yet.
        Set<String> headerKeys = m_connection.getHeaderFields().keySet();

        if(headerKeys != null)
        {
            rVal = new String[headerKeys.size()];
            rVal = headerKeys.toArray(rVal);
        }

        return rVal;
    }

    public String[] getResponseHeaderValues(String name)
    {
        String[] rVal = null;
        // This returns null when the response has no header with this name.
        List<String> headerValues = m_connection.getHeaderFields().get(name);

        if(headerValues != null)
        {
            rVal = new String[headerValues.size()];
            rVal = headerValues.toArray(rVal);
        }

        return rVal;
    }

    /**
     * Reads the whole stream into a byte array.
     * @param inputStream Stream to read until its end.
     * @return The bytes read.
     * @throws IOException
     */
    private byte[] inputStreamToByteArray(InputStream inputStream) throws IOException
    {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // The stream is copied in chunks until read returns -1. For example, a 10000-byte body
        // arrives as 4096, 4096 and 1808 bytes.
        byte[] buffer = new byte[4096];
        int len = 0;

        while((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        return byteBuffer.toByteArray();
    }

    public byte[] getResponseData() throws IOException
    {
        byte[] responseData = null;
        InputStream inputStream = null;

        // Error bodies (400 and up) are read from the error stream, which may be null.
        if(m_connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST)
        {
            inputStream = m_connection.getErrorStream();
        }
        else
        {
            inputStream = m_connection.getInputStream();
        }

        // An error response with no body gives a null stream, and the result is then null rather
        // than an empty array.
        if(inputStream != null)
        {
            responseData = inputStreamToByteArray(inputStream);
        }

        return responseData;
    }

    public void addHeader(String name, String value)
    {
        m_connection.addRequestProperty(name,value);
    }


    /**
     * Set the connection and read timeouts in seconds.
     * @param timeout Number of seconds for the connection to be established and data read to be received.
     */
    public void setTimeoutSec(int timeout)
    {
        // Seconds are converted to milliseconds, so 30 sets 30000 ms for connecting and for each
        // read. Zero means no timeout, and the value must stay at or below 2147483 so the product
        // fits in an int.
        m_connection.setConnectTimeout( timeout * 1000 );
        m_connection.setReadTimeout( timeout * 1000 );
    }

    public void setBody(byte[] body) throws IOException, IllegalAccessError
    {
        m_connection.setDoOutput(true);
        // Fixed-length mode sends a Content-Length of body.length, and exactly that many bytes
        // must then be written. body must not be null.
        m_connection.setFixedLengthStreamingMode(body.length);
        m_connection.getOutputStream().write(body);
    }
}
