/*
 * Accepts TCP connections on the configured port in an endless loop and hands each client socket
 * to an OfficeRequestHandler running on its own thread. Failures to bind or accept go to the
 * parent's exception handler.
 */
package FenteFen;

import java.net.ServerSocket;
import java.net.Socket;

public class FenteFenListener implements Runnable
{
    int port;
    FenteFen_2 parent;
    
    public FenteFenListener(FenteFen_2 parent, int port)
    {
        this.parent = parent;
        this.port = port;
    }

    public void listen()
    {
        boolean quit = false;
        
        try (ServerSocket socket = new ServerSocket(port))
        {
            while (!quit) 
            {
                Socket client = socket.accept();
                OfficeRequestHandler requestHandler = new OfficeRequestHandler(parent, client);
                // A thread per client leaves accept free to take the next connection at once.
                Thread requestThread = new Thread(requestHandler);
                requestThread.start();
            }
            System.exit(0);
        }
        catch (Exception e)
        {
            parent.handleException(e);
        }
    }

    public void run()
    {
        listen();
    }
}
