/*
 * Runs an HTTP GET off the main thread: doInBackground joins the base URL and query from its first
 * two parameters, opens an uncached connection, and on a 200 response joins the body lines into
 * one string. Any other status or any exception yields an empty string, and the connection is
 * disconnected in every case.
 */
package com.dornelia.common.registration;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class iFeelRegistrationGetAsync extends AsyncTask<String, String, String>

{

    private static final String TAG = iFeelRegistrationGetAsync.class.getSimpleName();


    @Override
    protected String doInBackground(final String... params)
    {
        String responseString="";
        // Needs at least two parameters; these reads sit outside the try, so a shorter array
        // throws instead of returning empty.
        String targetURL = params[0];
        String urlParameters = params[1];
        Log.d(TAG, "url: " + targetURL);
        Log.d(TAG, "urlParameters: " + urlParameters);

        HttpURLConnection connection = null;

        try
        {
            //Create connection
            URL url = new URL(targetURL + urlParameters);
            // The two strings are joined as they are, with no separator added between them.
            connection = (HttpURLConnection)url.openConnection();
            connection.setUseCaches(false);
            // A GET sends no body; with output enabled Android's connection would send a POST.
            connection.setDoOutput(false);
            //Send request
            int responseCode= connection.getResponseCode();
            Log.d(TAG, "Response Code : " + responseCode);

            if(responseCode==200) {

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                StringBuffer response = new StringBuffer();
                String inputLine;
                // readLine drops line terminators, so a multi-line body comes back as one unbroken
                // string.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                //log result
                responseString = response.toString();
                Log.d(TAG, responseString);

            }
            else {
                Log.e(TAG,"get didn't work");
            }

        }
        catch (Exception e)
        {
            Log.e(TAG,"Error in executeGet");
            e.printStackTrace();
        }
        finally
        {
            if(connection != null)
            {connection.disconnect();}
        }
        return responseString;
    }

}
