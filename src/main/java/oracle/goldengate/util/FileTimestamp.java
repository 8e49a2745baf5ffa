/*
 * Keeps one creation time per file name, either only in memory or, when persistence is chosen,
 * also as a decimal millisecond count in a sibling "-CREATED.txt" file in the given directory. The
 * createTime field uses -1 to mean "not yet known". getCreateTime fills it lazily, from the stamp
 * file when one exists or else by taking the current time and saving it. delete sets it back to -1
 * and removes the stamp file.
 */
package oracle.goldengate.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Tracks the creation time of either file or virtual file. By default, this keeps
 *  in-memory timestamp;  optionally if persist=true, the file creation timestamp is
 *  persisted in the following file: "[filename]-CREATED.txt".
 *
 */
public class FileTimestamp {

    private static final Logger logger = LoggerFactory.getLogger(FileTimestamp.class);

    // caching file timestamp
    private long createTime = -1;
    /**
     * Set only when persisting and null otherwise; every use of it sits behind a persist check or
     * the persist assertion.
     */
    private File fileStamp = null;
    private boolean persist = false;


    public FileTimestamp(File dir, String file)
    {
        this(dir, file, /*persist:*/ false);
    }

    public FileTimestamp(File dir, String file, boolean doPersistTime)
    {
        persist = doPersistTime;
        if (persist)
        {
            // Example: dir "dirdat" and file "out.txt" give the stamp file
            // "dirdat/out.txt-CREATED.txt".
            this.fileStamp = new File(dir, file + "-CREATED.txt");
        }
    }

    public void resetAndSaveTimestamp() throws ConfigException
    {
        // Persist file writing timestamp
        createTime = System.currentTimeMillis();

        if (persist)
        {
            try {
                if (logger.isTraceEnabled())
                    logger.trace("record file creation time: file='" + fileStamp + "', time=" + createTime);
                // Append is false, so the file holds only the latest value on its first line,
                // which is the line internalLoadTime reads.
                try (FileWriter writer = new FileWriter(fileStamp, /*append*/false)) {
                    writer.write(String.valueOf(createTime));
                }

            } catch (IOException e) {
                // The in-memory time is set before the write fails, so a later getCreateTime in
                // this process returns it without trying the write again.
                throw new ConfigException("Failed to write file creation time: " + e);
            }
        }
    }

    /** reset timestamp associated with the file */
    public void delete()
    {
        // -1 makes the next getCreateTime take a new time or reload the stamp file.
        createTime = -1;
        if (persist)
            fileStamp.delete();
    }

    /** Retrieves and Gets the time file was created */
    public long getCreateTime()
    {
        // Without persistence the first call stamps the current time, and later calls return that
        // same value until delete or resetAndSaveTimestamp.
        if (!persist) {
            if (createTime == -1)
                resetAndSaveTimestamp();
            return createTime;
        }

        // With persistence a stamp file left by an earlier run is preferred over a fresh time.
        if (createTime == -1)
            internalLoadTime();

        return createTime;
    }

    private void internalLoadTime()
    {
        assert persist : "only load file when file-create timestamp is persistent";
        try
        {
            if (fileStamp.exists())
            {
                FileReader fin = new FileReader(fileStamp);
                try (BufferedReader in = new BufferedReader(fin)) {
                    // Example: a file containing "12345" gives createTime 12345. An empty file
                    // makes readLine return null, so parseLong throws and the failure surfaces as
                    // ConfigException.
                    String firstLine = in.readLine();
                    createTime = Long.parseLong(firstLine);
                }
            }
            else
                resetAndSaveTimestamp();

        } catch (IOException e) {
            throw new ConfigException("Error reading creation time file: " + e);
        } catch (NumberFormatException e) {
            throw new ConfigException("Error reading creation time: " + e);
        }
    }


}
