package oracle.goldengate.util;

import java.io.Serializable;
import java.nio.charset.Charset;

import oracle.goldengate.format.NgPrintWriterDecorator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Class which represents the DataSource metric.
 *
 */
@SuppressWarnings("nls")
public class DsMetric
implements Serializable
{
    /**
     * Print writer decorator for tracing zones in data source
     */
    private NgPrintWriterDecorator pwd;

    /**
     * Charset used to compute the message size when grouping. Expected to be the
     * same as the Charset used to decode the message.
     */
    private String msgSizeGroupCharset;


    /**
     * DataSource flag which marks checkpoints as target controlled as opposed to
     * source controlled.
     */
    private boolean targetControlledCheckpoint = false;



    private static final Logger logger = LoggerFactory.getLogger(DsMetric.class);

    private String handlerName;

    /*
     * Counter for operations.
     */
    private int opCount;


    /**
     * Transaction counter, paired with incrementTxCount and reset to zero by resetMe.
     */
    private int tXCount;

    /*
     * Counter for operation groups.
     */
    private int opGroupCount;

    private int timeElapsed;

    /**
     * The data size consumed in bytes
     *
     */
    private volatile long dataSize;


    public DsMetric()
    {
        this.opCount = 0;
        this.tXCount = 0;
        this.opGroupCount = 0;
        this.timeElapsed = 0;
        this.dataSize = 0;
    }

    /**
     * Clears every counter and the data size; the handler name, print writer decorator, charset
     * and checkpoint flag keep their values.
     */
    public void resetMe () {
        dataSize =0;
        opCount=0;
        opGroupCount =0;
        tXCount=0;
        timeElapsed=0;
    }

    public void incrementOpCount(){this.opCount++;}

    public void incrementOpGroupCount(){this.opGroupCount++;}

    public void incrementTxCount(){this.tXCount++;}

    public String getHandlerName() {
        return handlerName;
    }

    public void setHandlerName(String handlerName) {
        this.handlerName = handlerName;
    }

    public int getOpCount()
    {
        return opCount;
    }

    public void setOpCount( int opCount )
    {
        this.opCount = opCount;
    }

    public int gettXCount()
    {
        return tXCount;
    }

    public void settXCount( int tXCount )
    {
        this.tXCount = tXCount;
    }

    public int getOpGroupCount()
    {
        return opGroupCount;
    }

    public void setOpGroupCount( int opGroupCount )
    {
        this.opGroupCount = opGroupCount;
    }


    public int getTimeElapsed()
    {
        return timeElapsed;
    }

    public void setTimeElapsed( int timeElapsed )
    {
        this.timeElapsed = timeElapsed;
    }

    public long getDataSize()
    {
        return dataSize;
    }

    public void setDataSize (int dataSize)
    {
        this.dataSize = dataSize;
    }

    /**
     * Increase the data size consumed in bytes by the given size
     *
     * @param noOfBytes the number of bytes in data being added
     */
    public void addMessageBytes(int noOfBytes) {
       // The field is volatile, but += is a read then a write, so concurrent callers can lose
       // increments.
       dataSize += noOfBytes;
    }

    public NgPrintWriterDecorator getPrintWriterDecorator()
    {
        return pwd;
    }

    public void setPrintWriterDecorator(NgPrintWriterDecorator pwd)
    {
        this.pwd = pwd;
    }

    public Charset getMsgSizeGroupCharset() {
        // The charset is stored by name so the object stays serializable, and is looked up again
        // on each call.
        return msgSizeGroupCharset != null ? Charset.forName(msgSizeGroupCharset) : null ;
    }

    public void setMsgSizeGroupCharset(Charset msgSizeGroupCharset) {
        // A null argument throws a NullPointerException here, so this setter cannot clear the
        // charset.
        this.msgSizeGroupCharset = msgSizeGroupCharset.toString();
    }

    public void setTargetControlledCheckpoint ( boolean targetControls ) {
        this.targetControlledCheckpoint = targetControls;
    }

    public boolean isTargetControlledCheckpoint() {
        return this.targetControlledCheckpoint;
    }


}
