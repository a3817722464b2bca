/*
 * Runs each GET or POST on its own AsyncTask and reports back through the inherited dispatcher.
 * The request and the reading happen off the main thread, then onPostExecute dispatches the
 * outcome to the listeners added for the two event types, so a listener must be in place before
 * the reply comes back to hear it.
 */
package com.telvenex.services;

import android.os.AsyncTask;
import android.util.Log;

import com.telvenex.events.Event;
import com.telvenex.events.EventDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/*
* Sends a request in the background, then dispatches "service_response" with the body as params on
* the main thread, or "service_error" when the request fails
* */
public class HTTPService extends EventDispatcher implements IHTTPService
{
    public static final String SERVICE_RESPONSE = "service_response";
    public static final String SERVICE_ERROR    = "service_error";

    @Override
    public void get(String url)
    {
        // A null body marks the request as GET, because the task picks the method from sendData.
        new HTTPAsyncTask(null).execute(url);
    }

    @Override
    public void post(String url, JSONObject data)
    {
        new HTTPAsyncTask(data).execute(url);
    }

    private class HTTPAsyncTask extends AsyncTask<String, String, String>
    {
        protected JSONObject sendData;
        /**
         * Set only when doInBackground throws; onPostExecute checks this, not a null body, to
         * choose the error event.
         */
        protected Exception error;

        public HTTPAsyncTask(JSONObject data)
        {
            sendData = data;
        }

        @Override
        protected String doInBackground(String... arguments)
        {
            try
            {
                HttpURLConnection connection = (HttpURLConnection) new URL(arguments[0]).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Only a body switches the method to POST and sends it as UTF-8 JSON; without one
                // the connection keeps its default GET.
                if (sendData != null)
                {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(sendData.toString().getBytes("UTF-8"));
                    out.close();
                }

                // Statuses of 400 and above read the error stream instead, so a server error body
                // still arrives as a service_response rather than a service_error.
                int status = connection.getResponseCode();
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        status < 400 ? connection.getInputStream() : connection.getErrorStream(), "UTF-8"));
                StringBuilder body = new StringBuilder();
                String line;
                // readLine drops line breaks, so a body of several lines is joined into one line.
                while ((line = reader.readLine()) != null)
                {
                    body.append(line);
                }
                reader.close();
                connection.disconnect();
                return body.toString();
            }
            catch (Exception e)
            {
                Log.d("HTTPService", "" + e.getMessage());
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(String body)
        {
            if (error != null)
            {
                dispatchEvent(new Event(SERVICE_ERROR, error.toString()));
            }
            else
            {
                dispatchEvent(new Event(SERVICE_RESPONSE, body));
            }
        }
    }
}
