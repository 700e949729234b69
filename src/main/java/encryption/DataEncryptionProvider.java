/*
 * Declares an empty public class in the encryption package, with no members.
 */
package encryption;

public class DataEncryptionProvider {
}
