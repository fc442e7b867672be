/*
 * Image view that loads a URL through one Glide request builder per view, with the view itself as
 * the request listener. It reports the result to an optional ImageDownloadListener and toggles an
 * optional AnimationImageView spinner. download stores its arguments and then either starts the
 * load into this view or, for a null or empty URL, clears the Glide request and hides the spinner.
 * Both Glide callbacks funnel into onImageDownloadComplete, which hides the spinner and then
 * notifies the listener. A null drawable can be swapped for a placeholder resource.
 */
package com.sellalia.common.view.image;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.sellalia.common.AppFeatures;
import com.sellalia.common.R;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.fixes.FixedImageView;

public class DownloadedImageView extends FixedImageView implements RequestListener<Drawable>
{
	public DownloadedImageView(@NonNull Context context)
	{
		super(context);
		// Built from code, showMissingImage keeps its default false, so null drawables are never
		// replaced here.
		glideRequestBuilder = Glide.with(context).asDrawable().listener(this);
	}

	public DownloadedImageView(@NonNull Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public DownloadedImageView(@NonNull Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init(@NonNull Context context, AttributeSet attrs)
	{
		glideRequestBuilder = Glide.with(context).asDrawable().listener(this);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DownloadedImageView);
		// The placeholder applies only when both the XML attribute and the app-wide feature flag
		// are true.
		showMissingImage = typedArray.getBoolean(R.styleable.DownloadedImageView_showMissingImage, false) && AppFeatures.instance.missingImageEnabled;
		typedArray.recycle();
	}

	/*
	 * FIELDS
	 */
	protected String url;

	private RequestBuilder<Drawable> glideRequestBuilder;
	private AnimationImageView loading;
	private ImageDownloadListener listener;
	private Object tag;
	private int downloadBackgroundColor = 0;
	private boolean showMissingImage;

	/*
	 * METHODS
	 */
	public void download(String url)
	{
		// Reuses the colour, listener and spinner stored by the previous call, so this form only
		// changes the URL.
		download(url, downloadBackgroundColor, listener, loading);
	}

	public void download(String url, int loadingDrawable, AnimationImageView loading)
	{
		// The second argument is stored as downloadBackgroundColor, and the stored listener is
		// kept.
		download(url, loadingDrawable, listener, loading);
	}

	public void download(String url, int downloadBackgroundColor, ImageDownloadListener listener, AnimationImageView loading)
	{
		this.url = url;
		this.downloadBackgroundColor = downloadBackgroundColor;
		this.listener = listener;
		this.loading = loading;

		if (!TextUtils.isEmpty(url))
		{
			if (loading != null) loading.showAnimation(true);

			// Because the builder was given this view as its listener, Glide answers through
			// onResourceReady or onLoadFailed below.
			glideRequestBuilder.load(this.url).into(this);
		}
		else
		{
			clear();

			if (loading != null)
			{
				loading.showAnimation(false);
			}
		}
	}

	@Override
	public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
	{
		Logger.warn(getClass(), "Image failed to load: " + model);
		onImageDownloadComplete(false);
		// Returning false tells Glide the failure was not consumed, so its own handling of the
		// target still runs.
		return false;
	}

	@Override
	public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
	{
		onImageDownloadComplete(true);
		return false;
	}

	private void onImageDownloadComplete(boolean success)
	{
		// The spinner is hidden before the listener runs, so a listener that retries can show it
		// again.
		if (loading != null) loading.showAnimation(false);

		if (listener != null)
		{
			listener.onImageDownloadComplete(this, success);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		try
		{
			// Any exception from drawing is logged rather than rethrown, so the draw pass goes on.
			super.onDraw(canvas);
		}
		catch (Exception e)
		{
			Logger.error(getClass(), "onDraw error: ", e);
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		// Null becomes the placeholder only when showMissingImage is set; otherwise null passes
		// through and empties the view.
		if (drawable == null && showMissingImage)
		{
			setImageResource(R.drawable.missing_image);
		}
		else
		{
			super.setImageDrawable(drawable);
		}
	}

	@Nullable
	public String getUrl()
	{
		return url;
	}

	public void clear()
	{
		Glide.with(getContext()).clear(this);
	}

	/* TAG */
	public void setCustomTag(Object tag)
	{
		// Kept apart from View's own tag; ImagePagerAdapter stores an array of root, URL and
		// position here.
		this.tag = tag;
	}

	@Nullable
	public Object getCustomTag()
	{
		return tag;
	}

	public interface ImageDownloadListener
	{
		void onImageDownloadComplete(@NonNull DownloadedImageView image, boolean success);
	}
}
