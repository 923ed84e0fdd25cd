package org.torvevan.eBSR.sql;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Process-wide database helper. Every adapter goes through the single instance, and getDb() hands
 * out the one SQLiteDatabase handle stored here, reopening it when needed.
 */
public class SQLManager extends SQLiteOpenHelper {
    public static final String TAG = "SQLManager";
    public static final String DATABASE_NAME = "inventore.db";
    public static final int DATABASE_VERSION = 4;
    private static SQLManager instance;
    private Context context;
    private SQLiteDatabase db;

    /**
     * Returns the shared database helper, creating it on first use.
     *
     * @param context : the mother context needed to access the storage.
     * @return the SQLManager instance
     */
    public static SQLManager getInstance(Context context) {
        // Only the first caller's context is kept. Later calls ignore their argument, so
        // setContext() is the only way to replace it.
        if (instance == null) {
            instance = new SQLManager(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        return instance;
    }

    /**
     * Privatized constructor. See the getInstance() method for more details.
     */
    private SQLManager(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int dbVersion) {
        super(context, dbName, factory, dbVersion);
        this.context = context;
        // Opening a writable database here makes SQLiteOpenHelper run onCreate/onUpgrade at
        // construction, so the schema is ready before any adapter queries it. The handle is closed
        // straight after, and getDb() reopens it later.
        this.db = this.getWritableDatabase();
        db.close();
    }

    /**
     * Explicit closing of the database. For when caution is needed.
     */
    @Override
    public void close() {
        if (db != null) {
            db.close();
        }
    }

    /**
     * Returns the current database.
     *
     * @return the current SQLite database
     */
    public SQLiteDatabase getDb() {
        // Any adapter's close() closes this shared handle, so it is reopened here rather than
        // returned closed.
        if (db == null || !db.isOpen()) {
            db = getWritableDatabase();
        }
        return db;
    }

    /**
     * Sets the current database.
     *
     * @param db the db to select as the base database
     */
    public void setDb(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Event triggered upon creation of the Database for the first time.
     * Here we read the initial SQL scripts so to create the database with all the needed tables.
     *
     * @param sqlDatabase the base database on which to perform the read and execute operations
     */
    @Override
    public void onCreate(SQLiteDatabase sqlDatabase) {

        Log.e(TAG, "Creating tables");

        readAndExecuteSQLScript(sqlDatabase, context, "initial.sql");

        // initial.sql must therefore describe the version 1 schema. With DATABASE_VERSION 4 this
        // runs v1_to_v2, v2_to_v3 and v3_to_v4 after it.
        onUpgrade(sqlDatabase, 1, DATABASE_VERSION);

    }

    /**
     * Event triggered when the current database needs to be updated.
     * Here we read the script corresponding to the old and new version of the database and we
     * execute them so to update the database to match the new version.
     *
     * @param sqlDatabase: the database on which to perform the read and execute operations
     * @param oldVersion:  the version number of the old database
     * @param newVersion:  the version number to upgrade to
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqlDatabase, int oldVersion, int newVersion) {
        Log.e(TAG, "Updating tables from " + oldVersion + " to " + newVersion);

        // Each pass applies exactly one step, so every version gap needs its own vN_to_vN+1
        // script.
        while (oldVersion < newVersion) {
            String scriptName;

            try {
                // Arguments are evaluated left to right, so the first %d gets the old value and
                // the second the incremented one. From 2 this gives "v2_to_v3.sql" and leaves
                // oldVersion at 3. The fixed locale keeps the file name independent of the device
                // locale.
                scriptName = String.format(Locale.FRANCE, "v%d_to_v%d.sql", oldVersion, ++oldVersion);
                Log.e(TAG, "Looking for migration file: " + scriptName);
                readAndExecuteSQLScript(sqlDatabase, context, scriptName);
            } catch (Exception exception) {
                Log.e(TAG, "Exception running upgrade script: ", exception);
                throw new RuntimeException("Exception running upgrade script", exception);
            }
        }
    }

    /**
     * This method prepares and executes the clean read script contained in this project.
     * The script clear all the tables, removing all the data, then the tables are created again.
     */
    public void cleanDb() {
        if (!db.isOpen()) {
            db = getWritableDatabase();
        }
        // clear.sql must remove the tables, because onCreate then rebuilds them and replays every
        // migration on this same handle.
        readAndExecuteSQLScript(db, context, "clear.sql");
        onCreate(db);

        // The handle is left closed; the next getDb() call reopens it.
        if (db.isOpen()) {
            db.close();
        }
    }

    /**
     * The method to read the .sql script and execute each line as a SQL command, as defined in the specific documentation.
     *
     * @param database:   the database to manipulate.
     * @param context:    the context used to access the assets.
     * @param scriptName: the path to the .sql script.
     */
    private void readAndExecuteSQLScript(SQLiteDatabase database, Context context, String scriptName) {
        // An empty name runs nothing and is not reported to the caller.
        if (TextUtils.isEmpty(scriptName)) {
            Log.e(TAG, "SQL script file name is empty");
            return;
        }

        Log.e(TAG, "Script found. Executing...");
        BufferedReader reader = null;
        try {
            AssetManager assetManager = context.getAssets();
            // A missing asset throws IOException here. It is logged and passed on to the caller
            // as an unchecked exception.
            InputStream is = assetManager.open(scriptName);
            InputStreamReader isr = new InputStreamReader(is);
            reader = new BufferedReader(isr);
            executeSQLScript(database, reader);
        } catch (IOException e) {
            Log.e(TAG, "IOException:", e);
            throw new RuntimeException("Cannot read SQL script " + scriptName, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException:", e);
                }
            }
        }
    }

    /**
     * This method executes each statement of the .sql file as a command.
     * A statement ends with a line ending in ";".
     *
     * @param db     : the database to manipulate.
     * @param reader : the reader of file to execute.
     * @throws IOException: thrown when the script cannot be read.
     */
    private void executeSQLScript(SQLiteDatabase db, BufferedReader reader) throws IOException {
        String line;
        StringBuilder statement = new StringBuilder();
        // A statement ends only at a line whose last character is ';'. Trailing whitespace after
        // ';' keeps the statement open, and text after the last ';' is never executed. The kept
        // newlines let "--" comments end at the line break.
        while ((line = reader.readLine()) != null) {

            statement.append(line);
            statement.append("\n");
            if (line.endsWith(";")) {
                db.execSQL(statement.toString());
                statement = new StringBuilder();
            }
        }
    }

    /**
     * Downgrades are ignored.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /* **************************************************************************************
     * Useful methods
     */

    /**
     * @return : the context this database is in.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Method used to change the current context, if need be.
     *
     * @param context : the new context in which the database is.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * @param cursor:     the cursor used to retrieve a data set, upon which we want the id.
     * @param columnName: the name of the column to retrieve the id from.
     * @return: the found id, closing the given cursor.
     */
    public static long extractId(Cursor cursor, String columnName) {
        // Returns 0 for a null or empty cursor. Otherwise it reads the current row, so the caller
        // must have positioned the cursor first. The cursor is always closed.
        long id = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                id = cursor.getLong(cursor.getColumnIndex(columnName));
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return id;
    }

}
