/*
 * Checks PlatformUtil.isS60Platform against a stub descriptor that answers only the sw_platform
 * attribute.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlatformUtilTest {

    static AppDescriptor platform(final String value) {
        return new AppDescriptor() {
            public String getAttribute(String name) {
                // Any other attribute name gets null.
                return "sw_platform".equals(name) ? value : null;
            }
        };
    }

    @Test
    public void matchesS60IgnoringCase() {
        assertTrue(PlatformUtil.isS60Platform(platform("S60")));
        assertTrue(PlatformUtil.isS60Platform(platform("s60")));
        assertFalse(PlatformUtil.isS60Platform(platform("S40")));
        // A trailing space fails the match, so the value is not trimmed.
        assertFalse(PlatformUtil.isS60Platform(platform("S60 ")));
    }

    @Test
    public void nullSafe() {
        assertFalse(PlatformUtil.isS60Platform(null));
        // A null descriptor and a missing attribute both give false.
        assertFalse(PlatformUtil.isS60Platform(platform(null)));
    }
}
