/*
 * Runs one subscription screen: it builds the option list from up to five numbered option slots,
 * asks the billing helper for their store details, and pushes the named options to the fragment,
 * with a retry card when none come back. A purchase click starts the Play purchase at once when an
 * auth token exists; otherwise it opens login, and onLoginChanged resumes the purchase with the
 * remembered selectedOption. A finished Play purchase is saved to preferences and synced through
 * SubscriptionHandler. The handler's onSuccess/onError callbacks, keyed by the Source passed as
 * data, either complete the subscription (session, analytics, closing the screen, notifying the
 * static listeners) or resync, refresh the token or prompt to switch accounts. retryCount is
 * shared between the details-failure path and the error card.
 */
package com.sellalia.common.catalog.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.sellalia.common.analytics.StatsPixel;
import com.sellalia.common.catalog.LoginDialog;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.contentlist.a.PlaceholderListItem;
import com.sellalia.common.catalog.fragments.SubscriptionFragment;
import com.sellalia.common.catalog.models.ItemMetadata;
import com.sellalia.common.catalog.models.SubscriptionOptionItem;
import com.sellalia.common.catalog.models.SubscriptionPriceRetryItem;
import com.sellalia.common.catalog.network.api.SubscriptionHandler;
import com.sellalia.common.catalog.network.feed.AccountSession;
import com.sellalia.common.catalog.util.AppPreferences;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.catalog.util.InAppBillingHelper;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.network.pagebuilder.PageBuilder;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.ThemedDialogBuilder;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SubscriptionWorker implements View.OnClickListener, SubscriptionHandler.SubscriptionListener, AccountSession.LoginListener,
        InAppBillingHelper.PurchaseListener, InAppBillingHelper.OwnedSubsListener, InAppBillingHelper.SkuDetailsListener {

    /**
     * Only the error-card click loads this into retryCount; onFailure counts it down. After a
     * click, five failed detail queries are each retried (5→4 … 1→0) and the sixth drops to -1 and
     * stops. Before any click retryCount is 0, so a first failure goes straight to -1 with no
     * retry.
     */
    private static final int MAX_SUBS_RETRY_COUNT = 5;
    private static final String SUBSCRIPTION_SPEND_CATEGORY = "Subscription";

    /**
     * Shared by every worker and created lazily by addListener. It holds listeners weakly, so a
     * listener that is no longer referenced elsewhere drops out and is pruned on the next add,
     * remove or notify pass.
     */
    private static ArrayList<WeakReference<SubscriptionListener>> listeners;

    protected MainActivity activity;
    private SubscriptionFragment subscriptionView;
    /**
     * Rebuilt on each loadSubscriptionOptions call: optional header placeholder, the visible
     * option items, then an optional footer placeholder. onSuccess writes the store names into the
     * option items it holds.
     */
    protected List<ContentListAdapter.ContentItem> items;
    /**
     * Store ids of the options in items, in the same order, passed to querySubscriptionDetails. It
     * is only reassigned when the option renderer exists, so otherwise it keeps its earlier value
     * or stays null.
     */
    protected List<String> skus;
    protected int retryCount;
    /**
     * Built and shown on the UI thread by onPurchased; dismissWaitOverlay hides it once the
     * backend answers.
     */
    Dialog waitDialog;

    // Class that updates backend when purchase event happens
    private SubscriptionHandler subscriptionHandler;

    // Subscription not (yet) purchased, but selected from subscription popUp.
    protected SubscriptionOptionItem selectedOption;

    /**
     * When not null, a successful details load also tracks a "Join" action labelled with its tag.
     */
    private SubscriptionSource source;
    /**
     * Fallback product for retrying a restore when no saved subscription exists
     */
    private ItemMetadata restoredProduct;

    /**
     * Works for one subscription screen: the options go to subscriptionView, purchases are synced
     * through a handler that reports back here, and owned Play purchases are looked up once so a
     * purchase the account does not know yet can be restored.
     *
     * @param source where the user came from, for analytics; may be null
     */
    public SubscriptionWorker(@NonNull MainActivity activity, @NonNull SubscriptionFragment subscriptionView,
                              @Nullable SubscriptionSource source) {
        this.activity = activity;
        this.subscriptionView = subscriptionView;
        this.source = source;
        // The handler hands back the Source it was started with as the data argument of
        // onSuccess/onError, and both callbacks switch on it.
        subscriptionHandler = new SubscriptionHandler(this);
        InAppBillingHelper.getInstance().getPurchasedSubscription(this);
    }

    /**
     * Labels are matched as prefixes of an option's filterType in declaration order, and the first
     * match decides visibility.
     */
    public enum Filter {
        NONE("none"),
        NEVER("never"),
        LESS("<"),
        MORE(">");

        private final String label;

        Filter(String label) {
            this.label = label;
        }
    }

    /**
     * Called on each registered listener after a sync, restore or token-driven restore succeeds.
     */
    public interface SubscriptionListener {
        void onSubscribed();
    }

    /**
     * The tag is sent as the label of the "Join" tracking action.
     */
    public enum SubscriptionSource {
        DRAWER("drawer"),
        LOGIN("login"),
        POLL("vote"),
        VIDEO("video");

        private final String tag;

        SubscriptionSource(String tag) {
            this.tag = tag;
        }
    }

    /**
     * The list is created on first use. A listener already present (by equals) is not added twice,
     * and cleared references are removed during the same pass.
     */
    public static void addListener(@NonNull SubscriptionListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<WeakReference<SubscriptionListener>>();
        }
        synchronized (listeners) {
            boolean found = false;
            for (Iterator<WeakReference<SubscriptionListener>> it = listeners.iterator(); it.hasNext(); ) {
                SubscriptionListener l = it.next().get();
                if (l == null) {
                    it.remove();
                } else if (listener.equals(l)) {
                    found = true;
                }
            }
            if (!found) {
                listeners.add(new WeakReference<SubscriptionListener>(listener));
            }
        }
    }

    /**
     * Removes every entry equal to the listener plus any cleared references; does nothing if no
     * listener was ever added.
     */
    public static void removeListener(@NonNull SubscriptionListener listener) {
        if (listeners != null) {
            synchronized (listeners) {
                for (Iterator<WeakReference<SubscriptionListener>> it = listeners.iterator(); it.hasNext(); ) {
                    SubscriptionListener l = it.next().get();
                    if (l == null || listener.equals(l)) {
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * @return true for every valid subscription option, false for subscription options
     * which are invalid due to filter settings.
     */
    private static boolean isOptionVisible(@NonNull SubscriptionOptionItem item) {
        // An empty filterType means visible, and a filterType that starts with no known label
        // means hidden. The age value comes from getSubscriptionAgeMs, where 0 means no end date
        // was found and a negative value means the end date is still ahead, so a future end date
        // makes "never", "<" and ">" all false. Example: no stored end date gives age 0, so
        // "never" is visible and "<"/">" are hidden.
        if (!TextUtils.isEmpty(item.filterType)) {
            long subscriptionAge = getSubscriptionAgeMs();
            for (Filter filter: Filter.values()) {
                if (item.filterType.startsWith(filter.label)) {
                    switch (filter) {
                        case NONE: return true;
                        case NEVER: return (subscriptionAge == 0);
                        case LESS: return ( subscriptionAge > 0L  && subscriptionAge < item.filterDays);
                        case MORE: return (subscriptionAge > 0L && (subscriptionAge >= item.filterDays));
                    }
                    break;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the current time minus the stored subscriptionEndDate in milliseconds, e.g.
     * 172,800,000 for an end date two days ago. Returns 0 when the date is blank or cannot be
     * parsed, since the exception is only logged.
     */
    private static long getSubscriptionAgeMs() {
        long subscriptionAge = 0;
        try {
            String subscriptionThreshold = AppPreferences.getUser().subscriptionEndDate;
            if (ContentHelper.isBlankOrNull(subscriptionThreshold)) {
                return subscriptionAge;
            }
            // Parsed as GMT. DateFormat.parse reads from the start of the text, so extra text
            // after the seconds, such as a zone suffix, is not parsed.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = formatter.parse(subscriptionThreshold);
            Date currentDate = new Date();
            subscriptionAge = currentDate.getTime() - date.getTime();
        } catch (Exception e) {
            Logger.info(SubscriptionWorker.class, "exception in parsing date" + e);
        }
        return subscriptionAge;
    }

    @Override
    public final void onSuccess(List<ItemMetadata> subscriptions) {
        // A missing option list or store answer is treated as a failure, so it goes through the
        // same retry counting as a failed query.
        if (null == items || null == subscriptions) {
            onFailure("Empty subscription list");
            return;
        }
        // Each option takes the subtitle of the first store entry whose title equals its storeId,
        // ignoring case. Options left with an empty name are then dropped by refreshItems.
        for (ContentListAdapter.ContentItem item : items) {
            if (item instanceof SubscriptionOptionItem) {
                for (ItemMetadata subs : subscriptions) {
                    SubscriptionOptionItem option = ((SubscriptionOptionItem) item);
                    if (null != option.storeId && option.storeId.equalsIgnoreCase(subs.title)) {
                        option.name = subs.subtitle;
                        break;
                    }
                }
            }
        }
        // Sent on every successful details load, including loads that follow retries.
        sendStatsPixel(SubscriptionEvent.PRODUCT_OFFERING, null);
        if (source != null) {
            Tracker.trackLabeledAction(SubscriptionWorker.SUBSCRIPTION_SPEND_CATEGORY, "Join", source.tag);
        }
        refreshItems();
    }

    /**
     * Non-option items are always shown, and options only once they have a name. The list passed
     * to the view is a new list, while the item objects themselves are shared with items.
     */
    private void refreshItems() {
        if (null != subscriptionView) {
            List<ContentListAdapter.ContentItem> subscriptionItems = new ArrayList<>();
            boolean added = false;
            for (ContentListAdapter.ContentItem item : items) {
                if (!(item instanceof SubscriptionOptionItem)) {
                    subscriptionItems.add(item);
                } else {
                    if (!TextUtils.isEmpty(((SubscriptionOptionItem) item).name)) {
                        subscriptionItems.add(item);
                        added = true;
                    }
                }
            }

            // When no option has a name, a retry card is inserted at index 1, right after the
            // header placeholder when one is present. Its flag is true while retries remain
            // (retryCount ≥ 0).
            if (!added && ContentListAdapter.ListItemType.SUBSCRIPTION_PRICE_RETRY.hasRenderer()) {
                //In case api failure. Show retry/dummy card
                subscriptionItems.add(1, new SubscriptionPriceRetryItem(retryCount >= 0, this));
            }
            subscriptionView.setItems(subscriptionItems);
        }
    }

    @Override
    public final void onFailure(String message) {
        // Decrements first, then re-queries only while the result is still ≥ 0. Both branches
        // refresh the list so the retry card reflects the new count.
        retryCount--;
        if (retryCount >= 0) {
            // RetryLoadSubscription specific logic for subscription failure
            InAppBillingHelper.getInstance().querySubscriptionDetails(this, skus);
            refreshItems();
        } else {
            Logger.error(SubscriptionWorker.class, "UnPurchased subs error: " + message);
            refreshItems();
        }
    }

    @Override
    public final void onPurchased(ItemMetadata itemData) {
        // Purchase failed
        if(null == itemData) {
            onPurchaseFailed(InAppBillingHelper.ResponseCode.INTERNAL_ERROR);
        } else {
            // Purchase valid
            if (ContentHelper.isActivityAlive(activity)) {
                if (null != itemData) {
                    subscriptionHandler.syncPurchase(itemData.title, itemData.url, itemData.imageUrl, itemData.width, SubscriptionHandler.Source.SYNC_SUBSCRIPTION);
                    AppPreferences.saveSubscription(itemData);
                    // Show waiting overlay while waiting backend to finish processing and respond
                    final Activity currentActivity = activity;
                    if (ContentHelper.isActivityAlive(currentActivity)) {
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                waitDialog = new Dialog(currentActivity);
                                waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                // A transparent window background, so only the overlay layout is
                                // visible.
                                waitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                                waitDialog.setContentView(R.layout.subscription_wait_overlay);
                                waitDialog.setCancelable(false);
                                waitDialog.setCanceledOnTouchOutside(false);
                                waitDialog.show();
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public final void onPurchaseFailed(@NonNull InAppBillingHelper.ResponseCode code) {
        if (ContentHelper.isActivityAlive(activity)) {
            if (code == InAppBillingHelper.ResponseCode.ITEM_ALREADY_OWNED) {
                ThemedDialogBuilder.create(activity, "Account", "subscription_already_owned")
                        .setTitle(R.string.subscription_alert_already_owned_title)
                        .setDescription(R.string.subscription_alert_already_owned_description)
                        .addSecondaryButton(android.R.string.ok, "ok")
                        .show();
            } else {
                ContentHelper.showToast(code.messageResId > 0 ?
                        "Purchase error: " + activity.getString(code.messageResId)
                        : "Purchase error", Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public final void onPurchaseCanceled() {
        ContentHelper.showToast("Purchase canceled", Toast.LENGTH_LONG);
    }

    @Override
    public final void onSuccess(JSONObject response, Object data) {
        switch ((SubscriptionHandler.Source) data) {

            case UPDATE_TOKEN:
                if (response == null) {
                    this.onError(0, data);
                    break;
                }
                // Token updated: continue as a restore

            case RESTORE_SUBSCRIPTION:
            case SYNC_SUBSCRIPTION:
                if (null != response) {
                    // The session takes the plan type id and token from the response.
                    // optInt/optString give defaults when a key is missing.
                    AccountSession.setSession(response.optInt("subscriptionPlanTypeId"), response.optString("token"));
                }
                try {
                    // Clearing the saved purchase here means a later onError can only fall back to
                    // restoredProduct.
                    AppPreferences.clearSubscription();
                    dismissWaitOverlay(activity);

                    // Only a fresh purchase shows a toast; restores and token-driven restores
                    // complete silently.
                    if ((SubscriptionHandler.Source) data == SubscriptionHandler.Source.SYNC_SUBSCRIPTION) {
                        ContentHelper.showToast("Subscription purchased", Toast.LENGTH_LONG);
                    }
                    sendStatsPixel(SubscriptionEvent.SUBSCRIBED, null);
                    Tracker.trackEvent(SUBSCRIPTION_SPEND_CATEGORY, "Subscribed", AppPreferences.getSubscriptionTitle(),
                            parsePrice(AppPreferences.getSubscriptionPrice()));
                    AppPreferences.saveSubscriptionDisplay(null, null);

                    // Close screen when user has purchased subscription
                    closeScreen();
                    Tracker.trackDailyUsage();
                    AppPreferences.clearProductPlan();

                    if (listeners != null) {
                        // Live listeners are copied under the lock and called outside it, so
                        // onSubscribed can add or remove listeners without modifying the list
                        // mid-iteration.
                        ArrayList<SubscriptionListener> toCall = new ArrayList<SubscriptionListener>(listeners.size());
                        synchronized (listeners) {
                            for (Iterator<WeakReference<SubscriptionListener>> it = listeners.iterator(); it.hasNext(); ) {
                                SubscriptionListener l = it.next().get();
                                if (l == null) {
                                    it.remove();
                                } else {
                                    toCall.add(l);
                                }
                            }
                        }
                        for (SubscriptionListener l : toCall) {
                            l.onSubscribed();
                        }
                    }
                } catch (Exception e) {
                    // Any exception in the steps above is logged, and the steps after it are
                    // skipped.
                    Logger.error(SubscriptionWorker.class, "Error during subscription update: " ,e);
                }
                break;
        }
    }

    /**
     * @param statusCode Error code from the backend, or 0 for generic failure.
     */
    @Override
    public final void onError(int statusCode, Object data) {
        switch ((SubscriptionHandler.Source) data) {
            case UPDATE_TOKEN:
                subscriptionHandler.updateToken();
                break;
            case RESTORE_SUBSCRIPTION:
            case SYNC_SUBSCRIPTION:
                ItemMetadata itemData = AppPreferences.getSubscription();
                // Falls back to the product found by onOwnedSubsLoaded when no purchase was saved.
                itemData = itemData != null ? itemData : restoredProduct;

                switch (statusCode) {
                    case 1602:
                        subscriptionHandler.updateToken();
                        break;
                    case 1603:
                        if (ContentHelper.isActivityAlive(activity)) {
                            closeScreen();
                                final MainActivity mainActivity = activity;
                                dismissWaitOverlay(mainActivity);
                                AppPreferences.clearSubscription();
                                AppPreferences.saveSubscriptionDisplay(null, null);
                            // The switch-accounts dialog is shown only for a fresh purchase; a
                            // restore hitting 1603 is cleared without prompting.
                            if ((SubscriptionHandler.Source) data == SubscriptionHandler.Source.SYNC_SUBSCRIPTION) {

                                mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ThemedDialogBuilder dialog = ThemedDialogBuilder.create(mainActivity, "Subscription", "purchase_token_in_use")
                                                .setTitle(R.string.subscription_alert_purchase_token_used_title)
                                                .setDescription(R.string.subscription_alert_purchase_token_used_description);
                                        dialog.horizontalButtons = true;
                                        ThemedDialogBuilder buttons = dialog.addPrimaryButton(
                                                android.R.string.no, "cancel")
                                                .addSecondaryButton(android.R.string.yes, "switch_accounts");
                                        buttons.buttonClickListener = new ThemedDialogBuilder.ButtonClickListener() {
                                                    @Override
                                                    public boolean onButtonClick(int which) {
                                                        // A which value of 1 logs out and opens the login
                                                        // dialog. Every button returns true.
                                                        if (which == 1) {
                                                            AccountSession.logout();
                                                            LoginDialog.create(mainActivity);
                                                        }
                                                        return true;
                                                    }
                                                };
                                        buttons.show();
                                    }
                                });
                            }
                        }
                        break;
                    default:
                        if (itemData != null) {
                            subscriptionHandler.syncPurchase(itemData.title, itemData.url, itemData.imageUrl, itemData.width, (SubscriptionHandler.Source) data);
                        } else {
                            dismissWaitOverlay(activity);
                        }
                        break;
                }
                break;
        }
    }

    // After user is authenticated to account then purchase
    @Override
    public final void onLoginChanged(boolean loggedIn) {
        if (AccountSession.isSubscriber()) {
            closeScreen();
        } else {
            loadSubscriptionOptions();
        }

        // User pressed purchase button and we prompted for login, so continue with purchase!
        if (loggedIn && selectedOption != null) {
            sendStatsPixel(SubscriptionEvent.REGISTER, null);
            InAppBillingHelper.getInstance().purchaseSubscription(activity, selectedOption, this);
        }
    }

    // Closes the subscription screen if it is shown
    private void closeScreen() {
        // Goes back through onBackPressed on the UI thread, and does nothing once the activity is
        // no longer alive.
        if (!ContentHelper.isActivityAlive(activity)) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (subscriptionView != null) {
                    activity.onBackPressed();
                }
            }
        });
    }

    /**
     * The parameter shadows the activity field. The isShowing check makes a call with no visible
     * overlay a no-op.
     */
    private void dismissWaitOverlay(@NonNull Activity activity) {
        if (!ContentHelper.isActivityAlive(activity)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != waitDialog && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
            }
        });
    }

    /**
     * A stored UTM value of the form "timestamp_id" counts for seven days from that timestamp.
     * Inside that window only the id part is sent; after it, the preference is emptied and an
     * empty value is sent. A value without exactly one underscore is sent as stored. Two pixels go
     * out: a SUBSCRIPTION event carrying the event name, the UTM value and zuoraId, and a
     * SUBSCRIPTION_FUNNEL pixel built from the event's pixelId and funnelStep.
     */
    private static void sendStatsPixel(@NonNull SubscriptionEvent event, String zuoraId) {
        // Stats pixel for subscription
        StatsPixel.Builder statsBuilder = new StatsPixel.Builder();
        // Find promotion id from pref string and if limit expired save nullify prom id
        String promId = AppPreferences.getUtmSource();

        if (!TextUtils.isEmpty(promId)) {
            String[] temp = promId.split("_");
            if (temp != null && temp.length == 2) {
                Calendar cal = Calendar.getInstance();
                // Promotion timestamp
                cal.setTimeInMillis(Long.parseLong(temp[0]));
                // Add 7 days to promotion timestamp
                cal.add(Calendar.DATE, 7);
                if (cal.after(Calendar.getInstance())) {
                    // Promotion is still valid
                    promId = temp[1];
                } else {
                    AppPreferences.setUtmSource("");
                    promId = "";
                }
            }
        }
        statsBuilder.params.utmSource = promId;

        StatsPixel.Builder eventBuilder = statsBuilder.setIncludeViewport()
                .setSiteId(PageBuilder.getSiteId())
                .setEventName(event.eventName);
        eventBuilder.params.eventValue = zuoraId;
        eventBuilder.setPixelType(StatsPixel.PixelType.SUBSCRIPTION).send();

        StatsPixel.Builder funnelBuilder = new StatsPixel.Builder();
        funnelBuilder.params.funnelStep = event.pixelId;
        funnelBuilder.params.funnelStage = event.funnelStep;
        funnelBuilder.setPixelType(StatsPixel.PixelType.SUBSCRIPTION_FUNNEL).send();
    }

    /**
     * Takes the first run of digits (optionally with dots and more digits) and parses it as a
     * long. For example, "5 per month" gives 5. Empty input or any parse failure is logged and
     * yields 0.
     */
    private long parsePrice(@NonNull String price) {
        long amount = 0;
        try {
            if (!TextUtils.isEmpty(price)) {
                // Parse integer and decimal
                Pattern pattern = Pattern.compile("[0-9]+[\\.]*[0-9]*");
                Matcher matcher = pattern.matcher(price);
                if (matcher.find()) {
                    String intDecAmount = matcher.group();
                    amount = Long.parseLong(intDecAmount);
                }
            }
        } catch (Exception e) {
            Logger.info(getClass(), "Exception in getting select option price : " + price);
        }
        return amount;
    }

    /**
     * Each event pairs a pixel event name with a funnel pixel id, and every event uses funnel step
     * 2.
     */
    public enum SubscriptionEvent {
        // After showing options to user from feed request
        PRODUCT_OFFERING("sub.productoffering", "3266306"),
        // After user has pressed purchase button
        PRODUCT_SELECT("sub.productselect", "3266307"),
        // After user has authenticated
        REGISTER("sub.register", "3266308"),
        // After user has purchased subscription
        SUBSCRIBED("sub.subscribed", "3266309");

        public final String eventName;
        public final String pixelId;
        public final int funnelStep;

        SubscriptionEvent(String eventName, String pixelId) {
            this.eventName = eventName;
            this.pixelId = pixelId;
            this.funnelStep = 2;
        }
    }


    /**
     * Query subscription options and add them into recycler view items.
     */

    public final void loadSubscriptionOptions() {
        // Order matters for refreshItems: the header must come first so the retry card lands right
        // after it at index 1.
        items = new ArrayList<ContentListAdapter.ContentItem>();
        if (ContentListAdapter.ListItemType.SUBSCRIPTION_HEADER.hasRenderer()) {
            items.add(new PlaceholderListItem(ContentListAdapter.ListItemType.SUBSCRIPTION_HEADER));
        }

        if (ContentListAdapter.ListItemType.SUBSCRIPTION_OPTION.hasRenderer()) {
            // Only slots 0–4 are tried. A slot is shown and queried only when it has a storeId and
            // passes isOptionVisible, so skus matches the option items one for one.
            skus = new ArrayList<String>(5);
            for (int i = 0; i < 5; i++) {
                SubscriptionOptionItem item = new SubscriptionOptionItem(i);
                item.clickListener = this;
                if (!TextUtils.isEmpty(item.storeId) && isOptionVisible(item)) {
                    items.add(item);
                    skus.add(item.storeId);
                }
            }
        }

        if (ContentListAdapter.ListItemType.SUBSCRIPTION_FOOTER.hasRenderer()) {
            items.add(new PlaceholderListItem(ContentListAdapter.ListItemType.SUBSCRIPTION_FOOTER));
        }

        // Query subscription price details from Google
        InAppBillingHelper.getInstance().querySubscriptionDetails(this, skus);
    }

    @Override
    public final void onOwnedSubsLoaded(@NonNull List<ItemMetadata> subscriptions) {
        if (null != subscriptions) {
            for (ItemMetadata sub : subscriptions) {
                if (sub.height != 3) {
                    Logger.warn(getClass(),
                            "Google Play subscription found for non-premium user. Attempting restore.");
                    if (sub != null) {
                        subscriptionHandler.syncPurchase(sub.title, sub.url, sub.imageUrl, sub.width,
                                SubscriptionHandler.Source.RESTORE_SUBSCRIPTION);
                        restoredProduct = sub;
                    }
                    return;
                }
            }
        }
    }

    @Override
    public final void onOwnedSubsFailed(String errorMessage) {
        Logger.error(getClass(), "Unable to retrieve current subscription status from Google Play: " + errorMessage);
    }

    @Override
    public void onClick(@NonNull View view) {
        int id = view.getId();
        if (id == R.id.purchase) {
            if (AccountSession.isSubscriber()) {
                ThemedDialogBuilder.create(activity, "Alert", activity.getString(R.string.deeplink_subscription_alert_dialog_name))
                        .setTitle(R.string.deeplink_already_subscribed)
                        .setDescription(R.string.deeplink_subscription_alert_already_subscribed)
                        .addSecondaryButton(android.R.string.ok, activity.getString(R.string.deeplink_alert_button_close))
                        .show();
            } else {
                // Get selected subscription option
                selectedOption = (SubscriptionOptionItem) view.getTag();
                if (selectedOption != null) {
                    AppPreferences.saveSubscriptionDisplay(selectedOption.title, selectedOption.name);
                    sendStatsPixel(SubscriptionEvent.PRODUCT_SELECT, selectedOption.zuoraId);
                    Tracker.trackEvent(SUBSCRIPTION_SPEND_CATEGORY,
                            "Select Rate Plan", selectedOption.title,
                            parsePrice(selectedOption.name));
                    // If user is authenticated then proceed with purchase otherwise prompt for login
                    if (AccountSession.hasAuthToken()) {
                        InAppBillingHelper.getInstance().purchaseSubscription(activity, selectedOption, this);
                    } else {
                        LoginDialog.createAndShow(activity);
                    }
                }
            }
        }
        if (id == R.id.error_loading) {
            retryCount = MAX_SUBS_RETRY_COUNT;
            refreshItems();
            InAppBillingHelper.getInstance().querySubscriptionDetails(this, skus);
        }
    }
}
