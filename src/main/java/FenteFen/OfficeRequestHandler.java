/*
 * Serves one accepted client connection. run reads the raw request bytes until the closing
 * FenteFenRequest tag arrives, replaces any CompressedData block with an unzipped Data block, and
 * passes the text to processRequest. processRequest pulls Action, Id and payload out with a plain
 * tag search. Depending on the action, it answers with a status, writes ApRequest.xml and data
 * files in the working directory, or registers the expected reply file with the parent. Replies go
 * back over the same socket as a small FenteFenReply document. sendRequest is a separate outgoing
 * path that posts text to the parent's server and reports the status it gets back.
 */
package FenteFen;

import TransporterBase.ByteArrayList;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;

/**
 * One instance serves one connection. The parent supplies unzip, file writing, reply-file
 * registration, text output and exception reporting, and exceptions caught here are passed to
 * parent.handleException instead of being rethrown.
 */
public class OfficeRequestHandler implements Runnable
{
    FenteFen_2 parent;
    Socket socket;
    /**
     * Working directory read once at construction. ApRequest.xml, the reply files and the export
     * data files are all resolved against it, and checkInsideUserDir uses it as the allowed root.
     */
    String userDir;

    /**
     * Opened at the start of run and closed in its finally block. readSocket and readSocketOld
     * read through this field, so they can only be used after run has opened it.
     */
    BufferedInputStream br; 
    PrintStream ps;

    public OfficeRequestHandler(FenteFen_2 parent, Socket client)
    {
        this.parent = parent;
        this.socket = client;
        this.userDir = System.getProperty("user.dir");
    }

    public void run()
    {      
        // open the data streams
        try 
        {
            br = new BufferedInputStream(socket.getInputStream());
            ps = new PrintStream(socket.getOutputStream());
        } 
        catch (Exception e)
        {
            parent.handleException(e);
        }

// read the input socket and process when complete
        StringBuffer requestXML = new StringBuffer();
        // Blocks until the whole request has arrived, as decided by readSocketBytes. The data is
        // kept as bytes so the compressed payload can go to unzip without first being decoded as
        // text.
        ByteArrayList data = readSocketBytes(socket);

// extract the compressed data and unzip it in place as a <Data> element
        int compressedStart = data.find("<CompressedData>");
        if (compressedStart > -1)
            {
            int compressedEnd = data.find("</CompressedData>");
            // If the closing tag is missing or comes before the opening one, nothing is appended.
            // request is then empty, and processRequest finds no action and sends no reply.
            if (compressedEnd > compressedStart)
                {
// skip "</CompressedData>" and the character following it
                compressedEnd = compressedEnd + 18;
                ByteArrayList before = new ByteArrayList(data.subList(0, compressedStart));
                requestXML.append(before.toString());
                requestXML.append("<Data>");

                byte[] zipped = data.getElement("CompressedData");
                byte[] dataBytes = null;
                // A null from either getElement or unzip leaves an empty Data element instead of
                // failing the request.
                if (zipped != null)
                    {
                    dataBytes = parent.unzip(zipped);
                    }
                if (dataBytes != null)
                    requestXML.append(new String(dataBytes));
                requestXML.append("</Data>");
                ByteArrayList after = new ByteArrayList(data.subList(compressedEnd, data.size()));
                requestXML.append(after.toString());
                }
            }
        else
            requestXML.append(data.toString());

        String request = new String(requestXML);
        System.out.println(request);
        
        // process, wait, then close the data streams
        try 
        {
            try
            {
                // An empty or missing Id or Bytes reaches Integer.parseInt as an empty string,
                // because getElement returns "" for absent tags. The NumberFormatException lands
                // here, and the client gets a FAILED reply.
                processRequest(request);
            }
            catch (NumberFormatException e)
            {
                parent.handleException(e);
                sendReply("Id and Bytes must be numbers", "FAILED");
            }
            // Holds the connection open for 60 seconds after processing, before the finally block
            // closes the streams and the socket.
            Thread.sleep(60000);
        }
        catch (Exception e)
        {
            parent.handleException(e);
        }
        finally
        {
            try
            {
                // The PrintStreams created by sendReply are never closed themselves. They wrap the
                // same socket output stream, which is released here along with the socket.
                br.close();
                ps.close();
                socket.close();
            }
            catch (Exception e)
            {
                parent.handleException(e);
            }
        }
    }
    
