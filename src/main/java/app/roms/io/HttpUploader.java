/*
 * Sends a byte payload to the address in url over HttpURLConnection and keeps the reply in a fixed
 * 153600-byte array that getResponseBuffer exposes. setUrl must be called before upload. upload
 * returns the reply length, or -1 after any failure, in which case failed is set and status
 * records the kind of failure. failed and status are cleared only by reset, so one failure stays
 * visible across later successful calls until reset is called.
 */
package app.roms.io;

import app.roms.view.GameView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpUploader
{
    /**
     * A reply must be strictly shorter than this, so one of exactly 153600 bytes is treated as too
     * large.
     */
    private static final int RESPONSE_BUFFER_CAPACITY = 153600;
    private static final int STATUS_UNKNOWN = 0;
    private static final int STATUS_UNREACHABLE = 1;
    private static final int STATUS_SECURITY = 2;
    private static final int STATUS_TOO_LARGE = 4;
    private String url;
    private int status;
    private long elapsed;
    private int sentLength;
    private int responseLength;
    private boolean failed;
    private byte[] responseBuffer;

    public HttpUploader()
    {
        this.responseBuffer = new byte[RESPONSE_BUFFER_CAPACITY];
    }

    /**
     * Returns the number of reply bytes copied into responseBuffer, or -1; bytes past the returned
     * length keep data from earlier calls because the array is reused.
     */
    public final int upload(byte[] payload, int length)
    {
        int responseSize = -1;
        HttpURLConnection connection = null;

        try
        {
            URL target = new URL(this.url);
            connection = (HttpURLConnection) target.openConnection();
            connection.setRequestMethod(GameView.decodeString(new byte[]{}));
            connection.setRequestProperty(GameView.decodeString(new byte[]{}), GameView.decodeString(new byte[]{}));
            connection.setDoOutput(true);
            connection.connect();
            OutputStream output = connection.getOutputStream();
            output.write(payload, 0, length);
            output.close();
            long start = System.currentTimeMillis();
            connection.connect();
            this.elapsed = System.currentTimeMillis() - start;
            // Asking for the response code makes the connection read the reply status; for an
            // error status, getInputStream on the next line throws IOException, which ends in
            // STATUS_UNREACHABLE.
            connection.getResponseCode();
            InputStream input = connection.getInputStream();
            // The whole body is collected in memory first, so its size is known before deciding
            // whether it fits.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096];
            int read;

            while ((read = input.read(tmp)) >= 0)
            {
                buffer.write(tmp, 0, read);
            }

            responseSize = buffer.size();
            this.sentLength = length;
            this.responseLength = responseSize;

            if (RESPONSE_BUFFER_CAPACITY > responseSize)
            {
                System.arraycopy(buffer.toByteArray(), 0, this.responseBuffer, 0, responseSize);
            }
            else
            {
                // The response does not fit into the buffer
                this.failed = true;
                this.status = STATUS_TOO_LARGE;
                responseSize = -1;
            }

            input.close();
        }
        catch (SecurityException securityFailure)
        {
            this.failed = true;
            this.status = STATUS_SECURITY;
        }
        catch (IOException ioFailure)
        {
            this.failed = true;
            this.status = STATUS_UNREACHABLE;
            ioFailure.printStackTrace();
        }
        catch (Exception genericFailure)
        {
            this.failed = true;
            this.status = STATUS_UNREACHABLE;
            genericFailure.printStackTrace();
        }
        finally
        {
            // Disconnect runs on every path, failures included, and its own errors are ignored so
            // they cannot change the result.
            if (connection != null)
            {
                try
                {
                    connection.disconnect();
                }
                catch (Exception ignored)
                {
                }
            }
        }

        return responseSize;
    }

    public final String getUrl()
    {
        return this.url;
    }

    public final void setUrl(String value)
    {
        this.url = value;
    }

    public final boolean hasFailed()
    {
        return this.failed;
    }

    public final int getStatus()
    {
        return this.status;
    }

    public final void reset()
    {
        this.failed = false;
        this.status = STATUS_UNKNOWN;
    }

    public final byte[] getResponseBuffer()
    {
        return this.responseBuffer;
    }
}
