package com.dradalor.airbi.rest;

import com.dradalor.airbi.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * This class models a REST request to an API. It hides all the details of the
 * REST request and the HTTP behind simple methods. A request is defined by a
 * base URL and a map of parameters, and is directly translatable into Java's
 * URLConnection object.
 */
public class RESTRequest {
    /**
     * This hostname verifier is useful to have an HTTPS URL that does not check
     * against certificates.
     */
    final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        // Accepts every hostname; getURLConnection installs it only when certificate verification
        // is off and the URL is https.
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    //these variables need to be protected or accessible to the sub-classes
    protected String base_url;
    /**
     * For GET these pairs become the query string; for other methods they are sent as the body
     * through getPOSTBody. The empty key holds a raw body (see setBody).
     */
    protected Map<String, String> parameters;

    // Varibles for HTTP request.
    protected Map<String, String> headers;
    /**
     * The only valid HTTP methods are GET, POST, PUT and DELETE.
     */
    private String method = "GET";

    /**
     * Enable/disable certificate checking for HTTPS:
     * true --> Validate certificates
     * false --> Do not validate certificates
     */
    private boolean isCertificateVerificationActive = true;

    /**
     * The connection timeout in milliseconds
     * Zero is interpreted as an infinite timeout
     */
    private int connectionTimeout = 10000;

    /**
     * The read timeout in milliseconds
     * Zero is interpreted as an infinite timeout
     */
    private int readTimeout = 10000;

    /**
     * The userAgent to be send in the HTTP headers
     */
    private String userAgent = null;

    /**
     * When false, getURLConnection turns redirects off on the connection; when true the
     * connection's default is left in place.
     */
    private boolean followRedirectEnabled = true;

    /**
     * This creates a new empty REST request, with no base URL and no parameters.
     * The method defaults to GET.
     */
    public RESTRequest() {
        // With this constructor the maps stay null, so addParameter, addHTTPHeader,
        // hasHTTPHeaders, requestURL, getPOSTBody and getURLConnection throw NullPointerException
        // until setParameters and setHeaders supply maps.
        this.base_url = null;
        parameters = null;
        headers = null;
    }

    /**
     * Creates a REST request for the given base URL, with no parameters and no headers.
     *
     * @param base_url
     */
    public RESTRequest(String base_url) {
        this.base_url = base_url;
        this.parameters = new HashMap<String, String>();
        this.headers = new HashMap<String, String>();

        // a malformed base URL is only logged here
        try {
            // The URL is built only to check its syntax. A bad URL still leaves the request
            // constructed, and the failure shows up again when getURLConnection builds its URL.
            new URL(base_url);
        } catch (MalformedURLException e) {
            Logger.e(Logger.TAG, "RESTRequest() exception: " + e.getLocalizedMessage(), Logger.DEBUG_LOG);
        }
    }

    /**
     * If the boolean parameter is set to TRUE this will update the internal
     * status of the method to POST, the actual value of the method variable
     * doesn't matter.
     *
     * @param yes
     */
    public void isMethodPOST(boolean yes) {
        // false selects GET, so isMethodPOST(false) also resets a PUT or DELETE request to GET.
        if (yes)
            this.method = "POST";
        else
            this.method = "GET";
    }

    /**
     * If the boolean parameter is set to TRUE this will update the internal
     * status of the method to GET, the actual value of the method variable
     * doesn't matter.
     *
     * @param yes
     */
    public void isMethodGET(boolean yes) {
        // false selects POST, not the previous method.
        if (yes)
            this.method = "GET";
        else
            this.method = "POST";
    }

    /**
     * If the boolean parameter is set to TRUE this will update the internal
     * status of the method to PUT, the actual value of the method variable
     * doesn't matter.
     *
     * @param yes
     */
    public void isMethodPUT(boolean yes) {
        // false leaves the current method unchanged, unlike isMethodPOST and isMethodGET.
        if (yes)
            this.method = "PUT";
    }

    /**
     * If the boolean parameter is set to TRUE this will update the internal
     * status of the method to DELETE, the actual value of the method variable
     * doesn't matter.
     *
     * @param yes
     */
    public void isMethodDELETE(boolean yes) {
        // As with PUT, false changes nothing.
        if (yes)
            this.method = "DELETE";
    }

    /**
     * Getter
     */
    public String getBase_url() {
        return base_url;
    }

    /**
     * Setter
     *
     * @param base_url
     */
    public void setBase_url(String base_url) {
        this.base_url = base_url;
    }

    /**
     * Getter
     */
    public Map<String, String> getParameters() {
        // The map itself is returned, so changes made through it change this request.
        return parameters;
    }

    /**
     * Setter
     *
     * @param parameters
     */
    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public final void addParameter(String key, String value) {
        this.parameters.put(key, value);
    }