    /**
     * Status and message are inserted as they are, with no escaping. For example,
     * sendReply("Received Ping", "GOOD") sends <Status>GOOD</Status> and <Message>Received
     * Ping</Message>. println adds a line separator after the trailing \r\n, and flush pushes the
     * reply out while the socket stays open.
     */
    public void sendReply(String reply, String status)
    throws IOException
    {
        String replyXML = "<FenteFenReply>\n";
        replyXML += "    <Status>" + status + "</Status>\n";
        replyXML += "    <Message>" + reply + "</Message>\n";
        replyXML += "</FenteFenReply>\r\n";

        // Each call wraps the socket's output stream in a new PrintStream that shadows the ps
        // field, so replies do not depend on ps having been opened.
        PrintStream ps = new PrintStream(socket.getOutputStream());
        ps.println(replyXML);
        ps.flush();
    }
    
    /**
     * Opens a new connection to parent.host and parent.serverPort, writes request, and reads until
     * the server closes its side. It then looks for status and message inside a
     * TransporterServerReply element. Returns true only when status equals GOOD, ignoring case.
     * The message is passed to parent.handleResult either way.
     */
    public boolean sendRequest(String request)
    {
        boolean result = false;
        String reply = "";
        // A local socket that shadows the field; the incoming client connection is not touched.
        Socket socket = null;

        try 
        {
            socket = new Socket(parent.host, parent.serverPort);

            InputStream inStream = socket.getInputStream();
            PrintStream out = new PrintStream(socket.getOutputStream());

            out.print(request);

            byte[] b = new byte[4096];
            int total = 0;

            int segment = 0;
            int amount;
            // read returns -1 only when the server closes the connection, so this loop, and the
            // whole call, waits until then.
            while ((amount = inStream.read(b)) > 0) 
            {
                // Each chunk is decoded on its own with the default charset and appended to reply.
                String input = new String(b, 0, amount);
                reply += input;
                total += amount;
                // Requests a garbage collection once every 1001 reads; segment then restarts from
                // zero.
                if (++segment > 1000)
                {
                    segment = 0;
                    Runtime.getRuntime().gc();
                }
            }

            inStream.close();
            socket.close();
            // Clearing the variable tells the finally block that the socket is already closed.
            socket=null;
        }
        catch (Exception e)
        {
            // After a failure, reply keeps whatever had arrived, possibly nothing. An empty reply
            // gives an empty status and so a false result below.
            parent.handleException(e);
            result = false;
        }
        finally
        {
            try
            {
                if (socket != null)
                    socket.close();
            }
            catch (IOException e)
            {
                parent.handleException(e);
            }
        }
        
        // The tags are searched in order: status and message are looked up only inside the
        // TransporterServerReply text, not in the whole reply.
        String replyText = getElement("TransporterServerReply", reply);
        String status = getElement("status", replyText);
        if (status.compareToIgnoreCase("GOOD") == 0)
        {
            result = true;
            String message = getElement("message", replyText);
            parent.handleResult("server replied " + message);
        }
        else
        {
            result = false;
            String problem = getElement("message", replyText);
            parent.handleResult("server replied " + problem);
        }
        
        return result;
    }
    
