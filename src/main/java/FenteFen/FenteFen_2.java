/*
 * Runs a desktop agent that reads its settings from Transporter.cfg in the working directory,
 * opens a status window, starts a listener thread on the configured local port and logs in to the
 * server with OFFICE_LOGIN. It then polls every five seconds for the reply file named through
 * setReplyFile, uploads that file's XML as a request and deletes it once the upload succeeds.
 * Every request is an XML string with Company, Location and Action elements taken from shared
 * fields. The loop ends when abortTransporter.cmd appears in the working directory, after which
 * OFFICE_LOGOUT is sent and the process exits. getConfiguration must run before startForm and
 * listen, because it sets compress and localPort.
 */
package FenteFen;

import TransporterBase.ByteArrayList;
import TransporterBase.TransporterBase_2;
import TransporterBase.TransporterFrame;
import TransporterBase.TransporterLogger;

import TransporterConfig.TransporterConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

public class FenteFen_2 extends TransporterBase_2 {

	/**
	 * Working directory read once in the constructor; the config, abort and reply file paths are
	 * all built from it.
	 */
	private String userDir = null;
	/**
	 * Marker file whose existence ends the watch loop.
	 */
	private File abort = null;
	private String ftpUser = null;
	private String ftpPassword = null;
	private String ftpFolder = null;
	private String show = null;
	/**
	 * Empty means no reply is awaited; watch only checks the file when the path is longer than
	 * four characters.
	 */
	private String replyFilename = "";
	private int replyId = 0;
	private String replyAction = "";
	
	public boolean compress = false;
	
	public FenteFen_2() { 
		super();
		logger = new TransporterLogger(getVersion()); 
		userDir = System.getProperty("user.dir");
		System.out.println("user dir "+userDir);
		// Any abort file left from an earlier run is deleted here, or watch would stop after its
		// first pass.
		abort = new File(userDir+File.separator+"abortTransporter.cmd");
		abort.delete();
		ftpUser = "Tester";
		ftpFolder = "Tester";
		ftpPassword = "test";
		// Default pass count; main lowers it to 3 in the debug show modes.
		waitPasses = 30;
	}	
	
	public boolean sendDataBytes(String data,long id, String action) {
		boolean result = false;
		try {
			Runtime.getRuntime().gc(); 
			textOut.setStatus("Building data package . . . ");
      handleResult("building data package");
      String requestXML = "<TransporterRequest>\n";
      requestXML = requestXML+"     <Company>"+company+"</Company>\n";
      requestXML = requestXML+"     <Location>"+location+"</Location>\n";
      requestXML = requestXML+"     <Id>"+id+"</Id>\n";
      requestXML = requestXML+"     <Action>"+action+"</Action>\n";
      
      ByteArrayList bytes = new ByteArrayList();
      bytes.appendString(requestXML);
      // When compressing, the zipped bytes of the data go between the tags as raw bytes rather
      // than as text.
      if (compress) {
        bytes.appendString("     <ReplyXMLCompressed>");
      	bytes.appendBytes(zip(data.getBytes()));
        bytes.appendString("</ReplyXMLCompressed>\n");
      }
    	else {
        System.out.println("data size "+data.length());
      	bytes.appendString("     <ReplyXML>"+data+"</ReplyXML>\n");
      }
    	memory("Data added");
      // empty size element, filled in with the package size once it is known
      bytes.appendString("     <Bytes></Bytes>\n");
      bytes.appendString("</TransporterRequest>\n");
      int size = bytes.size();
    	String sizeText = ""+size;
      String sizeXML = "<Bytes>"+sizeText+"</Bytes>";
      // The number written is the length measured before it goes in, so a 250-byte package carries
      // <Bytes>250</Bytes> and ends up 253 bytes long.
      int bytesSent = size+sizeText.length();
    	bytes.replace("<Bytes></Bytes>",sizeXML);
      handleResult(action+" ID "+id+" data size "+data.length()+" data being sent to server ");
      textOut.setStatus("Connecting to server . . . ");
      handleResult("connecting to server");
      result = sendRequestBytes(bytes);
		}
		catch(Exception e) {
			handleException(e);
		}
		return result;
	}
	
