/*
 * Base of every screen activity. onCreate wires the credentials manager, request sender, API
 * connector and image loader around one root frame, and loadDisplayable asks DisplayableReader for
 * a screen and passes it to buildDisplayable. A build replaces the root's content with the
 * resolver's views inside a ScrollView, then runs the screen's after-build actions together with
 * those widgets scheduled meanwhile. executeAction dispatches by type: show actions start a new
 * activity through a data URI, generic actions call the API and run the action in its answer, and
 * sequences recurse. Lifecycle callbacks track background state, release postponed responses on
 * resume and finish a screen marked to exit when it pauses.
 */
package com.garlaro.android.ease.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garlaro.android.ease.analytics.LogAnalyticsResolver;
import com.garlaro.android.ease.androidpay.AndroidPayManager;
import com.garlaro.android.ease.data.DisplayableReader;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.fabric.Displayable;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.action.ExitAction;
import com.garlaro.android.ease.data.fabric.action.GenericAction;
import com.garlaro.android.ease.data.fabric.action.GooglePayInitAction;
import com.garlaro.android.ease.data.fabric.action.SequentialAction;
import com.garlaro.android.ease.data.fabric.action.ShowDisplayableAction;
import com.garlaro.android.ease.data.internal.FormFieldValueDescription;
import com.garlaro.android.ease.data.layout.LayoutResolver;
import com.garlaro.android.ease.net.ApiRequestExecutor;
import com.garlaro.android.ease.net.ImageLoader;
import com.garlaro.android.ease.net.Request;
import com.garlaro.android.ease.net.RequestSender;
import com.garlaro.android.ease.net.apiclient.ApiConnector;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.net.apiclient.ResponseListener;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.garlaro.android.ease.widget.dialog.ErrorDialogAlpha;
import com.garlaro.android.ease.widget.view.IndeterminateCircularProgressBar;
import com.garlaro.android.ease.widget.view.IndeterminateMoneyTransferProgressBar;
import com.payu.android.front.sdk.payment_library_google_pay_module.model.GooglePayTokenResponse;
import com.payu.android.front.sdk.payment_library_google_pay_module.service.GooglePayService;
import com.evtevex.android.apiclient.EvteVexCredentialsManager;
import com.evtevex.beta.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A screen of the API: loads a displayable, builds its widgets with the app's LayoutResolver and
 * runs the actions of the screen and its widgets. Holds the screen's API connector, image loader,
 * form fields, local variables and the actions waiting for the build.
 */
public abstract class EASEActivity extends FragmentActivity implements IDisplayableActivityAdapter, DisplayableReader.ContextProvider {

    private static final String TAG = "EASEActivity";
    private static final String GENERIC_ACTION_LISTENER_ID = "genericAction";

