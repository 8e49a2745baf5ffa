package oracle.goldengate.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * RollingWriter is a class which can be used to write log or trace files, any files which need rolling, thru it's {@link Writer} implementation.
 * RollingWriter maintains an output file (output to which it delegates all of its {@link Writer} methods).
 *  However, RollingWriter is configured with {@link RolloverStrategy}) which enables it to roll its own output file, based on its
 *  configured check-interval, the strategy being used, bytes written.
 */
public class RollingWriter extends Writer {
    /** The RollingWriter's class level logger. */
	private static final Logger logger = LoggerFactory.getLogger(RollingWriter.class);

	/**
	 * Defaults.
	 */
	/** Used to specify a default number of digits to pad the log value with, when used in a filename. */
	private static final int NUM_WIDTH_PADDED = 8;
	/** Format specifier for numbers added to the rollover filename if not explicitly specified. */
	private static final String COUNT_FMT = "%1$d";
	/** Format specifier for padded-numbers added to the rollover filename if not explicitly specified. */
	private static final String COUNT_PADDED_FMT = "%1$0"+NUM_WIDTH_PADDED+"d";
	/** Date-format specifier */
	private static final String DATE_FMT = "%2$tF";
	/** Time-format specifier */
	private static final String TIME_FMT = "%3$tH-%3$tM-%3$tS";
	/**
	 * Format arguments used during String formatting of a MessageFormat;
	 * the rollover pattern refers to them by their position in this array.
	 */
	private static Object[] FILE_FMT = new Object[] {
		COUNT_FMT,         //1 int value
		COUNT_PADDED_FMT, //1 idem, with padding
		DATE_FMT,         //2 date
		TIME_FMT          //3 time
	};

	/** Prefix for all rollover-oriented properties */
	private static final String KEY_PREFIX = "rollover.";
	/** Property key for specifying a {@link MessageFormat} format pattern describing the name of rollover files (optionally including a unique number). */
	public static final String KEY_ROLLOVER_FILENAME = KEY_PREFIX+"filename";
	/** Property key for indicating the directory where rolled files should be stored. */
	public static final String KEY_ROLLOVER_DIRECTORY = KEY_PREFIX+"directory";

	/**
	 * Default interval in (ms) at which the RollingWriter will instantiate its timer-check task
	 * to check whether it should roll now 	 */
	public static final long DEFAULT_ROLLOVER_CHECK_PERIOD = 1*60*1000;

	/**
	 * The RollingWriter's locking instance.
	 */
	/** We relay on this lock to prevent a roll-over request from happening while a write is in progress.	 */
	private final Object PRINTERS_SEMAPHORE = new Object();
	/** Number of writes currently in progress. */
	private int printerCount = 0;
	/**
	 * This lock prevents more than one thread from changing the wrapped writer at the same time.
	 * It should be locked, before calling methods which may attempt to change the delegate (passing
	 * thru it's "lock" method) and be released, when finished.
	 * It is not needed by threads invoking code that has no effect on the delegate.
	 */
	private final Object WRITER_CHANGE_GATE = new Object();
	/** The writer we'll use for writing to our output file.	 */
	private Writer writer;
	/** The number of bytes we've written out.	 */
	private long bytesProcessed = 0L;

	/** If we can't lock the generalWriter, we'll use this to write to temporarily.	 */
	private StringWriter tempWriter = new StringWriter(1024);
	/**
	 * The strategy for this RollingWriter.
	 */
	private List<RolloverStrategy> strategyList; //modifications not synced, since set by constructor alone
	/**
	 * The absolute File corresponding to this rolling writer's main file.
	 * It contains text since this rolling writer was instantiated (text is written out to here,
	 * until rollover occurs and then buffered text is written back to here).
	 */
	private File currentActiveFile = null;
	/** Parent Directory for this rolling writer's working file. */
	private File currentActiveDirectory = null;
	/** Creation time information for the active file. */
	private FileTimestamp creationTime = null;
	/** The directory where the files that we roll off are kept. */
	private File rolloverDirectory;

	/** Used to format a String representation, to be used as our rolled-off, filename.	 */
	private MessageFormat rolloverFileFormat;
	/** The pattern used to derive the filename for rollover files. */
	private String rolloverFileFormatPattern;
	/** The File we output to. */
	private RandomAccessFile fileOut;
    /** How often we check that we need to roll over. */
    private long rolloverPeriod;
    /** the timer from which we check whether to rolloverPeriod. */
    private Timer timer;
    /**
     * The uniqueFileId is a counter used in the filename, if name was configured to have one.
     * It is initialized by looking thru the rollover directory for the highest existing id.
     */
    private int uniqueFileId = 0;
    /**
     * Receives the errors encountered by this writer; if null, errors are only logged.
     */
    private ErrorReporter errorReporter;


    /**
     * When set, the active file is marked for deletion when the JVM exits.
     */
    private boolean deleteOnExit = false;

