/*
 * Checks that StringMap keeps the first value put under a key and returns null for an absent one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringMapTest {

    @Test
    public void firstPutWins() {
        StringMap map = new StringMap();
        map.put("lang", "en");
        map.put("sound", "on");
        // A second put of "lang" leaves "en" in place.
        map.put("lang", "fr");
        assertEquals("en", map.get("lang"));
        assertEquals("on", map.get("sound"));
        assertNull(map.get("missing"));
    }
}
