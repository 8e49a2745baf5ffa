package oracle.goldengate.util;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

/**
 * An interface for a strategy to indicate when to roll over trail files. Implementations
 * should encapsulate the logic as necessary.
 */
public interface RolloverStrategy {

    /**
     * Takes the raw configuration map; implementations pick out their own keys and may throw
     * IOException.
     */
    void configure(Map configProps) throws IOException;
    
    /**
     * Interval in milliseconds between rollover checks.
     */
    void setCheckInterval(long checkIntervalMillis);
    
    long getCheckInterval();
    
    /**
     * Checks whether a rollover should happen now based on the date-time indicated.
     * @param curDateTime the current date-time
     * @param fileSize the current file size
     * @return true if a rollover should happen now
     */
    public boolean rolloverNow(Date curDateTime, long fileSize);
    
}
