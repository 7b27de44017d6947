/*
 * Sends HTTP requests and wraps each outcome in a MyHttpResponse holding a status code and a body
 * string, turning each failure stage into a numeric code rather than throwing. POST goes through
 * the Apache HttpClient with form-encoded pairs. GET goes through HttpURLConnection and retries
 * once after a pause when the server answers 429. Instances hold no state besides the pause
 * constant, so callers just create one with the factory.
 */
package calvalix.wallet.logic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DataSender {

    /**
     * Pause in milliseconds before the single GET retry on a 429 reply.
     */
    private final int TOO_MANY_REQUESTS_SLEEP_TIME = 1500;

    private DataSender() {
    }

    /**
     * Each call builds a fresh instance; the constructor is private, so this is the only way to
     * get one.
     */
    public static DataSender getNewInstance() {
        return new DataSender();
    }

    @SuppressWarnings("deprecation")
    public MyHttpResponse apacheHttpPostQuery(String serverUrl, List<NameValuePair> pairs, int waitResponseTimeout) {
        // A new client is made per call, and the timeout argument in milliseconds is applied only
        // as the connect timeout. Failure codes: 107 when the pairs cannot be encoded, 106 when
        // executing fails, and 105 when reading the body fails.
        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParameters = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, waitResponseTimeout);
        HttpConnectionParams.setTcpNoDelay(httpParameters, true);
        HttpPost httppost = new HttpPost(serverUrl);
        try {
            httppost.setEntity(new UrlEncodedFormEntity(pairs));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new MyHttpResponse(107, null);
        }
        HttpResponse response;
        try {
            response = httpclient.execute(httppost);
        } catch (IOException e) {
            MyLogging.getInstance().logE(this, "apacheHttpPostQuery().caught==>" + e.getMessage());
            return new MyHttpResponse(106, null);
        }
        StringBuilder resultStringBuilder;
        try {
            // The body is decoded as UTF-8 through an 8-character buffer, and every line read is
            // kept with a trailing newline.
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
            resultStringBuilder = new StringBuilder();
            resultStringBuilder.append(bufReader.readLine() + "\n");
            for (String str = bufReader.readLine(); str != null; str = bufReader.readLine()) {
                resultStringBuilder.append(str + "\n");
            }
            bufReader.close();
        } catch (IOException e) {
            e.printStackTrace();
            return new MyHttpResponse(105, null);
        }
        MyHttpResponse result;
        if (resultStringBuilder == null) {
            result = new MyHttpResponse(108, null);
        } else {
            MyLogging.getInstance().logE(this, "resultStringBuilder: " + resultStringBuilder);
            result = new MyHttpResponse(200, resultStringBuilder.toString());
        }
        return result;
    }


    public MyHttpResponse httpGetQuery(String serverUrl, int waitResponseTimeout) {
        // Public callers always get the retry-enabled variant.
        return httpGetQuery(serverUrl, waitResponseTimeout, true);
    }

    /**
     * isRecursive permits one retry on 429, and the retry passes false, so one call makes at most
     * two requests; e.g. 429 then 429 ends with 106. Failure codes: 101 bad URL, 102 cannot open,
     * 104 cannot set GET, 106 no response code, 105 body read failed.
     */
    private MyHttpResponse httpGetQuery(String serverUrl, int waitResponseTimeout, boolean isRecursive) {
        MyHttpResponse response;
        MyLogging.getInstance().logE(this, "httpGetQuery().started.serverUrl==>" + serverUrl);
        // Declared outside the try so the outer catch can tell whether a 500 was already received.
        int responseCode = 0;
        try {
            URL url;
            try {
                url = new URL(serverUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return new MyHttpResponse(101, null);
            }
            HttpURLConnection connection;
            try {
                connection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
                return new MyHttpResponse(102, null);
            }
            if (connection == null) {
                response = new MyHttpResponse(103, null);
            } else {
                try {
                    connection.setRequestMethod("GET");
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    return new MyHttpResponse(104, null);
                }
                // Only the connect timeout is set, so reads are not bounded by this value.
                connection.setConnectTimeout(waitResponseTimeout);
                try {
                    responseCode = connection.getResponseCode();
                } catch (IOException e) {
                    return new MyHttpResponse(106, null);
                }
                InputStream inputStream;
                try {
                    inputStream = connection.getInputStream();
                } catch (IOException e) {
                    // getInputStream throws on error statuses. A 500 or 200 here is reported as
                    // 3000, a first 429 sleeps and retries, and anything else is logged and
                    // returned as 106.
                    if((responseCode == 500 || responseCode == 200)) {
                        return new MyHttpResponse(3000,null);
                    } else if (responseCode == 429 && isRecursive) {
                        MyLogging.getInstance().logE(this, "httpGetQuery().got too many requests errorCode.retrying after " + TOO_MANY_REQUESTS_SLEEP_TIME + "ms.");
                        // If this sleep is interrupted, the outer catch returns 1000, because the
                        // stored code is 429 rather than 500.
                        Thread.sleep(TOO_MANY_REQUESTS_SLEEP_TIME);
                        return httpGetQuery(serverUrl, waitResponseTimeout, false);
                    } else {
                        MyLogging.getInstance().logE(this, "httpGetQuery().IOException trying to get input stream." + "errorCode==>" + responseCode + " error message==>" + e.getMessage());
                        return new MyHttpResponse(106, null);
                    }
                }
                StringBuilder responseBody;
                try {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufReader = new BufferedReader(inputStreamReader);
                    responseBody = new StringBuilder();
                    String inputLine;
                    while ((inputLine = bufReader.readLine()) != null) responseBody.append(inputLine);
                    bufReader.close();
                } catch (IOException e) {
                    return new MyHttpResponse(105, null);
                }
                return responseBody == null ? new MyHttpResponse(108, null) : new MyHttpResponse(200, responseBody.toString());
            }
        } catch (Exception e) {
            // Any other exception maps to 500 when that status was already read, and to 1000
            // otherwise.
            if(responseCode == 500) {
                response = new MyHttpResponse(500, null);
            } else {
                e.printStackTrace();
                response = new MyHttpResponse(1000,null);
            }
        }
        return response;
    }
}