    /**
     * Indicates that it is time to roll the file over:
     * set by timer tasks or subclasses, if they determine it is time to roll over.
     */
    private boolean isTimeToRoll = false;

    /**
     * The rollCheck's purpose is to insure that the rolloverCheck setting of isTimeToRoll is
     * synchronized with any subsequent calls to doRollover without turning off the rollover
     * boolean.
     * <br>A timer task may determine that it is time to roll, but the access
     * to the actual rollover action is controlled either via a call to doRollover,
     * or a call to doRollover(boolean) with a parameter = false (which only
     * performs the rollover, if isTimeToRoll == true).
     * <br>Therefore we synchronize these potentially conflicting actions
     * via a semaphore.
     */
    private final Object rollCheck = new Object();

    /** Whether a timer task is started to check for rollover. */
    private boolean useTimer = true;



	/**
     * Creates a new Roller using a single {@link RolloverStrategy}.
     *
     * @param fileName must be non-null.
     * @param errorReporter the optional ErrorReporter providing access to how this class reports errors
     * and intended solutions.
     * @param strategy the rolling strategy for this rolling writer.
     * @throws ConfigException if the fileName is blank or null
     */
	public RollingWriter(String fileName, RolloverStrategy strategy, ErrorReporter errorReporter) {
    	this(fileName, new RolloverStrategy[] {strategy}, errorReporter);
	}

	/**
     * Creates a new Roller using the specified strategies.
     *
     * @param fileName must be non-null.
     * @param strategies the rolling strategies to employ
     * @param errorReporter the optional ErrorReporter providing access to how this class reports errors
     * and intended solutions.
     * @throws ConfigException if the fileName is blank or null
     */
    public RollingWriter(String fileName, List<RolloverStrategy> strategies, ErrorReporter errorReporter) {
    	this(fileName, strategies.toArray(new RolloverStrategy[]{}), errorReporter);
	}

    private RollingWriter(String fileName, RolloverStrategy[] strategies, ErrorReporter errorReporter) {
    	this(fileName, strategies, new Properties(), errorReporter);
    }

    /**
     * Creates a new Roller using a strategy based on both the provided strategies
     * and properties.
     *
     * @param fileName must be non-null.
     * @param strategies the rolling strategies to employ
     * @param properties must be non-null. If desired, the following properties may be provided:
     * <UL>
     *  <LI>{@link #KEY_ROLLOVER_FILENAME}
     *  <LI>{@link #KEY_ROLLOVER_DIRECTORY}
     * </UL>
     * @param errorReporter the optional ErrorReporter providing access to how this class reports errors
     * and intended solutions.
     * @throws ConfigException if the fileName is blank or null
     */
    public RollingWriter(String fileName, RolloverStrategy[] strategies, Properties properties, ErrorReporter errorReporter) {
    	if (logger.isTraceEnabled()) {
    		logger.trace(new StringBuilder("Creating rolling writer: file='")
    				.append(fileName).append("', strategies: ").append(Convert.arrayToString(strategies)).toString());
    	}

    	if (properties == null) {
    		throw new IllegalArgumentException("Properties cannot be null when constructing the RollingWriter.");
    	}

        setCurrentFile(fileName);
    	this.errorReporter = errorReporter;

        strategyList = new ArrayList<RolloverStrategy>();
        long defaultTimeInterval = DEFAULT_ROLLOVER_CHECK_PERIOD;
        long smallestTimeInterval = Long.MAX_VALUE;
        boolean checkIntervalSet = false;

        for (RolloverStrategy strategy : strategies) {
        	strategyList.add(strategy);
        	long thisCheck = strategy.getCheckInterval();
        	// The smallest positive check interval of all strategies is used; zero or negative
        	// intervals are ignored, and the one-minute default applies when none is positive.
        	if (thisCheck > 0 && thisCheck < smallestTimeInterval) {
        		smallestTimeInterval = thisCheck;
        		checkIntervalSet = true;
    			logger.debug(new StringBuilder("searching for smallest interval check: checkIntervalSet=")
    					.append(checkIntervalSet).append(", smallestTimeInterval=")
    					.append((smallestTimeInterval == Long.MAX_VALUE ? "Long.MAX_VALUE" : smallestTimeInterval))
    					.toString()
    					);
        	}
        }
        if (checkIntervalSet) {
			logger.debug(new StringBuilder("setting interval check: checkIntervalSet=")
					.append(checkIntervalSet).append(", smallestTimeInterval=")
					.append((smallestTimeInterval == Long.MAX_VALUE ? "Long.MAX_VALUE" : smallestTimeInterval))
					.toString()
					);
    		setCheckRolloverPeriod(smallestTimeInterval);
    	} else {
			logger.debug(new StringBuilder("setting default interval check (checkIntervalSet=")
					.append(checkIntervalSet).append("), defaultTimeInterval=")
					.append(defaultTimeInterval)
					.toString()
					);
    		setCheckRolloverPeriod(defaultTimeInterval);
    	}

        // The pattern is set before the directory, and both before the counter, because
        // setDefaultUniqueCounter lists the rollover directory.
        String newRolloverFilenamePattern = properties.getProperty(KEY_ROLLOVER_FILENAME);
       	setRolloverFileFormat(newRolloverFilenamePattern);
        String newRolloverDirectoryName = properties.getProperty(KEY_ROLLOVER_DIRECTORY);
       	setRolloverDirectory(newRolloverDirectoryName);
        setDefaultUniqueCounter();
        long uniqueID = getUniqueCounter();
        logger.debug(new StringBuilder("Starting to write to rollover file at offset: ").append(uniqueID).toString());
        try {
        	openWriter();
        } catch (IOException ex) {
        	logger.warn(new StringBuilder("Unable to set new output file: ").append(ex).toString(), ex);
        	reportError(
        			"Unable to set new output file",
        			ex,
        			true
        			);
        	throw new ConfigException("Unable to set new output file: " + ex, ex);
        }


        // The timer checks the strategies at the check period worked out above.
        if (useTimer) {
            startTimerTask();
        }

        logger.debug(new StringBuilder("Created rolling writer, file='").append(fileName).toString());

    }

