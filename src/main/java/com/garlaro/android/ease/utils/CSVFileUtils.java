package com.garlaro.android.ease.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.evtevex.beta.R;

import de.idyl.winzipaes.AesZipFileEncrypter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * File helpers of the CSV analytics log: one CSV file per month (named with
 * csv_log_file_name_date_format) in the csv_log_logs_folder folder, AES zips of them in the
 * csv_log_logs_zips_folder folder, shared through the app's FileProvider.
 */
public class CSVFileUtils {

    private static final String TAG = "CSVFileUtils";
    private static final String CSV_EXTENSION = ".csv";
    private static final String FILE_PROVIDER_AUTHORITY = "com.evtevex.beta.fileprovider";

    /**
     * Returns the folder folderName under parent, creating it when it does not exist.
     */
    public static File checkDirectoryExists(File parent, String folderName) {
        File dir = new File(parent, folderName);
        if (!dir.isDirectory() && !dir.mkdirs())
            Log.e(TAG, "cannot create folder " + dir);
        return dir;
    }

    /**
     * Deletes the log files of months older than the cutoff of LogAnalyticsResolver (the first day
     * of the month two months back) and the zips made before that cutoff.
     */
    public static void clearOldFiles(Context context) {
        File logsDir = checkDirectoryExists(context.getFilesDir(), context.getString(R.string.csv_log_logs_folder));
        File[] logs = logsDir.listFiles();
        if (logs != null)
            filterFiles(context, Arrays.asList(logs));
        File[] zips = checkDirectoryExists(context.getFilesDir(), context.getString(R.string.csv_log_logs_zips_folder)).listFiles();
        if (zips != null) {
            long cutoff = getCutoffTime();
            for (File zip : zips) {
                if (zip.isFile() && zip.lastModified() < cutoff && !zip.delete())
                    Log.e(TAG, "cannot delete " + zip);
            }
        }
    }

    /**
     * Returns the CSV file of the month of logTime, creating it (and its folder) when missing.
     */
    public static File checkFileIsPresent(Context context, long logTime) {
        File logsDir = checkDirectoryExists(context.getFilesDir(), context.getString(R.string.csv_log_logs_folder));
        String period = new SimpleDateFormat(context.getString(R.string.csv_log_file_name_date_format), Locale.US).format(new Date(logTime));
        File file = new File(logsDir, period + CSV_EXTENSION);
        try {
            if (!file.exists())
                file.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "cannot create " + file, e);
        }
        return file;
    }

    /**
     * Appends one row to file, values joined by separator. A value holding the separator, a quote
     * or a line break is put in quotes with its quotes doubled (RFC 4180).
     */
    public static void writeLogToFile(char separator, File file, String[] row) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < row.length; i++) {
            if (i > 0)
                line.append(separator);
            String value = row[i] == null ? "" : row[i];
            if (value.indexOf(separator) >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)
                value = '"' + value.replace("\"", "\"\"") + '"';
            line.append(value);
        }
        line.append("\r\n");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            writer.write(line.toString());
        } catch (IOException e) {
            Log.e(TAG, "cannot write to " + file, e);
        }
    }

    /**
     * Filters the logs about to be zipped: the list itself is fixed, so the log files of months
     * older than the cutoff are deleted from disk (addLogsFilesToZipFile skips files that are
     * gone). Files whose names are not a month's log file are left alone.
     */
    public static void filterFiles(Context context, List<File> files) {
        SimpleDateFormat format = new SimpleDateFormat(context.getString(R.string.csv_log_file_name_date_format), Locale.US);
        format.setLenient(false);
        Calendar cutoff = Calendar.getInstance();
        cutoff.setTimeInMillis(getCutoffTime());
        // the month file that holds the cutoff still has rows to keep
        cutoff.set(Calendar.HOUR_OF_DAY, 0);
        cutoff.set(Calendar.MINUTE, 0);
        cutoff.set(Calendar.SECOND, 0);
        cutoff.set(Calendar.MILLISECOND, 0);
        for (File file : files) {
            String name = file.getName();
            if (!file.isFile() || !name.endsWith(CSV_EXTENSION))
                continue;
            try {
                Date period = format.parse(name.substring(0, name.length() - CSV_EXTENSION.length()));
                if (period.getTime() < cutoff.getTimeInMillis() && !file.delete())
                    Log.e(TAG, "cannot delete " + file);
            } catch (ParseException e) {
                // not a log file of this class, kept
            }
        }
    }

    /**
     * Adds each existing CSV file of files to the zip, AES-encrypted with password, under its own
     * name.
     */
    public static void addLogsFilesToZipFile(List<File> files, String password, AesZipFileEncrypter encrypter) throws IOException {
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(CSV_EXTENSION))
                encrypter.add(file, file.getName(), password);
        }
    }

    /**
     * Puts a content Uri of zipFile (from the app's FileProvider) into intent as EXTRA_STREAM with
     * read permission and starts a chooser for it.
     */
    public static void shareFileByEmail(Context context, Intent intent, File zipFile) {
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, zipFile));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, null);
        if (!(context instanceof Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * The cutoff of LogAnalyticsResolver: the first day of the month two months back, at the
     * current time of day.
     */
    private static long getCutoffTime() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DATE, 1);
        cal.add(Calendar.MONTH, -2);
        return cal.getTimeInMillis();
    }
}
