/*
 * Represents a poll in a content list. It is parsed from JSON and tracks the question, options,
 * vote counts and the user's selection, and it drives voting through PollApiHandler. The
 * constructor registers each instance with PollApiHandler, and votes are sent with the item as
 * callback. Replies arrive in onResult, onVoted and onError, while onItemChanged copies in a newer
 * instance with the same id. In selectedOptionId, -1 means the JSON had no selection, 0 means
 * unknown or cleared, and a positive value is the chosen option; pendingVote holds an option not
 * yet confirmed, and release() retries a deferred vote.
 */
package com.sellalia.common.catalog.contentlist.a;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.network.api.PollApiHandler;
import com.sellalia.common.catalog.network.feed.AccountSession;
import com.sellalia.common.catalog.network.feed.ContentFeedController;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.ThemedDialogBuilder;
import com.sellalia.common.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollItem extends ContentItem implements PollApiHandler.PollItemListener, PollApiHandler.PollCallback, ContentFeedController.FeedItem {
    public String question;

    /**
     * Empty rather than null when the JSON lacks pollOptions; it stays null for an item built from
     * null JSON.
     */
    public ArrayList<PollOption> options;

    /**
     * Null when the JSON has no end date or the date fails to parse, and then isVoteExpired
     * returns false.
     */
    private Date voteEndDate;

    public boolean showResultsDuringVote;
    public boolean open;
    /**
     * False only for an item built from null JSON.
     */
    public boolean valid;

    public int totalVotes;
    public int selectedOptionId;

    public int extraCount;

    /**
     * Marks a deferred vote for release() to retry, and while set it stops onResult from showing
     * the error dialog.
     */
    public boolean retryPending;

    /**
     * The option id waiting to be sent or confirmed; any value above 0 counts as pending.
     */
    private int pendingVote;
    /**
     * Kept for a deferred vote, so release() can submit it later and onResult can show an error
     * dialog.
     */
    private Context context;

    protected boolean voteRecorded;

    public PollItem(JSONObject json) {
        super(json, ContentListAdapter.ListItemType.POLL);
        valid = true;
        if (json == null) {
            valid = false;
        }
        else {
            question = json.optString("question");

            // isNull is checked first so that a JSON null end date is treated like a missing one.
            String voteEndDateValue = json.isNull("voteEndDate") ? null : json.optString("voteEndDate");
            voteEndDate = null;
            if (!TextUtils.isEmpty(voteEndDateValue)) {
                // The pattern has no zone field, so the time is read in the device's default time
                // zone, and Locale.US keeps the parsing independent of the user's locale.
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                try {
                    voteEndDate = inputFormat.parse(voteEndDateValue);
                }
                catch (ParseException ex) {
                    // A bad date is only logged, and voteEndDate stays null.
                    Logger.error(contentClass, "Error parsing poll end date: ", ex);
                }
            }

            showResultsDuringVote = json.optBoolean("showResultsDuringVote");
            totalVotes = json.optInt("totalVotes");
            // -1 marks that the server sent no selection; isPending returns false for it but true
            // for 0 or a chosen option.
            selectedOptionId = json.has("selectedResponseOptionId") ? json.optInt("selectedResponseOptionId") : -1;

            JSONArray pollOptions = json.optJSONArray("pollOptions");
            if (pollOptions != null) {
                int optionCount = pollOptions.length();
                options = new ArrayList<>(optionCount);
                for (int i = 0; i < optionCount; ++i) {
                    JSONObject result = pollOptions.optJSONObject(i);
                    // Entries that are not objects are skipped, so options can be shorter than the
                    // array.
                    if (result != null) {
                        options.add(new PollOption(result));
                    }
                }
            }
            else {
                options = new ArrayList<>(0);
            }

            open = json.optBoolean("isPollOpen");
        }
        // Registration happens even for invalid items built from null JSON.
        PollApiHandler.addListener(this);
    }

    public final void submitVote(final int optionId, final Context context) {
        // Sends only when no option is selected yet, that is 0 or a negative value.
        if (selectedOptionId <= 0) {
            Utils.post(new Runnable() {
                @Override public void run() {
                    PollItem.this.pendingVote = optionId;
                    // The vote is stored and sent on a posted runnable, and fireCallback then lets
                    // listeners see the pending vote.
                    new PollApiHandler(PollItem.this).vote(id, pendingVote, context);
                    fireCallback();
                }
            });
        }
    }

    public final void deferVote(final int optionId, final Context context, final boolean pendingRequest) {
        // Stores the vote and context without sending anything; pendingRequest marks it for
        // release() to retry. release() calls this with option 0 and a null context, which clears
        // the pending vote.
        if (pendingRequest) {
            retryPending = true;
        }

        Utils.post(new Runnable() {
            @Override public void run() {
                PollItem.this.pendingVote = optionId;
                PollItem.this.context = context;
                fireCallback();
            }
        });
    }

    public boolean hasPendingVote() {
        // Option ids are taken to be positive, so 0 or a negative value means nothing is pending.
        return pendingVote > 0;
    }

    public boolean isVoteExpired() {
        // Compares against the clock on each call, and with no end date the poll never expires.
        boolean expired = false;
        if (voteEndDate != null) {
            Date currentDate = new Date();
            expired = (currentDate.compareTo(voteEndDate) > 0);
        }
        return expired;
    }

    @Override public final int getIndex() {
        return id;
    }

    @Override public final void onAssigned(int selectedOptionId) {
        this.selectedOptionId = selectedOptionId;
    }

    @Override public final void onResult(int optionId) {
        // Acts only while no selection is known, and release() takes the same lock so the two
        // never interleave.
        synchronized (this) {
            if (selectedOptionId <= 0) {
                // When a vote is pending the result is stored first. A result of 0 sends the vote
                // if the session can access this poll, and otherwise drops it unless a retry is
                // pending. A negative result shows the error dialog unless a retry is pending and
                // clears the vote. A positive result discards the pending vote.
                if (hasPendingVote()) {
                    selectedOptionId = optionId;
                    if (optionId == 0) {
                        if (AccountSession.canAccess(this)) {
                            new PollApiHandler(this).vote(id, pendingVote, context);
                        }
                        else if (!retryPending){
                            retryPending = false;
                            pendingVote = 0;
                            context = null;
                        }
                    }
                    else if (optionId < 0) {
                        if (context != null) {
                            if (!retryPending) {
                                showVoteError(context);
                            }
                            context = null;
                        }
                        retryPending = false;
                        pendingVote = 0;
                    }
                    else {
                        retryPending = false;
                        pendingVote = 0;
                        context = null;
                    }
                }
                else {
                    // With no pending vote, the result is simply stored as the selection.
                    selectedOptionId = optionId;
                }
            }
        }
    }

    @Override public final void release() {
        // retryPending is checked before and after locking, so the usual case skips
        // synchronization.
        if (retryPending) {
            synchronized (this) {
                if (retryPending) {
                    // Retries only while the selection is 0. The vote is submitted when there is a
                    // pending vote, a context, an auth token and access; otherwise deferVote(0,
                    // null, false) clears the pending vote and context.
                    if (selectedOptionId == 0) {
                        if (hasPendingVote() && context != null && AccountSession.hasAuthToken() && AccountSession.canAccess(this)) {
                            submitVote(pendingVote, context);
                        }
                        else {
                            deferVote(0, null, false);
                        }
                    }
                }
                // Cleared on every path that takes the lock.
                retryPending = false;
            }
        }
    }

    @Override public final boolean isPending() {
        // Negative values give false; 0 and any chosen option give true.
        return selectedOptionId >= 0;
    }

    @Override public final void onRefresh() {
        // Clearing a chosen vote also clears voteRecorded. The reset to 0 lets onResult accept the
        // next result.
        if (selectedOptionId > 0) {
            voteRecorded = false;
        }
        selectedOptionId = 0;
    }

    @Override public final void onVoted() {
        // Logs when a confirmed vote replaces a selection that already exists.
        if (selectedOptionId > 0) {
            Logger.warn(contentClass, "Poll vote overwritten, (" + selectedOptionId + ", " + pendingVote + ")");
        }

        Utils.post(new Runnable() {
            @Override public void run() {
                // The pending vote becomes the selection, and the matching option gains one vote;
                // for example, pending 7 with options 5 and 7 adds one vote to option 7.
                selectedOptionId = pendingVote;
                pendingVote = 0;

                int optionId = selectedOptionId;
                if (options != null) {
                    for (PollOption option : options) {
                        if (option.optionId == optionId) {
                            ++option.votes;
                            break;
                        }
                    }
                }

                fireCallback();
                // Broadcast after the local update, so other instances with this id copy the new
                // counts through onItemChanged.
                PollApiHandler.broadcastItem(PollItem.this);
            }
        });
    }

    @Override public final void onItemChanged(@NonNull PollItem newItem) {
        // Ignores itself and any other poll. For the same id, newItem.copyTo(this) runs first for
        // the base state, and the fields below are then taken over.
        if (newItem.id == id && newItem != this) {
            newItem.copyTo(this);

            id = newItem.id;
            question = newItem.question;

            // The end date and every option are copied fresh, so a later vote increment on one
            // instance does not change the other. The pending vote, context, retry flag and
            // voteRecorded keep this instance's values.
            voteEndDate = (newItem.voteEndDate == null ? null : new Date(newItem.voteEndDate.getTime()));

            showResultsDuringVote = newItem.showResultsDuringVote;
            totalVotes = newItem.totalVotes;

            int optionCount = newItem.options == null ? 0 : newItem.options.size();
            options = new ArrayList<>(optionCount);
            if (newItem.options != null) {
                for (PollOption option : newItem.options) {
                    options.add(new PollOption(option));
                }
            }

            selectedOptionId = newItem.selectedOptionId;
            open = newItem.open;
            fireCallback();
        }
    }

    //region Vote error handling

    private void showVoteError(final Context context) {
        // Built on a posted runnable; a null context shows nothing.
        if (context != null) {
            Utils.post(new Runnable() {
                @Override public void run() {
                    ThemedDialogBuilder.create(context, "Poll", "poll vote failed")
                            .setDescription(R.string.poll_vote_error)
                            .addSecondaryButton(android.R.string.ok, "ok")
                            .show();
                }
            });
        }
    }

    @Override
    public final void onError(String errorMessage, Object origin) {
        // The dialog appears only when the request origin is a Context.
        if (origin instanceof Context) {
            showVoteError((Context)origin);
        }

        Logger.error(contentClass, "Poll vote error: " + errorMessage);
        Utils.post(new Runnable() {
            @Override public void run() {
                // Cleared on a posted runnable, so hasPendingVote turns false and the view is
                // refreshed.
                pendingVote = 0;
                fireCallback();
            }
        });
    }

    //endregion

    @Override public final boolean canClick(View view) {
        return true;
    }

    public final void setVoteRecorded(boolean voteRecorded) {
        this.voteRecorded = voteRecorded;
    }

    public final boolean getVoteRecorded() {
        return voteRecorded;
    }
}
