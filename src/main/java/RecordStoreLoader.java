/*
 * Loads and saves one packet of data under a name using MIDP record stores, with record 1 holding
 * the data. Loading falls back to a class resource of the same name when the store can't be read.
 */
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStoreLoader {
    public final DataReader loadData( String filename ) {
        DataReader reader;
        RecordStore store = null;
        
        try {
            // With createIfNecessary false, a missing store throws and sends control to the
            // resource fallback.
            store = RecordStore.openRecordStore( filename, false );
            
            reader = new DataReader( store.getRecord( 1 ));
            
            store.closeRecordStore();
        }
        catch ( Throwable error ) {
            // Any failure, including a missing record 1, closes whatever was opened and tries the
            // bundled resource; null means neither source exists.
            close( store );
            InputStream input = this.getClass().getResourceAsStream( filename );

            if ( input == null )
                return null;

            reader = new DataReader( input );
        }
        
        return reader;
    }
    
    public static boolean saveRecord( String filename, PacketWriter writer ) {
        RecordStore store = null;
        try {
            // Creates the store when needed; the first record added to an empty MIDP store gets ID
            // 1, which later saves overwrite.
            store = RecordStore.openRecordStore( filename, true );
            
            if ( store.getNumRecords() == 0 )
                store.addRecord( writer.toByteArray(), 0, writer.size());
            else
                store.setRecord( 1, writer.toByteArray(), 0, writer.size());
            
            store.closeRecordStore();
        }
        catch ( Throwable error ) {
            close( store );
            // On any error, the store is closed and false is returned.
            return false;
        }

        return true;
    }

    /**
     * Cleanup that swallows errors, since it already runs inside error handling.
     */
    private static void close( RecordStore store ) {
        try {
            if ( store != null )
                store.closeRecordStore();
        }
        catch ( Throwable error ) {
        }
    }
    
}
