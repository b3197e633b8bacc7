/*
 * Checks that a lookup by slug skips array elements that lack the key, yet still reports the
 * match's index within the whole array and reads its other fields.
 */
package ru.dalsanix.json;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Looking parameters up by their slug, as the search filters and addresses do. */
@RunWith(RobolectricTestRunner.class)
public class JsonLocatorTest {

    @Test
    public void elementsWithoutTheKeyAreNoMatch() throws Exception {
        // Two of the four elements have no slug, one of them before the match.
        JSONArray types = new JSONArray("[{\"text\":\"Прочее\"},{\"slug\":\"tent\",\"text\":\"Тент\"},"
                + "{\"slug\":\"ref\",\"text\":\"Рефрижератор\"},{\"text\":\"Прочее\"}]");
        // The expected 2 counts the keyless first element, so the position is the index in the
        // full array, not among slugged elements only.
        assertEquals(2, new JsonLocator<Object>(types).byKey("slug", "ref").getPosition(-1));
        assertEquals("Рефрижератор", new JsonLocator<Object>(types).byKey("slug", "ref").getValue("text", ""));
    }
}
