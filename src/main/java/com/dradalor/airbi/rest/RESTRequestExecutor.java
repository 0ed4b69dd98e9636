package com.dradalor.airbi.rest;

import com.dradalor.airbi.util.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * The RESTRequestExecutor takes a RESTRequest and makes it executable by making
 * an HTTP call. The HTTP response is managed transparently, and
 * the accessory methods are used to get the response in a usable way.
 */
public class RESTRequestExecutor {

    private static final int BUFFER_SIZE = 11496;
    private final static String TAG = "ab-engine";

    /**
     * Executes the provided REST request, retrying it up to the given number of
     * attempts with a wait time in between.
     *
     * @param req
     * @param attempts
     * @return String
     * @throws Exception
     */
    public static final String iterativeExecute(RESTRequest req, int attempts, long waitTime, String errorCode) throws Exception {
        // attempts counts retries after the first call: attempts=2 allows up to 3 calls and 2
        // sleeps of waitTime ms, and 0 or less means a single try. Each retry recurses, and once
        // attempts reaches 0 the last exception is rethrown.
        try {
            return completeRestCall(req).getBody();
        } catch (Exception e) {
            if (attempts > 0) {
                Thread.sleep(waitTime);
                System.out.println(errorCode + " Remaining Attempts:" + attempts);
                return iterativeExecute(req, attempts - 1, waitTime, errorCode);
            }
            throw e;
        }
    }

    /**
     * Execute the provided REST request, and asks the response for the body as
     * a String. If there are exceptions this will throw an RESTServiceException.
     *
     * @param req
     * @return String
     * @throws RESTServiceException
     */
    public static final String execute(RESTRequest req) throws RESTServiceException {
        try {
            return completeRestCall(req).getBody();
        } catch (RESTServiceException ex) {
            throw ex;
        }
    }

    /**
     * Execute the provided REST request and returns the complete response.
     * If there are exceptions this will throw an RESTServiceException.
     *
     * @param req The REST request to be executed
     * @return String (the body) and endpoint data in a <code>RESTResponse</code>
     * @throws RESTServiceException
     */
    public static final RESTResponse completeExecute(RESTRequest req) throws RESTServiceException {
        try {
            return completeRestCall(req);
        } catch (RESTServiceException ex) {
            throw ex;
        }
    }

    /**
     * Do the REST Request
     *
     * @param req
     * @return RESTResponse
     * @throws RESTServiceException
     */
    private static RESTResponse completeRestCall(RESTRequest req) throws RESTServiceException {
        BufferedReader input = null;
        RESTResponse response = null;
        long startTime;
        long requestedTime;
        long connectedTime;
        try {
            HttpURLConnection connection = null;
            startTime = System.currentTimeMillis();

            connection = req.getURLConnection();
            connection.setReadTimeout(req.getReadTimeout());
            connection.setConnectTimeout(req.getConnectionTimeout());
            // Specify that client request will close the connection after a single HTTP request/response pair.
            connection.setRequestProperty("Connection", "Close");

            // Needed only for POST, PUT and DELETE
            if (connection.getRequestMethod().equals("POST") || connection.getRequestMethod().equals("PUT") || connection.getRequestMethod().equals("DELETE")) {

                // Only these three methods write a body; GET just connects.
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");

                // getOutputStream opens the connection, so every request header has to be set
                // before this line.
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(req.getPOSTBody().getBytes(StandardCharsets.UTF_8));
                wr.flush();
                wr.close();
            } else {
                connection.connect();
            }

            // the timestamp before the response messages arrives
            // LATENCY
            requestedTime = System.currentTimeMillis();

            // requestedTime marks the end of sending; for GET it comes right after connect.
            StringBuilder rv = new StringBuilder();
            // For status codes of 400 and above getInputStream throws, so error responses become a
            // RESTServiceException, not a RESTResponse carrying that code. The reader decodes with
            // the platform default charset.
            input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = null;

            // readLine drops line breaks, so a multi-line body comes back joined into one line.
            while ((line = input.readLine()) != null)
                rv.append(line);

            // here we have received the everything
            // stop counting time
            connectedTime = System.currentTimeMillis();

            // Both durations count from before the connection was opened: the first runs to the
            // end of the body, the second to the moment the request was sent.
            response = new RESTResponse(connection.getHeaderFields(), rv.toString(), connectedTime - startTime, requestedTime - startTime);
            response.setRespCode(connection.getResponseCode());
        } catch (Exception e) {
            // keep only the part of the message before the query string
            String message = e.getLocalizedMessage();
            if (message != null && message.indexOf("?") >= 0)
                message = message.substring(0, message.indexOf("?"));
            throw new RESTServiceException(req, message);
        } finally {
            try {
                if (input != null)
                    input.close();
            } catch (IOException e) {
                Logger.e(TAG, "RestRequestExecutor () exception: " + e.getLocalizedMessage(), Logger.DEBUG_LOG);
                // An exception thrown here replaces any exception from the try block and discards
                // a response that was already built.
                throw new RESTServiceException(req, e.getLocalizedMessage());
            }
        }
        return response;
    }

