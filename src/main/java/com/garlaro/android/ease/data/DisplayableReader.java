/*
 * Gets screen descriptions either from a cache file for each id or through the API's
 * get-displayable procedure, and turns their JSON into a Displayable through readDisplayable.
 * readDisplayable also writes the cache file for cacheable screens, stores a layout sent with a
 * screen in LayoutCollection or fills a missing one from it, and passes the screen's encryption
 * keys on to the key storage. Listeners receive either a completed Displayable or an error.
 * onAppUpdated deletes the whole cache folder.
 */
package com.garlaro.android.ease.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garlaro.android.ease.data.encryption.EncryptionKeyStorage;
import com.garlaro.android.ease.data.fabric.Displayable;
import com.garlaro.android.ease.data.layout.LayoutCollection;
import com.garlaro.android.ease.net.ApiRequestExecutor;
import com.garlaro.android.ease.net.Request;
import com.garlaro.android.ease.net.apiclient.ApiConnector;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.net.apiclient.ResponseListener;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;

import java.io.File;
import java.io.IOException;

/**
 * Gets screens (displayables) from the API. Screens the API marks cacheable are kept as files and
 * served from there while no cMessage is sent; layouts are completed from LayoutCollection.
 */
public class DisplayableReader {

    public static final String LISTENER_ID = "getDisplayable";
    private static final String TAG = "DisplayableReader";
    private static final String FOLDER = "displayables";

    /** Gives the context a response belongs to. */
    public interface ContextProvider {
        Context getContext();
    }

    /** Receives a screen, already completed with its layout, or the error that prevented it. */
    public static abstract class GetDisplayableResponseListener implements ResponseListener {

        private final ContextProvider mContextProvider;

        protected GetDisplayableResponseListener(ContextProvider contextProvider) {
            mContextProvider = contextProvider;
        }

        public ContextProvider getContextProvider() {
            return mContextProvider;
        }

        protected abstract void onDisplayableReceived(Displayable displayable);

        protected abstract void onDisplayableError(ErrorResponse error, boolean hideErrorDescription);

        @Override
        public void onSuccess(Request request, SuccessResponse response, int apiProcedureCode) {
            try {
                // readDisplayable throws when the answer holds no displayable with an id, which
                // reaches the listener as a system error.
                onDisplayableReceived(readDisplayable(mContextProvider.getContext(), response.getResponseBody().path("result").path("displayable")));
            } catch (IOException e) {
                Log.e(TAG, "Unreadable displayable", e);
                onDisplayableError(ErrorResponse.SYSTEM_ERRROR, false);
            }
        }

        @Override
        public void onError(Request request, ErrorResponse error, int apiProcedureCode, boolean hideErrorDescription) {
            onDisplayableError(error, hideErrorDescription);
        }
    }

    /**
     * Asks for the screen with this id. A cached screen is handed to the listener without a call
     * when no cMessage is to be sent.
     */
    public static void getDisplayable(ApiConnector apiConnector, String displayableId, ObjectNode cMessage,
                                      final GetDisplayableResponseListener listener) {
        final Context context = listener.getContextProvider().getContext();
        // The file name comes from LayoutCollection.fileName, as in readDisplayable, so both use
        // the same file.
        File cached = new File(new File(context.getFilesDir(), FOLDER), LayoutCollection.fileName(displayableId));
        // The cache is used only when no cMessage values are sent: a screen asked for with data
        // always goes to the API. For example, ScreenActivity without cmsg_ parameters sends an
        // empty object of size 0, so a cached "start" screen is used.
        if ((cMessage == null || cMessage.size() == 0) && cached.exists()) {
            try {
                // A cached screen was cacheable when written, so readDisplayable writes the same
                // file again and also refreshes its layout and keys.
                final Displayable displayable = readDisplayable(context, JsonMapperProvider.getJsonMapper().readTree(cached));
                // The result is posted rather than passed directly, so the listener runs on the
                // main thread after getDisplayable has returned.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDisplayableReceived(displayable);
                    }
                });
                return;
            } catch (IOException e) {
                // An unreadable cache file falls through to the API request.
                Log.e(TAG, "Unreadable cached displayable " + displayableId, e);
            }
        }
        ObjectNode data = JsonMapperProvider.getJsonMapper().createObjectNode();
        data.put("displayableId", displayableId);
        // cMessage is always sent as an object, empty when null.
        data.set("cMessage", cMessage != null ? cMessage : JsonMapperProvider.getJsonMapper().createObjectNode());
        // The listener is bound under the id the procedure is sent with.
        apiConnector.bindListener(LISTENER_ID, listener);
        apiConnector.sendProcedure(ApiRequestExecutor.GET_DISPLAYABLE, ApiRequestExecutor.getRequestName(ApiRequestExecutor.GET_DISPLAYABLE),
                data, null, LISTENER_ID);
    }

    /** Reads a displayable's JSON, caching it and its layout as asked, and fills in a cached layout. */
    static Displayable readDisplayable(Context context, JsonNode node) throws IOException {
        Displayable displayable = JsonMapperProvider.getJsonMapper().treeToValue(node, Displayable.class);
        // A null displayable or one without an id is an error before anything is cached.
        if (displayable == null || displayable.getId() == null) {
            throw new IOException("No displayable in the answer");
        }
        // The raw node is written rather than the mapped object, so a cached read goes through the
        // same mapping as an answer.
        if (displayable.isCacheable()) {
            File folder = new File(context.getFilesDir(), FOLDER);
            folder.mkdirs();
            JsonMapperProvider.getJsonMapper().writeValue(new File(folder, LayoutCollection.fileName(displayable.getId())), node);
        }
        // A screen with a layout id either brings its layout, which is stored under that id for
        // later screens, or takes the layout stored earlier for that id.
        if (displayable.getLayoutId() != null) {
            if (node.hasNonNull("layout")) {
                LayoutCollection.put(context, displayable.getLayoutId(), node.get("layout"));
            } else {
                displayable.setLayout(LayoutCollection.get(context, displayable.getLayoutId()));
            }
        }
        // Keys are passed on for every displayable read, whether it came from the API or from the
        // cache.
        EncryptionKeyStorage.getInstance().putKeys(displayable.getEncryptionKeys());
        return displayable;
    }

    public static void onAppUpdated(Context context) {
        // Deletes every cached screen file, so later requests go to the API until screens are
        // cached again.
        LayoutCollection.deleteFolder(new File(context.getFilesDir(), FOLDER));
    }
}
