/*
 * Stores Bluetooth device addresses in a one-column SQLite table and rebuilds BluetoothDevice
 * objects from them through the default adapter. insert and delete work on the address alone, so
 * two devices with the same address are the same row. The database opens on the first get or
 * insert, and cleanup closes it.
 */
package com.example.c6h6.rl78racer.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved Bluetooth devices, kept by address in SQLite.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "bluetooth_devices.db";
    private static final String TABLE = "devices";
    private static final String COLUMN_ADDRESS = "address";

    public DBHelper(Context context) {
        // Schema version 1 is passed, so onCreate runs only when the database file does not exist
        // yet.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no key or unique constraint, so each insert adds a row even if that
        // address is already stored.
        db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ADDRESS + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<BluetoothDevice> getAll() {
        List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{COLUMN_ADDRESS}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            // getRemoteDevice builds a device object from the stored address without any
            // discovery.
            devices.add(btAdapter.getRemoteDevice(cursor.getString(0)));
        }
        cursor.close();
        return devices;
    }

    public void insert(BluetoothDevice device) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ADDRESS, device.getAddress());
        getWritableDatabase().insert(TABLE, null, values);
    }

    public void delete(BluetoothDevice device) {
        // Every row holding this address is removed, so duplicates all go at once.
        getWritableDatabase().delete(TABLE, COLUMN_ADDRESS + " = ?", new String[]{device.getAddress()});
    }

    public void cleanup() {
        close();
    }
}