	/**
	 * @return the next id to use in rollover filenames.
	 */
	private long getUniqueCounter() {
		if (uniqueFileId <= 0) {
			setDefaultUniqueCounter();
		}
		return uniqueFileId;
	}

	private void setDefaultUniqueCounter() {
		//Estimate this IDs, based upon the upper-most value in the rolled-over files
		String[] filenames = getRolloverDirectory().list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Hidden files and common binary or archive names are ignored, so their digits
				// cannot raise the counter.
				if (name.startsWith(".") || name.endsWith(".exe") || name.endsWith(".so") || name.endsWith(".dll")
						|| name.endsWith(".jar") || name.endsWith(".tar") || name.endsWith(".gz")
						|| name.endsWith(".zip")) {
					return false;
				}
				return true;
			}
		});

		int maximumFileId = 0;
		for( int i = 0; filenames != null && i < filenames.length; i++ ) {
			// Splits each name on non-digits and takes the first run of at least NUM_WIDTH_PADDED
			// (8) digits as the id, e.g. "app-00000012.log" gives 12. Runs that are too long for
			// an int are skipped through NumberFormatException.
			String[] pieces = filenames[i].split("\\D");
			String id = null;
			for( String num : pieces ) {
				if (num.length() >= NUM_WIDTH_PADDED && num.matches("[\\d]{"+NUM_WIDTH_PADDED+",}")) {
					logger.trace(new StringBuilder("found possible next-ID: ").append(num)
							.append(", file=").append(filenames[i]).toString());
					id = num;
					break;
				}
			}
			if (id != null) {
				try {
					int parsedFileId = Integer.parseInt(id, 10);
					if (parsedFileId > maximumFileId) {
						maximumFileId = parsedFileId;
					}
				} catch (NumberFormatException e) {
					logger.trace(new StringBuilder("Can not find unique counter ID in filename to determine next rollover filename: ")
							.append(filenames[i]).append(", ").append(e).toString());
				}
			}
		}

		// The next id is one past the highest found, or 1 when no name holds a qualifying run. Ids
		// written without padding (fewer than 8 digits) are not found here.
		uniqueFileId = maximumFileId + 1;
	}

	/**
     * Returns the filename pattern for the rolled file, to be used for file-output.
     *
     * @return the filename pattern for the rolled file, to be used for file-output.
     */
    private String getRolloverFileFormatPattern() {
    	return rolloverFileFormatPattern;
    }

    /**
     * Returns the filename pattern for the rolled file.
     * @return the filename pattern for the rolled file.
     */
    private MessageFormat getRolloverFileFormat() {
    	return rolloverFileFormat;
    }

    /**
     * Sets the MessageFormat to be used when formatting a unique, rolled-off, filename.
     * <p>The default filename will be constructed in its initial state at the time of construction,
     * based on the current filename and how many rolled files have already been written
     * to that directory.
     *
     * @param fnamePattern to use when creating a new, rolled-off filename
     * @throws ConfigException if the filename pattern is illegal.
     */
    private void setRolloverFileFormat(String fnamePattern) {

    	if (fnamePattern == null || (fnamePattern = fnamePattern.trim()).length() == 0) {
    		// The default pattern puts "-{1}" before the first dot: "app.log" becomes
    		// "app-{1}.log". A name with no dot gets "{1}-" as a prefix.
    		fnamePattern = getCurrentFile().getName().replaceFirst("\\.", "-{1}.");
    		if (!fnamePattern.contains("{1}")) {
    			fnamePattern = new StringBuilder("{1}-").append(getCurrentFile().getName()).toString();
    		}
    		logger.debug(new StringBuilder("Rollover pattern unset; setting default pattern: ").append(fnamePattern).toString());
    	}

    	try {
    		rolloverFileFormatPattern = fnamePattern;
			// Braces in the pattern are MessageFormat syntax; a malformed pattern is reported as a
			// ConfigException.
			rolloverFileFormat = new MessageFormat(fnamePattern);
        	if (logger.isTraceEnabled()) {
        		logger.trace(new StringBuilder("setRolloverFileFormat='").append(fnamePattern).append("'").toString());
        	}
    	} catch (IllegalArgumentException e) {
    		throw new ConfigException(new StringBuilder("Illegal rollover pattern provided for output filename, \"")
    				.append(fnamePattern).append("\": ").append(e).toString(), e);
    	}

    }

    /**
     * Sets how often the timer task, used to check the rolloverPeriod, will run.
     * <p>If null or the blank string are explicitly passed in, it defaults to
     * {@link #DEFAULT_ROLLOVER_CHECK_PERIOD}.
     * @param checkIntervalStr - if null, uses {@link #DEFAULT_ROLLOVER_CHECK_PERIOD}
     */
    public final void setCheckRolloverPeriod(String checkIntervalStr) {
    	if (logger.isDebugEnabled()) {
    		logger.debug(new StringBuilder("setCheckRolloverPeriod(string)='")
    				.append(checkIntervalStr).append("'").toString());
    	}
    	long ms;
    	if (checkIntervalStr == null || ((checkIntervalStr = checkIntervalStr.trim()).length() == 0) ) {
    		ms = DEFAULT_ROLLOVER_CHECK_PERIOD;
    	} else {
    		ms = Convert.parseTime(checkIntervalStr, Units.TIME.ms);
    	}
    	setCheckRolloverPeriod(ms);
    }

    /**
     * Returns the period in milliseconds at which rollover checks will occur
     * @return the milliseconds-long interval at which rollover checks occur
     * @see #setCheckRolloverPeriod(String)
     * @see #setCheckRolloverPeriod(long)
     */
    public long getCheckRolloverPeriod() {
    	return rolloverPeriod;
    }

    /**
     * Sets how often the timer task, used to check the rolloverPeriod, will run.
     *
     * @param checkInterval is how often (in (ms)) Roller will check for rolling over
     */
    public final void setCheckRolloverPeriod(long checkInterval) {
    	if (logger.isDebugEnabled()) {
    		logger.debug(new StringBuilder("setCheckRolloverPeriod(int)='")
    				.append(checkInterval).append("'").toString());
    	}
    	this.rolloverPeriod = checkInterval;
    }

    /**
     * Create the timer task which will check whether we want to roll the file
     */
    private void startTimerTask() {
    	logger.debug(new StringBuilder( "Starting timerTask with rollover-check period (ms): ")
    		.append(getCheckRolloverPeriod()).toString());
        if (timer != null) {
        	timer.cancel();
        }
        // A daemon timer does not keep the JVM running, and any earlier timer is cancelled so only
        // one check task runs.
        timer = new Timer(true); //Mark the Timer as a daemon
        // The first check runs at once, then once per check period.
        timer.schedule(new RolloverTask(), 0, getCheckRolloverPeriod());
    }

    /**
     * Retrieves the fully qualified name of this roller's output file.
     * @return the name of the current output file.
     */
    public File getCurrentFile() {
        return currentActiveFile;
    }

    public File getCurrentDirectory() {
    	return currentActiveDirectory;
    }


    /**
     * Sets the current file name
     * @param filename - the name, including relative OR absolute pathing,
     * to use as the active file or writing
     */
    private final void setCurrentFile(String filename) {
    	if (filename == null || ((filename = filename.trim()).length() == 0) ) {
    		throw new ConfigException("Filename for RollingWriter must be specified.");
    	}
    	File file = new File(filename).getAbsoluteFile();
    	setCurrentFile(file);
    }

    /**
     * Sets the current file name and its corresponding File object.
     * @param file non-null file, specifying exactly where (including absolute, full path) to find the active file
     */
    private final void setCurrentFile(File file) {
    	if (file.isDirectory()) {
    		throw new ConfigException(
    				"The specified active filename can not be written to: filename already exists and is a directory.");
    	}

    	File fileParentDir = file.getParentFile();

    	//check a couple of illegal conditions
        if (fileParentDir == null) {
        	String msg = new StringBuilder("Cannot access the active file's parent directory: ").append(file).toString();
        	logger.error(msg);
        	throw new ConfigException(msg);
        }
        // mkdirs returns false when the directory already exists, so a warning is logged only when
        // it is still missing afterwards.
        if (!fileParentDir.mkdirs()) {
        	if (!fileParentDir.exists()) {
            	logger.warn(new StringBuilder("Cannot create output file's parent directory ").append(fileParentDir).toString());
        	}
        }

        if (logger.isTraceEnabled()) {
        	String action = "updating";
        	if (file.equals(currentActiveFile) && fileParentDir.equals(currentActiveDirectory)) {
        		action = "initializing";
        	}
        	logger.trace(new StringBuilder(action)
        			.append(" current active file/dir to: file=")
        			.append(file.getName())
        			.append(", was: ")
        			.append(currentActiveFile)
        			.toString());
        	logger.trace(new StringBuilder(action)
        			.append(" current active file/dir to:  dir=")
        			.append(fileParentDir.getName())
        			.append(", was: ")
        			.append(currentActiveDirectory)
        			.toString());
        }

        this.currentActiveFile = file;

		// Applies only to files set after deleteOnExit() was called; the constructor sets the file
		// before that call can happen.
		if (deleteOnExit) {
			currentActiveFile.deleteOnExit();
		}

        this.currentActiveDirectory = fileParentDir;

    }

    /**
     * Marks the active file for deletion upon the controlled exit of the JVM.
     * <p>
     * This takes effect when the active file is next set.
     */
    protected void deleteOnExit() {
		this.deleteOnExit = true;
    }

    /**
     * Returns the File object representing the directory  rolled over
     * files go in.
     *
     * @return the File object representing the directory  rolled over files go in.
     */
    public File getRolloverDirectory() {
    	return rolloverDirectory;
    }

    /**
     * Sets the directory where rolled over files go.
     * <p>If null is specified, the active file's directory is used as the default.
     *
     * @param dirName the directory name
     * @throws ConfigException thrown when the directory exists but is not a directory,
     * or cannot be written to.
     */
    private void setRolloverDirectory(String dirName) {
    	File dir=null;
    	if (dirName != null && (dirName=dirName.trim()).length()>0) {
    		dir = new File(dirName);
    	}
    	setRolloverDirectory(dir);
    }

    /**
     * Sets the directory where rolled over files go.
     * <p>If null is specified, the active file's directory is used as the default.
     *
     * @param dir the directory
     * @throws ConfigException thrown when the directory exists but is not a directory,
     * or cannot be written to.
     */
    private void setRolloverDirectory(File dir) {
    	if (dir == null) {
    		dir = getCurrentDirectory();
    		if (dir == null) {
    			throw new ConfigException("Path for storing rolled files must be set.");
    		}
    	}
    	if (dir.exists() && !(dir.isDirectory())) {
    		throw new ConfigException(new StringBuilder("Path for storing rolled files exists, but not a directory: '")
    				.append(dir).append("'")
    				.toString());
    	}
    	if (logger.isTraceEnabled()) {
    		logger.trace(new StringBuilder("setRolloverDirectory='").append(dir).append("'").toString());
    	}
    	rolloverDirectory = dir;
        if (!rolloverDirectory.exists()) {
        	boolean couldCreate = rolloverDirectory.mkdirs();
        	if (!couldCreate) {
            	logger.warn(new StringBuilder("Could not create directory path: ").append(rolloverDirectory).toString());
        	}
        }
        try {
        	// A file is written and deleted to prove the directory is writable, so a directory
        	// that cannot be written fails here as a ConfigException and not during a roll.
        	String tmpFilename = new StringBuilder("tmp-deleteme-").append(new Date().getTime()).append(".txt").toString();
        	File tmpFile = new File(rolloverDirectory, tmpFilename);
        	PrintWriter tmpW = new PrintWriter( new FileWriter(tmpFile));
        	tmpW.println(new StringBuilder("date: ").append(new Date()).toString());
        	tmpW.close();
        	boolean isDeleted = tmpFile.delete();
        	if (!isDeleted) {
            	logger.warn(new StringBuilder("Could not delete temp file:  ").append(tmpFile.getAbsolutePath()).toString());
        	}
        } catch (Exception e) {
        	String msg = new StringBuilder("Could not write to rollover directory:  ").append(rolloverDirectory).toString();
        	logger.warn(msg);
        	throw new ConfigException(msg);
        }
    }

    /**
     * Opens the active file for appending and makes it the wrapped output {@link Writer}.
     *
     * @throws IOException  if the writer cannot be configured.
     */
    private void openWriter() throws IOException {
    	if (logger.isTraceEnabled()) {
    		logger.trace("begin openWriter()");
    	}
        synchronized (WRITER_CHANGE_GATE) {
        	//Ensure no printers can proceed with printing operations
        	synchronized(PRINTERS_SEMAPHORE) {
        		// Waits once for running writes to end before closing and reopening the file.
        		if (printerCount != 0) {
					try {
						PRINTERS_SEMAPHORE.wait();
					} catch (InterruptedException e) {
						logger.debug(new StringBuilder("Interrupted while attempting to configure writer: ").append(e).toString(), e);
						reportError("Interrupted while attempting to configure writer", e, true);
						throw new IllegalStateException("Interrupted while attempting to configure writer");
					}
        		}
            	//point the writer to the active file, appending to its existing content
            	if (writer != tempWriter) {
                	close(writer,  "closing the active open file");

                    //create or relink our IO handles to the new file
            		RandomAccessFile newFileOut = new RandomAccessFile(currentActiveFile, "rwd");
            		FileChannel channel = newFileOut.getChannel();
                	long initialChannelSize = channel.size();
            		newFileOut.seek(initialChannelSize);
                	Writer newFileWriter = Channels.newWriter(newFileOut.getChannel(), "UTF-8");
                	getFileTimestamp().resetAndSaveTimestamp();

                	fileOut = newFileOut;
                	writer = newFileWriter;
            	}
        	} //end synch printers semaphore

        } //end synch writer change gate

        if (logger.isTraceEnabled()) {
        	logger.trace("end openWriter()");
        }

    }

    protected FileTimestamp getFileTimestamp() {
    	if (creationTime == null) {
    		creationTime = new FileTimestamp(getCurrentDirectory(), getCurrentFile().getName());
    	}
    	return creationTime;
    }

    /**
     * Closes the Writer wrapped by this writer.
     */
    public void close() {
    	logger.debug("begin close()");

        synchronized (WRITER_CHANGE_GATE) {
        	synchronized(PRINTERS_SEMAPHORE) {
        		if (printerCount != 0) {
					try {
						PRINTERS_SEMAPHORE.wait();
					} catch (InterruptedException e) {
						logger.debug(new StringBuilder("Interrupted while attempting to close writer: ").append(e).toString(), e);
						reportError("Interrupted while attempting to close writer", e, true);
						throw new IllegalStateException("Interrupted while attempting to close writer");
					}
        		}
        		// The buffer replaces the file writer first, so a late write goes to memory and
        		// not to a closed stream.
        		writer = tempWriter; //replace the old writer, in case someone was progressing thru a write attempt.
        	}
        	logger.debug(new StringBuilder("cancelling timer: ").append(timer).toString());
        	if( null != timer) {
				timer.cancel();
			}
        	// writer is tempWriter at this point, so the file writer is not closed here; only
        	// fileOut is closed.
        	close(writer, "closing RolloverWriter");
        	close(fileOut, "closing RolloverWriter's file");
        }
        logger.debug("end close()");
    }

    private void close(Closeable w, String msg) {
    	logger.debug(new StringBuilder("begin closing writer: ").append(msg).toString());
		if (w != null) {
			try {
				logger.debug(new StringBuilder("closing... ").append(msg).toString());
				w.close();
        	} catch (IOException e) {
				logger.debug(new StringBuilder("IOException while closing (msg='")
						.append(msg).append("'): ").append(e).toString(), e);
				// Close failures are reported and not thrown, so close() goes on to release the
				// file handle.
				reportError(new StringBuilder("Error: ").append(msg).toString(), e, true);
					}
				}
    	logger.debug(new StringBuilder("end closing writer: ").append(msg).toString());
    }


	private void reportError(String description, Exception e, boolean printExceptionType) {
		if (errorReporter != null) {
			errorReporter.error(
				description,
				e,
				printExceptionType);
		} else {
			// Without a reporter, errors are only logged as warnings.
			logger.warn(new StringBuilder("(error in rolling writer, reporter=null): \"")
				.append(description)
				.append("\", exception=")
				.append((e != null ? e.getLocalizedMessage() : e)).toString());
		}
	}

    /**
     * Used to "flush" the currently configured, active file where we are appending log messages.
     */
    public void flush() throws IOException {
    	writer.flush();
    }

    /**
     * Used to write chars out to the open stream.
     * This method relies on getting a lock on the private variable
     * WRITER_CHANGE_GATE, which is only locked when changing the delegate.
     */
    public void write(char[] cbuf, int off, int len) throws IOException {
    	//if someone is changing the underlying writer, wait for that operation to complete
    	synchronized(WRITER_CHANGE_GATE) {
    	}
    	//Keep track of the number of printers taking place
    	synchronized(PRINTERS_SEMAPHORE) {
    		// printerCount is raised before writing; openWriter, close and rollover wait on
    		// PRINTERS_SEMAPHORE until it drops back to zero.
    		printerCount++;
    	}

    	try {
    		writer.write(cbuf, off, len);
    		// Flushes on every write, so the channel size used during rollover includes everything
    		// written so far.
    		writer.flush();
    		// Counts chars, not encoded bytes; with UTF-8 a non-ASCII char takes more than one
    		// byte on disk. Under the semaphore, as writers may run at the same time.
    		synchronized(PRINTERS_SEMAPHORE) {
    			bytesProcessed += len;
    		}
    	} finally {
    		//Reduce the number of printers taking place
    		synchronized(PRINTERS_SEMAPHORE) {
    			printerCount--;
    			if (printerCount == 0) {
    				// Wakes threads waiting to swap the writer once the last write has finished.
    				PRINTERS_SEMAPHORE.notifyAll();
    			}
    		}

    	}

    }

    /**
     * Retrieve the count of the bytes that have been written since we've started.
     * @return the count of the bytes that have been written since we've started.
     */
    public long getByteCount() {
        return bytesProcessed;
    }

    /**
     * Marks this RollingWriter for roll, if any strategy indicates that it's
     * time, once it steps through the strategies. This method is synchronized
     * on the roll-check lock. Caution: this is a state change.
     * @return true if time to roll over.
     */
    public boolean doRolloverCheck() {
        synchronized (rollCheck) {
           	if (logger.isDebugEnabled()) {
        		logger.debug("doRolloverCheck");
        	}
           	// Once set, the flag stays true until a successful rollover clears it, so repeated
           	// checks do not run the strategies again.
           	if (isTimeToRoll) { // if we have set this before
           		return true;   // return true, so we do roll over
           	}
        	//get the access to the file creation date/time
            long creationTimeMS = getFileTimestamp().getCreateTime();
            Date creationDate = new Date(creationTimeMS);
            boolean doRolloverNow = false;
            for (RolloverStrategy strat : strategyList) {
            	assert(doRolloverNow == false);
        		// The first strategy that says to roll wins, and the rest are not asked.
        		doRolloverNow = strat.rolloverNow(creationDate, bytesProcessed);
            	if (logger.isDebugEnabled()) {
            		logger.debug(new StringBuilder(strat.getClass().getName())
            			.append(": ")
                		.append("time for rollover? ")
                		.append(doRolloverNow)
                		.append(", date=")
                		.append(creationDate)
                		.append(", bytesProcessed=")
                		.append(bytesProcessed)
                		.toString());
            	}
                if (doRolloverNow) {
                	isTimeToRoll = true;
                	return true;
                }
            }
            return false;
        }
    }

    /**
	 * @return the isTimeToRoll
	 */
	public boolean isTimeToRoll() {
		synchronized(rollCheck) {
			return isTimeToRoll;
		}
	}

	/**
     * Rolls over the current file, if a previous check has determined that it is time to roll.
     *
     * @return true if a rollover was performed.
     */
    public synchronized boolean doRollover() {
        boolean b = false;
        synchronized(rollCheck) {
            if (isTimeToRoll) {
                // Calls the forced form while already holding rollCheck; both locks are taken in
                // the forced form's order, the monitor first, and the flag is not checked again.
                b = doRollover(true);
            }
        }
        return b;
    }

	/**
     * Rolls over the current file, if forced or if a previous check has determined
     * that it is time to roll.
     *
     * @param force indicates whether a rollover should be performed, even if the
     * current strategy hasn't indicated that it's time to do so.
     * @return true if a rollover was performed.
     */
	public synchronized boolean doRollover(boolean force) {

		if (logger.isTraceEnabled()) {
			logger.trace(new StringBuilder("doRollover? force=")
					.append(force).toString());
		}

		boolean ret = false;

		synchronized(rollCheck) {

			if (force || isTimeToRoll) {
				try {
					doRolloverInternal();
					ret = true;
					// The flag is cleared only after a successful roll; if an IOException occurs
					// it stays set, and the next check rolls again.
					isTimeToRoll = false;
				} catch (FileNotFoundException fnf) {
					logger.error(new StringBuilder("Rolling file not found, ").append(fnf.getLocalizedMessage()).toString());
					throw new ConfigException(fnf);
				} catch (IOException ioe) {
					logger.error(new StringBuilder("IO Exception writing to rolling file, ").append(ioe).toString(), ioe);
					throw new ConfigException(
						new StringBuilder("IO Exception writing to rolling file, ")
						.append(ioe).toString(), ioe);
				}
			}

		}

		return ret;
	}


	/**
     * Does Rollover without regard to any strategy
     * @throws IOException thrown when there is an error in writing to the log file.
     */
	private void doRolloverInternal()throws FileNotFoundException, IOException {
		if (logger.isTraceEnabled()) {
			logger.trace("doRolloverInternal");
		}
		//channel of the active file, to be copied into the rollover file
    	FileChannel activeFileChannel = fileOut.getChannel();

		/* Exhaust the PRINTERS_SEMAPHORE of Printers,
		 * so that no one will interfere with our reading and writing to the file below.
		 */
        synchronized (WRITER_CHANGE_GATE) {
        	synchronized(PRINTERS_SEMAPHORE) {
        		// Waits in a loop until no write is in progress; openWriter, close and the later
        		// swap wait only once, and a notify from the last finishing writer is what ends
        		// the wait.
        		while (printerCount > 0) {
					try {
						if (logger.isTraceEnabled()) {
							logger.trace("doRolloverInternal, waiting.....");
						}
						PRINTERS_SEMAPHORE.wait();
					} catch (InterruptedException e) {
						if (logger.isTraceEnabled()) {
							logger.trace(new StringBuilder("doRolloverInternal, Interrupted while attempting to configure writer, ")
									.append(e).toString(), e);
						}
						throw new IllegalStateException("Interrupted while attempting to configure writer");
					}
        		}

            	if (logger.isTraceEnabled()) {
    				logger.trace("doRolloverInternal, switch over from tempWriter to writer");
        		}

        		//set active writer to temp writer, so that we don't end up locking the
        		//thread that is attempting to print
        		writer = tempWriter;
        	}
        }





		//build the rollover filename from the counter and the current date/time
		int fileIdNum = uniqueFileId++;
		Date date = new Date();
		Date time = date; // third format argument
		// Two-stage naming: MessageFormat swaps {0}..{3} for the printf specifiers in FILE_FMT,
		// then String.format fills them. A default pattern "app-{1}.log" becomes "app-%1$08d.log",
		// and with id 7 gives "app-00000007.log".
		String tmpPattern = getRolloverFileFormat().format(FILE_FMT);
		// {0} and {1} both refer to the id, %1$; the date and time are %2$ and %3$.
		String rolloverFileName = String.format(tmpPattern, fileIdNum, date, time);
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("new output rollover filename: '").append(rolloverFileName).append("'").toString());
		}

		File rolloverFile = new File(rolloverDirectory, rolloverFileName);
		FileOutputStream rolloverOut = new FileOutputStream(rolloverFile, false); //fresh

		long timeCheck = 0L;
		if (logger.isDebugEnabled()) {
			timeCheck = System.nanoTime();
		}

    	FileChannel rolloverChannel = rolloverOut.getChannel();
    	try {
    		long activeFileChannelSize = activeFileChannel.size();
    		if (logger.isDebugEnabled()) {
    			logger.debug(new StringBuilder("transfering bytes from active file to rolled file: ")
    					.append(activeFileChannelSize)
    					.toString());
    		}
    		// The whole active file is copied from position 0, in as many transfers as it takes;
    		// the copy must finish before the truncate below, or the rolled text would be lost.
    		for (long copied = 0; copied < activeFileChannelSize; ) {
    			copied += activeFileChannel.transferTo(copied, activeFileChannelSize - copied, rolloverChannel);
    		}
    	} finally {
    		close(rolloverOut, "closing the rollover file");
    	}
    	if (logger.isDebugEnabled()) {
    		timeCheck = System.nanoTime() - timeCheck;
    		logger.debug(new StringBuilder("time spent rolling over file: ")
    				.append(Convert.formatElapsedTimeNano(timeCheck)).append(" =>  to file: ")
    				.append(rolloverFileName)
    				.toString());
    	}

    	//Reset the currentActiveFile
    	activeFileChannel.truncate(0);
    	fileOut.seek(0L); // reset the file pointer to the start of the truncated file
        Writer newFileWriter = Channels.newWriter(activeFileChannel, "UTF-8");

    	getFileTimestamp().resetAndSaveTimestamp();

        // Swaps back to the file writer and flushes the buffered text into it while both locks are
        // held, so no write can land between the swap and the flush.
        synchronized (WRITER_CHANGE_GATE) {
        	synchronized(PRINTERS_SEMAPHORE) {
        		if (printerCount != 0) {
					try {
						PRINTERS_SEMAPHORE.wait();
					} catch (InterruptedException e) {
						reportError("Interrupted while attempting to rollover writer", e, true);
						throw new IllegalStateException("Interrupted while attempting to rollover writer");
					}
        		}
        		writer = newFileWriter;

				StringBuffer tempBuffer = tempWriter.getBuffer();
				// bytesProcessed restarts at the length of the text buffered during the roll, so
				// size-based strategies count only what the new active file holds; this is a char
				// count, as in write().
				bytesProcessed = tempBuffer.length();
				newFileWriter.write(tempBuffer.toString());
				newFileWriter.flush();	// the encoder holds the text until flushed

		        if (logger.isDebugEnabled()) {
		        	logger.debug(new StringBuilder("transfering buffered chars to newly emptied active file: ")
		        		.append(bytesProcessed)
		        		.toString());
		        }

	        	// The buffer is cleared only after its text has been written to the new file; text
	        	// written here after close() is kept in the buffer.
	        	tempBuffer.setLength(0);
        	}
        }
	}

	public List<RolloverStrategy> getStrategy() {
		return strategyList;
	}

    /**
     * Instantiates a new Timer-task used to check the rolloverPeriod at each interval.
     * @see java.util.TimerTask
     */
    private final class RolloverTask extends TimerTask {
        public void run() {
            boolean timeToRoll = doRolloverCheck();
        	if (timeToRoll) {
                logger.debug("doRolloverCheck returned true.... performing rollover");
                // Forced because doRolloverCheck has just returned true; strategies are not asked
                // a second time.
                doRollover(true);
            } else if (logger.isDebugEnabled()) {
            	logger.debug("doRolloverCheck returned false.... not time to rollover yet");
            }
        }
    }

}
