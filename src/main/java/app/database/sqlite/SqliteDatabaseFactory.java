package app.database.sqlite;

public class SqliteDatabaseFactory {
}
