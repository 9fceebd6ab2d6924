import lvc.cds.kvs.KVS;
import org.json.simple.JSONObject;

/**
 * Builds a small store, saves it to the file named by the first argument, loads it back and
 * prints what it holds.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        KVS kvs = new KVS();
        kvs.add("user:ann", person("Ann", 31));
        kvs.add("user:bob", person("Bob", 45));
        kvs.add("user:cid", person("Cid", 28));

        kvs.update("user:ann", "age", 32);
        kvs.update("user:cid", person("Cyd", 29));
        System.out.println("retrieve(\"user:\"): " + kvs.retrieve("user:"));
        kvs.remove("user:bob");

        kvs.save(args[0]);
        KVS loaded = KVS.load(args[0]);
        System.out.println("loaded " + loaded.size() + " records from " + args[0] + ": " + loaded);
    }

    @SuppressWarnings("unchecked")
    private static JSONObject person(String name, int age) {
        JSONObject obj = new JSONObject();
        obj.put("name", name);
        obj.put("age", age);
        return obj;
    }
}
