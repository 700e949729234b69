/*
 * Holds the process-wide database helper and the factory that builds it. getDatabaseImpl loads the
 * factory class named in configuration by reflection and falls back to the SQLite factory when
 * that class reports it is unsupported. getDatabase uses the factory once to build the helper,
 * whose create and upgrade callbacks set up each group of tables. isDatabaseAvailable probes both
 * the helper and the content provider, and clearDatabase removes a database file by path.
 */
package co.ralbevio.mobile.push.sdk.db;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;

import app.attributes.AttributesTableHelper;
import storage.DatabaseConfig;
import app.db.DatabaseFactory;
import app.db.DatabaseHelper;
import app.db.SupportDatabase;
import encryption.DatabaseEncryption;
import app.events.EventsDatabaseHelper;
import locations.LocationsTableCreator;
import app.net.Logger;
import app.database.sqlite.SqliteDatabaseFactory;
import tables.TableCreator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public abstract class DbAdapter {

	/**
	 * Both fields are filled lazily by the synchronized getters and then reused for the life of
	 * the process.
	 */
	private static DatabaseFactory databaseImpl;
	private static DatabaseHelper database;

	public static void clearDatabase(String path) {
		File file = new File(path);
		Logger.debug("DbAdapter", "Database clear: " + file.getAbsolutePath(), "DB");
		if (file.exists()) {
			try {
				// Opening a FileWriter truncates the file, so its contents are emptied before the
				// delete. A failure here is logged and the delete still runs.
				PrintWriter writer = new PrintWriter(new FileWriter(file));
				writer.close();
			} catch (IOException e) {
				Logger.logException("DbAdapter", "Clear error", e, "DB");
			}
			file.delete();
		} else {
			Logger.debug("DbAdapter", file.getAbsolutePath() + " is already gone",
					"DB");
		}
	}

	public static synchronized DatabaseFactory getDatabaseImpl(Context context) {
		if (databaseImpl == null) {
			try {
				String className = DatabaseConfig.getDatabaseImplClassName(context);
				// With no configured class name nothing is cached, so later calls try again.
				if (className != null) {

					// Encryption only changes what is logged; the same class is loaded either way.
					if (DatabaseEncryption.isEnabled(context)) {
						Logger.debug("DbAdapter", "Using encrypted database impl: "
								+ className + " , "
								+ DatabaseEncryption.getProvider(context) + ", "
								+ DatabaseEncryption.getKeyGenerator(context), "DB"
						);
					} else {
						Logger.debug("DbAdapter", "Using database impl: " + className, "DB");
					}

					Class aClass = Class.forName(className);
					databaseImpl = (DatabaseFactory) (aClass.newInstance());
					if (!databaseImpl.isSupported(context)) {
						databaseImpl = new SqliteDatabaseFactory();
					}
				}
			} catch (Exception e) {
				Logger.errorWithException("DbAdapter", "Failed to create database impl", e, "DB");
			}
		}
		return databaseImpl;
	}

	/**
	 * Also synchronized on the class, so the nested getDatabaseImpl call reenters the same lock
	 * and the helper is built at most once.
	 */
	public static synchronized DatabaseHelper getDatabase(Context context) {
		if (database == null) {
			DatabaseFactory dbImpl = getDatabaseImpl(context);
			if (dbImpl != null) {
				// The database is "mce3x" at schema version 3. Raising the version sends existing
				// installs through onUpgrade.
				database = dbImpl.createHelper(context, "mce3x", 3, new DatabaseHelper.ProviderCallback() {
							@Override
							public void onUpgrade(SupportDatabase database, int oldVersion, int newVersion) {
								Logger.warning("DbAdapter", "Upgrading database from version " + oldVersion +
										" to " + newVersion + ", which will destroy all old data", "DB");
								new EventsDatabaseHelper().onUpgrade(database, oldVersion, newVersion);
								new TableCreator().upgrade(database, oldVersion, newVersion);
								new AttributesTableHelper().onUpgrade(database, oldVersion, newVersion);
								// Calling onCreate after the upgrade steps builds the full schema
								// again, including the locations table, which has no upgrade step
								// here.
								onCreate(database);
							}

							@Override
							public void onCreate(SupportDatabase database) {
								Logger.debug("DbAdapter", "Creating database", "DB");
								new EventsDatabaseHelper().onCreate(database);
								new TableCreator().create(database);
								new AttributesTableHelper().onCreate(database);
								new LocationsTableCreator().create(database);
							}
						}

				);
			}
		}
		return database;
	}

	public static boolean isDatabaseAvailable(Context context) {
		try {
			DatabaseHelper db = getDatabase(context);
			if (db == null) {
				return false;
			}
			// The provider client is acquired only to prove that the provider resolves, and it is
			// released at once. Any exception on the way counts as unavailable.
			Uri uri = new Provider.ProviderUri(context).getUri();
			ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(uri);
			if (client != null) {
				client.release();
				return true;
			}
			return false;
		} catch (Exception e) {
			Logger.errorWithException("DbAdapter", "DB not available", e, "DB");
			return false;
		}
	}

}