    public static final double bandwidthExecute(RESTRequest req) throws RESTServiceException {
        try {
            return bandwidthTest(req);
        } catch (RESTServiceException ex) {
            throw ex;
        }
    }

    /**
     * Perform a bandwidth test, and compute inbound bandwidth.
     *
     * @param req a REST request, with the uri to be tested
     * @return double [0] The bandwidth to download all the test file, [1] The bandwidth to download only the first DOUBLE_TEST_EVALUATION_THRESHOLD bytes
     * @throws RESTServiceException
     */
    public static final double[] bandwidthDoubleEvalExecute(RESTRequest req, final double DOUBLE_TEST_EVALUATION_THRESHOLD) throws RESTServiceException {
        try {
            return bandwidthDoubleEvalTest(req, DOUBLE_TEST_EVALUATION_THRESHOLD);
        } catch (RESTServiceException ex) {
            throw ex;
        }
    }

    /**
     * Checks whether the target is reachable within 10 seconds and measures how
     * long the check took.
     *
     * @param targetAddress
     * @return latency in seconds, or -1 for "target not reachable"
     */
    public static double ping(final String targetAddress) {
        long tStart, tEnd;
        try {
            tStart = System.currentTimeMillis();
            // -1 covers both an unreachable host and any failure in the name lookup.
            InetAddress address = InetAddress.getByName(targetAddress);
            // The elapsed time includes the getByName lookup as well as the reachability check.
            // Example: 250 ms gives 0.25.
            boolean reachable = address.isReachable(10000);
            if (!reachable) {
                return -1.0;
            }
            tEnd = System.currentTimeMillis();
        } catch (Exception e) {
            Logger.e(TAG, "RestRequestExecutor ping() exception: " + e.getLocalizedMessage(), Logger.DEBUG_LOG);
            return -1.0;
        }

        return (double) (tEnd - tStart) / 1000.0;
    }

