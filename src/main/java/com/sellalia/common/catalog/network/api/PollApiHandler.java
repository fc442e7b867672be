/*
 * Sends poll votes and interprets poll API replies, and separately keeps a static list of
 * listeners that are told whenever a poll item changes. Each request is tagged with a Pair of a
 * Source and the caller's own tag. onSuccess reads the Source to pick a branch, while onError
 * strips it so the callback gets back only the caller's tag. A LIVE reply is parsed into a
 * PollItem and broadcast on the main thread, which also records the last item and option seen for
 * the stored user.
 */
package com.sellalia.common.catalog.network.api;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.util.Pair;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.contentlist.CatalogItemFactory;
import com.sellalia.common.catalog.contentlist.a.PollItem;
import com.sellalia.common.catalog.contentlist.a.PollOption;
import com.sellalia.common.catalog.util.AppPreferences;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentParser;
import com.sellalia.common.network.ApiClient;
import com.sellalia.common.network.Member;
import com.sellalia.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PollApiHandler extends ApiClient {

    public interface PollCallback {
        void onVoted();
        void onError(@NonNull String message, Object tag);
    }

    public interface PollItemListener {
        @UiThread
        void onItemChanged(final PollItem item);
    }

    public enum Source {
        // voting
        VOTE,
        // details for a single content item
        DETAILS,
        LIVE
    }

    /**
     * Receives vote confirmations and all errors for this instance; it is never null after
     * construction.
     */
    private PollCallback callback;
    // monitor for item broadcast
    private static ArrayList<PollItemListener> listeners;

    /**
     * Written by broadcastItem only when a user is stored: the item id, its selected option id and
     * that user's email.
     */
    private static int lastItemId;
    private static int lastItemType;
    private static String lastEmail;

    public PollApiHandler(@NonNull PollCallback pollCallback) {
        if (pollCallback == null) {
            throw new NullPointerException();
        }
        callback = pollCallback;
    }

    public final void vote(int itemId, int optionId, Object tag) {
        // The analytics label joins the item and option ids with a dash, so item 42 with option 7
        // is tracked as 42-7.
        Tracker.trackLabeledAction("Poll", "Poll", itemId + "-" + optionId);

        List<Pair<String, String>> params = new ArrayList<>(2);
        params.add(new Pair<>("contentID", String.valueOf(itemId)));
        params.add(new Pair<>("optionId", String.valueOf(optionId)));
        requestWithParams(R.string.api_poll_vote, params, new Pair<>(Source.VOTE, tag));
    }

    @Override
    public final void onSuccess(@NonNull JSONObject response, Object tag) {
        Source source = null;
        // A tag that is not a Pair leaves source null, which a reply with data reports as
        // Unrecognized source.
        if (tag instanceof Pair) {
            source = (Source) ((Pair) tag).first;
        }

        if (response.optInt("success") == 1) {
            JSONObject data = response.optJSONObject("data");
            if (data == null) {
                // Goes through this class's onError, so the caller's tag is unwrapped from the
                // Pair before it reaches the callback.
                onError("Data is empty", tag);
            } else {
                if (Source.DETAILS == source) {
                    // data should be Poll details with its options
                    JSONArray json = data.optJSONArray("pollOptions");
                    int numOptions = json != null ? json.length() : 0;
                    PollOption[] options = new PollOption[numOptions];
                    JSONObject object;
                    for (int i = 0; i < numOptions; i++) {
                        object = json.optJSONObject(i);
                        if (object != null) {
                            options[i] = new PollOption(object);
                        }
                    }
                } else if (Source.VOTE == source) {
                    // reported success
                    callback.onVoted();
                } else if (Source.LIVE == source) {
                    // should be an updated Poll item
                    final Object item = ((CatalogItemFactory) ContentParser.getInstance()).createItem(data, ContentListAdapter.ItemStyle.DETAILS);
                    // The shared ContentParser is cast to CatalogItemFactory and asked for a
                    // DETAILS-style item; any result other than a PollItem, including null, is an
                    // error.
                    if (!(item instanceof PollItem)) {
                        onError("Unable to parse Poll Item data", tag);
                    } else {
                        // onSuccess runs on the request thread; listeners are notified on the main thread.
                        Utils.post(new Runnable() {
                            @Override public void run() {
                                broadcastItem((PollItem) item);
                            }
                        });
                    }
                } else {
                    onError("Unrecognized source", tag);
                }
            }
        } else {
            JSONArray messages = response.optJSONArray("messages");
            if (messages != null && messages.length() > 0) {
                // check first message
                JSONObject message = messages.optJSONObject(0);
                onError(message.optString("text", "Poll Request Error"), tag);
            } else {
                onError("Poll Request Error", tag);
            }
        }
    }

    @Override
    public final void onError(String message, Object tag) {
        Object tmp = tag;
        if (tmp instanceof Pair) {
            // Only the second element, the caller's tag, is passed on; a tag that is not a Pair is
            // passed unchanged.
            tmp = ((Pair) tmp).second;
        }
        callback.onError(message, tmp);
    }

    // broadcasting a single item

    @UiThread
    public static void broadcastItem(@NonNull PollItem item) {
        Member user = AppPreferences.getUser();
        if (user != null) {
            lastItemId = item.id;
            lastItemType = item.selectedOptionId;
            lastEmail = user.email;
        }

        if (listeners != null) {
            // Listeners run in registration order, synchronously on the thread that called
            // broadcastItem.
            for (PollItemListener l : listeners) {
                l.onItemChanged(item);
            }
        }
    }

    public static void addListener(PollItemListener listener) {
        // The list is created on the first call, and a listener already present is not added
        // again, so each one is notified once per broadcast.
        if (listeners == null) {
            listeners = new ArrayList<>();
            listeners.add(listener);
        } else if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