    private EvteVexCredentialsManager mCredentialsManager;
    private RequestSender mRequestSender;
    private ApiConnector mApiConnector;
    private ImageLoader mImageLoader;
    /**
     * Form field widgets registered during the current build; cleared at the start of each build.
     */
    private final List<FormFieldWidget> mFormFields = new ArrayList<>();
    /**
     * Local variables accumulate: each build adds the displayable's variables on top of those
     * present already, such as the cmsg_ values ScreenActivity puts in, and a repeated key takes
     * the newer value.
     */
    private final Map<String, String> mLocalVariables = new HashMap<>();
    /**
     * Actions queued by scheduleActionAfterBuild while mBuilt is false; drained at the end of a
     * build.
     */
    private final List<Action> mActionsAfterBuild = new ArrayList<>();
    /**
     * False for the whole of a build, true once the views are attached.
     */
    private boolean mBuilt;
    /**
     * True between onPause and the next onResume.
     */
    private boolean mWorkingInBackground;
    /**
     * Set by scheduleToExit and acted on in onPause.
     */
    private boolean mExitScheduled;
    private FrameLayout mRoot;
    /**
     * The loader view on top of the screen, or null; at most one loader is shown.
     */
    private View mLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCredentialsManager = new EvteVexCredentialsManager(this);
        // The sender is created before the connector and the image loader, since both take it.
        mRequestSender = new RequestSender(this);
        mApiConnector = new ApiConnector(this, mRequestSender);
        mImageLoader = new ImageLoader(this, mRequestSender);
        // One root frame holds the screen's scroll view and, above it, any loader.
        mRoot = new FrameLayout(this);
        setContentView(mRoot);
    }

    /** @return the resolver that builds this app's widgets */
    protected abstract LayoutResolver createLayoutResolver();

    /** @return the cMessage that goes with the screen an action opens */
    protected abstract ObjectNode buildCMessage(ShowDisplayableAction action);

    @Override
    public Context getContext() {
        return this;
    }

    public ApiConnector getApiConnector() {
        return mApiConnector;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public EvteVexCredentialsManager getCredentialsManager() {
        return mCredentialsManager;
    }

    /** Asks the API for a screen (dropping answers still due to earlier requests) and builds it. */
    protected void loadDisplayable(String displayableId, ObjectNode cMessage) {
        // Answers to earlier requests are dropped, so a slow answer for a previous screen can't
        // replace the one asked for now.
        mRequestSender.discardSentRequests();
        showLoader();
        // Both callbacks remove the loader before building the screen or showing the error.
        DisplayableReader.getDisplayable(mApiConnector, displayableId, cMessage, new DisplayableReader.GetDisplayableResponseListener(this) {
            @Override
            protected void onDisplayableReceived(Displayable displayable) {
                hideLoader();
                buildDisplayable(displayable);
            }

            @Override
            protected void onDisplayableError(ErrorResponse error, boolean hideErrorDescription) {
                hideLoader();
                showError(error, hideErrorDescription);
            }
        });
    }

    /** Builds the screen's views, then runs the actions that waited for them. */
    protected void buildDisplayable(Displayable displayable) {
        // With mBuilt false, any action a widget schedules during resolveLayout is queued instead
        // of running against half-built views.
        mBuilt = false;
        mFormFields.clear();
        mLocalVariables.putAll(displayable.getLocalVariables());
        if (displayable.getTitle() != null) {
            setTitle(displayable.getTitle());
        }
        // A new resolver is made for each build.
        View content = createLayoutResolver().resolveLayout(displayable.getLayout(), displayable.getKeyboardType(),
                displayable.isHideActionBar(), displayable.isInteractive(), displayable.getUIGeneration());
        // fillViewport lets short content fill the height; with null content the scroll view stays
        // empty.
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        if (content != null) {
            scrollView.addView(content);
        }
        // Removing every view also removes any loader, which is why mLoader is reset below;
        // otherwise showLoader would still see a loader and add none.
        mRoot.removeAllViews();
        mRoot.addView(scrollView);
        mLoader = null;
        LogAnalyticsResolver.getInstance().logBuildScreenEvent(this, displayable.getId());
        // Set before onScreenBuilt and the queued actions, so anything scheduled from now on runs
        // at once.
        mBuilt = true;
        onScreenBuilt(content);
        // The screen's own after-build actions come after those widgets queued during the build,
        // so the widgets' actions run first.
        if (displayable.getActionsAfterBuild() != null) {
            mActionsAfterBuild.addAll(Arrays.asList(displayable.getActionsAfterBuild()));
        }
        // The queue is copied and cleared before running, so the actions run here can't change the
        // list being iterated and no later build runs them again.
        List<Action> actions = new ArrayList<>(mActionsAfterBuild);
        mActionsAfterBuild.clear();
        for (Action action : actions) {
            executeAction(action);
        }
    }

    /** Called once a screen's views are in place; content is null for a screen without layout. */
    protected void onScreenBuilt(View content) {
    }

    @Override
    public void scheduleActionAfterBuild(Action action) {
        if (mBuilt) {
            executeAction(action);
        } else {
            mActionsAfterBuild.add(action);
        }
    }

    public void registerField(FormFieldWidget field) {
        mFormFields.add(field);
    }

    /** @return the value descriptions of the screen's form fields, by field id */
    protected Map<String, FormFieldValueDescription> getFormFieldsValuesDescription() {
        // A new map on each call; each registered field adds its own entries to it.
        Map<String, FormFieldValueDescription> descriptions = new HashMap<>();
        for (FormFieldWidget field : mFormFields) {
            field.fillFieldsValuesDescription(descriptions);
        }
        return descriptions;
    }

    protected Map<String, String> getLocalVariables() {
        return mLocalVariables;
    }

    public void executeAction(Action action) {
        // An action of any type not tested below is ignored.
        if (action instanceof ShowDisplayableAction) {
            showDisplayable((ShowDisplayableAction) action);
        } else if (action instanceof GenericAction) {
            executeGenericAction((GenericAction) action);
        } else if (action instanceof SequentialAction) {
            // A sequence without actions does nothing; its actions are dispatched in order, but a
            // generic action only starts its call, so its answer may arrive after the later
            // actions have run.
            if (((SequentialAction) action).getActions() != null) {
                for (Action next : ((SequentialAction) action).getActions()) {
                    executeAction(next);
                }
            }
        } else if (action instanceof ExitAction) {
            finish();
        } else if (action instanceof GooglePayInitAction) {
            // The activity is registered with the payment manager before the payment starts.
            AndroidPayManager.getInstance().register(this);
            AndroidPayManager.getInstance().initPayment((GooglePayInitAction) action);
        }
    }

    /**
     * Opens the screen in a new activity, its id and cMessage in the data URI
     * (DATA_PARSE_SHOW_URI + id + "&cmsg_key=value"...).
     */
    private void showDisplayable(ShowDisplayableAction action) {
        try {
            // Example: id "my screen" with cMessage {"a":"1","b":null} gives DATA_PARSE_SHOW_URI +
            // "my+screen&cmsg_a=1&cmsg_b=", since URLEncoder turns a space into "+".
            StringBuilder uri = new StringBuilder(getString(R.string.DATA_PARSE_SHOW_URI))
                    .append(URLEncoder.encode(action.getDisplayableId(), "UTF-8"));
            Iterator<Map.Entry<String, JsonNode>> fields = buildCMessage(action).fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                // A null value (a required field left empty) is carried as an empty value.
                uri.append("&cmsg_").append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(field.getValue().isNull() ? "" : field.getValue().asText(), "UTF-8"));
            }
            startActivity(new Intent(getString(R.string.SHOW_DISPLAYABLE_ACTIVITY_ACTION), Uri.parse(uri.toString())));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform supports.
            throw new IllegalStateException(e);
        }
        // The current screen is not finished here but in onPause, once the new activity has taken
        // over.
        if (action.isCloseCurrent()) {
            scheduleToExit();
        }
    }

    /** Calls the action's procedure; the action the answer carries runs next. */
    private void executeGenericAction(GenericAction action) {
        // The request body is {"procedure": name, "fields": {...}}, with an empty object when the
        // action has no field data.
        ObjectNode data = JsonMapperProvider.getJsonMapper().createObjectNode();
        data.put("procedure", action.getProcedureName());
        data.set("fields", JsonMapperProvider.getJsonMapper().valueToTree(
                action.getDataForFields() != null ? action.getDataForFields() : new HashMap<String, String>()));
        showLoader();
        // The listener is bound under the id the procedure is sent with below, so the answer
        // reaches it.
        mApiConnector.bindListener(GENERIC_ACTION_LISTENER_ID, new ResponseListener() {
            @Override
            public void onSuccess(Request request, SuccessResponse response, int apiProcedureCode) {
                hideLoader();
                // path gives a missing node when there is no "result", and get on that returns
                // null, so an answer without an action only removes the loader.
                JsonNode next = response.getResponseBody().path("result").get("action");
                if (next != null && !next.isNull()) {
                    try {
                        // The next action goes through the same dispatcher, so it may be another
                        // generic action and chain further calls.
                        executeAction(JsonMapperProvider.getJsonMapper().treeToValue(next, Action.class));
                    } catch (IOException e) {
                        // An action that can't be mapped is logged under the procedure's name and
                        // shown as a system error.
                        Log.e(TAG, "Unreadable action of " + ApiRequestExecutor.getRequestName(apiProcedureCode), e);
                        showError(ErrorResponse.SYSTEM_ERRROR, false);
                    }
                }
            }

            @Override
            public void onError(Request request, ErrorResponse error, int apiProcedureCode, boolean hideErrorDescription) {
                hideLoader();
                showError(error, hideErrorDescription);
            }
        });
        mApiConnector.sendProcedure(ApiRequestExecutor.GENERIC_PROCEDURE, ApiRequestExecutor.getRequestName(ApiRequestExecutor.GENERIC_PROCEDURE),
                data, action.getAdditionalRequests(), GENERIC_ACTION_LISTENER_ID);
    }

    public void showError(ErrorResponse error, boolean hideErrorDescription) {
        ErrorDialogAlpha.show(this, error, hideErrorDescription);
    }

    /** Puts the loader over the screen, unless one is shown already. */
    public void showLoader() {
        if (mLoader == null) {
            // 96 dp in pixels; at density 2.0 this is 192 px, used for both sides of the loader.
            int size = Math.round(96 * getResources().getDisplayMetrics().density);
            addLoader(new IndeterminateCircularProgressBar(this, 1f), size);
        }
    }

    /** Puts the money transfer loader over the screen; verificationMode while Google Pay is checked. */
    public void showMoneyTransferLoader(boolean verificationMode) {
        // An existing money transfer loader only switches mode; any other loader is replaced by
        // one of full width.
        if (mLoader instanceof IndeterminateMoneyTransferProgressBar) {
            ((IndeterminateMoneyTransferProgressBar) mLoader).setVerificationMode(verificationMode);
        } else {
            hideLoader();
            addLoader(new IndeterminateMoneyTransferProgressBar(this, verificationMode), FrameLayout.LayoutParams.MATCH_PARENT);
        }
    }

    private void addLoader(View loader, int width) {
        mLoader = loader;
        // The height is always 96 dp, with the loader centred over the screen.
        mRoot.addView(loader, new FrameLayout.LayoutParams(width, Math.round(96 * getResources().getDisplayMetrics().density), Gravity.CENTER));
    }

    public void hideLoader() {
        // Does nothing when no loader is shown.
        if (mLoader != null) {
            mRoot.removeView(mLoader);
            mLoader = null;
        }
    }

    /** Finishes this screen once the next one has started (when this one pauses). */
    public void scheduleToExit() {
        mExitScheduled = true;
    }

    public void processNextAndroidPayPaymentScreen(ShowDisplayableAction action) {
        if (action != null) {
            executeAction(action);
        }
    }

    public boolean isWorkingInBackground() {
        return mWorkingInBackground;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the postponed responses are handed out, so their listeners see the screen
        // in the foreground.
        mWorkingInBackground = false;
        mRequestSender.handOutPostponedResponses();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWorkingInBackground = true;
        // The pause that follows the start of the next activity finishes this one.
        if (mExitScheduled) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result that yields a token is handled; anything else is left to the subclasses.
        GooglePayTokenResponse token = GooglePayService.handleGooglePayResult(requestCode, resultCode, data);
        if (token != null) {
            // The money transfer loader, not in verification mode, covers the screen while the
            // token goes to the payment manager.
            showMoneyTransferLoader(false);
            AndroidPayManager.getInstance().tokenResponse(this, token);
        }
    }
}
