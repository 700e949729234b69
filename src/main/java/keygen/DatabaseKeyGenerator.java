/*
 * Declares an empty public class in the keygen package, with no members.
 */
package keygen;

public class DatabaseKeyGenerator {
}
