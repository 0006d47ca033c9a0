/*
 * Holds the settings and helpers that every transporter shares: each result goes both to the log
 * and to the window, and each request goes to the server at host:serverPort over a new socket per
 * call. A request String becomes a ByteArrayList and is written byte by byte; the reply is read
 * until the server closes its side, and then the message and status are taken from its
 * TransporterServerReply element. handleResult and handleException need logger and textOut to be
 * set first, as they call both without checks.
 */
package TransporterBase;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

// What every transporter shares: the window, the log, the server connection and the file helpers.
public class TransporterBase_2
{
    public TransporterFrame textOut = null;
    protected TransporterLogger logger = null;
    protected String company = "";
    protected String location = "";
    protected int localPort = 8084;
    public String host = "localhost";
    public int serverPort = 8083;
    protected boolean debug = false;
    protected int waitPasses = 30;
    protected int replyCounter = 0;

    public void handleResult(String result)
    {
        logger.log(result);
        textOut.addToText(result + "\n");
    }

    public void handleException(Exception e)
    {
        handleResult("exception " + e);
        textOut.setStatus("exception " + e);
    }

    public void memory(String label)
    {
        Runtime runtime = Runtime.getRuntime();
        logger.log(label + " memory in use " + (runtime.totalMemory() - runtime.freeMemory()));
    }

    public byte[] zip(byte[] data) throws IOException
    {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Closing the gzip stream at the end of the try writes its trailer, so the bytes are taken
        // only after the block; reading them inside it would give cut-off data.
        try (GZIPOutputStream out = new GZIPOutputStream(zipped))
        {
            out.write(data);
        }
        return zipped.toByteArray();
    }

    // null when the bytes are not zipped data
    public byte[] unzip(byte[] zipped)
    {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped)))
        {
            return in.readAllBytes();
        }
        catch (IOException e)
        {
            // Any read failure gives null, not only a bad header, so callers must check the
            // result.
            return null;
        }
    }

    public boolean sendRequest(String request)
    {
        return sendRequest(request, true);
    }

    public boolean sendRequest(String request, boolean waitForReply)
    {
        ByteArrayList bytes = new ByteArrayList();
        bytes.appendString(request);
        return sendRequestBytes(bytes, waitForReply);
    }

    public boolean sendRequestBytes(ByteArrayList request)
    {
        return sendRequestBytes(request, true);
    }

    // true when the server's TransporterServerReply holds status GOOD
    private boolean sendRequestBytes(ByteArrayList request, boolean waitForReply)
    {
        try (Socket socket = new Socket(host, serverPort))
        {
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            for (Byte b : request)
                out.write(b);
            out.flush();
            // Without a wait, the call counts as a success as soon as the bytes are flushed.
            if (!waitForReply)
                return true;
            ByteArrayList reply = new ByteArrayList();
            // readAllBytes blocks until the server closes the connection, so the server has to
            // close after it replies.
            reply.appendBytes(socket.getInputStream().readAllBytes());
            byte[] serverReply = reply.getElement("TransporterServerReply");
            // Only the inside of the reply element is searched, so a status outside it is never
            // picked up; if the element is missing, the list is empty, the message shows blank and
            // the result is false.
            reply = new ByteArrayList();
            if (serverReply != null)
                reply.appendBytes(serverReply);
            handleResult("server replied " + text(reply.getElement("message")));
            return "GOOD".equalsIgnoreCase(text(reply.getElement("status")));
        }
        catch (Exception e)
        {
            handleException(e);
            return false;
        }
    }

    private String text(byte[] bytes)
    {
        return bytes == null ? "" : new String(bytes);
    }

    public String getXml(String path) throws IOException
    {
        return new String(Files.readAllBytes(Paths.get(path)));
    }

    public void writeXml(String path, String text) throws IOException
    {
        Files.write(Paths.get(path), text.getBytes());
    }
}
