/*
 * Collects analytics events as CSV rows in a synchronized in-memory list and writes them to log
 * files, throttled to the configured interval. Each log method adds a CsvLog and calls
 * saveToFileOrScheduleNextSave, which either flushes at once or arms a single delayed flush on a
 * one-thread scheduler. init must run before any logging, since the list, scheduler and last-flush
 * time are created only there. zipFolderAndShare flushes what is buffered and packs the log folder
 * into an AES zip archive, using an MD5 of the consumer id or email. It then hands the archive to
 * an email share intent.
 */
package com.garlaro.android.ease.analytics;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.net.ApiRequestExecutor;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.utils.CSVFileUtils;
import com.garlaro.cnl.android.utils.CryptoUtils;
import com.evtevex.beta.R;

import de.idyl.winzipaes.AesZipFileEncrypter;
import de.idyl.winzipaes.impl.AESEncrypterBC;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LogAnalyticsResolver {

    /**
     * Created lazily by the first getInstance call and reused afterwards.
     */
    private static LogAnalyticsResolver INSTANCE;

    private List<CsvLog> mCsvLogs;
    /**
     * Time of the last flush; saveToFileOrScheduleNextSave measures the interval from it.
     */
    private long mLastUpdateTime;
    private ScheduledExecutorService mScheduler;
    /**
     * Latest scheduled flush; startCountDownSaving arms a new one only when this is null or
     * already done.
     */
    private ScheduledFuture<?> mCountDown;

    public static LogAnalyticsResolver getInstance() {
        if (INSTANCE == null) INSTANCE = new LogAnalyticsResolver();
        return INSTANCE;
    }

    /**
     * Sets the shared buffer, last-flush time and scheduler that every log method uses, then makes
     * sure both log folders exist and has CSVFileUtils remove old files.
     */
    public void init(Context context) {
        mCsvLogs = Collections.synchronizedList(new ArrayList<>());
        mLastUpdateTime = System.currentTimeMillis();
        mScheduler = Executors.newScheduledThreadPool(1);
        CSVFileUtils.checkDirectoryExists(context.getFilesDir(), context.getString(R.string.csv_log_logs_folder));
        CSVFileUtils.checkDirectoryExists(context.getFilesDir(), context.getString(R.string.csv_log_logs_zips_folder));
        CSVFileUtils.clearOldFiles(context);
    }

    /**
     * active logging
     */
    public void logBuildScreenEvent(Context context, String screenId) {
        long time = System.currentTimeMillis();
        String realScreenId = screenId;
        // Any screen id containing the aztec content marker is logged under the single aztec
        // screen id.
        if (screenId.contains(context.getString(R.string.aztec_content)))
            realScreenId = context.getString(R.string.aztec_screen_id);
        mCsvLogs.add(new CsvLog(time, context.getString(R.string.csv_log_build_screen_label), context.getString(R.string.csv_log_build_screen_screen_id_param, realScreenId)));
        saveToFileOrScheduleNextSave(context, time);
    }

    public void logRequestExecution(Context context, String requestName, String additionalParams) {
        long time = System.currentTimeMillis();
        mCsvLogs.add(new CsvLog(time, context.getString(R.string.csv_log_request_execution_label, requestName), additionalParams));
        saveToFileOrScheduleNextSave(context, time);
    }

    /**
     * passive logging
     */
    public void logSuccessfulResponse(Context context, int apiRequest) {
        logSuccessfulResponse(context, apiRequest, "");
    }


    public void logSuccessfulResponse(Context context, int apiRequest, String imageId) {
        long time = System.currentTimeMillis();
        // A non-empty image id turns the row into IMAGE_REQUEST with the image label as its
        // parameter; otherwise the name comes from the request code and the empty parameter is
        // dropped by CsvLog.
        String requestName = TextUtils.isEmpty(imageId) ? ApiRequestExecutor.getRequestName(apiRequest) : "IMAGE_REQUEST";
        String params = TextUtils.isEmpty(imageId) ? "" : context.getString(R.string.csv_log_image_response_label, imageId);
        mCsvLogs.add(new CsvLog(time, context.getString(R.string.csv_log_successful_response_label, requestName), params));
        saveToFileOrScheduleNextSave(context, time);
    }

    public void logBasicFailureResponse(Context context, ErrorResponse errorResponse, int apiRequest) {
        // An empty extra parameter means the message is the image label or nothing.
        logBasicFailureResponse(context, errorResponse, apiRequest, "");
    }

    public void logBasicFailureResponse(Context context, ErrorResponse errorResponse, int apiRequest, String imageId) {
        logFailureResponse(context, apiRequest, "", errorResponse, imageId);
    }

    public void logFailureResponse(Context context, int apiRequest, String additionalErrorParam, ErrorResponse errorResponse, String imageId) {
        long time = System.currentTimeMillis();
        String requestName = TextUtils.isEmpty(imageId) ? ApiRequestExecutor.getRequestName(apiRequest) : "IMAGE_REQUEST";
        // Message precedence: image label when an image id is given, then the extra parameter,
        // with null turned into an empty string.
        String errorMsg = (!TextUtils.isEmpty(imageId)) ? context.getString(R.string.csv_log_image_response_label, imageId) : (additionalErrorParam == null) ? "" : additionalErrorParam;
        CsvLog csvLog = new CsvLog(time, context.getString(R.string.csv_log_failure_response_label, requestName), errorMsg);
        // Listed error constants are written as fixed labels; any other value is serialized with
        // the shared JSON mapper, and a serialization failure records its message instead.
        if (errorResponse == ErrorResponse.COMMUNICATION_ERROR)
            csvLog.addParam("errorResponse: COMMUNICATION_ERROR");
        else if (errorResponse == ErrorResponse.COMMUNICATION_TIMEOUT_ERROR)
            csvLog.addParam("errorResponse: COMMUNICATION_TIMEOUT_ERROR");
        else if (errorResponse == ErrorResponse.CONFIRM_PAY_COMMUNICATION_ERROR)
            csvLog.addParam("errorResponse: CONFIRM_PAY_COMMUNICATION_ERROR");
        else if (errorResponse == ErrorResponse.CREDENTIALS_ERROR)
            csvLog.addParam("errorResponse: CREDENTIALS_ERROR");
        else if (errorResponse == ErrorResponse.GEO_LOCATION_ERROR)
            csvLog.addParam("errorResponse: GEO_LOCATION_ERROR");
        else if (errorResponse == ErrorResponse.SERVER_ERROR)
            csvLog.addParam("errorResponse: SERVER_ERROR");
        else if (errorResponse == ErrorResponse.CONFIRM_PAY_FAILURE)
            csvLog.addParam("errorResponse: CONFIRM_PAY_FAILURE");
        else if (errorResponse == ErrorResponse.SYSTEM_ERRROR)
            csvLog.addParam("errorResponse: SYSTEM_ERROR");
        else {
            try {
                csvLog.addParam("errorResponse: " + JsonMapperProvider.getJsonMapper().writeValueAsString(errorResponse));
            } catch (IOException e) {
                csvLog.addParam("errorResponseParsingError: " + e.getMessage());
            }
        }

        mCsvLogs.add(csvLog);
        saveToFileOrScheduleNextSave(context, time);
    }

    private void saveToFileOrScheduleNextSave(Context context, long time) {
        // Example with a 60000 ms interval: last flush at 100000 and event at 130000 gives 30000,
        // under the interval, so a flush is scheduled 30000 ms later; an event at 170000 flushes
        // immediately.
        if (time - mLastUpdateTime >= context.getResources().getInteger(R.integer.csv_saving_time_interval_ms)) {
            writeToFileWrapper(context, time);
        } else {
            startCountDownSaving(context, context.getResources().getInteger(R.integer.csv_saving_time_interval_ms) - (time - mLastUpdateTime));
        }
    }


    private void startCountDownSaving(final Context context, long countDownTime) {
        // An unfinished countdown is left alone, so later events never postpone it; its delay
        // comes from the event that armed it. Both branches schedule the same flush.
        if (mCountDown != null) {
            if (mCountDown.isDone()) {
                mCountDown = mScheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        writeToFileWrapper(context, System.currentTimeMillis());
                    }
                }, countDownTime, TimeUnit.MILLISECONDS);
            }
        } else {
            mCountDown = mScheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    writeToFileWrapper(context, System.currentTimeMillis());
                }
            }, countDownTime, TimeUnit.MILLISECONDS);
        }
    }

    private void writeToFileWrapper(Context context, long time) {
        // logs older than the first day of the month two months back are dropped
        Calendar previousMonthCal = Calendar.getInstance();
        // Only the day is reset and the time of day is kept, so a flush on the 15th at 10:00 has
        // its cutoff on the 1st of the month two months earlier at 10:00.
        previousMonthCal.set(Calendar.DATE, 1);
        previousMonthCal.add(Calendar.MONTH, -2);

        List<CsvLog> temp = new ArrayList<>();
        // Copying and clearing under the list's own lock, the one Collections.synchronizedList
        // uses, puts a row added by another thread either in this batch or in the list for the
        // next flush.
        synchronized (mCsvLogs) {
            temp.addAll(mCsvLogs);
            mCsvLogs.clear();
        }
        for (Iterator<CsvLog> iterator = temp.iterator(); iterator.hasNext(); ) {
            CsvLog log = iterator.next();
            // Rows older than the cutoff are discarded unwritten; file writes happen outside the
            // lock.
            if (log.getLogTime() > previousMonthCal.getTimeInMillis()) {
                // The separator is the first character of the separator resource, and the target
                // file is picked from the row's own time, not the flush time.
                CSVFileUtils.writeLogToFile(context.getString(R.string.csv_log_cols_separator).toCharArray()[0], CSVFileUtils.checkFileIsPresent(context, log.getLogTime()), log.toArrayString(context));
            }
            iterator.remove();
        }
        // The throttling interval restarts from the time passed in.
        mLastUpdateTime = time;
    }

    public void zipFolderAndShare(Context context, String email, String consumerId) {
        // Buffered rows are flushed first so the archive includes them.
        if (mCsvLogs.size() > 0)
            writeToFileWrapper(context, System.currentTimeMillis());

        Intent shareZipFileIntent = new Intent(Intent.ACTION_SEND);
        shareZipFileIntent.setType("*/*");
        shareZipFileIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});

        File tempZipDirFile = CSVFileUtils.checkDirectoryExists(context.getFilesDir(), context.getString(R.string.csv_log_logs_zips_folder));
        File logsDirFolder = CSVFileUtils.checkDirectoryExists(context.getFilesDir(), context.getString(R.string.csv_log_logs_folder));
        if (logsDirFolder.exists()) {

            List<File> logsList = Arrays.asList(logsDirFolder.listFiles());
            CSVFileUtils.filterFiles(context, logsList);
            File zipFile = null;
            AesZipFileEncrypter zipFileEncrypter = null;
            try {
                // The name embeds the current time formatted in Locale.US with the resource
                // pattern.
                zipFile = new File(tempZipDirFile, context.getString(R.string.csv_log_zip_file_name, new SimpleDateFormat(context.getString(R.string.csv_log_zip_file_name_date_format), Locale.US).format(new Date())));
                AESEncrypterBC encrypterBC = new AESEncrypterBC();
                zipFileEncrypter = new AesZipFileEncrypter(zipFile, encrypterBC);
                // The MD5 of the consumer id, or of the email when the id is empty, goes to
                // CSVFileUtils with the files and the encrypter.
                CSVFileUtils.addLogsFilesToZipFile(logsList, CryptoUtils.md5(!TextUtils.isEmpty(consumerId) ? consumerId : email), zipFileEncrypter);
            } catch (IOException e) {
                e.printStackTrace();
                // an incomplete archive is not shared
                zipFile = null;
            } finally {
                // The archive is closed before sharing. Because both calls are in one try block,
                // sharing happens only if close succeeds, and only when all files were added.
                if (zipFileEncrypter != null) {
                    try {
                        zipFileEncrypter.close();
                        if (zipFile != null)
                            CSVFileUtils.shareFileByEmail(context, shareZipFileIntent, zipFile);
                    } catch (IOException e) {
                        // closing or sharing failed, nothing to share
                    }
                }
            }
        }
    }


    /**
     * One CSV row: its time, an event name and zero or more extra parameters.
     */
    public static class CsvLog {

        private long mLogTime;
        private String mEventName;
        private List<String> mAdditionalParams;

        public CsvLog(long logTime, String eventName, String additionalParams) {
            mLogTime = logTime;
            mEventName = eventName;
            mAdditionalParams = new ArrayList<>();
            // Empty or null parameters are never stored, here or in addParam.
            if (!TextUtils.isEmpty(additionalParams))
                mAdditionalParams.add(additionalParams);
        }

        public void addParam(String additionalParam) {
            if (!TextUtils.isEmpty(additionalParam))
                mAdditionalParams.add(additionalParam);
        }

        /**
         * Parameters are joined with " | ": none gives "", one is returned as is, and ["a", "b"]
         * gives "a | b".
         */
        public String constructAdditionalParamsString() {
            String params = "";
            if (mAdditionalParams.size() == 0) {
                return params;
            }
            if (mAdditionalParams.size() == 1)
                return mAdditionalParams.get(0);
            for (int i = 0; i < mAdditionalParams.size(); i++) {
                if (i != 0) {
                    params += " | ";
                }
                params += mAdditionalParams.get(i);
            }
            return params;
        }

        public long getLogTime() {
            return mLogTime;
        }

        private String getCurrentDate(Context context, long logTime) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(logTime);
            // Formats in Locale.US with the row date pattern resource.
            return new SimpleDateFormat(context.getString(R.string.csv_log_row_date_format), Locale.US).format(calendar.getTime());
        }

        public String[] toArrayString(Context context) {
            // Column order: formatted time, event name, joined parameters.
            return new String[]{getCurrentDate(context, mLogTime), mEventName, constructAdditionalParamsString()};
        }
    }
}