	/**
	 * Text-only version of sendDataBytes, with no compression option; the result comes from
	 * sendRequest, and false is also returned when an exception is caught.
	 */
	public boolean sendData(String data,long id, String action) {
		boolean result = false;
		try {
			Runtime.getRuntime().gc(); 
			textOut.setStatus("Connecting to server . . . ");
      handleResult("connecting to server");
      String requestXML = "<TransporterRequest>\n";
      requestXML = requestXML+"     <Company>"+company+"</Company>\n";
      requestXML = requestXML+"     <Location>"+location+"</Location>\n";
      requestXML = requestXML+"     <Id>"+id+"</Id>\n";
      requestXML = requestXML+"     <Action>"+action+"</Action>\n";
      requestXML = requestXML+"     <ReplyXML>"+data+"</ReplyXML>\n";
    	memory("Data added");
      requestXML = requestXML+"     <Bytes></Bytes>\n";
      requestXML = requestXML+"</TransporterRequest>\n";
      int size = requestXML.length();
      String sizeText = ""+size;
      String sizeXML = "<Bytes>"+sizeText+"</Bytes>";
      int bytesSent = size+sizeText.length();
      // A 250-character request becomes 253 characters once "250" is inserted; the pattern has no
      // regex metacharacters, so replaceAll matches it literally.
      requestXML = requestXML.replaceAll("<Bytes></Bytes>",sizeXML);
      handleResult(action+" ID "+id+" data size "+data.length()+" data being sent to server ");
      result = sendRequest(requestXML);
		}
		catch(Exception e) {
			 handleException(e);
		}
		return result;
	}
	/**
	 * The id and action given here are kept and reused when watch uploads the file.
	 */
	public void setReplyFile(String filename, int id,String action) {
		// The reply file is looked for in the working directory.
		replyFilename = userDir+File.separator+filename;
		replyId = id;
		replyAction = action;
		handleResult("reply filename set to "+filename);
	}
	

	public void logout() {
    String requestXML="<TransporterRequest>\n";
    requestXML = requestXML+"     <Company>"+company+"</Company>\n";
    requestXML = requestXML+"     <Location>"+location+"</Location>\n";
    requestXML = requestXML+"     <Action>OFFICE_LOGOUT</Action>\n";
    requestXML = requestXML+"     <Port>"+localPort+"</Port>\n";
    requestXML = requestXML+"</TransporterRequest>\n";
    sendRequest(requestXML,false);
	}
  	
	public void connectToFtp() throws IOException {
	}
	
	/**
	 * The frame is made visible first and only hidden afterwards when showVisible is false, so it
	 * is always created.
	 */
	void startForm(boolean showVisible) {
		textOut = new TransporterFrame("Transporter Office  version "+getVersion(),this);
		textOut.setVisible(true);
		String mode="";
		if(compress) mode = "Compression on \n";
    else mode = "No Compression \n";
    textOut.addToText(mode);
		if (!showVisible) textOut.setVisible(false);
	}
	
	private String getVersion() {
	  return "2.42";
  }
	
	public static void main(String[] args) {
		FenteFen_2 transporter = new FenteFen_2();
		boolean makeVisible = false;
		// defaults
		transporter.compress = false;
		// Reads compress, port, company, location and the show code from the config file, so those
		// values replace the defaults set above.
		transporter.getConfiguration();
		String showCode = transporter.getShow();
		// A missing show code counts as SHOW; an unrecognised code leaves the window hidden with
		// the configured compression.
		if (showCode==null) showCode = "SHOW";
		if (showCode.equals("SHOW")) makeVisible = true;
		if (showCode.equals("SHOW_NO_COMPRESS")){ 
			makeVisible = true;
			transporter.compress = false;
		}
		if (showCode.equals("HIDE_NO_COMPRESS")) {
			makeVisible = false;
			transporter.compress = false;
		}
		if (showCode.equals("DEBUG")){
			makeVisible = true;
			transporter.debug = true;
			transporter.waitPasses = 3;
		}
		if (showCode.equals("DEBUG_NO_COMPRESS")){
			makeVisible = true;
			transporter.debug = true;
			transporter.compress = false;
			transporter.waitPasses = 3;
		}
		if (showCode.equals("LOCAL")){
			makeVisible = true;
		}
		// The first argument, test or local in any case, picks the host and sets port 8083 after
		// the configuration has been read.
		if (args.length>0 && args[0].compareToIgnoreCase("test")==0) {
			transporter.host = "www.transporter-server.example";
			transporter.serverPort = 8083;
		}
		if (args.length>0 && args[0].compareToIgnoreCase("local")==0) {
			transporter.host = "localhost";
			transporter.serverPort = 8083;
		}
		transporter.startForm(makeVisible);
			
		// The listener runs on its own thread, so watch below blocks the main thread until the
		// abort file appears.
		transporter.listen();
		try {
			transporter.watch();
		}
		catch(Exception e) {
			transporter.handleException(e);
		}
		// Logout is sent only after watch returns or fails, right before the process exits.
		transporter.logout();
		System.exit(0);
	}

