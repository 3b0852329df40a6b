/*
 * Builds an in-memory cursor with eleven voicemail-style columns and fills it with random test
 * data. generateRows adds rows from the helper generators, and each row's values must line up with
 * the column order given in the constructor.
 */
package com.bt.voiceapps.core.db;

import android.database.MatrixCursor;

import java.util.Date;

/**
 * Mock voicemail cursor filled with generated rows.
 */
public class MockDBCursor extends MatrixCursor {

    public MockDBCursor() {
        super( new String[]{
                "ribbitid",
                "fulltext",
                "file",
                "callerid",
                "new",
                "urgent",
                "phone",
                "duration",
                "folder",
                "date",
                "retrieved"
        } );
    }

    /**
     * Row i gets id "i", a timestamped message, a random caller id and phone, and new and urgent
     * set to 1. Duration and retrieved are 0, file and folder are empty, and date is the current
     * time in ms.
     */
    public void generateRows( int numRows ) {
        for (int i = 0; i < numRows; i++) {
            String s = generateFirstName() + " " + generateLastName();
            String callerid = generatePhoneNumber();
            String phone    = generatePhoneNumber();
            addRow( new Object[]{
                    "" + i,
                    generateMessage(),
                    "",
                    callerid,
                    1,
                    1,
                    phone,
                    0,
                    "",
                    new Date().getTime(),
                    0
            } );
        }

    }

    String generateFirstName() {
        String[] names = {"Mark", "Paul", "Luke", "Matthew", "Peter", "James"};
        // A random double times 100, truncated, gives 0 to 99, and the modulo maps that onto the
        // array. Example: 0.47 gives 47, and 47 % 6 = 5 selects "James".
        int index = (int) (Math.random() * 100) % names.length;
        return names[index];
    }

    String generateLastName() {
        String lastname = "";
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        // The result is 0 to 9 plus 2, so names run from 2 to 11 letters.
        int size = ((int) (Math.random() * 100) % 10) + 2;

        for (int i = 0; i < size; i++) {
            int letter = (int) (Math.random() * 100) % letters.length();
            lastname += letters.charAt( letter );
        }

        return lastname;
    }

    String generateMessage() {
        return "The time is now " + new Date().getTime();
    }

    String generatePhoneNumber() {
        String phone = "";
        for (int i = 0; i < 9; i++) {
            // Builds nine digits, each 0 to 9, so the number can start with 0.
            int digit = (int) (Math.random() * 100) % 10;
            phone += digit;
        }

        return phone;

    }

}
