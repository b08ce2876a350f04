/*
 * Posts instanceId, instanceKey and service as a UTF-8 form to the given AUC url and returns the
 * raw response body when the status is 200. Every other status, and every I/O or argument failure,
 * becomes a DsdbException whose message starts with the kind of failure.
 */
package com.bradero.dsdb.client.jdbc;

import com.bradero.dsdb.client.DsdbException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Client of the AUC service, which signs an instance in and answers with the JSON
 * {"url", "username", "password"} of the PostgreSQL instance it may use.
 */
class AUC {

    static String connect(String url, String instanceId, String instanceKey, String service)
            throws DsdbException {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("instanceId", instanceId));
        form.add(new BasicNameValuePair("instanceKey", instanceKey));
        form.add(new BasicNameValuePair("service", service));

        // A new default client is made for each call and closed with it, so no connection is
        // pooled between calls.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
            try (CloseableHttpResponse response = client.execute(post)) {
                int status = response.getStatusLine().getStatusCode();
                // The body is read before the status is checked so that a refusal carries it. For
                // example, a 403 gives a message starting "AUCException:403", which is what
                // DriverTest looks for.
                String body = EntityUtils.toString(response.getEntity(), "UTF-8");
                if (status != 200) {
                    throw new DsdbException("AUCException:" + status + " " + body);
                }
                return body;
            }
        } catch (IOException e) {
            throw new DsdbException("IOException:" + e.getMessage());
        } catch (IllegalArgumentException e) {
            // HttpPost's constructor throws IllegalArgumentException for a url it cannot parse as
            // a URI; that failure ends up here.
            throw new DsdbException("IllegalArgumentException:" + e.getMessage());
        }
    }
}
