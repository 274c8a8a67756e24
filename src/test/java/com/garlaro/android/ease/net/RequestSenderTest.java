/*
 * Tests how RequestSender turns HTTP outcomes into ErrorResponse values and how success and error
 * runnables reach listeners. One test answers the sender from a raw socket server on loopback,
 * with canned HTTP responses swapped in through an AtomicReference. The other tests run the
 * response runnables directly on requests attached with chosen sequence numbers. Those runs show
 * that a sequence at the discard limit and a cancelled request get no callback, that an unbound
 * listener's answer waits until handOutPostponedResponses, and that answers for a paused screen
 * wait until it resumes. mHeard and mError record the callbacks, and every test reads them.
 */
package com.garlaro.android.ease.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.evtevex.android.AppDriver;
import com.evtevex.android.activities.ScreenActivity;
import com.evtevex.android.apiclient.EvteVexErrorResponse;
import com.evtevex.beta.R;
import com.fasterxml.jackson.databind.JsonNode;
import com.garlaro.android.ease.data.DisplayableReader;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.net.apiclient.ApiConnector;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.net.apiclient.ResponseListener;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;
import com.garlaro.android.ease.widget.dialog.ErrorDialogAlpha.CloseActivityAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RequestSenderTest {

    /**
     * One entry per callback, "ok <name> <code>" or "error <name>", in arrival order.
     */
    private final List<String> mHeard = new ArrayList<>();
    /**
     * Only the latest error is kept; fail returns it after waiting for a callback.
     */
    private ErrorResponse mError;
    private final ResponseListener mListener = new ResponseListener() {
        @Override
        public void onSuccess(Request request, SuccessResponse response, int apiProcedureCode) {
            // Image requests carry procedure code -1, as the "ok fresh -1" expectation shows.
            mHeard.add("ok " + name(request) + " " + apiProcedureCode);
        }

        @Override
        public void onError(Request request, ErrorResponse error, int apiProcedureCode, boolean hideErrorDescription) {
            mError = error;
            mHeard.add("error " + name(request));
        }
    };

    private static String name(Request request) {
        // Image requests are named by image id and API requests by the listener id they were bound
        // with.
        return request instanceof ImageRequest ? ((ImageRequest) request).getImageId() : ((APIRequest) request).getBindedListenerId();
    }

    private static JsonNode json(String text) throws IOException {
        return JsonMapperProvider.getJsonMapper().readTree(text);
    }

    private static <T extends Request> T attach(T request, RequestSender sender, long sequence) {
        // Gives the request its sender and a chosen sequence number, which the discard-limit
        // checks compare, and returns the same object for chaining.
        request.attach(sender, sequence);
        return request;
    }

    private ErrorResponse fail(RequestSender sender, AtomicReference<String> answer, String status, String body) {
        // A null status leaves the reference null, so the server closes without replying.
        // Content-Length uses the character count, which equals the byte count for these ASCII
        // bodies.
        answer.set(status == null ? null : "HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: "
                + body.length() + "\r\nConnection: close\r\n\r\n" + body);
        // Cleared so the wait below stops only on this request's callback.
        mHeard.clear();
        sender.send(new ImageRequest("tile_a", mListener));
        AppDriver.waitUntil(() -> !mHeard.isEmpty(), 10000);
        return mError;
    }

    // No timeout case: RequestSender's 15 s timeout has no setting.
    @Test
    public void failuresBecomeErrorResponses() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            AtomicReference<String> answer = new AtomicReference<>();
            Thread thread = new Thread(() -> {
                // Serves one connection at a time until the try block closes the socket, which
                // makes accept throw and ends the loop.
                while (!server.isClosed()) {
                    try (Socket client = server.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                        // Reads and drops the request headers up to the blank line before
                        // answering.
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        }
                        if (answer.get() != null) {
                            // When no answer is set, nothing is written, and closing the socket
                            // gives the client an empty reply.
                            client.getOutputStream().write(answer.get().getBytes(StandardCharsets.UTF_8));
                        }
                    } catch (IOException e) {
                        // closed
                    }
                }
            });
            // Daemon, so a thread still blocked in accept cannot keep the test JVM alive.
            thread.setDaemon(true);
            thread.start();
            Application app = RuntimeEnvironment.getApplication();
            Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
                @Override
                public String getString(int id) {
                    // Only the API URL is redirected to the local server; every other string comes
                    // from the app's own resources.
                    return id == R.string.EASE_API_URL ? "http://127.0.0.1:" + server.getLocalPort() + "/api" : super.getString(id);
                }
            };
            // The sender reads its resources through this context, so it sees the redirected URL.
            RequestSender sender = new RequestSender(new ContextWrapper(app) {
                @Override
                public Resources getResources() {
                    return resources;
                }
            });
            // No bytes before the connection closes.
            assertSame(ErrorResponse.COMMUNICATION_ERROR, fail(sender, answer, null, null));
            // A 503 gives SERVER_ERROR even though its body names a specific error.
            assertSame(ErrorResponse.SERVER_ERROR, fail(sender, answer, "503 Service Unavailable", "{\"error\": {\"errorResponse\": \"CONFIRM_PAY_FAILURE\"}}"));
            // A non-JSON 404 body also gives SERVER_ERROR.
            assertSame(ErrorResponse.SERVER_ERROR, fail(sender, answer, "404 Not Found", "no image"));
            // A 400 whose body names an errorResponse maps to the ErrorResponse constant of that
            // name.
            assertSame(ErrorResponse.CONFIRM_PAY_FAILURE, fail(sender, answer, "400 Bad Request", "{\"error\": {\"errorResponse\": \"CONFIRM_PAY_FAILURE\"}}"));
            // A 403 with an errorMessage, its parameters, a window name and getBack true.
            ErrorResponse error = fail(sender, answer, "403 Forbidden", "{\"error\": {\"errorMessage\": \"NOT_AUTHORIZED_MSG\","
                    + " \"errorParameters\": [\"2\"], \"windowName\": \"Sign in\", \"getBack\": true}}");
            // The window name becomes the title, and the parameter "2" is filled into the message
            // for the named error.
            assertEquals("Sign in|Wrong password. Attempts left: 2.", error.generateErrorTitle(app) + "|" + error.generateErrorMessage(app));
            // getBack true gives HARD_CLOSE.
            assertEquals(CloseActivityAction.HARD_CLOSE, error.getCloseActivityAction());
        }
    }

    @Test
    public void successesPassTheDiscardLimitAndCancellationToTheirListener() throws Exception {
        ScreenActivity screen = AppDriver.open("QR_CODE:abc");
        List<String> additional = new ArrayList<>();
        ApiConnector connector = new ApiConnector(screen, screen.getApiConnector().getRequestSender()) {
            @Override
            public void processAdditionalResponse(String procedureName, JsonNode requestBlock, JsonNode responseBlock) {
                additional.add(procedureName + "=" + responseBlock.get("n"));
            }
        };
        RequestSender sender = connector.getRequestSender();
        // After this call the discard limit is positive. A request attached at exactly the limit
        // counts as discarded, while limit + 1 is still delivered.
        sender.discardSentRequests();
        long limit = sender.getDiscardLimit();
        assertTrue(limit > 0);
        ImageRequest old = attach(new ImageRequest("old", mListener), sender, limit);
        ImageRequest cancelled = attach(new ImageRequest("cancelled", mListener), sender, limit + 1);
        // Cancelled before its response runs, so it is finished without a callback.
        cancelled.cancel();
        ImageRequest fresh = attach(new ImageRequest("fresh", mListener), sender, limit + 1);
        for (Request request : new Request[]{old, cancelled, fresh}) {
            // Each runnable is run directly on the test thread, with no looper involved.
            new SuccessResponse.SuccessResponseRunnable(sender, request, new SuccessResponse((Bitmap) null)).run();
        }
        assertEquals(Arrays.asList("ok fresh -1"), mHeard);
        // A discarded request gets no callback and is not marked finished.
        assertFalse(old.isFinished());
        assertTrue(cancelled.isFinished() && fresh.isFinished());

        // Two additional responses answer three additional requests and are paired by position.
        // "a" gets n=0; the second request has no procedureName, so its n=1 is skipped; "c" has no
        // response.
        JsonNode answer = json("{\"result\": {}, \"additionalResponses\": [{\"n\": 0}, {\"n\": 1}]}");
        APIRequest unbound = attach(new APIRequest(connector, 2, json("{\"additionalRequests\": [{\"procedureName\": \"a\"}, {},"
                + " {\"procedureName\": \"c\"}]}"), "later"), sender, limit + 1);
        new SuccessResponse.SuccessResponseRunnable(sender, unbound, new SuccessResponse(answer, answer.get("result"))).run();
        assertEquals(Arrays.asList("a=0"), additional);
        // The unbound listener's answer is held back, so mHeard still holds only "fresh".
        assertEquals(1, mHeard.size());
        connector.bindListener("later", mListener);
        // Once the listener is bound, the held answer is handed out. It is posted to the main
        // looper, which idle() then runs.
        sender.handOutPostponedResponses();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ok fresh -1", "ok later 2"), mHeard);
    }

    @Test
    public void errorsReachTheirListenerUnlessDiscardedOrCancelled() throws Exception {
        ScreenActivity screen = AppDriver.open("QR_CODE:abc");
        RequestSender sender = screen.getApiConnector().getRequestSender();
        // Attached at exactly the discard limit, so the error is dropped silently and the request
        // stays unfinished.
        ImageRequest silent = attach(new ImageRequest("silent", mListener), sender, sender.getDiscardLimit());
        ImageRequest cancelled = attach(new ImageRequest("cancelled", mListener), sender, 1);
        cancelled.cancel();
        screen.getApiConnector().bindListener("bound", mListener);
        // Its listener is bound beforehand, so only this request's error reaches mHeard.
        APIRequest bound = attach(new APIRequest(screen.getApiConnector(), 2, json("{}"), "bound"), sender, 1);
        for (Request request : new Request[]{silent, cancelled, bound}) {
            new ErrorResponse.ErrorResponseRunnable(sender, request, ErrorResponse.SERVER_ERROR, false).run();
        }
        assertEquals(Arrays.asList("error bound"), mHeard);
        assertFalse(silent.isFinished());
        assertTrue(cancelled.isFinished() && bound.isFinished());
    }

    @Test
    public void displayableAnswersForAPausedScreenWaitUntilItResumes() throws Exception {
        AppDriver.server();
        ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("evtevex://show?id=QR_CODE:abc"))).setup();
        ScreenActivity screen = controller.get();
        AppDriver.waitUntil(() -> !AppDriver.texts(screen).isEmpty(), 10000);
        ApiConnector connector = screen.getApiConnector();
        RequestSender sender = connector.getRequestSender();
        // Both answers below arrive while the screen is paused.
        controller.pause();
        // A displayable whose layout is a single text, which replaces the screen's content once
        // handed out.
        JsonNode answer = json("{\"result\": {\"displayable\": {\"id\": \"late\", \"layout\": {\"type\": \"text\", \"id\": \"t\", \"text\": \"Late screen\"}}}}");
        new SuccessResponse.SuccessResponseRunnable(sender, attach(new APIRequest(connector, 1, json("{}"), DisplayableReader.LISTENER_ID),
                sender, 1000), new SuccessResponse(answer, answer.get("result"))).run();
        EvteVexErrorResponse error = new EvteVexErrorResponse();
        error.setErrorMessage(EvteVexErrorResponse.ErrorMessage.PAY_INIT_TIMED_OUT_OR_INVALID_MSG);
        new ErrorResponse.ErrorResponseRunnable(sender, attach(new APIRequest(connector, 1, json("{}"), DisplayableReader.LISTENER_ID),
                sender, 1001), error, true).run();
        // While paused, the screen still shows its original content and is not closing.
        assertEquals(Arrays.asList("Format: QR_CODE", "Text: abc", "Back to start"), AppDriver.texts(screen));
        assertFalse(screen.isFinishing());
        controller.resume();
        // Resuming releases the held answers, which are posted to the main looper and run by
        // idle().
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Late screen"), AppDriver.texts(screen));
        assertTrue("the hidden error closes the screen without a dialog", screen.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