    /**
     * Each supported action has its own if-block, tested in turn against the Action text ignoring
     * case. An action that matches none produces only the log line and no reply. All fields come
     * from getElement, which yields "" for any tag that is absent.
     */
    public void processRequest(String requestXML)
    {
        String transporterRequest = getElement("FenteFenRequest",requestXML);
        String adapterAction = getElement("Action",transporterRequest);
        String thisIdText = getElement("Id", transporterRequest);
        
        String info = adapterAction + " request received";   
        // The Id is added to the log line only when the request carries one; PING and IS_READY
        // need no Id.
        if (thisIdText.length() > 0)
            info += ", id " + thisIdText;
        parent.textOut.addToText(info + "\n");
        
        if (adapterAction.compareToIgnoreCase("PING")==0)
        {
            try
            {
            parent.handleResult("received ping ");
            sendReply("Received Ping", "GOOD");
            }
            catch (Exception e)
            {
                parent.handleException(e);
            }
        }
        
        // Every import and export action below writes ApRequest.xml. While that file exists the
        // client is told WAITING; otherwise it gets READY, or READY_COMPRESS when parent.compress
        // is set.
        if (adapterAction.compareToIgnoreCase("IS_READY")==0)
        {
            try
            {
                File file = new File(userDir + File.separator + "ApRequest.xml");
                
                if (file.exists())
                {
                    sendReply("Existing request present", "WAITING");
                }
                else
                {
                    if (parent.compress)
                        sendReply("Ready for requests", "READY_COMPRESS");
                    else
                        sendReply("Ready for requests", "READY");
                }
            }
            catch (Exception e)
            {
                parent.handleException(e);
            }
        }
        
        if (adapterAction.compareToIgnoreCase("IMPORT_INVENTORY")==0)
        {
            parent.handleResult("get inventory request received");
            // The AdapterRequest content is written out as is to ApRequest.xml further down.
            String request = getElement("AdapterRequest",transporterRequest);
            
            String idText = getElement("Id", transporterRequest);
            int id = Integer.parseInt(idText);
            
            String bytes = getElement("Bytes", transporterRequest);
            // The expected length is the Bytes value plus the digit count of the Bytes text
            // itself. For example, "120" gives 123, which is then subtracted from the length of
            // the whole request text.
            int bytesSent = Integer.parseInt(bytes);
            bytesSent += bytes.length();
            int diff = bytesSent - requestXML.length();
            // byte count check is disabled
            diff = 0;
            
            try
            {
            
                if (diff == 0)
                    {
                    String path = userDir + File.separator + "ApRequest.xml";
                    
                    try
                    {
                        // The previous ApItems.xml is deleted before the name is registered again
                        // as the reply file, so no earlier copy is left in place. The result of
                        // delete is not checked.
                        File file = new File(userDir + File.separator + "ApItems.xml");
                        if (file.exists())
                        {
                            file.delete();
                        }
                        
                        // The reply file name, the request id and the data kind are registered
                        // with the parent before ApRequest.xml is written.
                        parent.setReplyFile("ApItems.xml", id, "INVENTORY_DATA");
                        parent.writeXml(path, request);
                        sendReply("Received Request", "GOOD");
                    }
                    catch (Exception e)
                    {
                        parent.handleException(e);
                        // A failure in the delete, the registration or the write all produce this
                        // same FAILED message naming ApRequest.xml.
                        sendReply("Could not write ApRequest.xml file.", "FAILED");
                    }
                }
                else
                {
                    sendReply("Receive byte count off by " + diff, "FAILED");
                    parent.handleResult("Receive byte count off by " + diff);
                }
            }
            catch (Exception e)
            {
                parent.handleException(e);
            }
        }
        
        // Same steps as IMPORT_INVENTORY, with TcEmployees.xml and EMPLOYEES_DATA and without the
        // handleResult calls.
        if (adapterAction.compareToIgnoreCase("IMPORT_EMPLOYEES")==0)
        {
            String request = getElement("AdapterRequest", transporterRequest);
            
            String idText = getElement("Id", transporterRequest);
            int id = Integer.parseInt(idText);
            
            String bytes = getElement("Bytes", transporterRequest);
            int bytesSent = Integer.parseInt(bytes);
            bytesSent += bytes.length();
            int diff = bytesSent - requestXML.length();
            // byte count check is disabled
            diff = 0;
            
            try
            {
                if (diff == 0)
                    {
                    String path = userDir + File.separator + "ApRequest.xml";
                    
                    try
                    {
                        File file = new File(userDir + File.separator + "TcEmployees.xml");
                        if (file.exists())
                        {
                            file.delete();
                        }

                        parent.setReplyFile("TcEmployees.xml", id, "EMPLOYEES_DATA");
                        parent.writeXml(path, request);
                        sendReply("Received Request", "GOOD");
                    }
                    catch (Exception e)
                    {
                        parent.handleException(e);
                        sendReply("Could not write ApRequest.xml file.", "FAILED");
                    }
                }
                else
                {
                    sendReply("Receive byte count off by " + diff, "FAILED");
                }
            }
            catch (Exception e)
            {
                parent.handleException(e);
            }
        }

        // Same steps as IMPORT_EMPLOYEES, with ApCustomers.xml and CUSTOMERS_DATA.
        if (adapterAction.compareToIgnoreCase("IMPORT_CUSTOMERS")==0)
        {
            String request = getElement("AdapterRequest", transporterRequest);
            
            String idText = getElement("Id", transporterRequest);
            int id = Integer.parseInt(idText);
            
            String bytes = getElement("Bytes", transporterRequest);
            int bytesSent = Integer.parseInt(bytes);
            bytesSent += bytes.length();
            int diff = bytesSent - requestXML.length();
            // byte count check is disabled
            diff = 0;
            
            try
            {
                if (diff == 0)
                    {
                    String path = userDir + File.separator + "ApRequest.xml";
                    
                    try
                    {
                        File file = new File(userDir + File.separator + "ApCustomers.xml");
                        if (file.exists())
                        {
                            file.delete();
                        }
                        
                        parent.setReplyFile("ApCustomers.xml", id, "CUSTOMERS_DATA");
                        parent.writeXml(path, request);
                        sendReply("Received Request", "GOOD");
                    }
                    catch (Exception e)
                    {
                        parent.handleException(e);
                        sendReply("Could not write ApRequest.xml file.", "FAILED");
                    }
                }
                else
                {
                    sendReply("Receive byte count off by " + diff, "FAILED");
                }
            }
            catch (Exception e)
            {
                parent.handleException(e);
            }
        }
        
        if (adapterAction.compareToIgnoreCase("EXPORT_TIMES")==0)
        {
            String request = getElement("AdapterRequest",transporterRequest);
            // dataFilePath is read from inside AdapterRequest, not directly from FenteFenRequest.
            String dataFilePath = getElement("dataFilePath",request);
            
            String idText = getElement("Id",transporterRequest);
            int id = Integer.parseInt(idText);
            
            String data = getElement("Data",transporterRequest);
            // When Data is empty, the CompressedData element's text is turned back into bytes with
            // the default charset and unzipped.
            if (data == null || data.length()==0)
            {
                data = new String( 
                    parent.unzip(
                        getElement("CompressedData",transporterRequest).getBytes()));
            }
            String bytes = getElement("Bytes",transporterRequest);
            int bytesSent = Integer.parseInt(bytes);
            bytesSent += bytes.length();
            int diff = bytesSent - requestXML.length();
            // byte count check is disabled
            diff = 0;
            
            try
            {
                if (diff == 0)
                {
                    // The first character of dataFilePath is dropped, so "/Times.xml" becomes
                    // <userDir>/Times.xml. A path that resolves outside the working directory
                    // throws IOException, and so does an empty dataFilePath through substring.
                    // Either way the outer catch logs it and no reply is sent.
                    checkInsideUserDir(userDir + File.separator + dataFilePath.substring(1));
                    String path = userDir + File.separator + "ApRequest.xml";      
                    String dataPath = userDir + File.separator + dataFilePath.substring(1);
                    
                    try
                    {
                        // The data file is written before ApRequest.xml, so by the time
                        // ApRequest.xml is written its data file already has been.
                        parent.writeXml(dataPath, data);
                        parent.writeXml(path, request);
                        sendReply("Received Request", "GOOD");
                    }
                    catch (Exception e)
                    {
                        parent.handleException(e);
                        sendReply("Could not write ApRequest.xml file.", "FAILED");
                    }
                }
                else
                {
                    sendReply("Receive byte count off by " + diff, "FAILED");
                }
            }
            catch (Exception e)
            {
                parent.handleException(e);
            }
        }
        
        // Same handling as EXPORT_TIMES; only the action name differs.
        if (adapterAction.compareToIgnoreCase("EXPORT_ADJUSTMENTS")==0)
        {
            String request = getElement("AdapterRequest",transporterRequest);
            String dataFilePath = getElement("dataFilePath",request);
            
            String idText = getElement("Id",transporterRequest);
            int id = Integer.parseInt(idText);
            
            String data = getElement("Data",transporterRequest);
            if (data == null || data.length()==0)
            {
                data = new String( 
                    parent.unzip(
                        getElement("CompressedData",transporterRequest).getBytes()));
            }
            String bytes = getElement("Bytes",transporterRequest);
            int bytesSent = Integer.parseInt(bytes);
            bytesSent += bytes.length();
            int diff = bytesSent - requestXML.length();
            // byte count check is disabled
            diff = 0;
            
            try
            {
                if (diff == 0)
                {
                    checkInsideUserDir(userDir + File.separator + dataFilePath.substring(1));
                    String path = userDir + File.separator + "ApRequest.xml";
                    String dataPath = userDir + File.separator + dataFilePath.substring(1);
                    
                    try
                    {
                        parent.writeXml(dataPath, data);
                        parent.writeXml(path, request);
                        sendReply("Received Request", "GOOD");
                    }
                    catch (Exception e)
                    {
                        parent.handleException(e);
                        sendReply("Could not write ApRequest.xml file.", "FAILED");
                    }
                }
                else
                {
                    sendReply("Receive byte count off by " + diff, "FAILED");
                }
            }
            catch (Exception e)
            {
                parent.handleException(e);
            }
        }
        
        // Same handling as EXPORT_TIMES; only the action name differs.
        if (adapterAction.compareToIgnoreCase("EXPORT_ITEM_RECEIPTS")==0)
        {
            String request = getElement("AdapterRequest",transporterRequest);
            String dataFilePath = getElement("dataFilePath",request);
            
            
            String idText = getElement("Id",transporterRequest);
            int id = Integer.parseInt(idText);
            
            String data = getElement("Data", transporterRequest);
            if (data == null || data.length()==0)
            {
                data = new String(parent.unzip(getElement("CompressedData", transporterRequest).getBytes()));
            }
            String bytes = getElement("Bytes", transporterRequest);
            int bytesSent = Integer.parseInt(bytes);
            bytesSent += bytes.length();
            int diff = bytesSent - requestXML.length();
            // byte count check is disabled
            diff = 0;
            
            try
            {
                if (diff == 0)
                    {
                    checkInsideUserDir(userDir + File.separator + dataFilePath.substring(1));
                    String path = userDir + File.separator + "ApRequest.xml";
                    String dataPath = userDir + File.separator + dataFilePath.substring(1);
                    
                    try
                    {
                        parent.writeXml(dataPath, data);
                        parent.writeXml(path, request);
                        sendReply("Received Request", "GOOD");
                    }
                    catch (Exception e)
                    {
                        parent.handleException(e);
                        sendReply("Could not write ApRequest.xml file.", "FAILED");
                    }
                }
                else
                {
                    sendReply("Receive byte count off by " + diff, "FAILED");
                }
            }
            catch (Exception e)
            {
                parent.handleException(e);
            }
        }
        
        // Same handling as EXPORT_TIMES; only the action name differs.
        if (adapterAction.compareToIgnoreCase("EXPORT_SALES")==0)
        {
            String request = getElement("AdapterRequest",transporterRequest);
            String dataFilePath = getElement("dataFilePath",request);
            
            
            String idText = getElement("Id",transporterRequest);
            int id = Integer.parseInt(idText);
            
            String data = getElement("Data", transporterRequest);
            if (data == null || data.length()==0)
            {
                data = new String(parent.unzip(getElement("CompressedData", transporterRequest).getBytes()));
            }
            String bytes = getElement("Bytes", transporterRequest);
            int bytesSent = Integer.parseInt(bytes);
            bytesSent += bytes.length();
            int diff = bytesSent - requestXML.length();
            // byte count check is disabled
            diff = 0;
            
            try
            {
                if (diff == 0)
                    {
                    checkInsideUserDir(userDir + File.separator + dataFilePath.substring(1));
                    String path = userDir + File.separator + "ApRequest.xml";
                    String dataPath = userDir + File.separator + dataFilePath.substring(1);
                    
                    try
                    {
                        parent.writeXml(dataPath, data);
                        parent.writeXml(path, request);
                        sendReply("Received Request", "GOOD");
                    }
                    catch (Exception e)
                    {
                        parent.handleException(e);
                        sendReply("Could not write ApRequest.xml file.", "FAILED");
                    }
                }
                else
                {
                    sendReply("Receive byte count off by " + diff, "FAILED");
                }
            }
            catch (Exception e)
            {
                parent.handleException(e);
            }
        }
        
        // Same handling as EXPORT_TIMES; only the action name differs.
        if (adapterAction.compareToIgnoreCase("EXPORT_ITEMS")==0)
        {
            String request = getElement("AdapterRequest",transporterRequest);
            String dataFilePath = getElement("dataFilePath",request);
            
            String idText = getElement("Id",transporterRequest);
            int id = Integer.parseInt(idText);
            
            String data = getElement("Data",transporterRequest);
            if (data == null || data.length()==0)
            {
                data = new String(parent.unzip(getElement("CompressedData",transporterRequest).getBytes()));
            }
            String bytes = getElement("Bytes",transporterRequest);
            int bytesSent = Integer.parseInt(bytes);
            bytesSent += bytes.length();
            int diff = bytesSent - requestXML.length();
            // byte count check is disabled
            diff = 0;
            
            try
            {
                if (diff == 0)
                    {
                    checkInsideUserDir(userDir + File.separator + dataFilePath.substring(1));
                    String path = userDir + File.separator + "ApRequest.xml";
                    String dataPath = userDir + File.separator + dataFilePath.substring(1);
                    
                    try
                    {
                        parent.writeXml(dataPath, data);
                        parent.writeXml(path, request);
                        sendReply("Received Request", "GOOD");
                    }
                    catch (Exception e)
                    {
                        parent.handleException(e);
                        sendReply("Could not write ApRequest.xml file.", "FAILED");
                    }
                }
                else
                {
                    sendReply("Receive byte count off by " + diff, "FAILED");
                }
            }
            catch (Exception e)
            {
                parent.handleException(e);
            }
        }
    }
        
