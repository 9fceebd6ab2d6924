package lvc.cds.kvs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class KVS {
    private HashMap<String, JSONObject> records;

    /**
     * Default KVS constructor.
     */
    public KVS(){
        records = new HashMap<String, JSONObject>();
    }

    /**
     * Private KVS constructor for loading from a JSON file.
     * @param recs the HashMap for which to load into the KVS "records"
     */
    private KVS(HashMap<String, JSONObject> recs) {
        // Keeps the given map as the store without copying it.
        records = recs;
    }
    
    /**
     * Store the entire key-value stores to a file in JSON format.
     *
     * @param filePath relative or absolute file location to store the KVS
     * @throws IOException if unable to write to desired file
     */
    public void save(String filePath) throws IOException {
        try {
            // Create a writer to write to file
            File file = new File(filePath);
            boolean created = file.createNewFile();
            // A newly created file is empty, so appending to it is harmless; an existing file is
            // truncated. Either way the file ends up holding only this JSON.
            // The file itself is a resource too: if the writer's last flush fails, its close
            // leaves the file open.
            try (FileOutputStream out = new FileOutputStream(file, created);
                 OutputStreamWriter writer = new OutputStreamWriter(out)) {
                // Write KVS to file
                JSONObject recordsAsJSON = new JSONObject(records);
                writer.write(recordsAsJSON.toString());
            }
        } catch (FileNotFoundException e) {
            // Rethrown with a fixed message; the original cause is not kept.
            throw new FileNotFoundException("Could not find file.");
        } catch (IOException e) {
            throw new IOException("Could not save file.");
        }

    }

    /**
     * Load a new KVS from file.
     *
     * @param filePath relative or absolute file location to load KVS
     * @return the new KVS with data from the provided file
     * @throws IOException if KVS could not be read or created
     */
    public static KVS load(String filePath) throws IOException {
        KVS kvs;
        // Create BufferedReader to read KVS from file
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(filePath)))) {
            // Read the loaded JSON
            String loadedKVS = reader.readLine();
            JSONParser parser = new JSONParser();

            // Parse JSON into HashMap
            try {
                // json-simple's JSONObject extends HashMap, so a top-level object passes this
                // cast; the record values are not checked here.
                HashMap<String, JSONObject> recs = (HashMap<String, JSONObject>) parser.parse(loadedKVS);
                kvs = new KVS(recs);
            } catch (ClassCastException e) {
                throw new IOException("Could not load KVS from file.");
            }
        } catch (Exception e) {
            throw new IOException("Error reading in KVS. Ensure KVS is one line of text with nothing behind it.");
        }
        return kvs;
    }

    /**
     * Clear the entire KVS, removing all records.
     */
    public void clear() {
        records.clear();
    }
    
    /**
     * Add a new (key, value) pair to the KVS.
     *
     * @param key primary key of JSONObject value to store in KVS
     * @param value JSONObject to store in KVS
     */
    public void add(String key, JSONObject value) {
        // Overwrites any record already stored under the same key.
        records.put(key, value);
    }

    /**
     * Retrieve a particular record from the key-value store.
     *
     * @param key the key for the record in the key-value store
     * @return the JSONObject record
     */

    public JSONObject getValue(String key) {
        // Returns the stored object itself, so changes to it change the store; null when the key
        // is absent.
        return records.get(key);
    }

    /**
     * Check if KVS contains a given key or not.
     *
     * @param key key to check against the KVS's keys
     * @return if the key is contained in the KVS
     */
    public boolean containsKey(String key) {
        return records.containsKey(key);
    }
    
    /**
     * Update the value of a given key in the KVS with a single field.
     *
     * @param key key of the record to update
     * @param fieldName name of the field to update in the record
     * @param val the value to update the specified field to
     * @return true if the field was updated,
     * 		   false if key does not exist in KVS, no update performed
     * @throws ClassCastException if specified value is incorrect data type
     */
    public boolean update(String key, String fieldName, Object val) throws ClassCastException{
        // If KVS does not contain key, return false (no update performed)
        if (!records.containsKey(key)) {
            return false;
        }
        // Try to update JSONObject value in KVS
        try {
	        // Changes the stored record in place; any failure is reported as ClassCastException.
	        records.get(key).put(fieldName, val);
        } catch (Exception e) {
            throw new ClassCastException("Could not update JSON field " + fieldName + ". Ensure the desired value is of the correct type.");
        }
        return true;
    }

    /**
     * Update the value of a given key in the KVS with a new JSONObject.
     *
     * @param key key of the record to update
     * @param value the new JSONObject record for the key
     * @return true if key was updated in KVS
     * 		   false if key does not exist in KVS, no update performed
     */
    public boolean update(String key, JSONObject value) {
        // If KVS does not contain key, return false (no update performed)
        if (!records.containsKey(key)) {
            return false;
        }
        // Update record
        records.put(key, value);
        return true;
    }
    

    /**
     * Retrieve a JSONObject(s) by specifying an arbitrary sample of the key of the record.
     *
     * @param sample a string specified as part of the key to search for
     * @return an array list of the JSONObject record(s)
     */
    public ArrayList<JSONObject> retrieve(String sample) {
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        // Matches by substring, so an empty sample returns every record; the order follows HashMap
        // iteration and is unspecified.
        for (String key : records.keySet()) {
            if (key.contains(sample)) {
                list.add(records.get(key));
            }
        }
        return list;
    }

    @Override
    public String toString () {
        // Uses map formatting with key=value pairs, not JSON; save writes the text that load can
        // read.
        return records.toString();
    }

    /**
     * Get the number of records in the KVS.
     *
     * @return number of records in the KVS
     */
    public int size() {
        return records.size();
    }

    /**
     * Remove a record from the key-value store.
     *
     * @param key the key of the record in the key-value store to be removed
     */
    public void remove(String key) {
        records.remove(key);
    }
}
