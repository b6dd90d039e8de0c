/*
 * Holds the database name as one shared constant.
 */
package net.ia.iawriter.x.database;

public class DatabaseConfig {
    public static final String DATABASE_NAME = "backup-file-database";
}
