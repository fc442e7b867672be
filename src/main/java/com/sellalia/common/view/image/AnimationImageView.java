/*
 * Image view that starts or stops an AnimationDrawable, taken from its image or else its
 * background, according to a shown flag. Toggling hands this view to Utils.post only after the
 * first onDraw. That first draw queues the initial run, and run() then applies whatever the flag
 * is at that moment.
 */
package com.sellalia.common.view.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.sellalia.common.util.Utils;

public class AnimationImageView extends AppCompatImageView implements Runnable
{
	public AnimationImageView(@NonNull Context context)
	{
		super(context);
		init();
	}

	public AnimationImageView(@NonNull Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public AnimationImageView(@NonNull Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init()
	{
		// Seeds the flag from the inflated visibility, so a first showAnimation call with the same
		// value queues no run.
		show = getVisibility() == VISIBLE;
	}

	public void showAnimation(boolean show)
	{
		super.setVisibility(show? VISIBLE : GONE);

		if (this.show != show)
		{
			this.show = show;

			synchronized (this)
			{
				// Before the first draw nothing is queued, because the run queued by onDraw reads
				// the latest flag anyway.
				if (drawn) Utils.post(this);
			}
		}
	}

	private boolean drawn, show = true;

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (!(drawn || isInEditMode()))
		{
			synchronized (this)
			{
				// Rechecked under the lock so that a draw racing with showAnimation queues the
				// first run only once.
				if (!drawn)
				{
					drawn = true;
					Utils.post(this);
				}
			}
		}
	}

	@Override
	public void run()
	{
		if (drawn)
		{
			Drawable drawable = getDrawable();

			if (drawable == null)
			{
				drawable = getBackground();
			}

			if (drawable instanceof AnimationDrawable)
			{
				if (show)
				{
					((AnimationDrawable) drawable).start();
				}
				else
				{
					((AnimationDrawable) drawable).stop();
				}
			}
		}
	}
}
