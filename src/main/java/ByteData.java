/**
 * Holds its own copy of a byte array as CipherParameters; the public constructor copies the whole
 * array.
 */
public final class ByteData implements CipherParameters {
    public ByteData( byte[] byte_data ) {
    	this( byte_data, 0, byte_data.length );
    }
	
    private ByteData( byte[] byte_data, int off, int len ) {
    	data = new byte[ len ];
    	System.arraycopy( byte_data, off, data, 0, len );
    }
	
    public byte[] data;
}
