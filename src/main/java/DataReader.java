/*
 * Reads typed values from an in-memory byte buffer, which is either a given array or an
 * InputStream copied in full at construction. Each read catches any error and returns a default of
 * false, 0 or null instead of throwing, so a caller cannot tell a stored zero from a truncated
 * input.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DataReader
{
    private DataInputStream input;
    
    public DataReader(byte[] data)
    {
        this.input = new DataInputStream(new ByteArrayInputStream(data));
    }
    
    /**
     * Reads the whole stream into memory and closes it; on an IOException it holds no data.
     */
    public DataReader(InputStream stream)
    {
// Bytes are copied one at a time until read returns -1.
ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        int temp = 0;
        try
        {
            temp = stream.read();
            while(temp >= 0)
            {
                baos.write(temp);
                temp = stream.read();
            }
            byte[] data = baos.toByteArray();
            this.input = new DataInputStream(new ByteArrayInputStream(data));
            baos.close();
            stream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            this.input = new DataInputStream(new ByteArrayInputStream(new byte[0]));
            try
            {
                stream.close();
            }
            catch (IOException e2)
            {
            }
        }
    }
    
    /**
     * Reports 0 on error, and readLine treats that as the end of data.
     */
    private int available()
    {
        try
        {
            return input.available();
        }
        catch (IOException e)
        {
            System.out.print("avail ");
            e.printStackTrace();
        }
        return 0;
    }
    
    public final boolean readBoolean()
    {
        try
        {
            return input.readBoolean();
        }
        catch (Throwable th)
        {
            return false;
        }
    }
    
    public final int readUnsignedByte()
    {
        try
        {
            return input.readUnsignedByte();
        }
        catch (Throwable th)
        {
            return 0;
        }
    }
    
    public final short readShort()
    {
        try
        {
            return input.readShort();
        }
        catch (Throwable th)
        {
            return 0;
        }
    }
    
    public final String readUtf()
    {
        try
        {
            return input.readUTF();
        }
        catch (Throwable th)
        {
            return null;
        }
    }
    
    /**
     * Reads one byte per char, with no multibyte decoding. It returns null only when no bytes
     * remain; CR and tab are dropped, and LF ends the line without being kept. The bytes
     * "ab\r\ncd" give "ab", then "cd", then null.
     */
    public final String readLine()
    {
        if(available() < 1)
        {
            return null;
        }
        
        char c;
        StringBuffer b = new StringBuffer();
        do
        {
            c = (char)readUnsignedByte();
            switch(c)
            {
                case '\n':
                case '\r':
                case '\t':
                    // In a do-while, continue jumps to the loop test, so an LF still stops the
                    // loop.
                    continue;
                default:
                    b.append(c);
            }
        }while(c != '\n' && available() >= 1);
        String x = b.toString();
        b = null;
        return x;
    }
}
