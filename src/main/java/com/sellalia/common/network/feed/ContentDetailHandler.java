/*
 * Fetches the detail of one video, audio or image item and hands the parsed Content or an error
 * code to a listener. sendRequest posts the item id to the endpoint of the request's Type and
 * passes the DetailRequest itself to requestAsync as the custom object. ApiClient then calls
 * onSuccess or onError with that object, and both paths cast it back to reach the listener. When
 * no listener can be reached, failures are only logged.
 */
package com.sellalia.common.network.feed;

import android.support.annotation.NonNull;

import com.sellalia.common.R;
import com.sellalia.common.contentlist.ContentParser;
import com.sellalia.common.network.ApiClient;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.PageBuilder;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContentDetailHandler extends ApiClient {
    public enum Type {
        VIDEO_DETAIL(R.string.api_video_detail),
        AUDIO_DETAIL(R.string.api_audio_detail),
        IMAGE_DETAIL(R.string.api_image_detail);

        public final String path;

        Type(int pathResId) {
            // Each constant resolves its endpoint once, when the enum is first initialized, so the
            // path stays fixed from then on.
            path = Utils.getApiUrl(pathResId);
        }
    }

    /**
     * Travels through requestAsync as the custom object, so the response handlers know which type
     * and id were asked for and whom to tell.
     */
    public static final class DetailRequest {
        public final Type type;
        public final int id;
        public final DetailListener listener;

        public DetailRequest(Type type, int id, DetailListener listener) {
            this.type = type;
            this.id = id;
            this.listener = listener;
        }
    }

    public interface DetailListener {
        public void onSuccess(Content response);

        public void onError(Type type, int errorCode);
    }

    public final void fetchVideoDetail(int videoId, DetailListener listener) {
        sendRequest(new DetailRequest(Type.VIDEO_DETAIL, videoId, listener));
    }

    public final void sendRequest(@NonNull DetailRequest request) {
        try {
            JSONObject params = new JSONObject();
            params.put("id", request.id);
            String url = PageBuilder.buildUriWithSite(request.type.path, null).build().toString();
            requestAsync(url, params, request);
        } catch (JSONException ex) {
            String msg = "Error: " + ex.getMessage();
            notifyError(msg, 0, null);
        }
    }

    @Override
    public final void onSuccess(@NonNull JSONObject json, Object customObj) {
        try {
            JSONObject data = null;
            // getInt throws when "success" is missing or not a number, and the catch below turns
            // that into an error with code 0.
            if (json.getInt("success") == 1) {
                data = json.optJSONObject("data");
            }
            if (data != null) {
                final DetailRequest request = (DetailRequest) customObj;
                if (request != null) {
                    if (request.listener != null) {
                        Content details = ContentParser.getInstance().parseContent(data);
                        // Movie details have their view count forced to 0 before delivery.
                        if (details != null && details.subType == Content.VideoSubType.MOVIE) {
                            details.viewCount = 0;
                        }
                        // An exception thrown by the listener itself is caught below and reported
                        // to the same listener through onError.
                        request.listener.onSuccess(details);
                    } else {
                        String requestName = request.type.path;
                        Logger.error(logTag, "No listener for " + requestName +
                                " (" + request.id + ")");
                    }
                }
            } else {
                // Failure path, also taken when success is 1 but "data" is absent. The first
                // message's "code" becomes the error code: {"success":0,"messages":[{"code":404}]}
                // reports 404, and an empty array reports 0. A missing "messages" array throws and
                // is reported as 0 by the catch.
                JSONArray errorMessages = json.getJSONArray("messages");
                JSONObject msgObj = (errorMessages.length() > 0)
                        ? errorMessages.getJSONObject(0)
                        : null;
                int error = msgObj != null ? msgObj.optInt("code") : 0;
                notifyError(null, error, customObj);
            }
        } catch (Exception ex) {
            notifyError(ex.getMessage(), 0, customObj);
        }
    }

    private void notifyError(String logMsg, int errorCode, Object customObj) {
        // customObj must be a DetailRequest or null; the log line is written only when no listener
        // can be told.
        final DetailRequest request = (DetailRequest) customObj;
        if (request != null) {
            if (request.listener != null) {
                request.listener.onError(request.type, errorCode);
            } else {
                String requestName = request.type.path;
                Logger.error(logTag, "No listener for " + requestName +
                        " (" + request.id + "), Error: " + logMsg);
            }
        } else {
            Logger.error(logTag, "Request data empty. " +
                    "Error: " + logMsg + "(" + errorCode + ")");
        }
    }

    @Override
    public final void onError(String message, Object customObj) {
        notifyError(message, 0, customObj);
    }
}
