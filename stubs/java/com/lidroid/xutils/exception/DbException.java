package com.lidroid.xutils.exception;

/** Stand-in for xUtils 2's database failure: DbUtils throws it with the SQLite or reflection cause. */
public class DbException extends Exception {
    public DbException(String message) {
        super(message);
    }

    public DbException(Throwable cause) {
        super(cause);
    }
}
