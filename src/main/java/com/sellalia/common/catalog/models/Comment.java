/*
 * Models a single comment that can be passed between Android components as a Parcelable and built
 * from server JSON. parseComments sends each entry of a "comments" array through parseCommentTree.
 * parseCommentTree recursively flattens a nested "childComments" tree into one list, with each
 * parent before its children, and fills in a missing parent id from the enclosing comment.
 * writeToParcel and the Parcel constructor must keep the same field order, because the parcel
 * carries no field names.
 */
package com.sellalia.common.catalog.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.sellalia.common.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Parcelable {
    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    public String commentId;
    public String parentCommentId;
    public int contentId;
    public String contentRef;
    public String authorName;
    public String avatarUrl;
    public String body;
    public Date createdAt;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(commentId);
        dest.writeString(parentCommentId);
        dest.writeInt(contentId);
        dest.writeString(contentRef);
        dest.writeString(authorName);
        dest.writeString(avatarUrl);
        dest.writeString(body);
        // createdAt travels as a Serializable, so a null date comes back as null.
        dest.writeSerializable(createdAt);
    }

    protected Comment(@NonNull Parcel in) {
        commentId = in.readString();
        parentCommentId = in.readString();
        contentId = in.readInt();
        contentRef = in.readString();
        authorName = in.readString();
        avatarUrl = in.readString();
        body = in.readString();
        createdAt = (Date) in.readSerializable();
    }


    /**
     * Appends json and then each of its children, depth first, to out, and returns out. A null
     * json returns null and leaves out untouched. Every recursive call shares the same list, so a
     * root A whose children are B (which holds C) and D yields [A, B, C, D].
     */
    @Nullable
    private static List<Comment> parseCommentTree(JSONObject json, List<Comment> out) {
        if (json == null) {
            return null;
        }
        if (out == null) {
            out = new ArrayList<>();
        }
        // optString yields an empty string rather than null for a missing key, so absent ids and
        // names are stored as empty strings.
        final String text = json.optString("body");
        final Date createdAt;
        final String creatorName, creatorAvatarUrl, parentCommentId, commentId;
        final int contentId;

        commentId = json.optString("commentId");
        creatorName = json.optString("authorName");
        creatorAvatarUrl = json.optString("avatarUrl");
        contentId = json.optInt("contentId");
        parentCommentId = json.optString("parentCommentId");

        createdAt = Utils.parseDate(json.optString("createdAt"));
        // prefix avatar urls that lack a scheme
        final String actualUrl;
        // A value that already starts with http, including https, is kept as it is, and an empty
        // value stays empty.
        if (!TextUtils.isEmpty(creatorAvatarUrl) && !creatorAvatarUrl.startsWith("http")) {
            actualUrl = "http://" + creatorAvatarUrl;
        } else {
            actualUrl = creatorAvatarUrl;
        }
        // A non-empty body is rendered from HTML to plain text and trimmed. contentRef is not set
        // by this parser.
        out.add(new Comment(!TextUtils.isEmpty(text) ? Utils.fromHtmlText(text).toString().trim() : text, parentCommentId, createdAt, actualUrl, creatorName, contentId, commentId));
        final JSONArray children = json.optJSONArray("childComments");
        if (children != null) {
            int count = children.length();
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    final JSONObject child = children.optJSONObject(i);
                    // A child that is not an object, or whose body is blank, is dropped together
                    // with its whole subtree.
                    if (child == null || Utils.isBlankOrNull(child.optString("body"))) {
                        continue;
                    }
                    final String parentId = child.optString("parentCommentId");
                    if (Utils.isBlankOrNull(parentId) && !Utils.isBlankOrNull(commentId)) {
                        try {
                            // This writes into the caller's JSON object, so parsing changes the
                            // input tree.
                            child.put("parentCommentId", commentId);
                        } catch (JSONException ignored) {
                            // the child is parsed without a parent id
                        }
                    }
                    parseCommentTree(child, out);
                }
            }
        }
        return out;
    }

    /**
     * Returns null when json is null or has no non-empty "comments" array. Otherwise it returns
     * the flattened comments of the entries, in array order.
     */
    @Nullable
    public static List<Comment> parseComments(JSONObject json) {
        List<Comment> comments = null;
        if (json != null) {
            final JSONArray list = json.optJSONArray("comments");
            if (list != null) {
                final int count = list.length();
                if (count > 0) {
                    comments = new ArrayList<>(count);
                    for (int i = 0; i < count; ++i) {
                        final List<Comment> parsed = parseCommentTree(list.optJSONObject(i), new ArrayList<Comment>());
                        comments.addAll(parsed);
                    }
                }
            }
        }
        return comments;
    }

    public Comment() {
    }

    /**
     * The parameter order differs from the field order: body comes first and commentId comes last.
     */
    private Comment(String body, String parentCommentId, Date createdAt, String avatarUrl, String creatorName, int contentId, String commentId) {
        this.body = body;
        this.parentCommentId = parentCommentId;
        this.createdAt = createdAt;
        this.avatarUrl = avatarUrl;
        this.authorName = creatorName;
        this.contentId = contentId;
        this.commentId = commentId;
    }

}
