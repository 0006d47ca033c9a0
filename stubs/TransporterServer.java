// STAND-IN for the central transporter server, which is not part of this project. It only lets the
// office transporter be run and tried on one machine.
//
//   java stubs/TransporterServer.java [port]                      listen as the server (port 8083)
//   java stubs/TransporterServer.java send <officePort> <file>    send a FenteFenRequest file to the office
//
// As the server it prints each TransporterRequest it gets (unzipping ReplyXMLCompressed) and answers GOOD.

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;

public class TransporterServer
{
    public static void main(String[] args) throws Exception
    {
        if (args.length == 3 && args[0].equals("send"))
        {
            try (Socket socket = new Socket("localhost", Integer.parseInt(args[1])))
            {
                socket.getOutputStream().write(Files.readAllBytes(Paths.get(args[2])));
                socket.getOutputStream().flush();
                System.out.println(readUntil(socket.getInputStream(), "</FenteFenReply>"));
            }
            return;
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8083;
        try (ServerSocket server = new ServerSocket(port))
        {
            System.out.println("stand-in transporter server listening on port " + port);
            while (true)
            {
                try (Socket client = server.accept())
                {
                    String request = readUntil(client.getInputStream(), "</TransporterRequest>");
                    String action = element(request, "Action");
                    System.out.println("---- " + action + " company " + element(request, "Company")
                        + " location " + element(request, "Location") + " port " + element(request, "Port")
                        + " id " + element(request, "Id") + " bytes " + element(request, "Bytes"));
                    String data = element(request, "ReplyXML");
                    String zipped = element(request, "ReplyXMLCompressed");
                    if (!zipped.isEmpty())
                    {
                        byte[] bytes = zipped.getBytes(StandardCharsets.ISO_8859_1);
                        data = new String(new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes());
                        System.out.println("compressed " + bytes.length + " bytes, unzipped:");
                    }
                    if (!data.isEmpty())
                        System.out.println(data);
                    String reply = "<TransporterServerReply><status>GOOD</status><message>" + action
                        + " received</message></TransporterServerReply>\n";
                    client.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
                }
                catch (Exception e)
                {
                    System.out.println("connection failed: " + e);
                }
            }
        }
    }

    // The bytes are kept one to one as ISO-8859-1 characters, so zipped data survives.
    static String readUntil(InputStream in, String end) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while (!bytes.toString(StandardCharsets.ISO_8859_1).contains(end) && (count = in.read(buffer)) > 0)
            bytes.write(buffer, 0, count);
        return bytes.toString(StandardCharsets.ISO_8859_1);
    }

    static String element(String xml, String name)
    {
        int start = xml.indexOf("<" + name + ">");
        int end = xml.indexOf("</" + name + ">", start + 1);
        return start < 0 || end < 0 ? "" : xml.substring(start + name.length() + 2, end);
    }
}
