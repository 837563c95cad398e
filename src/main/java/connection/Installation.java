package connection;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400FTP;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.ObjectAlreadyExistsException;
import com.ibm.as400.access.ObjectDescription;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.SaveFile;
import com.ibm.as400.access.User;

import java.awt.Desktop;
import java.awt.HeadlessException;
import java.beans.PropertyVetoException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Installs the demo library on the IBM i host from a save file downloaded from the web, then
 * starts its HTTP server instance.
 */
public class Installation {
	private AS400 sys;
	private AS400Frame frame;
	private String server;
	public static final String lib = "MTIDEMO";
	public static final String obj = "MTIDEMO.SAVF";
	public static final String urlTxt = "https://www.demo-download.example/mtidemo/"+ obj;
	public static final String urlTxtEn = "https://www.demo-download.example/mtidemo/MTIDEMOEN.SAVF";
	
	/**
	 * When false, doSetup skips every step and changes nothing on the host.
	 */
	private static boolean DOINSTALL = true;

	public Installation(String server, String user, String password, AS400Frame frame) {
		sys = new AS400(server, user, password);
		this.frame = frame;
		this.server = server;
	}
	
	// Check if all necessary authorities exist in given user profile
	public void checkPermission(String user) throws AuthorityException, AS400SecurityException, ErrorCompletingRequestException,InterruptedException, IOException, ObjectDoesNotExistException {
		User usr = new User(sys, user);
		// Both *ALLOBJ and *SECADM are required; the first one missing throws with the same text.
		boolean hasAuthority = usr.hasSpecialAuthority(User.SPECIAL_AUTHORITY_ALL_OBJECT);
		if (!hasAuthority) throw new AuthorityException(frame.getText(AS400Frame.Txt.AUTH));
		hasAuthority = usr.hasSpecialAuthority(User.SPECIAL_AUTHORITY_SECURITY_ADMINISTRATOR);
		if (!hasAuthority) throw new AuthorityException(frame.getText(AS400Frame.Txt.AUTH));
	}
	
	// Execute functions one after the other
	void doSetup() throws Exception {
		// The order matters: the library must exist before the save file in it, the upload fills
		// that save file, and the restore only works after the upload.
		if (DOINSTALL) {
			
			// Create DEMO library
			createLib();
			// Create save file
			SaveFile sf = createSaveFile();	
			frame.changeList(frame.getText(AS400Frame.Txt.SAVEF));
			// Download .savf file from internet			
			File f = downloadSaveFile();
			frame.changeList(frame.getText(AS400Frame.Txt.UPL));
			// Upload .savf file from internet to AS/400
			uploadFile(f);
			frame.changeList(frame.getText(AS400Frame.Txt.OBJ));
			// Restore all objects into QTEMP to execute install program
			String[]  objectList = {"*all"};
			// The objects land in QTEMP, and callProgramm looks for MTIDEMO.PGM there.
			sf.restore( "DST", objectList, "QTEMP" );
			frame.changeList(frame.getText(AS400Frame.Txt.INSTOBJ));
			// Execute install program which contains all necessary objects (tables, programs, source, ...)
			callProgramm();			
		}		
	}

	// Install through QTEMP
	void callProgramm() throws CommandException, PropertyVetoException, AS400SecurityException, ErrorCompletingRequestException, IOException, InterruptedException, ObjectDoesNotExistException {
		ProgramCall program = new ProgramCall(sys);
		program.setThreadSafe(true);
		// The server job name and number are printed only for tracing the run.
		String jobNumber = program.getServerJob().getNumber();
		System.out.println(jobNumber);
		String jobName = program.getServerJob().getName();
		System.out.println(jobName);
		
		// Set the program name.
		String programName = "/QSYS.LIB/QTEMP.LIB/MTIDEMO.PGM";
		program.setProgram(programName);

		// Run the program.
		if (program.run() != true) {
			System.out.println("Program failed!");
			
			// Show the first message and abort with it.
			AS400Message[] messagelist = program.getMessageList();
			for (int i = 0; i < messagelist.length; i++) {
				frame.changeList(messagelist[i].toString());	
				throw new CommandException(messagelist[i].toString());				
				
			}
		}		
	}
	
