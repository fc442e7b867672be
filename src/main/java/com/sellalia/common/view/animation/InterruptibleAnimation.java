/*
 * Wraps a view Animation or an Animator so it can be detached from its view and resumed on another
 * while its clock keeps running from the uptime stamp taken in start(). setView plays it, or
 * resumes it part-way by installing a ResumeInterpolator and shortening the duration. Cancels
 * issued here still cause framework end callbacks, and the SUSPENDING and CANCELLING states let
 * onAnimationEnd tell those apart from a real finish. A run left without a view is finished by
 * polling isCompleted once its time is up.
 */
package com.sellalia.common.view.animation;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.util.Logger;

/**
 * An animation without repeat support that can be interrupted (easily).
 *
 * Not thread-safe.
 */
public class InterruptibleAnimation {

	/**
	 * NOT_READY has no view, READY has a view but nothing playing, SUSPENDED is a run whose time
	 * passes without a view, and SUSPENDING and CANCELLING wait for the end callback of a cancel
	 * issued here.
	 */
	protected static final int STATE_NOT_READY = 0;
	protected static final int STATE_READY = 1;
	protected static final int STATE_STARTED = 2;
	protected static final int STATE_SUSPENDING = 3;
	protected static final int STATE_SUSPENDED = 4;
	protected static final int STATE_CANCELLING = 5;
	protected static final int STATE_COMPLETED = 6;

	public static interface AnimationListener {
		public void onAnimationStart(InterruptibleAnimation anim);
		public void onAnimationEnd(InterruptibleAnimation anim);
	}

	private final Animation animation;
	private final Animator animator;
	private final TimeInterpolator animatorInterpolator;
	
	/**
	 * Captured at construction because a resume overwrites the wrapped animation's own duration
	 * and delay; all elapsed-time math uses these.
	 */
	protected final long duration;
	protected final long startDelay;
	
	private View view;
	private int state;
	/**
	 * uptimeMillis of the last start(); elapsed time for resuming and for isCompleted is measured
	 * from it.
	 */
	private long startTime = 0;
	/**
	 * Created on the first part-way resume and left installed, so later full-length starts reset
	 * its position to 0.
	 */
	private ResumeInterpolator interpolator;
	private boolean startCalled;
	private boolean endCalled;
	private AnimationListener listener;
	public Object tag;
	
	protected InterruptibleAnimation(long duration, long startDelay) {
		animation = null;
		animator = null;
		animatorInterpolator = null;
		this.duration = duration;
		this.startDelay = startDelay;
	}
	
	public InterruptibleAnimation(Animator animator, TimeInterpolator interpolator) {
		if (Logger.debug && animator instanceof ObjectAnimator) {
			if (((ObjectAnimator)animator).getRepeatCount() != 0) {
				Logger.error(getClass(), "Repeat is NOT supported for InterruptibleAnimation");
			}
		}
		this.animation = null;
		this.animator = animator;
		// Animator.getInterpolator exists only from API 18, so below that a linear interpolator is
		// installed and kept here for startAnimation to wrap.
		if (interpolator == null && android.os.Build.VERSION.SDK_INT < 18) {
			interpolator = new LinearInterpolator();
		}
		if (interpolator != null) {
			animator.setInterpolator(interpolator);
		}
		this.animatorInterpolator = interpolator;
		duration = animator.getDuration();
		startDelay = animator.getStartDelay();
	}
	
	public InterruptibleAnimation(@NonNull Animation anim) {
		if (Logger.debug) {
			if (anim.getRepeatCount() != 0) {
				Logger.error(getClass(), "Repeat is NOT supported for InterruptibleAnimation");
			}
		}
		
		this.animation = anim;
		this.animator = null;
		this.animatorInterpolator = null;
		
		duration = anim.getDuration();
		startDelay = anim.getStartOffset();
	}
	
	@NonNull
	public static InterruptibleAnimation fromAnimationId(int animId) {
		return new InterruptibleAnimation(AnimationUtils.loadAnimation(BaseApplication.getInstance(), animId));
	}
	
	@Nullable
	public static InterruptibleAnimation fromAnimatorId(int animId) {
		return new InterruptibleAnimation(AnimatorInflater.loadAnimator(BaseApplication.getInstance(), animId), null);
	}
	
