/*
 * Decides rollover by file age alone: a file rolls once the time since it was created reaches the
 * roll interval, whatever its length.
 */
package oracle.goldengate.util;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

public class TimeIntervalRolloverStrategy implements RolloverStrategy {

    /**
     * Defaults to 10000 ms; it is only stored and returned, never read by rolloverNow.
     */
    private long checkPeriod = 10000L;
    private long rollInterval;

    public TimeIntervalRolloverStrategy(long milliSecs) {
        rollInterval = milliSecs;
    }
    
    public void setRollInterval(long milliSecs) {
        rollInterval = milliSecs;
    }
    
    /**
     * Always throws, so settings come only from the constructor and setters.
     */
    @Override
    public void configure(Map map) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Set the check interval. 
     * @param milliSecs the interval in milliseconds
     */
    @Override
    public void setCheckInterval(long milliSecs) {
        this.checkPeriod = milliSecs;
    }

    @Override
    public long getCheckInterval() {
        return checkPeriod;
    }
    
    @Override
    public boolean rolloverNow(Date fileCreated, long fileLength) {
        Date now = new Date();
        // With an interval of 60000, a file created 60 s ago gives 60000 >= 60000 and rolls; an
        // interval of 0 makes every call true.
        if (now.getTime() - fileCreated.getTime() >= rollInterval) {
            return true;
        }
        return false;
    }

}
