/*
 * Maps plain objects onto SQLite by reflection. Each entity class gets a table named after its
 * simple name, and every non-static, non-synthetic field becomes a TEXT column; rows are written
 * and read back field by field. getInstance makes a single instance per process. onCreate builds
 * the AppSideActionData table, and onUpgrade drops and rebuilds it, losing its rows. add,
 * deleteAll and getAll all derive table and column names through fields, so an entity's field
 * names must match the table already on disk.
 */
package com.dormeza.appside.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dormeza.appside.entities.AppSideActionData;
import com.github.telriro.leftdb.R;
import com.github.telriro.leftdb.annotation.ColumnPrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * One table per entity class, named after it, with a TEXT column per instance field; the field
 * marked {@link ColumnPrimaryKey} is the PRIMARY KEY, so adding a row with a known key replaces it.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final int VERSION = 1;
    private static DbHelper instance;

    private DbHelper(Context context) {
        // The database file is named after the app_name string resource. Raising VERSION triggers
        // onUpgrade, which wipes the cached table.
        super(context, context.getString(R.string.app_name), null, VERSION);
    }

    /**
     * synchronized, so two threads calling at the same moment cannot build two helpers. Keeping
     * the application context means no activity is held for the life of the process.
     */
    public static synchronized DbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db, AppSideActionData.class);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping first lets the CREATE TABLE IF NOT EXISTS in onCreate rebuild the table with
        // the current fields; every cached row is lost.
        db.execSQL("DROP TABLE IF EXISTS " + AppSideActionData.class.getSimpleName());
        onCreate(db);
    }

    private static void createTable(SQLiteDatabase db, Class<?> type) {
        // Example: a class named Item with fields id (marked ColumnPrimaryKey) and data yields
        // CREATE TABLE IF NOT EXISTS Item (id TEXT PRIMARY KEY, data TEXT), with columns in the
        // order getDeclaredFields returns them.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + type.getSimpleName() + " (");
        List<Field> fields = fields(type);
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            sql.append(i > 0 ? ", " : "").append(field.getName()).append(" TEXT");
            if (field.isAnnotationPresent(ColumnPrimaryKey.class)) {
                sql.append(" PRIMARY KEY");
            }
        }
        db.execSQL(sql.append(")").toString());
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            // Static and synthetic fields are skipped so they never become columns; setAccessible
            // lets private fields be read and written.
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    public <T> void add(List<T> items) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction covers the whole list. If any field read fails, endTransaction runs
        // without setTransactionSuccessful and rolls back every insert from this call.
        db.beginTransaction();
        try {
            for (T item : items) {
                ContentValues values = new ContentValues();
                // Fields and the table name both come from each item's runtime class, so a
                // subclass instance goes to the subclass's own table.
                for (Field field : fields(item.getClass())) {
                    Object value = field.get(item);
                    // Every value is stored as its toString() text, and null stays SQL NULL. Under
                    // CONFLICT_REPLACE, a row whose primary key already exists is deleted and
                    // written anew.
                    values.put(field.getName(), value == null ? null : value.toString());
                }
                db.insertWithOnConflict(item.getClass().getSimpleName(), null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            db.endTransaction();
        }
    }

    public <T> void deleteAll(Class<T> type) {
        // A null where clause removes every row but keeps the table.
        getWritableDatabase().delete(type.getSimpleName(), null, null);
    }

    public <T> List<T> getAll(Class<T> type) {
        List<T> items = new ArrayList<>();
        List<Field> fields = fields(type);
        // All columns are selected with no ORDER BY, so rows come back in whatever order SQLite
        // returns.
        try (Cursor cursor = getReadableDatabase().query(type.getSimpleName(), null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // Each entity needs a no-argument constructor; a missing or failing one is
                // rethrown as IllegalStateException.
                T item = type.getDeclaredConstructor().newInstance();
                for (Field field : fields) {
                    // Each column is read as a String and set straight into the field, so every
                    // entity field must accept a String. A field with no matching column makes
                    // getColumnIndexOrThrow throw.
                    field.set(item, cursor.getString(cursor.getColumnIndexOrThrow(field.getName())));
                }
                items.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return items;
    }
}
