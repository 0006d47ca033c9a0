/*
 * Writes each line with a timestamp to the second, opening the file in append mode on every call;
 * synchronized stops two threads that share one logger from mixing their lines. The folder comes
 * from user.dir when the logger is built, and if the file can't be opened the line goes to
 * standard output instead.
 */
package TransporterBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

// Appends every logged line, with its date and time, to Transporter.log in the working folder.
public class TransporterLogger
{
    private File logFile = new File(System.getProperty("user.dir"), "Transporter.log");

    public TransporterLogger(String version)
    {
        log("Transporter version " + version + " started");
    }

    public synchronized void log(String line)
    {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true)))
        {
            out.println(time + " " + line);
        }
        catch (IOException e)
        {
            System.out.println(time + " " + line);
        }
    }
}
