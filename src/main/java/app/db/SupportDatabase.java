package app.db;

/**
 * An open database of one of the SDK's database implementations.
 */
public interface SupportDatabase {

    void execSQL(String sql);

    /**
     * Closes the database and deletes its file; the next access creates it again.
     */
    void delete();
}
