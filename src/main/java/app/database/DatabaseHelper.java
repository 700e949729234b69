package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.net.Logger;

import app.db.DatabaseFactory;
import app.db.QueryExecutor;
import app.db.SupportDatabase;

/**
 * This is a helper class to create and access a database for SDK Apps.
 * Applications should create tables and access them through this class.
 * <p>
 * To gain access to the underlying database the annotations of {@link Database} are used to
 * identify tables, columns within tables and type templates.
 * </p>
 * <p>
 * Table access is through a subclass of {@link ClassAccess}, see {@link #getAccess(Class)}.
 * </p>
 */
public abstract class DatabaseHelper implements app.db.DatabaseHelper.ProviderCallback, app.db.DatabaseHelper {

    private static final String LOG_TAG = "DatabaseHelper";

    /**
     * A cache for the database schemas (Database.DatabaseInfo)
     */
    static final Map classCache = new HashMap();

    /**
     * A cache of all template types (DatabaseHelper.TypeTemplate)
     */
    static final Map templateCache = new HashMap();

    /**
     * The database adapter is used to access the underlying platform database system.
     */
    protected app.db.DatabaseHelper adapter;

    /**
     * The information about the database i.e. tables, columns etc.
     */
    protected Database.DatabaseInfo databaseInfo;

    /**
     * A cache for all class accesses objects
     */
    Map accessCache = new HashMap();

    /**
     * Map data type to the template that can process the data type
     */
    Map dbTemplates = new HashMap();

    /**
     * Abstract constructor
     *
     * @param context       The application context
     * @param databaseClass The database class defining the schema for the database
     */
    public DatabaseHelper(Context context, Class<?> databaseClass) {

        // get the database and its version
        Database.DatabaseInfo databaseInfo = getDatabaseInfo(databaseClass);
        // The schema comes from the shared static cache, so the reflection runs once per database
        // class.
        String name = databaseInfo.getName();
        int version = databaseInfo.getVersion();

        // get the database adapter
        DatabaseFactory factory = co.ralbevio.mobile.push.sdk.db.DbAdapter.getDatabaseImpl(context);
        // Without a factory, adapter and databaseInfo stay null. getAccess then returns null, and
        // the database calls meet a null adapter.
        if (factory != null) {
            adapter = factory.createHelper(context, name, version, this);
            this.databaseInfo = databaseInfo;

        } else {
            Logger.error(LOG_TAG, "Could not create sdk database adapter!");
        }
    }

    /**
     * This method converts a database class to a Database.DatabaseInfo object.
     * The Database.DatabaseInfo object contains information about the database
     * tables and their columns. The method looks into the cache for the database
     * schema information.
     *
     * @param databaseClass The database class defining the schema for the database
     * @return The database schema
     */
    static Database.DatabaseInfo getDatabaseInfo(Class<?> databaseClass) {

        Database.DatabaseInfo databaseInfo;
        // Locked so that concurrent helpers build one DatabaseInfo per class; the reflection runs
        // inside the lock.
        synchronized (classCache) {
            databaseInfo = (Database.DatabaseInfo) classCache.get(databaseClass);
            if (databaseInfo == null) {
                databaseInfo = new Database.DatabaseInfo(databaseClass);
                classCache.put(databaseClass, databaseInfo);
            }
        }
        return databaseInfo;

    }

