/*
 * Read contract for formatted output: indexed entries as bytes or strings, plus schema and
 * wrapper-schema text, bytes, fingerprint and suffix.
 */
package oracle.goldengate.format;

public interface NgFormattedData {

    int size();
    
    byte[] getBytes(int index);
    
    String getString(int index);
    
    String getSchemaAsString();
    
    byte[] getSchemaAsBytes();

    String getWrapperSchemaAsString();
    
    byte[] getWrapperSchemaAsBytes();
    
    long getPayloadSchemaFingerprint();
    
    String getSchemaSuffix();
}
