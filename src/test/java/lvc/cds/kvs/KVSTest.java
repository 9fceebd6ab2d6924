/*
 * Tests a KVS store of JSON records, both in memory and through files: adding and looking up
 * records, updating a field or a whole record, retrieving by substring, removing, the string form,
 * and save/load round trips including failure cases. Files live in the TemporaryFolder rule, which
 * JUnit creates for each test and deletes afterwards. write puts text into a fresh temp file so
 * load can read it. openHandlesTo counts this process's open descriptors to check that save closes
 * its file when a write fails.
 */
package lvc.cds.kvs;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.simple.JSONObject;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KVSTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * json-simple's JSONObject is a raw HashMap, hence the unchecked put, and it compares by
     * contents, so records built by separate calls are equal under assertEquals.
     */
    @SuppressWarnings("unchecked")
    private static JSONObject record(String field, Object val) {
        JSONObject obj = new JSONObject();
        obj.put(field, val);
        return obj;
    }

    /**
     * Each call creates a new empty temp file, writes the text into it and returns its path.
     */
    private String write(String text) throws IOException {
        return Files.writeString(tmp.newFile().toPath(), text).toString();
    }

    /**
     * Each entry under /proc/self/fd is a link to a file this JVM holds open, and the canonical
     * path resolves that link. The count is therefore the number of handles open to target, which
     * only works on Linux.
     */
    private static int openHandlesTo(String target) throws IOException {
        int n = 0;
        for (File fd : new File("/proc/self/fd").listFiles())
            if (fd.getCanonicalPath().equals(target)) n++;
        return n;
    }

    @Test
    public void addOverwritesAndGetValueFindsOnlyStoredKeys() {
        KVS kvs = new KVS();
        kvs.add("a", record("n", 1));
        kvs.add("a", record("n", 2));
        assertEquals(record("n", 2), kvs.getValue("a"));
        assertNull(kvs.getValue("b"));
        assertTrue(kvs.containsKey("a"));
        assertFalse(kvs.containsKey("b"));
        assertEquals(1, kvs.size());
    }

    @Test
    public void updateFieldChangesStoredRecordOrReportsWhyNot() throws IOException {
        KVS kvs = new KVS();
        kvs.add("a", record("n", 1));
        assertTrue(kvs.update("a", "n", 5));
        assertEquals(5, kvs.getValue("a").get("n"));
        assertFalse(kvs.update("b", "n", 5));

        // The stored value is the string "x" rather than an object, so load accepts it and the
        // later field update fails with a cast error instead of returning false.
        KVS loaded = KVS.load(write("{\"a\":\"x\"}"));
        assertThrows(ClassCastException.class, () -> loaded.update("a", "n", 5));
    }

    @Test
    public void updateRecordReplacesOnlyExistingKeys() {
        KVS kvs = new KVS();
        kvs.add("a", record("n", 1));
        assertTrue(kvs.update("a", record("m", 2)));
        assertEquals(record("m", 2), kvs.getValue("a"));
        assertFalse(kvs.update("b", record("m", 3)));
        assertEquals(1, kvs.size());
    }

    @Test
    public void retrieveMatchesPartOfKey() {
        KVS kvs = new KVS();
        kvs.add("user:1", record("n", 1));
        kvs.add("city:1", record("n", 2));
        // "ser:" sits inside "user:1" rather than at its start, so this shows retrieve matches
        // anywhere in the key. An empty pattern matches both keys.
        ArrayList<JSONObject> users = kvs.retrieve("ser:");
        assertEquals(1, users.size());
        assertEquals(record("n", 1), users.get(0));
        assertEquals(2, kvs.retrieve("").size());
        assertTrue(kvs.retrieve("zzz").isEmpty());
    }

    @Test
    public void removeAndClearDropRecords() {
        KVS kvs = new KVS();
        kvs.add("a", record("n", 1));
        kvs.add("b", record("n", 2));
        kvs.remove("a");
        assertFalse(kvs.containsKey("a"));
        assertTrue(kvs.containsKey("b"));
        kvs.clear();
        assertEquals(0, kvs.size());
    }

    @Test
    public void toStringListsKeyValuePairs() {
        KVS kvs = new KVS();
        kvs.add("a", record("n", 1));
        // The key appears bare, while the record prints as JSON text.
        assertEquals("{a={\"n\":1}}", kvs.toString());
    }

    @Test
    public void saveThenLoadGivesSameRecordsAndOverwritesFile() throws IOException {
        String path = new File(tmp.getRoot(), "store.json").getPath();
        KVS kvs = new KVS();
        kvs.add("a", record("n", "x"));
        kvs.add("b", record("n", "y"));
        kvs.save(path);
        KVS loaded = KVS.load(path);
        assertEquals(2, loaded.size());
        assertEquals(record("n", "x"), loaded.getValue("a"));
        assertEquals(record("n", "y"), loaded.getValue("b"));

        kvs.remove("b");
        kvs.save(path);
        // The second save replaces the file's contents rather than appending to them, so only
        // record a remains.
        assertEquals("{\"a\":{\"n\":\"x\"}}", Files.readString(new File(path).toPath()));
        assertEquals(1, KVS.load(path).size());
    }

    @Test
    public void loadFailsOnMissingFileNonObjectAndEmptyFile() throws IOException {
        String missing = new File(tmp.getRoot(), "missing.json").getPath();
        assertThrows(IOException.class, () -> KVS.load(missing));
        String array = write("[1,2]");
        assertThrows(IOException.class, () -> KVS.load(array));
        String empty = write("");
        assertThrows(IOException.class, () -> KVS.load(empty));
    }

    @Test
    public void saveFailsIntoMissingFolderOrFullDiskAndReleasesFile() throws IOException {
        // The folder "no" does not exist under the temp root, so the file cannot be created.
        String path = new File(tmp.getRoot(), "no/store.json").getPath();
        assertThrows(IOException.class, () -> new KVS().save(path));

        // Every write to /dev/full fails as on a full disk.
        Assume.assumeTrue(new File("/dev/full").canWrite());
        KVS kvs = new KVS();
        kvs.add("a", record("n", 1));
        // The handle count taken before the call is the baseline; an equal count afterwards shows
        // that save released /dev/full even though its write threw.
        int before = openHandlesTo("/dev/full");
        assertThrows(IOException.class, () -> kvs.save("/dev/full"));
        assertEquals(before, openHandlesTo("/dev/full"));
    }
}
