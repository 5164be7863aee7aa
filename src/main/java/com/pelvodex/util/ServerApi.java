/*
 * Sends form posts to a server. getInstance lazily creates one shared instance under the class
 * lock, and request performs the whole exchange on each call.
 */
package com.pelvodex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class ServerApi
{

    private static ServerApi instance;

    public static synchronized ServerApi getInstance()
    {
        if(instance == null)
            instance = new ServerApi();
        return instance;
    }

    // POSTs the pairs form-encoded and returns the body
    public String request(String url, String keys[], String values[])
        throws IOException
    {
        StringBuilder form = new StringBuilder();
        for(int index = 0; index < keys.length; index++)
        {
            if(index > 0)
                form.append("&");
            // Keys and values are encoded as UTF-8, so keys {"id","q"} with values {"a b","x&y"}
            // give id=a+b&q=x%26y. values must be at least as long as keys.
            form.append(URLEncoder.encode(keys[index], "UTF-8")).append("=").append(URLEncoder.encode(values[index], "UTF-8"));
        }
        HttpURLConnection connection = NetUtil.openConnection(url);
        try
        {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            int responseCode = connection.getResponseCode();
            // Any status other than 200 becomes an IOException naming the url and the code; the
            // finally block disconnects on every path.
            if(responseCode != 200)
                throw new IOException((new StringBuilder(url)).append(": ").append(responseCode).toString());
            InputStream in = connection.getInputStream();
            String body = new String(in.readAllBytes(), "UTF-8");
            in.close();
            return body;
        }
        finally
        {
            connection.disconnect();
        }
    }
}
