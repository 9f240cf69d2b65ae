/*
 * Starts the Mirage viewer with VO data loading: main either hands its command-line file paths to
 * an already running instance over a local control port, or builds the window, adjusts its menu
 * and queues each path for loading. Loading runs as tasks on one shared TaskManager. Each file is
 * checked for a VOTABLE header, and VO tables are converted through VO2Mirage into temporary .dat
 * files, one per table, which are then loaded into new data frames. Registry menu actions fetch
 * data and SIAP image lists through WSRetrievalChooser and feed them into the same tasks. Static
 * fields hold the lazily built retriever and task manager and the control-port socket and thread.
 */
package mirage;

import edu.jhu.pha.ivoa.DownloadTask;
import edu.jhu.pha.ivoa.ErrorPrompter;
import edu.jhu.pha.ivoa.NameURLPair;
import edu.jhu.pha.ivoa.Task;
import edu.jhu.pha.ivoa.TaskManager;
import edu.jhu.pha.ivoa.WSRetrievalChooser;
import edu.jhu.pha.sdss.mirage.twoD2.ImageChooser;
import edu.jhu.pha.sdss.mirage.votable.PushbackBufferedReader;
import edu.jhu.pha.sdss.mirage.votable.ReaderInputStream;
import edu.jhu.pha.sdss.mirage.votable.VO2Mirage;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * Mirage with VO support.
 * @see  Mirage
 */
public
class SloanMirage extends Mirage {

	public static final String VO_MIRAGE_WEBSITE					= "http://mirage.example/vo/mirage/mirage.html";
	public static final String VERSION								= "VO Enabled 0.3.4";

	/**
	 * GOOD and BAD are writeStreamToFile's result codes and main's exit status when the window
	 * can't be built; YES, PROBABLY and NO are isVOTable's verdicts; NO_PORT marks an unset
	 * control port.
	 */
	public static final int					GOOD = 0, BAD = 1;
	public static final int					YES = 0, PROBABLY = 1, NO = 2;
	public static final int					NO_PORT = -1;

	// The MIRAGE_CONTROL_PORT should be set on the command line java Mirage -Dmirage.controlport=xxxx
	// When set, arguments are handed to an instance already listening on that port.
	public static final int						MIRAGE_CONTROL_PORT = parseControlPort();
	
	/**
	 * Stays null when the registry is disabled or when building the chooser failed.
	 */
	protected static WSRetrievalChooser			_retriever;
	protected static TaskManager				_taskManager;
	protected static ServerSocket				_serverSocket;
	protected static Thread						_serverThread;
	protected static boolean					_doRegistry;



	//--------------------------  main  ------------------------------------------------------
	
	
	public static void main(String[] args) {
		// Any value of the "registry" property other than "none", in any case, enables the
		// registry features, and so does a missing property.
		_doRegistry = !System.getProperty("registry", "").toLowerCase().equals("none");
		// With a control port set, the process first tries to pass its args to a running instance,
		// and only when that connection fails does it listen itself and open a window. Without a
		// port it always opens its own window and never listens.
		if (MIRAGE_CONTROL_PORT != NO_PORT) {
			if (!delegate(args)) {
				setupControlPort();
				parseArgs(args);
			}
		}
		else
			parseArgs(args);
	}
	
	public static String
	revision() {
		return "$Revision: 1.30 $";
	}
	
	protected 
	SloanMirage() {}
	
	
	//--------------------------  delegate  -------------------------------------------------
	
	
	protected static boolean
	delegate(String[] args) {
		boolean result = true;
		try {
			// A null host connects to the loopback address. Any failure to connect or write, such
			// as no instance listening, makes delegate return false. Each argument is sent as one
			// line.
			Socket sock = new Socket((String)null, MIRAGE_CONTROL_PORT);
			PrintWriter out = new PrintWriter(sock.getOutputStream());
			for (int i=0; i<args.length; i++) {
				out.println(args[i]);
				out.flush();
			}
			// Closing ends the stream, which the listener's readLine loop sees as the end of the
			// argument list.
			out.close();
		}
		catch (Exception e) {
			result = false;
		}
		return result;
	}