	// Create demo library
	void createLib() throws CommandException, AS400SecurityException, ErrorCompletingRequestException, IOException, InterruptedException, PropertyVetoException, HeadlessException, ObjectDoesNotExistException, InvocationTargetException {		
		// An existing library is cleared after a question; a missing one is created.
		ObjectDescription od = new ObjectDescription(sys, "/QSYS.LIB/" + lib + ".LIB");
		if (!od.exists()) {
			CommandCall cmd = new CommandCall(sys);	
			cmd.run("CRTLIB "+lib);	
			AS400Message[] messageList = cmd.getMessageList();
			for (int i = 0; i < messageList.length; ++i)
			{
			    // Show each message returned from CL command.
			    System.out.println(messageList[i].getText());
			    frame.changeList(messageList[i].getText());	
			    // Only escape messages abort; other messages are only shown.
			    if (messageList[i].getType() == AS400Message.ESCAPE) {
			    	throw new CommandException(messageList[i].getText());
			    }
			}
		} else {
			Object[] options = {"OK", frame.getText(AS400Frame.Txt.CANCEL) };
			int[] answer = new int[1];
			// The question is asked on the event thread while the install waits for the answer.
			SwingUtilities.invokeAndWait(() -> answer[0] = JOptionPane.showOptionDialog(frame,
		    		frame.getText(AS400Frame.Txt.OVERWRITE),
		    		frame.getText(AS400Frame.Txt.CLRLIB),
		    		JOptionPane.YES_NO_OPTION,
		    		JOptionPane.ERROR_MESSAGE,
		    		null,
		    		options,
		    		options[0]));
		    // Only OK clears the library; Cancel or closing the question ends the installer.
		    if (answer[0] == 0) {
		    	CommandCall cmd = new CommandCall(sys);
		    	frame.changeList(frame.getText(AS400Frame.Txt.DLTLIB));
		    	cmd.run("CLRLIB "+lib);	
		    	AS400Message[] messageList = cmd.getMessageList();
				for (int i = 0; i < messageList.length; ++i)
				{
				    // Show each message returned from CL command.
				    System.out.println(messageList[i].getText());
				    frame.changeList(messageList[i].getText());
				    int type = messageList[i].getType();
				    if (type == AS400Message.ESCAPE) {
					    // The CL text was already shown in the list, so the exception carries the
					    // localized text.
					    throw new CommandException(frame.getText(AS400Frame.Txt.ERRDLTLIB));
					}
				}
		    } else {		    	
		    	// Host connections are closed before the process ends.
		    	sys.disconnectAllServices();
		    	System.exit(0);
		    }
		    
		}
	}
	
	// Create save file in demo library
	SaveFile createSaveFile()  throws AS400SecurityException, ErrorCompletingRequestException, IOException, InterruptedException, ObjectDoesNotExistException, ObjectAlreadyExistsException {				
		// This only names LIB/MTIDEMO; nothing is created on the host here.
		SaveFile sf = new SaveFile( sys, lib, "MTIDEMO" );
		return sf;		
	}
	
	// Download .savf from website
	File downloadSaveFile() throws IOException {
		URL url = new URL(urlTxtEn);
		// Only German gets urlTxt; every other language gets the English file.
		if (frame.getLanguage().equals(AS400Frame.Language.DE))
			url = new URL(urlTxt);
		URLConnection conn = url.openConnection();
	    InputStream stream = conn.getInputStream();
	    // The whole download is held in memory before it is written to disk.
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    byte[] buffer = new byte[1024];
	    int len;
	    while ((len = stream.read(buffer)) > -1) {
	        baos.write(buffer, 0, len);
	    }
	    stream.close();
	    byte[] bytes = baos.toByteArray();
	    baos.flush();
	    baos.close();
	    
		// Get the temporary directory
		String tempDir = System.getProperty("java.io.tmpdir");

		// Define the directory name
		String strDirectory = "MTIJava";

		// Get the file sperator file based on the Operating System
		String fileSeparator = System.getProperty("file.separator");

		// Check if the directory is already exist or not!
		File myTempDir = new File(tempDir + fileSeparator + strDirectory);

		// If mkdir fails, the FileOutputStream below throws.
		if (!myTempDir.exists()) {
			// Directory is not present, so create it
			boolean created = myTempDir.mkdir();
			if (created) {
				System.out.println("Directory: " + strDirectory + " created");
			}
		}

		// Create the save file inside the temporary directory
		File f = new File(myTempDir, obj);
		FileOutputStream fos = new FileOutputStream(f);
		// The file is removed when the JVM ends normally, including through System.exit.
		f.deleteOnExit();
		fos.write(bytes);
		fos.flush();
		fos.close();
	    return f;	    		    	
	}
	
	// Upload given file to demo library
	void uploadFile(File f) throws IOException {
		AS400FTP ftp = new AS400FTP(sys);
		// The target is MTIDEMO.LIB/MTIDEMO.SAVF, the same save file that createSaveFile names as
		// lib and MTIDEMO.
		ftp.put(f, "QSYS.LIB/"+lib+".LIB/" + obj);
		ftp.disconnect();
	}
	
	public void startServer() throws AS400SecurityException, ErrorCompletingRequestException, IOException, InterruptedException, PropertyVetoException {
		CommandCall cmd = new CommandCall(sys);	
		// A failed start is only printed and does not stop openFile.
		cmd.run("STRTCPSVR SERVER(*HTTP) HTTPSVR(MTIDEMO)");
		AS400Message[] messageList = cmd.getMessageList();
		for (int i = 0; i < messageList.length; ++i) {
		    // Show each message returned from CL command.
		    System.out.println(messageList[i].getText());
		}
		// Give the server some time to start before open file
		try {
		    // This is a fixed wait, not a check that the server is ready.
		    Thread.sleep(1000);
		} catch(InterruptedException ex) {
		    // Restore the interrupt flag so callers can still see it.
		    Thread.currentThread().interrupt();
		}
		openFile();
	}
	
	public void openFile() throws IOException {
		Desktop.getDesktop().browse(URI.create("http://"+server+":5656/mtixml.xlam"));		
	}
	
	/**
	 * Inner, not static, so an Installation instance is needed to create it.
	 */
	public class CommandException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public CommandException(String message) {
	        super(message);
	    }
	}
	public class AuthorityException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public AuthorityException(String message) {
	        super(message);
	    }
	}

}
