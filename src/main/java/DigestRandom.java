/*
 * A Random subclass whose output comes from a running digest. Seeds are fed into the digest, and
 * each request finishes it into a block that is handed out byte by byte. After each request, a
 * counter and the last block are fed back in so the next block differs. nextInt and next build
 * big-endian integers from these bytes, and all of this shares one digest, block and set of
 * buffers.
 */
import java.util.Random;

public final class DigestRandom extends Random
{
    private long				counter = 1;
    private Sha1Digest			digest  = new Sha1Digest();
    private byte[]				block   = new byte[ Sha1Digest.getDigestLength() ];
    private byte[]				intBuffer  = new byte[ 4 ];
    private byte[]				longBuffer = new byte[ 8 ];

    static {
        new DigestRandom();
    }

    /**
     * A zero seed is skipped by setSeed, so super(0L) adds nothing to the digest and the clock
     * time is the first seed input.
     */
    public DigestRandom() {
        super( 0L );
        this.setSeed( System.currentTimeMillis() );
    }

    private void doUpdate( byte[] seed ) {
        digest.update( seed, 0, seed.length );
    }

    /**
     * Seeds are mixed into the digest rather than replacing it, so repeated calls add up instead
     * of restarting the sequence.
     */
    public final void setSeed( long seed ) {
        if ( seed != 0 ) {
            doUpdate( longToBytes( seed ));
        }
    }

    /**
     * Bytes come from the current block; when a request needs more than one block, the counter and
     * the old block are fed in and a new block is finished.
     */
    private void doNextBytes( byte[] bytes ) {
        int index = 0;

        digest.doFinal( block, 0 );

        for ( int i = 0; i != bytes.length; ++i ) {
            if ( index == block.length ) {
                doUpdate( longToBytes( counter++ ));
                doUpdate( block );

                digest.doFinal( block, 0 );

                index = 0;
            }

            bytes[ i ] = block[ index++ ];
        }

        // Feeding the counter and the last block back after every request keeps the next request's
        // first block from repeating this one.
        doUpdate( longToBytes( counter++ ) );
        doUpdate( block );
    }

    public final int nextInt() {
        doNextBytes( intBuffer );

        int uVal = 0;
        // Bytes are combined big-endian: 0x01, 0x02, 0x03, 0x04 give 0x01020304.
        for ( int i = 0; i < 4; ++i )
            uVal = ( uVal << 8 ) + ( intBuffer[ i ] & 0xff );

        return uVal;
    }

    public final int next( int numBits ) {
        int	    uVal   = 0;
        // Rounds the bit count up to whole bytes: numBits 12 reads 2 bytes, builds 16 bits, and
        // the mask below keeps the low 12.
        byte[]	bytes  = new byte[ ( numBits + 7 ) / 8 ];

        doNextBytes( bytes );
        for ( int i = 0; i < bytes.length; ++i )
            uVal = ( uVal << 8 ) + ( bytes[ i ] & 0xff );

        // Keeps the low numBits bits; for numBits of 32 that is all of them.
        return (int) ( uVal & (( 1L << numBits ) - 1 ));
    }

    /**
     * Writes n little-endian into the shared longBuffer and returns that same array, so each
     * result must be used before the next call, as doUpdate does at once.
     */
    private byte[] longToBytes( long n ) {
        for ( int i = 0; i != 8; ++i ) {
            longBuffer[ i ] = (byte) n;
            n >>>= 8;
        }

        return longBuffer;
    }
}
