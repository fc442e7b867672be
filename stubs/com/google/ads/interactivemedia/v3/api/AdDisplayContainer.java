// Stand-in for the IMA SDK v3 (Interactive Media Ads, not served at a matching version): where an ad shows: the app's ad player and the view its UI goes in.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public interface AdDisplayContainer {
	void setPlayer(VideoAdPlayer player);

	void setAdContainer(ViewGroup container);
}
