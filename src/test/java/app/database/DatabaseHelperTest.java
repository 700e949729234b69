/*
 * Exercises the annotation-driven DatabaseHelper. Two helper classes use the database name
 * "notes": the first declares only the note table, and the second declares version 2 with an added
 * tag table. ClassAccess subclasses insert and query the annotated row objects. The tests check
 * that a repeated primary key replaces the earlier row, that the upgrade keeps existing rows, and
 * that a row lacking a NOT NULL value is refused.
 */
package app.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * No version is given, so the annotation's default applies. Opening NotesV2 on the same name
     * with version 2 is what moves the database forward.
     */
    @Database(name = "notes", tables = {Note.class})
    public static class NotesV1 extends DatabaseHelper {
        public NotesV1(Context context) {
            super(context, NotesV1.class);
        }
    }

    @Database(name = "notes", version = 2, tables = {Note.class, Tag.class})
    public static class NotesV2 extends DatabaseHelper {
        public NotesV2(Context context) {
            super(context, NotesV2.class);
        }
    }

    @Database.Table(name = "note")
    static class Note {
        @Database.Column(primaryKey = true)
        long id;
        @Database.Column(notNull = true, index = "ASC")
        String text;
        @Database.Column
        boolean done;
    }

    // no table name: the class name is used
    @Database.Table
    static class Tag {
        @Database.Column(primaryKey = true)
        String name;
    }

    public static class NoteAccess extends DatabaseHelper.ClassAccess<Note> {
        public NoteAccess(app.db.DatabaseHelper helper, Database.TableInfo table) {
            super(helper, table);
        }
    }

    public static class TagAccess extends DatabaseHelper.ClassAccess<Tag> {
        public TagAccess(app.db.DatabaseHelper helper, Database.TableInfo table) {
            super(helper, table);
        }
    }

    private static Note note(long id, String text, boolean done) {
        Note note = new Note();
        note.id = id;
        note.text = text;
        note.done = done;
        return note;
    }

    @Test
    public void declaredTablesAreCreatedUpgradedAndQueried() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NoteAccess notes = (NoteAccess) new NotesV1(context).getAccess(NoteAccess.class);
        notes.insert(note(1, "milk", false));
        notes.insert(note(2, "bread", true));
        notes.insert(note(2, "eggs", true));
        // done is stored so that "1" matches true. Id 2 was inserted twice, and only the later
        // "eggs" row remains, so "bread" is gone.
        List<Note> done = notes.query("done = ?", "1");
        assertEquals(1, done.size());
        assertEquals("eggs", done.get(0).text);

        // version 2 adds the tag table and keeps the notes
        NotesV2 v2 = new NotesV2(context);
        TagAccess tags = (TagAccess) v2.getAccess(TagAccess.class);
        Tag tag = new Tag();
        tag.name = "shop";
        tags.insert(tag);
        assertEquals("shop", tags.query(null).get(0).name);
        // Both notes written through NotesV1 are still there after the upgrade.
        assertEquals(2, ((NoteAccess) v2.getAccess(NoteAccess.class)).query(null).size());
    }

    @Test
    public void aRowWithoutItsNotNullColumnIsRefused() throws Exception {
        NoteAccess notes = (NoteAccess) new NotesV1(RuntimeEnvironment.getApplication()).getAccess(NoteAccess.class);
        // insert returns -1 for the refused row, and the query confirms that nothing was stored.
        assertEquals(-1, notes.insert(note(1, null, false)));
        assertEquals(0, notes.query(null).size());
    }
}