    /**
     * Perform a bandwidth test, and compute inbound bandwidth.
     *
     * @param req a REST request, with the uri to be tested
     * @return double The bandwidth in kilobytes (1000 bytes) per second
     * @throws RESTServiceException
     */
    private static double bandwidthTest(RESTRequest req) throws RESTServiceException {
        HttpURLConnection connection = null;
        InputStream in = null;
        int bytesRead = 0;
        int bytesReadNow = 0;
        long tStart = 0, tEnd = 0, tConnected = 0;
        try {
            tStart = System.currentTimeMillis();
            connection = req.getURLConnection();
            connection.setReadTimeout(req.getReadTimeout());
            connection.setConnectTimeout(req.getConnectionTimeout());

            // Only POST sends a body here; PUT and DELETE just connect, unlike completeRestCall.
            if (connection.getRequestMethod().equals("POST")) {

                connection.setDoInput(true);
                connection.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                System.out.println("Request: " + req.getPOSTBody());
                wr.write(req.getPOSTBody().getBytes(StandardCharsets.UTF_8));
                wr.flush();
                wr.close();

            } else
                connection.connect();

            // connection established
            tConnected = System.currentTimeMillis();

            in = connection.getInputStream();

            // BUFFER_SIZE only sets the chunk per read; the bytes are counted and then discarded.
            byte[] buffer = new byte[BUFFER_SIZE];

            while ((bytesReadNow = in.read(buffer)) != -1) {
                bytesRead += bytesReadNow;
            }
            // The rate leaves out setup time: kB divided by the seconds between tConnected and
            // tEnd. Example: 2,000,000 bytes over 4000 ms after connecting give 2000 / 4 = 500. If
            // tEnd equals tConnected the divisor is zero, and double division yields Infinity, or
            // NaN when nothing was read.
            tEnd = System.currentTimeMillis();


        } catch (Exception e) {
            System.err.println("RESTRequest Executor:" + e.getLocalizedMessage());
            throw new RESTServiceException(req, e.getLocalizedMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        // kilobytes per second, leaving out the connection setup time (DNS query, openRequest, TCP setup)
        return (bytesRead / 1000.0) / (((double) (tEnd - tStart) - (double) (tConnected - tStart)) / 1000.0);
    }

    /**
     * @param req
     * @param DOUBLE_TEST_EVALUATION_THRESHOLD number of bytes after which the second bandwidth is measured
     * @return [0] bandwidth over the whole download, [1] bandwidth over the first DOUBLE_TEST_EVALUATION_THRESHOLD bytes
     * @throws RESTServiceException
     */
    private static double[] bandwidthDoubleEvalTest(RESTRequest req, final double DOUBLE_TEST_EVALUATION_THRESHOLD) throws RESTServiceException {
        HttpURLConnection connection = null;
        InputStream in = null;
        int totalBytesDownloaded = 0;
        long tStart = 0, tEnd = 0, tConnected = 0, tDoubleEvalThreshold = 0;
        double[] bwdth = new double[]{0, 0};
        try {
            tStart = System.currentTimeMillis();
            connection = req.getURLConnection();
            connection.setReadTimeout(req.getReadTimeout());
            connection.setConnectTimeout(req.getConnectionTimeout());

            if (connection.getRequestMethod().equals("POST")) {

                connection.setDoInput(true);
                connection.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                System.out.println("Request: " + req.getPOSTBody());
                wr.write(req.getPOSTBody().getBytes(StandardCharsets.UTF_8));
                wr.flush();
                wr.close();

            } else
                connection.connect();

            // connection established
            tConnected = System.currentTimeMillis();

            in = connection.getInputStream();

            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesReadNow = 0;
            while ((bytesReadNow = in.read(buffer)) != -1) {
                totalBytesDownloaded = totalBytesDownloaded + bytesReadNow;
                // The timestamp is taken once, at the first read that reaches the threshold, so it
                // can lag the exact crossing by up to one buffer. A value of zero means the
                // threshold has not been reached yet.
                if (totalBytesDownloaded >= DOUBLE_TEST_EVALUATION_THRESHOLD && (tDoubleEvalThreshold == 0))
                    tDoubleEvalThreshold = System.currentTimeMillis();
            }
            // If the threshold was never reached (a short download), the end-of-stream time is
            // used instead.
            if (tDoubleEvalThreshold == 0)
                tDoubleEvalThreshold = System.currentTimeMillis();
            tEnd = System.currentTimeMillis();

        } catch (Exception e) {
            System.err.println("RESTRequest Executor:" + e.getLocalizedMessage());
            throw new RESTServiceException(req, e.getLocalizedMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        // [0] uses the same formula as bandwidthTest.
        bwdth[0] = (totalBytesDownloaded / 1000.0) / (((double) (tEnd - tStart) - (double) (tConnected - tStart)) / 1000.0);
        // [1] divides the threshold in kB by the time from connecting to the crossing, and its
        // numerator is 0 when nothing was downloaded. Example: a threshold of 500000 reached 1000
        // ms after connecting gives 500 / 1 = 500.
        bwdth[1] = ((totalBytesDownloaded == 0) ? 0 : (DOUBLE_TEST_EVALUATION_THRESHOLD / 1000.0)) / (((double) (tDoubleEvalThreshold - tStart) - (double) (tConnected - tStart)) / 1000.0);
        return bwdth;
    }

}
