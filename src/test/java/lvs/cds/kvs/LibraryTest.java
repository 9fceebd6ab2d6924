/*
 * Checks that someLibraryMethod on a new Library returns true.
 */
package lvs.cds.kvs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LibraryTest {
    @Test
    public void someLibraryMethodReturnsTrue() {
        assertTrue(new Library().someLibraryMethod());
    }
}
