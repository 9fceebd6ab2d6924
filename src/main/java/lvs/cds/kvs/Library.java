/*
 * Holds one method that always returns true, using no state.
 */
package lvs.cds.kvs;

public class Library {
		public boolean someLibraryMethod() {
			return true;
		}
}
