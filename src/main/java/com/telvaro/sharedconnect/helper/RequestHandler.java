/*
 * Sends a blocking form-encoded POST through HttpURLConnection and returns the whole reply body,
 * so callers run it off the main thread, as the activities do in doInBackground.
 */
package com.telvaro.sharedconnect.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class RequestHandler {

    // a form-encoded POST; the response body, "" when the request fails
    public String sendPostRequest(String requestURL, HashMap<String, Object> postDataParams) {
        try {
            StringBuilder body = new StringBuilder();
            // Null values are skipped, and HashMap order decides field order: {user_id=7, ssid="a
            // b"} gives user_id=7&ssid=a+b, in either order.
            for (Map.Entry<String, Object> entry : postDataParams.entrySet()) {
                if (entry.getValue() == null)
                    continue;
                if (body.length() > 0)
                    body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes("UTF-8"));
            }
            // An HTTP error status makes getInputStream throw, which lands in the catch and yields
            // "".
            try (InputStream is = conn.getInputStream(); Scanner scanner = new Scanner(is, "UTF-8")) {
                // The \A delimiter makes next() return the whole body; an empty body returns "".
                return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
