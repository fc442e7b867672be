/*
 * Graph request callback that reports a page's fan count to the listener.
 */
package com.sellalia.common.catalog.facebook;

import com.sellalia.common.catalog.facebook.FacebookSession.FanCountListener;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONObject;

public final class FanCountCallback implements GraphRequest.Callback {

    final FacebookSession session;
    final FanCountListener listener;

    public FanCountCallback(FacebookSession session, FanCountListener listener) {
        this.session = session;
        this.listener = listener;
    }

    @Override
    public final void onCompleted(GraphResponse response) {
        // Reports -1 when there is no response, no JSON body, or no integer fan_count field; the
        // listener is called on every completion.
        JSONObject data = response == null ? null : response.getJSONObject();
        if (data == null) {
            listener.onFanCountLoaded(-1);
        } else {
            listener.onFanCountLoaded(data.optInt("fan_count", -1));
        }
    }
}
