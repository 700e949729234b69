package app.database;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This annotation is used by an {@link DatabaseHelper} implementation to identify the
 * structure of the underlying database. The annotation must be used on {@link DatabaseHelper} implementations.
 * <p>
 * The annotation specifies a list of {@link Table} classes for the database. The list should contain
 * all tables in the database.
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Database {

    /**
     * The name of the database. This is mandatory.
     */
    String name();

    /**
     * A list of table classes in the database
     */
    @SuppressWarnings("rawtypes")
    Class[] tables();

    /**
     * A list of all result row classes in the database
     */
    @SuppressWarnings("rawtypes")
    Class[] resultRows() default {};

    /**
     * The version of the database. The default value is 1.
     */
    int version() default 1;

    /**
     * This class represents a the schema of a database
     */
    class DatabaseInfo {

        private Class<?> databaseClass;
        private String databaseName;
        private int databaseVersion;
        private Map tableMap;
        private Map resultRowMap;

        @SuppressWarnings({"unchecked", "null"})
        public DatabaseInfo(Class<?> databaseClass) {

            // get the database class name and version
            this.databaseClass = databaseClass;
            // The class must carry @Database; otherwise annotation is null and reading name()
            // throws NullPointerException.
            Annotation annotation = databaseClass.getAnnotation(Database.class);
            Database databaseAnnotation = (Database) annotation;
            databaseName = databaseAnnotation.name();
            databaseVersion = databaseAnnotation.version();

            // create maps to hold the tables in the database
            tableMap = new HashMap();
            @SuppressWarnings("rawtypes")
            Class[] tables = databaseAnnotation.tables();
            // Keyed by class, so a class listed twice keeps only its last TableInfo. Each listed
            // class must carry @Table.
            for (Class<?> tableClass : tables) {
                TableInfo tableInfo = new TableInfo(tableClass);
                tableMap.put(tableClass, tableInfo);
            }

            // create maps to hold other result row classes in the database
            resultRowMap = new HashMap();
            @SuppressWarnings("rawtypes")
            Class[] resultRows = databaseAnnotation.resultRows();
            // Result row classes need no @Table, so they get a plain ModelInfo and no table.
            for (Class<?> resultRowClass : resultRows) {
                ModelInfo rowModelInfo = new ModelInfo(resultRowClass);
                resultRowMap.put(resultRowClass, rowModelInfo);
            }
        }

        /**
         * Get the name of the database.
         */
        public String getName() {
            return databaseName;
        }

        /**
         * Get the database's tables
         */
        @SuppressWarnings("unchecked")
        public List<TableInfo> getTables() {
            // Returns a fresh list in HashMap order, not the order given in tables(). Callers may
            // modify it.
            return new ArrayList(tableMap.values());
        }

        /**
         * get the database version
         */
        public int getVersion() {
            return databaseVersion;
        }

        /**
         * Get table information for given class name
         */
        public TableInfo getTable(Class<?> tableClass) {
            // Null when the class is not listed in tables().
            return (TableInfo) tableMap.get(tableClass);
        }
    }

    /**
     * This class represents information about a model used by the
     * underlying database system. Each table or result row found
     * in the database will have an associated Model.
     */
    class ModelInfo {

        protected Class<?> modelClass;
        protected Map columnMap;
        protected String[] columnNames;


        public ModelInfo(Class<?> model) {

            this.modelClass = model;

            // get all of the columns in this table
            columnMap = new HashMap();
            // Only fields declared on this class count. Inherited fields and fields without
            // @Column are ignored.
            Field[] fields = model.getDeclaredFields();
            if (fields != null) {
                for (Field field : fields) {
                    if (field.getAnnotation(Column.class) != null) {
                        ColumnInfo columnInfo = new ColumnInfo(field);
                        // Keyed by column name, so two fields mapping to the same name leave only
                        // the later one.
                        columnMap.put(columnInfo.getColumnName(), columnInfo);
                    }
                }
            }

            // get all of the column names in this table
            columnNames = new String[columnMap.size()];
            int index = 0;
            Collection columns = columnMap.values();
            for (Iterator it = columns.iterator(); it.hasNext(); ) {
                ColumnInfo colm = (ColumnInfo) it.next();
                columnNames[index++] = colm.getColumnName();
            }
        }

        /**
         * Get the columns in this table.
         */
        @SuppressWarnings("unchecked")
        public List<ColumnInfo> getColumns() {
            return new ArrayList(columnMap.values());
        }

        /**
         * Get a specific column in this table.
         */
        public ColumnInfo getColumn(String columnName) {
            // Null for a name with no column.
            return (ColumnInfo) columnMap.get(columnName);
        }
    }

    /**
     * This class represents a table in the database. These objects
     * are contained by a Database object.
     */
    class TableInfo extends ModelInfo {

        private String tableName;
        private String columns[];

        public TableInfo(Class<?> model) {
            super(model);

            // get the name of this table in the database or use the class name
            // if no name annotation is found
            Annotation annotation = modelClass.getAnnotation(Table.class);
            Table table = (Table) annotation;
            tableName = table.name().isEmpty() ? modelClass.getName() : table.name();

            // get the list of columns that are unique identifiers for a row.
            List<String> colList = new LinkedList<String>();
            // columnNames is filled by the super constructor, so this loop must follow
            // super(model).
            for (String columnName : columnNames) {
                ColumnInfo column = getColumn(columnName);
                if (column.isId()) {
                    colList.add(columnName);
                }
            }
            // Holds every id column in column order; it is empty when no column is marked id.
            columns = colList.toArray(new String[colList.size()]);

        }

        /**
         * Get the name of the table
         */
        public String getTableName() {
            return tableName;
        }
    }

    /**
     * This class contains information about a column in a table in the SDK database
     */

    class ColumnInfo {

            enum ColumnType {
                BOOLEAN,
                BYTE,
                SHORT,
                INTEGER,
                LONG,
                FLOAT,
                DOUBLE,
                NUMBER,
                STRING,
                OBJECT,
            }

        private Field field;
        private ColumnType columnType;
        private String columnName;
        private String sqlType;
        private String index;
        private boolean primaryKey;
        private boolean notNull;
        private boolean id;

        public ColumnInfo(Field field) {

            this.field = field;
            // Boxed and primitive types map alike. Number matches only fields declared as Number;
            // any other type, including char, falls to OBJECT.
            Class<?> type = field.getType();

                // get column type
                if (type.equals(Boolean.class) || type.equals(boolean.class)) {
                    columnType = ColumnType.BOOLEAN;
                } else if (type.equals(Byte.class) || type.equals(byte.class)) {
                    columnType = ColumnType.BYTE;
                } else if (type.equals(Short.class) || type.equals(short.class)) {
                    columnType = ColumnType.SHORT;
                } else if (type.equals(Integer.class) || type.equals(int.class)) {
                    columnType = ColumnType.INTEGER;
                } else if (type.equals(Long.class) || type.equals(long.class)) {
                    columnType = ColumnType.LONG;
                } else if (type.equals(Float.class) || type.equals(float.class)) {
                    columnType = ColumnType.FLOAT;
                } else if (type.equals(Double.class) || type.equals(double.class)) {
                    columnType = ColumnType.DOUBLE;
                } else if (type.equals(String.class)) {
                    columnType = ColumnType.STRING;
                } else if (type.equals(Number.class)) {
                    columnType = ColumnType.NUMBER;
                } else {
                    columnType = ColumnType.OBJECT;
                }

            // see if this is a database column
            field.setAccessible(true);
            // Only called for fields carrying @Column, so the annotation is never null here.
            Annotation annotation = field.getAnnotation(Column.class);
            Column column = (Column) annotation;

            // see if a custom column name is specified
            columnName = !column.name().isEmpty() ? column.name() : field.getName();

            // get the index annotation
            index = column.index();

            // get the other annotations
            primaryKey = column.primaryKey();
            notNull = column.notNull();
            id = column.id();

            // create type template
            Class<?> templateClass = column.typeTemplate();
            // The default template is abstract and never instantiated. Other templates are created
            // once and cached in DatabaseHelper, and a failure there is only logged.
            if (!templateClass.equals(DatabaseHelper.TypeTemplate.DefaultTypeTemplate.class)) {
                DatabaseHelper.createTemplate(templateClass);
            }

                // get sql type
                String annotationSqlType = column.type();
                // An explicit type() wins. Otherwise booleans become INTEGER, and NUMBER and
                // OBJECT columns leave sqlType null.
                if (!annotationSqlType.isEmpty()) {
                    sqlType = annotationSqlType;
                } else if (columnType.equals(ColumnType.BOOLEAN) || columnType.equals(ColumnType.BYTE) || columnType.equals(ColumnType.SHORT) ||
                    columnType.equals(ColumnType.INTEGER) || columnType.equals(ColumnType.LONG)) {
                    sqlType = "INTEGER";
                } else if (columnType.equals(ColumnType.FLOAT) || columnType.equals(ColumnType.DOUBLE)) {
                    sqlType = "FLOAT";
                } else if (columnType.equals(ColumnType.STRING)) {
                    sqlType = "TEXT";
                }
        }

        public String getIndex() {
            return index;
        }

        Field getField() {
            return field;
        }

        public String getColumnName() {
            return columnName;
        }

        public String getSqlType() {
            return sqlType;
        }

        public boolean isPrimaryKey() {
            return primaryKey;
        }

        public boolean isNotNull() {
            return notNull;
        }

        /**
         * Indicates whether this column is a unique identifier for a row in the table.
         */
        public boolean isId() {
            // Independent of primaryKey; TableInfo collects every column with id set.
            return id;
        }
    }

    /**
     * This annotation is used by Database to identify table classes
     * within a database.
     * <p>
     * By default table names will be based on the class name. To map
     * a class to a different name use the attribute name() to
     * provide a different table name.
     * </p>
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Table {

        /**
         * The name of the table in the database
         */
        String name() default "";
    }

    /**
     * This annotation is used by Database to identify the fields within
     * a database table.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Column {

        /**
         * The name of the column in the database
         */
        String name() default "";

        /**
         * Declare the column as the primary key for the table
         */
        boolean primaryKey() default false;

        /**
         * Declare the column as being not null
         */
        boolean notNull() default false;

        /**
         * Declare that this column is an id for a row.
         */
        boolean id() default false;

        /**
         * Add an index to the column where: "none" means no index,
         * "ASC" means an ascending index and "DESC" means a
         * descending index.
         */
        String index() default "none";

        /**
         * Provide the right sql type for the column if the default type is not correct.
         * <p>
         * By default all boolean columns map to INTEGER and string columns map to TEXT.
         * </p>
         */
        String type() default "";

        /**
         * The data type template associated with this column. If this value is not specified,
         * the default Type Template will be used.
         */
        @SuppressWarnings({"rawtypes"})
        Class typeTemplate() default DatabaseHelper.TypeTemplate.DefaultTypeTemplate.class;
    }
}
