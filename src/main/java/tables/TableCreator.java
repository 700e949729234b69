package tables;

import app.db.SupportDatabase;

/**
 * Tables of the SDK database beside those of the events, attribute queue and locations helpers.
 * The SDK has no other table yet, so there is nothing to create or upgrade.
 */
public class TableCreator {

    public void create(SupportDatabase database) {
    }

    public void upgrade(SupportDatabase database, int oldVersion, int newVersion) {
    }
}