	//--------------------------  setupControlPort  ----------------------------------------
	
	
	protected static void
	setupControlPort() {
		try {
			// Binds on the loopback address with a backlog of 50. If binding fails, for example
			// because the port is taken, the trace is printed and no listener runs, but startup
			// goes on.
			setServerSocket(new ServerSocket(MIRAGE_CONTROL_PORT, 50, InetAddress.getByName(null)));
			setServerThread(new Thread(new Runnable() {
				public void run() {
					// Serves one connection at a time, forever. It reads lines until the sender
					// closes, closes the socket, then treats the lines as file paths. An error in
					// one connection is printed and the loop moves on.
					while (true) {
						try {
							Socket s = getServerSocket().accept();
							BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
							List args = new ArrayList();
							try {
								for (String line=in.readLine(); line != null; line=in.readLine()) {
									args.add(line);
								}
							}
							finally {
								s.close();
							}
							loadData((String[])args.toArray(new String[0]));
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}));
			getServerThread().start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	protected static int
	parseControlPort() {
		int result = NO_PORT;
		try {
			// parseInt throws on null as well as on non-numeric text, so a missing property and a
			// bad value both give NO_PORT.
			result = Integer.parseInt(System.getProperty("mirage.controlport"));
		}
		catch (Exception e) {result = NO_PORT;/* Property missing or not a number. */}
		return result;
	}
	
	
	//--------------------------  makeStupidWindow  ----------------------------------------
	
	
	protected static MirageGraphics.MirageWindow
	makeStupidWindow()
	throws Exception {
		String logFile = null;
		MirageGraphics mg = new MirageGraphics();
		// Looks up the seven-argument MirageWindow constructor and passes a fresh MirageGraphics,
		// a null log file and VERSION. Any failure in the lookup or the construction propagates to
		// parseArgs, which exits with BAD.
		Constructor constructor = MirageGraphics.MirageWindow.class.getConstructor(new Class[] {MirageGraphics.class, String.class, String.class, String.class, String.class, Properties.class, Vector.class});
		return (MirageGraphics.MirageWindow)constructor.newInstance(new Object[] {mg, logFile, VERSION, " ", "", null, null});
	}
	
	
	protected static void
	postInitWindow() {
		// Needs window to be set already by parseArgs. Replaces the first item of the first menu
		// with "New Dataset..." and, when the registry is enabled, inserts the VO action at
		// position 1.
		window.setTitle("Mirage " + VERSION);
		
		JMenuBar menuBar = window.getJMenuBar();
		JMenu consoleMenu = menuBar.getMenu(0);
		
		consoleMenu.remove(0);
		consoleMenu.insert(new AbstractAction("New Dataset...") {
			public void actionPerformed(ActionEvent e) {
				// A cancelled chooser returns null, which loadFile ignores.
				final File file = chooseFile(window.getContentPane());
				loadFile(file);
			}
		}, 0);
		
		if (_doRegistry)
			consoleMenu.insert(new AbstractAction("New Dataset from VO Source...") {
				public void actionPerformed(ActionEvent e) {
					try {
						// On approval, each data URL becomes a WSDataTask and each SIAP URL
						// becomes a SIAPTask. Either array may be null and is then skipped.
						if (getRetriever().showRetrieveDialog((JComponent)window.getContentPane()) == JFileChooser.APPROVE_OPTION) {
							NameURLPair[] urls = getRetriever().getNameURLPairs();
							NameURLPair[] siapURLs = getRetriever().getSIAPNameURLPairs();

							if (urls != null)
								for (int i=0; i<urls.length; i++)
									getTaskManager().addTask(new WSDataTask(urls[i]));
							if (siapURLs != null)
								for (int i=0; i<siapURLs.length; i++)
									getTaskManager().addTask(new SIAPTask(siapURLs[i]));
						}
					}
					catch (Exception ex) {
						ErrorPrompter.showErrorDialog(null, "Problem retrieving web service data.", ex);
					}
				}
			}, 1);

		
		// Removes any internal frames already on the desktop, so that only loaded datasets add
		// frames.
		JDesktopPane desktop = (JDesktopPane)window.getContentPane();
		JInternalFrame[] frames = desktop.getAllFrames();
		if (frames != null)
			for (int i=0; i<frames.length; i++)
				desktop.remove(frames[i]);
	}
	
	
	//--------------------------  tasks used  by  registry  ------------------------


	protected static class
	SIAPTask extends DownloadTask {
		public 
		SIAPTask(NameURLPair url) {
			super(url, ".xml");
		}

		public void
		execute() {
			try {
				setMessage("Retrieving SIAP image information.");
				// Reads the SIAP response straight from its URL, since this execute does not call
				// super.execute. It parses the image entries and pushes their URLs to
				// ImageChooser. Any failure shows a dialog and leaves the task's message
				// unchanged.
				NameURLPair[] pairs = WSRetrievalChooser.getImageNameURLPairs(getNameURLPair().getURL().openStream(), getNameURLPair().getName());
				URL[] urls = new URL[pairs.length];
				for (int i=0; i<pairs.length; i++)
					urls[i] = pairs[i].getURL();
				ImageChooser.pushImageURLs(urls);
				setMessage("Done.");
			}
			catch (Exception e) {
				ErrorPrompter.showErrorDialog(null, "Problem parsing SIAP data.", e);
			}
		}
	}


	protected static class
	WSDataTask extends DownloadTask {
		public 
		WSDataTask(NameURLPair url) {
			super(url, ".xml");
		}

		public void
		execute() {
			// super.execute downloads the URL to a local file. Loading goes ahead only if the
			// download neither failed nor was cancelled, and loadFile queues the load as a
			// separate task.
			super.execute();
			if (getStatus() != FAILED && getStatus() != CANCELLED) {
				setMessage("Loading data...");
				loadFile(getLocalFile());
				setMessage("Done.");
			}
		}
	}


	//--------------------------  getRetriever  ---------------------------------------------


	protected static WSRetrievalChooser
	getRetriever() {
		// Retries construction on every call while the field is still null, so a failed registry
		// fetch shows its dialog again on the next call.
		if (_retriever == null && _doRegistry)
			try {
				_retriever = new WSRetrievalChooser("If you're using the default registry, it's likely that the problem will go away if you download a new version of VO Enabled Mirage, available at " + VO_MIRAGE_WEBSITE);
			}
			catch (Exception e) {
				ErrorPrompter.showErrorDialog(null, "There was a problem fetching registry info.  If you're using the default registry, it's likely that the problem will go away if you download a new version of VO Enabled Mirage, available at " + VO_MIRAGE_WEBSITE, e);
			}
		return _retriever;
	}

	
	//--------------------------  getTaskManager  --------------------------------------------
	
	
	public static TaskManager
	getTaskManager() {
		if (_taskManager == null)
			_taskManager = new TaskManager();
		return _taskManager;
	}

	
	//--------------------------  parseArgs  -------------------------------------------------
	
	
	protected static boolean
	parseArgs(String[] args) {
		try {
			// window must be set before postInitWindow, getRetriever and loadData, which all use
			// it. If construction fails, the process exits.
			window = makeStupidWindow();
		}
		catch (Exception e) {
			ErrorPrompter.showErrorDialog(null, "Problem opening Mirage.  Exiting.", e);
			System.exit(BAD);
		}
		postInitWindow();
		// Fetches the registry before the window is shown. This does nothing when the registry is
		// disabled.
		getRetriever();
		loadData(args);
		
		window.setVisible(true);

		return true;
	}


	//--------------------------  loadFile  --------------------------------------------------


	protected static void
	loadFile(final File file) {
		if (file != null) {
			// Each file becomes one task. votableDetect may expand it into several converted
			// files, and each one is loaded into its own new DataFrame through the interpreter
			// command "load <absolute path>".
			getTaskManager().addTask(new Task("Loading " + file.getName(), "Loading 1st dataset.") {
				public void
				execute() {
					// Gives back the input file itself for non-VO data, converted files for VO
					// tables, and an empty array when a definite VOTable fails to convert.
					File[] files = votableDetect(file);
					for (int i=0; i<files.length; i++) {
						File file = files[i];
						MirageGraphics.DataFrame dframe = window.createFrame("", "");
						String command = "load " + file.getAbsolutePath();
						dframe.interp.parseLine(command);
						setMessage("Loaded " + (i+1) + " datasets.");
					}
				}
			});
		}
	}
	
	
	//--------------------------  loadData  --------------------------------------------------
	
	
	protected static void
	loadData(final String[] args) {
		// Every argument is treated as a path, and nothing is loaded when there are none.
		// Existence isn't checked here: votableDetect reports a file it can't open.
		File[] dataFiles = new File[0];
		if (args.length > 0) {
			dataFiles = new File[args.length];
			for (int i=0; i<args.length; i++) {
				dataFiles[i] = new File(args[i]);
			}
		}
		
		for (int i=0; i<dataFiles.length; i++)
			loadFile(dataFiles[i]);
	}
	
	
	//--------------------------  chooseFile  --------------------------------------------------
	
	
	protected static File
	chooseFile(Component parent) {
		// Opens in the working directory and returns null unless the user approves a file.
		JFileChooser chooser = new JFileChooser(new File(System.getProperty("user.dir")));
		int status = chooser.showOpenDialog(parent);
		File result = null; 
		if (status == JFileChooser.APPROVE_OPTION)
			result = chooser.getSelectedFile();
		return result;
	}


	//--------------------------  writeStreamToFile  ---------------------------------------


	/** Copies the stream into the file; returns GOOD or BAD.
	*/
	protected static int
	writeStreamToFile(InputStream is, String message, File file) {
		int status = GOOD;
		BufferedWriter out = null;
		try {
			// Copies characters 2048 at a time, decoding and encoding with the platform default
			// charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
			char[] cbuf = new char[2048];
			for (int numRead=reader.read(cbuf); numRead != -1; numRead=reader.read(cbuf)) {
				out.write(cbuf, 0, numRead);
			}
			out.flush();
			out.close();
		}
		catch (Exception e) {
			ErrorPrompter.showErrorDialog((JComponent)window.getContentPane(), "Problem writing data to temp file " + file.getName() + " for VO table to Mirage conversion.", e);
			status = BAD;
		}
		finally {
			// The input stream is closed on every path, so callers can't reuse it afterwards.
			try { is.close(); if (out != null) out.close(); } catch (Exception e) {/* Already reported or nothing to report. */}
		}
		return status;
	}

		
	//--------------------------  writeVOTableFiles  ---------------------------------------------------------
	
	
	protected static File[]
	writeVOTableFiles(VO2Mirage vo2m, String filenamePrefix) {
		List files = new ArrayList();
		int numResources = vo2m.getResourceCount();
		for (int resource=0; resource<numResources; resource++) {
			int numTables = vo2m.getTableCount(resource);
			for (int table=0; table<numTables; table++) {
				InputStream is = vo2m.getMirageData(resource, table);
				// A table from resource 0, table 2, with prefix "cat" becomes a temp file named
				// from "cat_Resource0_Table2" with ".dat". A table that fails to write is left
				// out, so the array may be shorter than the table count, or empty.
				File tempFile = DownloadTask.createTempFile(filenamePrefix + "_Resource" + resource + "_Table" + table, ".dat", true);
				if (writeStreamToFile(is, "Converting to Mirage format", tempFile) == GOOD)
					files.add(tempFile);
			}
		}
		return (File[])files.toArray(new File[0]);
	}
	
	
	//--------------------------  isVOTable  ---------------------------------------------------------
	
	
	protected static int
	isVOTable(PushbackBufferedReader in, String streamName) {
		// Examines at most five non-blank lines and stops early once both markers are seen or the
		// input ends. The markers may appear anywhere in a line. For example, a blank line, then
		// "<?xml ...?>", then "<VOTABLE ...>" stops after two non-blank lines with YES. A VOTABLE
		// tag without the XML declaration gives PROBABLY.
		int result = NO;
		boolean hasXML = false, hasVOTABLE = false;
		try {
			String lines = "";
			int numActualLinesRead = 0;
			
			while (numActualLinesRead < 5 && (!hasXML || !hasVOTABLE)) {
				String line = in.readLine();
				if (line == null)
					break;
				if (line.replaceAll("\\s", "").length() > 0) {
					numActualLinesRead++;
					if (line.matches(".*<VOTABLE.*"))
						hasVOTABLE = true;
					if (line.matches(".*<\\?xml.*"))
						hasXML = true;
					lines += line + '\n';
				}
			}
			// Pushes back only the non-blank lines examined, joined with '\n', so later readers
			// start from the same content minus the skipped blank lines.
			in.unread(lines);
		}
		catch (Exception e) {
			ErrorPrompter.showErrorDialog((JComponent)window.getContentPane(), "Problem reading " + streamName + ".", e);
			result = NO;
		}
		
		if (hasVOTABLE) {
			if (hasXML)
				result = YES;
			else
				result = PROBABLY;
		}
		else
			result = NO;
			
		return result;
	}
	
	
	protected static void
	cleanVOStream(PushbackBufferedReader in)
	throws Exception {
		// Reads lines until the buffer holds a complete opening VOTABLE tag, which DOTALL lets
		// span lines. It then deletes the first DOCTYPE and replaces the tag with a bare
		// "<VOTABLE>", dropping all its attributes, and pushes the text back. If no tag is ever
		// found, the whole remaining input is buffered and pushed back.
		String idtd = "<!DOCTYPE.*?>";
		String ivotable = "<VOTABLE.*?>";
		
		Pattern pat = Pattern.compile(ivotable, Pattern.MULTILINE | Pattern.DOTALL);
		String buf = "";
		String line = "";
		while (!pat.matcher(buf).find() && line != null) {
			line = in.readLine();
			if (line != null)
				buf += line + "\n";
		}
		
		buf = Pattern.compile(idtd, Pattern.MULTILINE | Pattern.DOTALL).matcher(buf).replaceFirst("");
		buf = pat.matcher(buf).replaceFirst("<VOTABLE>");
		
		in.unread(buf);
	}

	
	protected static File[]
	votableDetect(File file) {
		boolean good = true;
		// Defaults to the original file, so non-VO input and files that can't be opened go on to
		// the normal loader unchanged.
		File[] result = new File[] {file};
		String filenameStr = file == null ? "null" : file.getAbsolutePath();
		PushbackBufferedReader in = null;
		try {
			in = new PushbackBufferedReader(new FileReader(file));
		}
		catch (Exception e) {
			ErrorPrompter.showErrorDialog((JComponent)window.getContentPane(), "Problem opening " + filenameStr + ".", e);
			good = false;
		}
		
		int isVO = good ? isVOTable(in, filenameStr) : NO;
		if (good && (isVO == YES || isVO == PROBABLY)) {
			try {
				cleanVOStream(in);
				VO2Mirage vo2m = new VO2Mirage(new ReaderInputStream(in));
				// Removes only a lowercase trailing ".xml": "cat.xml" becomes "cat", but "cat.XML"
				// stays as it is.
				String resultFilenamePrefix = file.getName().replaceAll("\\.xml$", "");
				result = writeVOTableFiles(vo2m, resultFilenamePrefix);
			}
			catch (Exception e) {
				ErrorPrompter.showErrorDialog((JComponent)window.getContentPane(), "Problem converting VO table data to Mirage format.", e);
				// When conversion fails, a YES file is dropped, while a PROBABLY file falls back
				// to being loaded as it is.
				if (isVO == YES)
					result = new File[0];
				else
					result = new File[] {file};
			}
		}
		// Closed whether or not conversion ran; by this point the converted data already sits in
		// the temp files.
		if (in != null)
			try { in.close(); } catch (Exception e) {/* Everything needed was read. */}
		return result;
	}


	//--------------------------  accessors  ------------------------


	protected static ServerSocket
	getServerSocket() {
		return _serverSocket;
	}

	
	protected static void
	setServerSocket(ServerSocket serverSocket) {
		// Set only by setupControlPort; the listener thread reads it back through getServerSocket.
		_serverSocket = serverSocket;
	}


	protected static Thread
	getServerThread() {
		return _serverThread;
	}

	
	protected static void
	setServerThread(Thread serverThread) {
		_serverThread = serverThread;
	}



}