    /**
     * Constructs a template instance using reflection
     *
     * @param templateClass The type template implementation of TypeTemplate
     * @return the instance of the template if the template is successfully
     * created and null otherwise
     */
    @SuppressWarnings({"unused", "unchecked", "null"})
    static TypeTemplate createTemplate(Class templateClass) {

        // Keeps one instance per template class. A failure returns null without caching, so the
        // next call retries. The class needs an accessible no-arg constructor, and a class that
        // does not implement TypeTemplate throws an uncaught ClassCastException.
        synchronized (templateCache) {
            TypeTemplate template = (TypeTemplate) templateCache.get(templateClass);
            if (template == null) {
                try {
                    Object o = templateClass.newInstance();
                    template = (TypeTemplate) o;
                    templateCache.put(templateClass, template);

                } catch (InstantiationException e) {
                    Logger.error(LOG_TAG, "Failed to create type template " + templateClass, e);

                } catch (IllegalAccessException e) {
                    Logger.error(LOG_TAG, "Failed to create type template " + templateClass, e);
                }
            }
            return template;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUpgrade(SupportDatabase db, int oldVersion, int newVersion) {
        // Upgrade reruns the IF NOT EXISTS statements. New tables and indexes appear, existing
        // tables keep their old columns, and no data is dropped here.
        onCreate(db);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(SupportDatabase db) {

        // create tables in the database
        List<Database.TableInfo> tables = databaseInfo.getTables();
        // Tables are created in the map's order, not the order given in tables().
        for (Database.TableInfo tableInfo : tables) {
            createTable(db, tableInfo);
        }
    }

    void createTable(SupportDatabase db, Database.TableInfo tableInfo) {

        // create the table for the given table information
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ");
        // Names are double-quoted, so names with dots or hyphens are valid. Example: table Msg
        // with int id (primary key) and String text gives CREATE TABLE IF NOT EXISTS "Msg" ("id"
        // INTEGER PRIMARY KEY, "text" TEXT);
        sql.append("\"").append(tableInfo.getTableName()).append("\"");
        sql.append(" (");
        List<Database.ColumnInfo> columns = tableInfo.getColumns();
        for (int c = 0; c < columns.size(); c++) {
            Database.ColumnInfo column = columns.get(c);
            sql.append("\"").append(column.getColumnName()).append("\"").append(" ").append(column.getSqlType());

            if (column.isPrimaryKey()) {
                sql.append(" PRIMARY KEY");
            }
            if (column.isNotNull()) {
                sql.append(" NOT NULL");
            }
            // The separator goes only between columns, never after the last one.
            if (c < columns.size() - 1) {
                sql.append(", ");
            }
        }
        sql.append(");");
        Logger.debug(LOG_TAG, "SQL: create table " + tableInfo.getTableName() + ": " + sql);
        db.execSQL(sql.toString());

        // build indexes for the table
        for (Database.ColumnInfo column : columns) {
            String index = column.getIndex();
            // Any value but "none" makes an index; only ASC and DESC add an order. Column text of
            // table Msg gives index "Msg-text-idx", one per table and column.
            if (!"none".equals(index)) {
                StringBuilder indexSql = new StringBuilder();
                indexSql.append("CREATE INDEX IF NOT EXISTS ");
                indexSql.append("\"");
                indexSql.append(tableInfo.getTableName());
                indexSql.append("-");
                indexSql.append(column.getColumnName());
                indexSql.append("-idx");
                indexSql.append("\"");
                indexSql.append(" ON ");
                indexSql.append("\"");
                indexSql.append(tableInfo.getTableName());
                indexSql.append("\"");
                indexSql.append(" (");
                indexSql.append("\"");
                indexSql.append(column.getColumnName());
                indexSql.append("\"");

                // add the index order
                if ("ASC".equals(index) || "DESC".equals(index)) {
                    indexSql.append(" ").append(index);
                }
                indexSql.append(");");
                Logger.debug(LOG_TAG, "SQL: create index for " + tableInfo.getTableName() + "." + column.getColumnName() + ": " + indexSql);
                db.execSQL(indexSql.toString());

            }
        }
    }

    /**
     * Create an access object for the given class. Table access is through
     * a ClassAccess object. ClassAccess objects will typically specialise
     * DatabaseHelper.ClassAccess to map strongly typed interfaces to columns in a table.
     *
     * @param classAccessClass The class to access. The class should implement ClassAccess and
     *                         its free parameter should be a Table annotated class.
     * @return A ClassAccess instance to provide access to the specified class
     */
    @SuppressWarnings("unchecked")
    public ClassAccess getAccess(Class<?> classAccessClass) {

        // The lock is per helper instance. A null databaseInfo means the constructor found no
        // factory.
        synchronized (accessCache) {
            if (databaseInfo == null) {
                Logger.error(LOG_TAG, "template is null");
                return null;
            }

            ClassAccess access = (ClassAccess) accessCache.get(classAccessClass);
            if (access == null) {
                try {
                    // create the instance and cache
                    Class<?> classAccess = classAccessClass;
                    // The subclass needs a public constructor taking (app.db.DatabaseHelper,
                    // TableInfo); this helper is passed as the first argument.
                    Constructor<?> constructor = classAccess.getConstructor(app.db.DatabaseHelper.class, Database.TableInfo.class);

                    // The direct superclass must be parameterized, and its first type argument
                    // must be a model listed in tables(). A raw superclass throws an uncaught
                    // ClassCastException.
                    Class<?> modelClass = (Class<?>) ((ParameterizedType) classAccess.getGenericSuperclass())
                        .getActualTypeArguments()[0];
                    Logger.debug(LOG_TAG, "Template class is: " + modelClass);

                    // Null when the model is not listed in tables(); the access object then gets a
                    // null TableInfo.
                    Database.TableInfo tableInfo = databaseInfo.getTable(modelClass);
                    access = (ClassAccess) constructor.newInstance(this, tableInfo);
                    // Only successful creations are cached. After a failure this returns null, and
                    // the next call tries again.
                    accessCache.put(classAccessClass, access);

                } catch (InstantiationException e) {
                    Logger.error(LOG_TAG, "Failed to create class access " + classAccessClass.getName(), e);

                } catch (IllegalAccessException e) {
                    Logger.error(LOG_TAG, "Failed to create class access " + classAccessClass.getName(), e);

                } catch (NoSuchMethodException e) {
                    Logger.error(LOG_TAG, "Failed to create class access " + classAccessClass.getName(), e);

                } catch (InvocationTargetException e) {
                    Logger.error(LOG_TAG, "Failed to create class access " + classAccessClass.getName(), e);
                }
            }
            return access;
        }
    }


    /**
     * Delete the database
     */
    public void deleteDatabase() {
        // Needs the adapter, which is null when the constructor found no factory.
        SupportDatabase db = adapter.getWritableDatabase();
        db.delete();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SupportDatabase getWritableDatabase() {
        return adapter.getWritableDatabase();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SupportDatabase getReadableDatabase() {
        return adapter.getReadableDatabase();
    }

    /**
     * Get the query source of the database adapter.
     */
    @Override
    public QueryExecutor getDatabaseSource() {
        return adapter.getDatabaseSource();
    }

    /**
     * A template for a column data type. See {@link Database.Column#typeTemplate()}.
     */
    public interface TypeTemplate {

        /**
         * The default template; columns using it get no template instance.
         */
        abstract class DefaultTypeTemplate implements TypeTemplate {
        }
    }

    /**
     * This class is the base class for all database class access types. See
     * {@link DatabaseHelper#getAccess(Class)}.
     */
    public static abstract class ClassAccess<T> {

        protected final app.db.DatabaseHelper helper;
        protected final Database.TableInfo tableInfo;

        public ClassAccess(app.db.DatabaseHelper helper, Database.TableInfo tableInfo) {
            this.helper = helper;
            this.tableInfo = tableInfo;
        }

        private String table() {
            return "\"" + tableInfo.getTableName() + "\"";
        }

        /**
         * Stores the row's columns; a row with the same primary key is replaced.
         *
         * @return the row id, -1 on error
         */
        public long insert(T row) throws IllegalAccessException {
            ContentValues values = new ContentValues();
            for (Database.ColumnInfo column : tableInfo.getColumns()) {
                Object value = column.getField().get(row);
                if (value instanceof Boolean) {
                    values.put(column.getColumnName(), (Boolean) value);
                } else if (value instanceof Float || value instanceof Double) {
                    values.put(column.getColumnName(), ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(column.getColumnName(), ((Number) value).longValue());
                } else if (value != null) {
                    values.put(column.getColumnName(), value.toString());
                }
            }
            return helper.getDatabaseSource().insert(table(), values);
        }

        /**
         * Reads the rows matching the selection (e.g. "key = ?" with its argument), all rows for a
         * null selection. The row class needs a no-argument constructor.
         */
        @SuppressWarnings("unchecked")
        public List<T> query(String selection, String... selectionArgs) throws ReflectiveOperationException {
            List<Database.ColumnInfo> columns = tableInfo.getColumns();
            String[] names = new String[columns.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = columns.get(i).getColumnName();
            }
            Constructor<?> constructor = tableInfo.modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            List<T> rows = new ArrayList<T>();
            Cursor cursor = helper.getDatabaseSource().query(table(), names, selection, selectionArgs, null);
            try {
                while (cursor.moveToNext()) {
                    T row = (T) constructor.newInstance();
                    for (int i = 0; i < names.length; i++) {
                        Field field = columns.get(i).getField();
                        Class<?> type = field.getType();
                        if (cursor.isNull(i)) {
                            continue;
                        } else if (type == boolean.class || type == Boolean.class) {
                            field.set(row, cursor.getLong(i) != 0);
                        } else if (type == byte.class || type == Byte.class) {
                            field.set(row, (byte) cursor.getInt(i));
                        } else if (type == short.class || type == Short.class) {
                            field.set(row, cursor.getShort(i));
                        } else if (type == int.class || type == Integer.class) {
                            field.set(row, cursor.getInt(i));
                        } else if (type == long.class || type == Long.class) {
                            field.set(row, cursor.getLong(i));
                        } else if (type == float.class || type == Float.class) {
                            field.set(row, cursor.getFloat(i));
                        } else if (type == double.class || type == Double.class) {
                            field.set(row, cursor.getDouble(i));
                        } else if (type == String.class) {
                            field.set(row, cursor.getString(i));
                        }
                    }
                    rows.add(row);
                }
            } finally {
                cursor.close();
            }
            return rows;
        }

        /**
         * @return the number of rows deleted
         */
        public int delete(String selection, String... selectionArgs) {
            return helper.getDatabaseSource().delete(table(), selection, selectionArgs);
        }
    }
}