    /**
     * Both paths are made canonical, which resolves "." and ".." segments and, where the file
     * system allows, symbolic links, before they are compared. For example, "/../x.xml" ends up in
     * the parent of userDir and is rejected. Path.startsWith compares whole name elements, so
     * /home/app is not taken as a prefix of /home/apple.
     */
    private void checkInsideUserDir(String filePath) throws IOException
    {
        File base = new File(userDir).getCanonicalFile();
        File target = new File(filePath).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath()))
            throw new IOException("Data file path is outside " + base);
    }

    /**
     * Returns the text between the first <name> and the first </name> after it, or "" if either
     * tag is missing. For example, getElement("Id", "<Id>42</Id>") finds 0 and 6 and returns
     * substring(4, 6), which is "42". Attributes on the opening tag are not matched, and with
     * nested same-name elements the first closing tag ends the match.
     */
    private String getElement(String name, String xml)
    {
        String result = "";        
        int blockStart = 0;
        int blockEnd = 0;
        
        blockStart = xml.indexOf("<"+name+">", blockEnd);
        blockEnd = xml.indexOf("</"+name+">", blockStart);
        
        if (blockStart >= 0 && blockEnd > blockStart)
        {
            // Adding 2 for the angle brackets skips past the opening tag; <Id> is 2 + 2 = 4
            // characters long.
            int dataStart = blockStart + name.length() + 2;
            int dataEnd = blockEnd;
            result = xml.substring(dataStart, dataEnd);
        }
        return result;
    }
    
    /**
     * Reads in 32000-byte chunks into a growing ByteArrayList. It stops at end of stream, or when
     * nothing more is available and the data so far contains </FenteFenRequest>. An empty
     * available() alone does not end the read while the closing tag is still missing. On an
     * exception, whatever was read so far is returned.
     */
    public ByteArrayList readSocketBytes(Socket socket)
    {
        ByteArrayList bytes = new ByteArrayList();
        try
        {
            // Get the input stream
            BufferedInputStream br = new BufferedInputStream(socket.getInputStream());
            boolean done = false;
            
            // Read data in a byte array
            int size = 32000;
            byte[] buffer = new byte[size]; 

            while (!done)
            {
                int count = br.read(buffer);
                if (count < 0)
                    break;
                bytes.appendBytes(buffer, count);
                
                done = (br.available() == 0);
                if (done)
                {
                    // keep reading until the closing tag has arrived
                    int end = bytes.find("</FenteFenRequest>");
                    if (end < 0)
                        done = false;                    
                }
            }
        }
        catch (Exception e)
        {
            parent.handleException(e);
        }  
        return bytes;
    }
    
    /**
     * Text variant that reads through the br field 4096 bytes at a time. It stops as soon as the
     * accumulated text contains the closing tag, or when the stream ends.
     */
    public String readSocket(Socket socket)
    {
        StringBuffer result = new StringBuffer();
        try
        {
            boolean done = false;
            
            // Read data in a byte array
            byte[] buffer = new byte[4096]; 
            int segment = 0;
            String line = "";
            while (!done)
            {
                int count = br.read(buffer);
                if (count < 0)
                    break;
        
                // Store the data
                line = new String(buffer, 0, count);
                result.append(line);
                // check end of message
                done = (result.indexOf("</FenteFenRequest>") > -1);
 
                // Every 101 reads, the parent's status line is updated with the accumulated
                // character count.
                if (++segment > 100)
                {
                    segment = 0;
                    parent.textOut.setStatus(" received " + result.length() + " bytes...");
                }
            }
        }
        catch (Exception e)
        {
            parent.handleException(e);
        }  
        return new String(result);
    }
    
    /**
     * Same loop as readSocket, but built with String concatenation. It calls the garbage collector
     * every 1001 reads instead of updating the status line.
     */
    public String readSocketOld(Socket socket)
    {
        String result = "";
        try
        {
            boolean done = false;
            
            // Read data in a byte array
            byte[] buffer = new byte[4096]; 
            int segment = 0;
            while (!done)
            {
                int count = br.read(buffer);
                if (count < 0)
                    break;
        
                // Store the data
                String line = new String(buffer, 0, count);
                result += line;
                // check end of message
                done = (result.indexOf("</FenteFenRequest>") > -1);
 
                if (++segment > 1000)
                {
                    segment = 0;
                    Runtime.getRuntime().gc();
                }
            }
        }
        catch (Exception e)
        {
            parent.handleException(e);
        }  
        return result;
    }
}
