/*
 * Buffers everything written in memory rather than passing it straight to the wrapped writer,
 * adding each write's size to the handler metrics. setPrefixWriter moves writes between a body
 * buffer and a prefix buffer. flush treats the prefix text as a String.format pattern filled from
 * prefixParams, writes the prefix and then the body to the wrapped writer, flushes it, and resets
 * all buffers and params, so each flush emits one message.
 */
package oracle.goldengate.format;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import oracle.goldengate.util.DsMetric;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NgPrintWriterDecorator extends PrintWriter implements NgFormattedData, Serializable {

    private StringBuilder sb = new StringBuilder();
    private final Logger logger = LoggerFactory.getLogger(NgPrintWriterDecorator.class);
    private DsMetric metrics = null;
    
    // Flag to set the buffer.
    private boolean prefixWriter = false;
    private StringBuilder prefixSb = new StringBuilder();
    
    /**
     * Holds the body buffer while writes are sent to the prefix buffer, so switching prefix mode
     * off can restore it.
     */
    private StringBuilder placeHolderReference;
    private List<String> prefixParams;
    
    /**
     * Taken from the metrics at construction; null means the platform default charset sizes the
     * writes.
     */
    private Charset charsetForMsgSize = null;
    public List<String> getPrefixParams() {
        return prefixParams;
    }

    public void setPrefixParams(List<String> prefixList) {
        this.prefixParams = prefixList;
    }

    public boolean isPrefixWriterOn() {
        return prefixWriter;
    }

    /**
     * Calls are expected to alternate: turning prefix mode on saves the current buffer, and
     * turning it off restores whatever was saved.
     */
    public void setPrefixWriter(boolean prefix) {
        /**
         * Setting this to true will give option to write towards the prefix buffer.
         * If this switch is on, the sb would just point to prefixSb so that
         * we are writing to two separate buffers
         */
        synchronized (this) {
            this.prefixWriter = prefix;
            if (prefixWriter) {
                // Switch the buffers
                placeHolderReference = sb;
                sb = prefixSb;
            } else {
                sb = placeHolderReference;
            }
        }
    }

    public NgPrintWriterDecorator(Writer out, DsMetric handlerMetrics) {
        super(out);
        this.metrics = handlerMetrics;
        // Lets a call that turns prefix mode off before any call that turns it on keep writing to
        // the body buffer.
        placeHolderReference = sb;
        prefixParams = new ArrayList<>();
        // handlerMetrics must be non-null, since it is read here and at every write.
        this.charsetForMsgSize = handlerMetrics.getMsgSizeGroupCharset();
    }
        
    @Override
    public void write(int c) {
        sb.append((char)c);
        // Counts a fixed 4 bytes per single character, not the charset-encoded size that the other
        // write methods count.
        metrics.addMessageBytes(4);        
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        String str = String.valueOf(cbuf, off, len);
        sb.append(str);
        addBytes(str);
    }

    @Override
    public void write(String s, int off, int len) {
        // PrintWriter's write(String) and print calls reach this method with off 0 and the full
        // length.
        String str = s.substring(off, off + len);
        sb.append(str);
        addBytes(str);
    }

    @Override
    public void flush() {
        synchronized (this) {
            try {
                String flush = prefixSb.toString();
                // Each placeholder in the prefix is filled in order, e.g. prefix "%s|" with params
                // ["T1"] gives "T1|"; a literal '%' in prefix text must be written as %%.
                flush = String.format(flush, prefixParams.toArray());
                // Before writing we have to make use
                // of the prefixParams to populate the placeholders
                // present in the prefix buffer
                out.write(flush);
                flush = sb.toString();
                out.write(flush);
            } catch (IOException ex) {
                // The error is only logged, and the buffers are still reset below, so the buffered
                // message is dropped.
                logger.error("Error writing to PrintWriter" + ex);
            }
            // Flushes the wrapped writer after the prefix and body have been handed to it.
            super.flush();
            // Runs after every flush, but leaves the prefix flag as it is.
            resetHelpers();
        }
    }

    /**
     * resetHelpers replaces this builder, so a reference held across a flush points to a discarded
     * buffer.
     */
    public StringBuilder getPrefixBuilder() {
        return prefixSb;
    }

    private void addBytes(String str) {
        // With no charset configured when this writer was made, the platform default decides the
        // byte count.
        if (charsetForMsgSize == null) {
            metrics.addMessageBytes(str.getBytes().length);
        } else {
            // Encoded length, not character count: "é" adds 2 bytes under UTF-8 and 1 under
            // ISO-8859-1.
            metrics.addMessageBytes(str.getBytes(charsetForMsgSize).length);
        }
    }

    public void resetHelpers() {
        sb = new StringBuilder();
        prefixSb = new StringBuilder();
        placeHolderReference = new StringBuilder();
        // Clears the list in place, so a list passed to setPrefixParams is emptied as well.
        prefixParams.clear();
    }
    
    /**
     * Every NgFormattedData method here throws UnsupportedOperationException, so callers must
     * reach the output only through flush.
     */
    @Override
    public int size() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public byte[] getBytes(int index) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getString(int index) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getSchemaAsString() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public byte[] getSchemaAsBytes() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getPayloadSchemaFingerprint() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public String getWrapperSchemaAsString() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public byte[] getWrapperSchemaAsBytes() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getSchemaSuffix() {
        throw new UnsupportedOperationException("Not supported yet."); 
    }
}