	/**
	 * Framework callbacks reach onAnimationStart and onAnimationEnd only through wrappers
	 * installed here. An Animation's listener is replaced, while each non-null call adds another
	 * Animator wrapper and null removes every Animator listener; the start and end flags keep user
	 * callbacks to one each per run.
	 */
	public void setListener(AnimationListener listener) {
		this.listener = listener;
		
		if (animation != null) {
			if (listener == null) {
				animation.setAnimationListener(null);
			}
			else {
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
						InterruptibleAnimation.this.onAnimationStart();
					}
					
					@Override
					public void onAnimationRepeat(Animation arg0) {}
					
					@Override
					public void onAnimationEnd(Animation arg0) {
						InterruptibleAnimation.this.onAnimationEnd();
					}
				});
			}
		}
		else if (animator != null) {
			if (listener == null) {
				animator.removeAllListeners();
			}
			else {
				animator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator arg0) {
						InterruptibleAnimation.this.onAnimationStart();
					}
					
					@Override
					public void onAnimationRepeat(Animator arg0) {}
					
					@Override
					public void onAnimationEnd(Animator arg0) {
						InterruptibleAnimation.this.onAnimationEnd();
					}
					
					@Override
					public void onAnimationCancel(Animator arg0) {}
				});
			}
		}
	}
	
	protected void onAnimationStart() {
		// check flag state just incase, just to be safe
		if (state == STATE_STARTED && !startCalled) {
			startCalled = true;
			if (listener != null) {
				listener.onAnimationStart(this);
			}
		}
	}
	
	/**
	 * Ends caused by this class's own cancel are swallowed: SUSPENDING becomes SUSPENDED and
	 * CANCELLING becomes READY. Only an end seen in STARTED completes the run and releases the
	 * view and the Animator target.
	 */
	protected void onAnimationEnd() {
		if (state == STATE_SUSPENDING) {
			state = STATE_SUSPENDED;
			return;
		}
		else if (state == STATE_CANCELLING) {
			state = STATE_READY;
			return;
		}
		
		// check flag state just incase, just to be safe
		if (state == STATE_STARTED && !endCalled) {
			// make sure the start event has been delivered before the end event
			onAnimationStart();
			
			endCalled = true;
			state = STATE_COMPLETED;
			
			if (listener != null) {
				listener.onAnimationEnd(this);
			}
			
			view = null;
			if (animator != null) {
				animator.setTarget(null);
			}
		}
	}
	
	/**
	 * Without a view the run is recorded as SUSPENDED and plays once setView supplies one; from
	 * CANCELLING it becomes SUSPENDING so the pending end callback lands in SUSPENDED. isCompleted
	 * is tested last, so it can finish an overdue suspended run and let start() begin again.
	 */
	public void start() {
		if (state == STATE_READY || state == STATE_NOT_READY || state == STATE_CANCELLING || isCompleted()) {
			startTime = SystemClock.uptimeMillis();
			startCalled = false;
			endCalled = false;
			if (state == STATE_READY) {
				startAnimation(view, 0);
			}
			else if (state == STATE_CANCELLING) {
				state = STATE_SUSPENDING;
			}
			else {
				state = STATE_SUSPENDED;
			}
		}
	}
	
	/**
	 * Nothing plays in SUSPENDED or CANCELLING, so they drop straight to NOT_READY; a run in
	 * STARTED or SUSPENDING is cancelled and waits in CANCELLING for the end callback to reach
	 * READY.
	 */
	public void cancel() {
		if (state == STATE_SUSPENDED || state == STATE_CANCELLING) {
			state = STATE_NOT_READY;
			return;
		}
		
		if (state == STATE_STARTED || state == STATE_SUSPENDING) {
			suspendAnimation();
			state = STATE_CANCELLING;
			startTime = 0;
		}
	}
	
	protected int getState() {
		return state;
	}
	
	/**
	 * Example: delay 100, duration 300, start() at uptime 1000; a SUSPENDED run checked at 1400 or
	 * later is set to STARTED and ended, so the listener gets start then end and the state becomes
	 * COMPLETED.
	 */
	public boolean isCompleted() {
		if (state == STATE_SUSPENDED && (SystemClock.uptimeMillis() - startTime) >= (startDelay + duration)) {
			state = STATE_STARTED;
			
			onAnimationEnd();
		}
		
		return state == STATE_COMPLETED;
	}
	
	public boolean isAnimating() {
		return state == STATE_STARTED || state == STATE_SUSPENDING || state == STATE_SUSPENDED;
	}
	
	/**
	 * Returns true if the view was accepted or was already set, and false if the state ignores it,
	 * such as a new view while STARTED or COMPLETED. A null view parks a playing run; a non-null
	 * view resumes a SUSPENDED one.
	 */
	public boolean setView(View view) {
		boolean updated = false;
		if (view != this.view) {
			// clear view?
			// this will be delivered from view's animation cancel, ready for re-layout without animation invalidating
			// i.e. if you change layout params on a view that is a animating (scale, position, size, etc.) 
			if (view == null) {
				if (state == STATE_READY) {
					state = STATE_NOT_READY;
					updated = true;
				}
				else if (state == STATE_STARTED) {
					suspendAnimation();
					updated = true;
				}
			}
			// from re-layout, we can re-start here with new dimensions/layout!
			else if (state == STATE_READY || state == STATE_NOT_READY) {
				state = STATE_READY;
				updated = true;
			}
			else if (state == STATE_SUSPENDED) {
				state = STATE_STARTED;
				updated = true;
			}
			
			if (updated) {
				this.view = view;
				if (animator != null) {
					animator.setTarget(view);
				}
				
				// In STARTED isCompleted returns false, so this always restarts; the state drops
				// to READY because startAnimation only acts from it. Elapsed time past the end
				// gives a zero-length finish.
				if (state == STATE_STARTED && !isCompleted()) {
					state = STATE_READY;
					startAnimation(view, (int) (SystemClock.uptimeMillis() - startTime));
				}
			}
		}
		else {
			// same view is already set
			updated = true;
		}
		
		return updated;
	}
	
	@Nullable
	public View getView() {
		return view;
	}
	
	/**
	 * Example: delay 100, duration 400. Elapsed 40 keeps the full duration with a delay of 60;
	 * elapsed 300 sets position 200, giving offset 0.5, duration 200 and no delay; elapsed 600
	 * gives duration 0 with the curve pinned at its end.
	 */
	protected void startAnimation(@NonNull View view, int timeElapsed) {
		if (state == STATE_READY) {
			// when we attach and only have a delay or we start normal
			state = STATE_STARTED;
			
			if (timeElapsed > startDelay) {
				// resume part-way through: wrap the interpolator so it continues from the elapsed position
				if (interpolator == null) {
					if (animation != null) {
						interpolator = new ResumeInterpolator(duration, animation.getInterpolator());
						animation.setInterpolator(interpolator);
					}
					else if (this.animator != null) {
						if (animatorInterpolator != null) {
							interpolator = new ResumeInterpolator(duration, animatorInterpolator);
						}
						else if (android.os.Build.VERSION.SDK_INT >= 18) {
							interpolator = new ResumeInterpolator(duration, animator.getInterpolator());
						}
						
						animator.setInterpolator(interpolator);
					}
				}
				
				long newDuration = interpolator.setPosition(timeElapsed - startDelay);
				
				if (animation != null) {
					animation.setDuration(newDuration);
					animation.setStartOffset(0);
				}
				else if (animator != null) {
					animator.setDuration(newDuration);
					animator.setStartDelay(0);
				}
			}
			else {
				if (interpolator != null) {
					interpolator.setPosition(0);
				}
				if (animation != null) {
					animation.setDuration(duration);
					animation.setStartOffset(startDelay - timeElapsed);
				}
				else if (animator != null) {
					animator.setDuration(duration);
					animator.setStartDelay(startDelay - timeElapsed);
				}
			}
			
			if (animation != null) {
				view.startAnimation(animation);
			}
			else if (animator != null) {
				// explicitly set the initial values from the current target before starting
				animator.setupStartValues();
				animator.start();
			}
		}
	}
	
	/**
	 * Acts only from STARTED. startTime is kept so the clock runs on while detached, and the
	 * cancel's end callback turns SUSPENDING into SUSPENDED.
	 */
	protected void suspendAnimation() {
		if (state == STATE_STARTED) {
			state = STATE_SUSPENDING;
			
			if (animation != null) {
				// cancel() triggers onAnimationEnd
				animation.cancel();
				// reset() clears any fill-after state
				animation.reset();
			}
			else if (animator != null) {
				// cancel() triggers onAnimationEnd
				animator.cancel();
			}
			
			view = null;
		}
	}
	
	public long getTotalDuration() {
		return (startDelay + duration);
	}

}
