/*
 * Tests LogAnalyticsResolver's monthly CSV logs under files/logs. They cover rows for built
 * screens, requests, responses and failures written with ';' and CRLF, batching by a delayed
 * write, pruning by age on init, and sharing as an AES zip through a FileProvider chooser. share()
 * follows the chooser to the zip file, and unzip() decrypts it with the winzipaes library. The
 * password is the MD5 hex of the consumer id, or of the email when the consumer id is empty.
 * Before each test the FileProvider's static root cache is cleared by reflection.
 */
package com.garlaro.android.ease.analytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.evtevex.android.AppDriver;
import com.evtevex.android.activities.ScreenActivity;
import com.garlaro.android.ease.utils.CSVFileUtils;

import de.idyl.winzipaes.AesZipFileDecrypter;
import de.idyl.winzipaes.impl.AESDecrypterBC;
import de.idyl.winzipaes.impl.ExtZipEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipException;

@RunWith(RobolectricTestRunner.class)
public class LogAnalyticsResolverTest {

    private static final String CONSUMER_MD5 = "a54950436cd1ddc91676aac770185fed"; // md5 of consumer-7
    private static final String EMAIL_MD5 = "b58996c504c5638798eb6b511e6f49af"; // md5 of user@example.com

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Setting day 15 before moving back keeps the date inside the intended month; from the 31st,
     * one month back would clamp into an unintended day.
     */
    private static long monthsAgo(int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DATE, 15);
        calendar.add(Calendar.MONTH, -months);
        return calendar.getTimeInMillis();
    }

    private static String month(long time) {
        // File names take the form yyyy-MM.csv, with the US locale keeping the digits ASCII.
        return new SimpleDateFormat("yyyy-MM", Locale.US).format(time) + ".csv";
    }

    private static File logs() {
        return new File(app().getFilesDir(), "logs");
    }

    private static String read(File file) throws Exception {
        // A missing file reads as an empty string.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** A row of an earlier month, written as the resolver writes its rows. */
    private static void oldRow(int months, String event) {
        // Appends the three fields to the month file for that time; the empty last field gives the
        // trailing ';' in "old;Build screen;\r\n".
        CSVFileUtils.writeLogToFile(';', CSVFileUtils.checkFileIsPresent(app(), monthsAgo(months)), new String[]{"old", event, ""});
    }

    /** Zips the logs for the user and returns the shared archive, as the mail app would read it. */
    private static File share(String email, String consumerId) throws Exception {
        LogAnalyticsResolver.getInstance().zipFolderAndShare(app(), email, consumerId);
        // The chooser wraps a send intent addressed to the given email.
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{email}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.evtevex.beta.fileprovider", stream.getAuthority());
        // file_paths.xml: files-path "logs_zips" (ContentResolver cannot open files under Java 17 here)
        assertTrue(stream.getPath().startsWith("/logs_zips/logs_"));
        // Maps the content path back under filesDir, which holds only because the logs_zips root
        // is a files-path.
        return new File(app().getFilesDir(), stream.getPath());
    }

    /** @return the archive's entries by name, decrypted with the password */
    private static Map<String, String> unzip(File zip, String password) throws Exception {
        // A TreeMap keeps the entries ordered by name; a wrong password makes the extraction throw
        // ZipException, as the password test expects.
        AesZipFileDecrypter decrypter = new AesZipFileDecrypter(zip, new AESDecrypterBC());
        Map<String, String> entries = new TreeMap<>();
        try {
            for (ExtZipEntry entry : decrypter.getEntryList()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                decrypter.extractEntry(entry, out, password);
                entries.put(entry.getName(), out.toString("UTF-8"));
            }
        } finally {
            decrypter.close();
        }
        return entries;
    }

    @Before
    public void forgetTheFileProviderRootsOfEarlierTests() throws Exception {
        // FileProvider holds its parsed roots in a static map, so clearing it keeps roots from an
        // earlier test's application out of this one.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void theAppLogsScreensRequestsAndResponsesAndSharesThemAsAnAesZip() throws Exception {
        // A row from last month, so the zip must hold two month files.
        oldRow(1, "Build screen");
        AppDriver.launch();
        // Opening a show URI with a format-prefixed id should log the screen id "aztec".
        AppDriver.show(new Intent().setData(Uri.parse("evtevex://show?id=AZTEC:ticket-7")));
        // An unknown id makes the request fail; waiting for the dialog gives the failure row time
        // to be written.
        Robolectric.buildActivity(ScreenActivity.class, new Intent().setData(Uri.parse("evtevex://show?id=nosuch"))).setup();
        AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);

        Map<String, String> zip = unzip(share("user@example.com", "consumer-7"), CONSUMER_MD5);
        assertEquals(2, zip.size());
        assertEquals("old;Build screen;\r\n", zip.get(month(monthsAgo(1))));
        String csv = zip.get(month(System.currentTimeMillis()));
        // Fields holding quotes are wrapped in quotes, with each inner quote doubled.
        for (String row : new String[]{";Build screen;screen id: start\r\n", ";Build screen;screen id: aztec\r\n",
                ";Request getDisplayable;\"{\"\"displayableId\"\":\"\"start\"\",\"\"cMessage\"\":{}}\"\r\n",
                ";Response getDisplayable;\r\n"}) {
            assertTrue(row, csv.contains(row));
        }
        // Cuts out the failure row up to its CRLF so its two JSON fields can be checked in any
        // order.
        String failure = csv.substring(csv.indexOf(";Failure getDisplayable;\"errorResponse: {"));
        failure = failure.substring(0, failure.indexOf("\r\n"));
        assertTrue(failure, failure.contains("\"\"errorMessage\"\":\"\"INVALID_DATA\"\"") && failure.contains("\"\"additionalMessage\"\":\"\"nosuch\"\""));
    }

    @Test
    public void theZipOpensWithTheMd5OfTheConsumerIdOrElseOfTheEmailOnly() throws Exception {
        LogAnalyticsResolver.getInstance().logBuildScreenEvent(app(), "start");
        File zip = share("user@example.com", "consumer-7");
        assertEquals(1, unzip(zip, CONSUMER_MD5).size());
        // Neither the raw consumer id nor the email's hash opens a zip made with a consumer id.
        for (String wrong : new String[]{"consumer-7", EMAIL_MD5}) {
            try {
                unzip(zip, wrong);
                fail(wrong);
            } catch (ZipException expected) {
            }
        }
        // With an empty consumer id, the email's hash opens the zip, and it holds the build row.
        assertTrue(unzip(share("user@example.com", ""), EMAIL_MD5)
                .get(month(System.currentTimeMillis())).contains(";Build screen;screen id: start\r\n"));
    }

    @Test
    public void rowsAreWrittenAtMostOncePerIntervalByOnePendingWrite() throws Exception {
        File file = new File(logs(), month(System.currentTimeMillis()));
        // An instance of its own: requests still running from earlier tests log into the shared one.
        LogAnalyticsResolver resolver = new LogAnalyticsResolver();
        resolver.init(app());
        resolver.logBuildScreenEvent(app(), "a");
        resolver.logBuildScreenEvent(app(), "b");
        // Nothing is written right after the calls.
        assertEquals("", read(file));

        // The first write holds both a and b in order, within eight seconds.
        AppDriver.waitUntil(() -> unchecked(file).endsWith("id: b\r\n"), 8000);
        long written = System.currentTimeMillis();
        String first = read(file);
        assertTrue(first, first.matches("[^\n]*screen id: a\r\n[^\n]*screen id: b\r\n"));
        resolver.logBuildScreenEvent(app(), "c");
        resolver.logBuildScreenEvent(app(), "d");
        // c and d are held back while the interval after the first write runs.
        assertEquals(first, read(file));

        AppDriver.waitUntil(() -> unchecked(file).endsWith("id: d\r\n"), 8000);
        // The second write comes at least 4500 ms after the first and adds exactly c and d.
        assertTrue(System.currentTimeMillis() - written >= 4500);
        assertTrue(read(file).substring(first.length()).matches("[^\n]*screen id: c\r\n[^\n]*screen id: d\r\n"));
    }

    /**
     * Wraps the checked exception so read can run inside the waitUntil lambda.
     */
    private static String unchecked(File file) {
        try {
            return read(file);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void filesOlderThanTheFirstDayOfTheMonthTwoMonthsBackAreDropped() throws Exception {
        // Rows for this month and each of the four months before it.
        for (int months = 0; months <= 4; months++) {
            oldRow(months, "m" + months);
        }
        File notes = new File(logs(), "notes.txt");
        File oldZip = new File(app().getFilesDir(), "logs_zips/old.zip");
        // A file in logs that is not a month file, and a zip dated three months back.
        assertTrue(notes.createNewFile() && oldZip.createNewFile() && oldZip.setLastModified(monthsAgo(3)));

        LogAnalyticsResolver.getInstance().init(app());
        assertFalse(new File(logs(), month(monthsAgo(3))).exists());
        assertFalse(new File(logs(), month(monthsAgo(4))).exists());
        assertFalse(oldZip.exists());
        // The files from three and four months back are gone along with the old zip, while two
        // months back stays and so does notes.txt.
        assertTrue(new File(logs(), month(monthsAgo(2))).exists() && notes.exists());
        // The months zero, one and two remain, so the archive holds three entries.
        assertEquals(3, unzip(share("user@example.com", "consumer-7"), CONSUMER_MD5).size());
    }
}
