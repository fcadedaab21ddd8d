/**
 * A load failure type that adds nothing over AppException2.
 */
public final class LoadException2 extends AppException2 {
    public LoadException2() {
        super();
    }
	
    public LoadException2( String s ) {
        super( s );
    }
}
