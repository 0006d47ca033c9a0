/*
 * Tests the office transporter end to end over real sockets. Each test gets a fresh temporary
 * working folder, set as user.dir, and a free port for the office to listen on. A test then either
 * sends FenteFenRequest messages to that port or plays the central server on a socket of its own.
 * Helpers build a request, read a reply up to its closing tag, answer one server connection, and
 * run watch on a thread until an abort file stops it.
 */
package FenteFen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FenteFenTest
{
    @TempDir
    Path dir;
    Path work;
    int port;

    @BeforeEach
    void workingFolder() throws Exception
    {
        work = Files.createDirectories(dir.resolve("office"));
        // Setting user.dir before any office or logger is built points their file lookups at this
        // test's folder.
        System.setProperty("user.dir", work.toString());
        // The port is found by binding a socket and closing it at once, which leaves the port free
        // for the office to bind next.
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
    }

    void configure(String show, boolean compress) throws Exception
    {
        Files.writeString(work.resolve("Transporter.cfg"), "<TransporterConfiguration><CompanyCode>ACME</CompanyCode>"
            + "<LocationCode>MAIN</LocationCode><Show>" + show + "</Show><Port>" + port + "</Port><Compress>"
            + compress + "</Compress></TransporterConfiguration>");
    }

    // started as main starts it: configuration, window, listener
    FenteFen_2 office(boolean compress) throws Exception
    {
        configure("SHOW", compress);
        FenteFen_2 office = new FenteFen_2();
        office.getConfiguration();
        office.startForm(false);
        office.listen();
        return office;
    }

    // the server's request to the office's port, and the office's reply
    String send(String request) throws Exception
    {
        // Retries refused connections while the office's listener starts up: after 51 sleeps of
        // 100 ms, about five seconds, the 52nd refusal is thrown.
        for (int tries = 0; ; tries++)
        {
            try (Socket socket = new Socket("localhost", port))
            {
                // A reply that never finishes ends in a SocketTimeoutException after three
                // seconds, which the export test relies on.
                socket.setSoTimeout(3000);
                // ISO-8859-1 maps each char to exactly one byte, so zipped data held in a String
                // is sent unchanged.
                socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
                return read(socket.getInputStream(), "</FenteFenReply>");
            }
            catch (ConnectException e)
            {
                if (tries > 50)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    static String request(String action, String body)
    {
        return "<FenteFenRequest>\n<Action>" + action + "</Action>\n<Id>17</Id>\n" + body
            + "<Bytes>0</Bytes>\n</FenteFenRequest>\n";
    }

    static String read(InputStream in, String end) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        // The end check comes before each read, so no byte past the marker is waited for; the loop
        // also stops when the other side closes.
        while (!bytes.toString(StandardCharsets.ISO_8859_1).endsWith(end) && (b = in.read()) >= 0)
            bytes.write(b);
        return bytes.toString(StandardCharsets.ISO_8859_1);
    }

    // the central server's side of one connection: what the office sent, answered with status (none if null)
    static String answer(ServerSocket server, String status) throws Exception
    {
        try (Socket socket = server.accept())
        {
            socket.setSoTimeout(20000);
            String request = read(socket.getInputStream(), "</TransporterRequest>\n");
            // With a null status nothing is written back and the socket just closes, which is what
            // the logout case expects.
            if (status != null)
                socket.getOutputStream().write(("<TransporterServerReply><status>" + status
                    + "</status><message>ok</message></TransporterServerReply>").getBytes());
            return request;
        }
    }

    // runs watch() against a server that answers the login and then each upload with the next status,
    // creating the abort file after the last (or when it gives up); returns the login and the uploads
    String[] watch(FenteFen_2 office, String... statuses) throws Exception
    {
        // Slot 0 holds the login, and slot i+1 holds the upload that was answered with
        // statuses[i].
        String[] requests = new String[statuses.length + 1];
        try (ServerSocket server = new ServerSocket(0))
        {
            server.setSoTimeout(20000);
            office.serverPort = server.getLocalPort();
            // watch runs on its own thread because it keeps looping until the abort file appears.
            Thread watching = new Thread(office::watch);
            watching.start();
            try
            {
                requests[0] = answer(server, "GOOD");
                for (int i = 0; i < statuses.length; i++)
                    requests[i + 1] = answer(server, statuses[i]);
            }
            finally
            {
                // Done in finally, so the loop stops and join returns even when an answer fails.
                Files.createFile(work.resolve("abortTransporter.cmd"));
                watching.join();
            }
        }
        assertTrue(requests[0].contains("<Action>OFFICE_LOGIN</Action>"));
        return requests;
    }

    static String element(String xml, String name)
    {
        // Takes the text between the first opening tag and the first closing tag; length+2 skips
        // the two angle brackets, so for <Id>17</Id> it cuts from 4 to 6 and gives 17.
        return xml.substring(xml.indexOf("<" + name + ">") + name.length() + 2, xml.indexOf("</" + name + ">"));
    }

    @Test
    void pingIsAnsweredGoodAndReported() throws Exception
    {
        FenteFen_2 office = office(false);
        String reply = send("<FenteFenRequest>\n<Action>PING</Action>\n</FenteFenRequest>\n");
        assertEquals("GOOD", element(reply, "Status"));
        assertEquals("Received Ping", element(reply, "Message"));
        // Component 0 is the scroll pane, the first thing the window adds.
        JScrollPane pane = (JScrollPane) office.textOut.getContentPane().getComponent(0);
        assertTrue(((JTextArea) pane.getViewport().getView()).getText().contains("received ping"));
        assertTrue(Files.readString(work.resolve("Transporter.log")).contains("received ping"));
    }

    @Test
    void startLogsInFromTheWorkingFolderAndTheAbortFileLogsOutAndExits() throws Exception
    {
        configure("HIDE_NO_COMPRESS", true);
        // Binds 8083, which matches the default serverPort, because the child process is given no
        // other server port here.
        try (ServerSocket server = new ServerSocket(8083))
        {
            server.setSoTimeout(30000);
            // Starts the program in its own JVM with this JDK and class path, run from the working
            // folder so that it finds Transporter.cfg there.
            Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "FenteFen.FenteFen_2", "local")
                .directory(work.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out").toFile()).start();
            try
            {
                String login = answer(server, "GOOD");
                assertEquals("OFFICE_LOGIN ACME MAIN " + port, element(login, "Action") + " "
                    + element(login, "Company") + " " + element(login, "Location") + " " + element(login, "Port"));
                // HIDE_NO_COMPRESS turns off the Compress of the configuration
                assertEquals("READY", element(send(request("IS_READY", "")), "Status"));
                Files.createFile(work.resolve("abortTransporter.cmd"));
                // The logout gets no reply, and the program must still exit with status 0.
                assertTrue(answer(server, null).contains("<Action>OFFICE_LOGOUT</Action>"));
                assertTrue(program.waitFor(20, java.util.concurrent.TimeUnit.SECONDS));
                assertEquals(0, program.exitValue());
            }
            finally
            {
                // Ends the child process even when an assertion fails, so it can't keep hold of
                // port 8083.
                program.destroyForcibly();
            }
        }
    }

    @Test
    void configurationSetsShowAndCompressButNoFileOrABadFileKeepsTheDefaults() throws Exception
    {
        FenteFen_2 office = new FenteFen_2();
        office.getConfiguration();
        assertNull(office.getShow());
        configure("DEBUG", true);
        office.getConfiguration();
        assertEquals("DEBUG", office.getShow());
        assertTrue(office.compress);
        // An unfinished file can't be parsed; a fresh instance is used so that values left from
        // the earlier read can't hide whether the defaults were kept.
        Files.writeString(work.resolve("Transporter.cfg"), "<TransporterConfiguration><Show>LOCAL</Show><Port>x");
        office = new FenteFen_2();
        office.getConfiguration();
        assertNull(office.getShow());
        assertFalse(office.compress);
    }

    @Test
    void isReadyAnswersReadyCompressOrWaitingWhileARequestIsPending() throws Exception
    {
        FenteFen_2 office = office(true);
        assertEquals("READY_COMPRESS", element(send(request("IS_READY", "")), "Status"));
        office.compress = false;
        assertEquals("READY", element(send(request("IS_READY", "")), "Status"));
        Files.writeString(work.resolve("ApRequest.xml"), "<Request/>");
        // While ApRequest.xml exists, the office answers WAITING instead of a ready status.
        assertEquals("WAITING", element(send(request("IS_READY", "")), "Status"));
    }

    @Test
    void importWritesTheAdapterRequestAndWatchUploadsTheReplyFile() throws Exception
    {
        FenteFen_2 office = office(false);
        String noId = request("IMPORT_INVENTORY", "").replace("<Id>17</Id>", "");
        // Without an Id the import fails before anything is written.
        assertEquals("FAILED", element(send(noId), "Status"));
        assertFalse(Files.exists(work.resolve("ApRequest.xml")));
        // A leftover reply file has to be removed by the import, so that watch can't upload old
        // data.
        Files.writeString(work.resolve("ApItems.xml"), "<Items>old</Items>");
        String reply = send(request("IMPORT_INVENTORY", "<AdapterRequest><Request>ITEMS</Request></AdapterRequest>\n"));
        assertEquals("GOOD", element(reply, "Status"));
        assertEquals("<Request>ITEMS</Request>", Files.readString(work.resolve("ApRequest.xml")));
        assertFalse(Files.exists(work.resolve("ApItems.xml")));

        Files.writeString(work.resolve("ApItems.xml"), "<Items>new</Items>");
        // Index 1 is the one upload; it carries the request's Id 17, and the file is deleted after
        // GOOD.
        String upload = watch(office, "GOOD")[1];
        assertEquals("17 INVENTORY_DATA <Items>new</Items>", element(upload, "Id") + " "
            + element(upload, "Action") + " " + element(upload, "ReplyXML"));
        assertFalse(Files.exists(work.resolve("ApItems.xml")));
    }

    @Test
    void compressedUploadIsSentAgainAfterFailedAndDeletedAfterGood() throws Exception
    {
        FenteFen_2 office = office(true);
        office.setReplyFile("TcEmployees.xml", 9, "EMPLOYEES_DATA");
        Files.writeString(work.resolve("TcEmployees.xml"), "<Employees>5</Employees>");
        // After FAILED the file stays and is sent again; only GOOD deletes it, so two uploads of
        // the same data are expected.
        String[] requests = watch(office, "FAILED", "GOOD");
        for (String upload : new String[] {requests[1], requests[2]})
        {
            // The element's chars are turned back into bytes one to one before unzipping.
            byte[] zipped = element(upload, "ReplyXMLCompressed").getBytes(StandardCharsets.ISO_8859_1);
            assertEquals("<Employees>5</Employees>", new String(office.unzip(zipped)));
            assertEquals("9 EMPLOYEES_DATA", element(upload, "Id") + " " + element(upload, "Action"));
            // the count leaves out its own digits
            String bytes = element(upload, "Bytes");
            // For an upload 300 characters long with a Bytes value of 297, 297 plus its 3 digits
            // gives 300.
            assertEquals(upload.length(), Integer.parseInt(bytes) + bytes.length());
        }
        assertFalse(Files.exists(work.resolve("TcEmployees.xml")));
    }

    @Test
    void exportWritesDataOrCompressedDataInsideTheWorkingFolderOnly() throws Exception
    {
        FenteFen_2 office = office(false);
        // Paths that begin with a backslash or with a slash are both written inside the working
        // folder.
        String times = "<AdapterRequest><dataFilePath>\\times.xml</dataFilePath></AdapterRequest>\n";
        assertEquals("GOOD", element(send(request("EXPORT_TIMES", times + "<Data><Times>8</Times></Data>\n")), "Status"));
        assertEquals("<Times>8</Times>", Files.readString(work.resolve("times.xml")));
        assertEquals("<dataFilePath>\\times.xml</dataFilePath>", Files.readString(work.resolve("ApRequest.xml")));

        // The zipped bytes travel as ISO-8859-1 chars inside CompressedData, and the office writes
        // out the unzipped text.
        String zipped = new String(office.zip("<Times>9</Times>".getBytes()), StandardCharsets.ISO_8859_1);
        String sales = "<AdapterRequest><dataFilePath>/sales.xml</dataFilePath></AdapterRequest>\n";
        send(request("EXPORT_SALES", sales + "<CompressedData>" + zipped + "</CompressedData>\n"));
        assertEquals("<Times>9</Times>", Files.readString(work.resolve("sales.xml")));

        String outside = "<AdapterRequest><dataFilePath>/../outside.xml</dataFilePath></AdapterRequest>\n";
        // A path that climbs out of the folder gets no reply at all, so the read times out, and no
        // file appears next to the folder.
        assertThrows(java.net.SocketTimeoutException.class,
            () -> send(request("EXPORT_TIMES", outside + "<Data>x</Data>\n")));
        assertFalse(Files.exists(dir.resolve("outside.xml")));
    }
}