    public final void setBody(String body) {
        // The empty key marks a raw body: getPOSTBody writes its value with no key and no '='. A
        // second call replaces the previous body.
        this.parameters.put("", body);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public final void addHTTPHeader(String header, String value) {
        this.headers.put(header, value);
    }

    public boolean hasHTTPHeaders() {
        return this.headers.size() > 0;
    }

    public Iterator<String> headerIterator() {
        return this.headers.keySet().iterator();
    }

    public String getHeaderValue(String key) {
        return this.headers.get(key);
    }

    /**
     * Returns the complete request URL, including the base URL and all the
     * parameters.
     *
     * @return String
     */
    public String requestURL() {
        StringBuilder rv = new StringBuilder();

        rv.append(this.base_url);
        rv.append("?");

        for (String key : parameters.keySet())
            rv.append(key + "=" + parameters.get(key) + "&");

        // Removes the last '&', or the '?' itself when there are no parameters, so an empty map
        // yields just the base URL.
        rv.deleteCharAt(rv.length() - 1);

        return rv.toString();
    }

    /**
     * Returns an HttpURLConnection built for this REST Request.
     *
     * @return HttpURLConnection
     * @throws IOException
     */
    public HttpURLConnection getURLConnection() throws IOException {
        URL url = null;
        // Only GET carries the parameters in the URL. Other methods open the bare base URL, and
        // the executor sends the parameters as the body.
        if (method.equals("GET"))
            url = new URL(this.requestURL());
        else
            url = new URL(this.base_url);

        HttpURLConnection connection;
        // dis-active certificate verification
        if (this.isCertificateVerificationActive == false) {
            // The cast to HttpsURLConnection holds only for https, so plain http skips the trust
            // override even when verification is off.
            if (url.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
                // Both the trust manager and the hostname verifier are set on this connection
                // only; the process-wide defaults stay as they are.
                trustAllHosts(httpsConnection);
                httpsConnection.setHostnameVerifier(DO_NOT_VERIFY);
                connection = httpsConnection;
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }
        connection.setRequestMethod(this.method);

        // Add headers
        if (hasHTTPHeaders()) {
            Iterator<String> headerIterator = headerIterator();
            while (headerIterator.hasNext()) {
                String key = headerIterator.next();
                connection.setRequestProperty(key, getHeaderValue(key));
            }
        }
        connection.setReadTimeout(readTimeout);
        connection.setConnectTimeout(connectionTimeout);
        if (!followRedirectEnabled)
            connection.setInstanceFollowRedirects(false);
        // This is set after the header map, so userAgent overrides any User-Agent entry added with
        // addHTTPHeader.
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /**
     * Trust every server on this connection only - don't check for any certificate
     */
    private static void trustAllHosts(HttpsURLConnection connection) {
        final String TAG = "trustAllHosts";
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return new java.security.cert.X509Certificate[]{};
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }
        }};

        // Install the all-trusting trust manager
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new java.security.SecureRandom());
            connection.setSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            // If installing fails, the connection keeps its default socket factory and
            // certificates are still checked, but the hostname verifier above still accepts every
            // host.
            Logger.e(Logger.TAG, "RESTRequest " + TAG + "() exception: " + e.getLocalizedMessage(), Logger.DEBUG_LOG);
        }
    }

    /**
     * The hash code is computed by using the complete URL.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Method and headers play no part here, so a GET and a POST with the same base URL and
        // parameters are equal and hash alike.
        result = prime * result + ((requestURL() == null) ? 0 : requestURL().hashCode());
        return result;
    }

    /**
     * Equality is computed by comparing the complete URLs.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RESTRequest other = (RESTRequest) obj;
        if (requestURL() == null) {
            if (other.requestURL() != null)
                return false;
        } else if (!requestURL().equals(other.requestURL()))
            return false;
        return true;
    }

    public String getPOSTBody() {
        StringBuilder retVal = new StringBuilder();
        for (String key : parameters.keySet()) {
            String value = parameters.get(key);
            // The empty key is the body from setBody and goes in as is. Example: {"": "{\"x\":1}"}
            // gives {"x":1}, while {a=1, b=2} gives a=1&b=2.
            if (key.length() == 0) {
                retVal.append(value + "&");
                continue;
            } else
                retVal.append(key + "=" + value + "&");
        }
        // drop the trailing '&', if any
        if (retVal.length() > 0)
            retVal.deleteCharAt(retVal.length() - 1);
        return retVal.toString();
    }

    /**
     * Hook for subclasses; the base request adds no signature.
     */
    protected void signRequest() {
        //Do nothing
    }

    /**
     * Getter of isCertificateVerificationActive
     */
    public boolean isCertificateVerificationActive() {
        return isCertificateVerificationActive;
    }

    /**
     * Setter of isCertificateVerificationActive
     *
     * @param isCertificateVerificationActive
     */
    public void setCertificateVerificationActive(boolean isCertificateVerificationActive) {
        this.isCertificateVerificationActive = isCertificateVerificationActive;
    }

    /**
     * Getter of method
     */
    public String getMethod() {
        return method;
    }

    /**
     * Getter of {@link #readTimeout}
     * The readTimeout is the read timeout in milliseconds
     */
    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Setter of {@link #readTimeout}
     * The readTimeout is the read timeout in milliseconds
     */
    public void setReadTimeout(final int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Getter of {@link #connectionTimeout}
     * The connectionTimeout is the connection timeout in milliseconds
     */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }


    /**
     * Setter of {@link #connectionTimeout}
     * The connectionTimeout is the connection timeout in milliseconds
     */
    public void setConnectionTimeout(final int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Getter of {@link #userAgent}
     * The userAgent is the User Agent to be added to requests
     */
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Setter of {@link #userAgent}
     * The userAgent is the User Agent to be added to requests
     */
    public void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Getter of {@link #followRedirectEnabled}
     * The followRedirectEnabled is a flag to enable or disable the "Follow Redirect" property in requests
     */
    public boolean isFollowRedirectEnabled() {
        return followRedirectEnabled;
    }

    /**
     * Setter of {@link #followRedirectEnabled}
     * The followRedirectEnabled is a flag to enable or disable the "Follow Redirect" property in requests
     */
    public void setFollowRedirectEnabled(final boolean followRedirectEnabled) {
        this.followRedirectEnabled = followRedirectEnabled;
    }
}