  public String getShow() {
  	return show;
  }
  /**
   * If the file is missing or cannot be unmarshalled, the stack trace is printed and every field
   * keeps its current value.
   */
  public void getConfiguration() {
    File configurationFile = new File(userDir+File.separator+"Transporter.cfg");
    if (configurationFile.exists()) {
  	  TransporterConfiguration configuration = null;
            
  	  try (FileInputStream in = new FileInputStream(configurationFile)) {
        JAXBContext jc = JAXBContext.newInstance( "TransporterConfig" );
        Unmarshaller u = jc.createUnmarshaller();
        configuration = (TransporterConfiguration)u.unmarshal( in );
      }
  	  catch (Exception e) {
  	  	e.printStackTrace();
      }	
  	  if (configuration == null) return;
  	  location = configuration.getLocationCode();
    	company  = configuration.getCompanyCode();
    	show 		 = configuration.getShow();
    	localPort     = configuration.getPort().intValue();
    	compress = configuration.isCompress();
    }
  }
  
	public void setFolder(String folder) {
		ftpFolder = folder;
	}
	public void setShow(String showCode) {
		show = showCode;
	}

	public void setUser(String user) {
		ftpUser = user;
	}
	public void setPassword(String password) {
		ftpPassword = password;
	}
  
	public void listen() {
		try {
		  // Failure to create or start the listener is reported and startup goes on without it.
		  FenteFenListener officeListener = new FenteFenListener(this,localPort);
		  Thread listenerThread = new Thread(officeListener);
		  listenerThread.start();
		}
		catch(Exception e) {
			handleException(e);
		}
	}
	void close() {
	}
	
	void disconnectFtp() {
		
	}

  public void progressUpdate(String status, int value) { }
  
  public void progressReset(String status, int max) { }
	
	public void checkNow() {
		// Sets replyCounter to the waitPasses value that main lowers in the debug modes.
		replyCounter = waitPasses;
	}
	/**
	 * Sends the login request with the local listener port and returns whether sendRequest
	 * succeeded.
	 */
	public boolean canPing() {
		textOut.setStatus("Connecting to server . . . ");
		String requestXML="<TransporterRequest>\n";
		requestXML = requestXML+"     <Company>"+company+"</Company>\n";
		requestXML = requestXML+"     <Location>"+location+"</Location>\n";
		requestXML = requestXML+"     <Action>OFFICE_LOGIN</Action>\n"; 
		requestXML = requestXML+"     <Port>"+localPort+"</Port>\n";
		requestXML = requestXML+"</TransporterRequest>\n";
		return sendRequest(requestXML); 
		
	}
	void watch() {
		if (debug) JOptionPane.showMessageDialog(null,
		 "starting watch . . . ", "debug", JOptionPane.INFORMATION_MESSAGE);
		try {
			Thread.sleep(1000); 
		}
		catch(Exception e2) {
			handleException(e2);
		}		
		// A failed login is only logged; polling still starts.
		if (!canPing())
		handleResult(" connection could not be made between this location and the server");
		boolean done = false;

		// memory is given a label such as Startup at each stage.
		replyCounter = 0;
		memory("Startup");
		// poll for the adapter's reply file until the abort file appears
		while (!done) {
      if (replyFilename.length()>4) {
      	textOut.setStatus("waiting for adapter to reply . . .");
     		handleResult(" watching for " +replyFilename);

      	File replyFile = new File(replyFilename);
     		if (replyFile.exists()) {
     			try {
         		memory("Before reading "+replyFilename);
         		String data = getXml(replyFilename);
         		textOut.setStatus("uploading reply . . .");
         		memory(" uploading reply " +replyFilename);
         		// The file is deleted and the fields cleared only when the upload succeeds;
         		// otherwise the same file is read and sent again on the next pass five seconds
         		// later.
         		if (sendDataBytes(data,replyId,replyAction)) {
           		memory(replyFilename+" file uploaded");
           		replyFilename = "";
           		replyId = 0;
          		replyFile.delete();
                }
         		else {
          		handleResult(" problem sending reply to server "+replyFilename);
         		}
     			}
     			catch(Exception e) {
     			  handleException(e);	
         }
       }
      }
      textOut.setStatus("waiting . . . .");
      pause(5000);
      // The abort file is checked after the pause, so each pass waits the full five seconds before
      // the loop can end.
      done = abort.exists();
    }
	}	
	/**
	 * An interrupted sleep is reported and the wait ends early without stopping the caller.
	 */
	public void pause (long delay) {
		try {
			Thread.sleep(delay); 
		}
		catch(Exception e2) {
			handleException(e2);
		}
	}
}
