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
        System.setProperty("user.dir", work.toString());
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
        for (int tries = 0; ; tries++)
        {
            try (Socket socket = new Socket("localhost", port))
            {
                socket.setSoTimeout(3000);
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

    static String read(InputStream in, String end) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while (!bytes.toString(StandardCharsets.ISO_8859_1).endsWith(end) && (b = in.read()) >= 0)
            bytes.write(b);
        return bytes.toString(StandardCharsets.ISO_8859_1);
    }

    static String element(String xml, String name)
    {
        return xml.substring(xml.indexOf("<" + name + ">") + name.length() + 2, xml.indexOf("</" + name + ">"));
    }

    @Test
    void pingIsAnsweredGoodAndReported() throws Exception
    {
        FenteFen_2 office = office(false);
        String reply = send("<FenteFenRequest>\n<Action>PING</Action>\n</FenteFenRequest>\n");
        assertEquals("GOOD", element(reply, "Status"));
        assertEquals("Received Ping", element(reply, "Message"));
        JScrollPane pane = (JScrollPane) office.textOut.getContentPane().getComponent(0);
        assertTrue(((JTextArea) pane.getViewport().getView()).getText().contains("received ping"));
        assertTrue(Files.readString(work.resolve("Transporter.log")).contains("received ping"));
    }
}
