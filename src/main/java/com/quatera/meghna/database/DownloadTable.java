/*
 * Holds the schema for videoDownloadInfo, which DatabaseHelper.onCreate executes; DownloadDao
 * writes only downloadId and status, and without IF NOT EXISTS the statement must run only once.
 */
package com.quatera.meghna.database;

public class DownloadTable {
    public static String CREATE_TABLE_SQL = "CREATE TABLE videoDownloadInfo" +
            "(id INTEGER PRIMARY KEY" +
            ",downloadId INTEGER" +
            ",status INTEGER" +
            ",timestamp TEXT" +
            ", description TEXT" +
            ", localfilename TEXT" +
            ", localdownloadUri TEXT" +
            ", localfinalUri TEXT" +
            ", mediaproviderui TEXT" +
            ", mediatype TEXT" +
            ", reason TEXT" +
            ", sizeInBytes TEXT" +
            ", uri TEXT)";
}
