// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase of Android-PullToRefresh (not served by any registry),
// including setShowLoadingView and setLoadingBackground, which only the app's fork of the library had.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * A vertical layout around the refreshable view: a loading view above it, the view in a frame (which also
 * holds the empty view) and a loading view below it. A pull of 64dp down at the start of the content or up
 * at its end, as the Mode permits, refreshes in that direction until onRefreshComplete. The mode is BOTH
 * unless setMode says otherwise.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public enum State {
		RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnPullEventListener<V extends View> {
		void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
	}

	private final T refreshableView;
	private final FrameLayout refreshableViewWrapper;
	private final ProgressBar headerLoadingView;
	private final ProgressBar footerLoadingView;
	private Mode mode = Mode.BOTH;
	private Mode currentMode = Mode.PULL_FROM_START;
	private State state = State.RESET;
	private boolean showLoadingView = true;
	private boolean pulling;
	private float initialY;
	private OnRefreshListener<T> onRefreshListener;
	private OnPullEventListener<T> onPullEventListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		headerLoadingView = new ProgressBar(context);
		footerLoadingView = new ProgressBar(context);
		headerLoadingView.setVisibility(GONE);
		footerLoadingView.setVisibility(GONE);
		refreshableView = createRefreshableView(context, attrs);
		refreshableViewWrapper = new FrameLayout(context);
		refreshableViewWrapper.addView(refreshableView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(headerLoadingView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(refreshableViewWrapper, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(footerLoadingView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public T getRefreshableView() {
		return refreshableView;
	}

	/** Puts the empty view over the refreshable view, in its frame. */
	protected void addEmptyView(View emptyView, View oldEmptyView) {
		if (oldEmptyView != null)
			refreshableViewWrapper.removeView(oldEmptyView);
		if (emptyView.getParent() != null)
			((ViewGroup) emptyView.getParent()).removeView(emptyView);
		refreshableViewWrapper.addView(emptyView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/** The direction of the current pull, or of the last one. */
	public Mode getCurrentMode() {
		return currentMode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	public void setOnPullEventListener(OnPullEventListener<T> listener) {
		onPullEventListener = listener;
	}

	/** Whether the loading views show while refreshing. */
	public void setShowLoadingView(boolean show) {
		showLoadingView = show;
	}

	public void setLoadingBackground(Drawable background) {
		headerLoadingView.setBackgroundDrawable(background);
		footerLoadingView.setBackgroundDrawable(background);
	}

	/** Ends the refresh; nothing happens when none is running. */
	public void onRefreshComplete() {
		if (state != State.RESET) {
			headerLoadingView.setVisibility(GONE);
			footerLoadingView.setVisibility(GONE);
			setState(State.RESET);
		}
	}

	private void setState(State newState) {
		if (state != newState) {
			state = newState;
			if (onPullEventListener != null)
				onPullEventListener.onPullEvent(this, state, currentMode);
		}
	}

	private boolean permits(Mode direction) {
		return mode == direction || mode == Mode.BOTH;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (state == State.REFRESHING)
			return false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			initialY = event.getY();
			pulling = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && !pulling) {
			float dy = event.getY() - initialY;
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (dy > slop && permits(Mode.PULL_FROM_START) && isReadyForPullStart()) {
				currentMode = Mode.PULL_FROM_START;
				pulling = true;
			} else if (dy < -slop && permits(Mode.PULL_FROM_END) && isReadyForPullEnd()) {
				currentMode = Mode.PULL_FROM_END;
				pulling = true;
			}
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// a touch that no child takes (e.g. on an empty list) may start a pull too
		if (!pulling && !onInterceptTouchEvent(event))
			return event.getAction() == MotionEvent.ACTION_DOWN;
		boolean released = Math.abs(event.getY() - initialY) > 64 * getResources().getDisplayMetrics().density;
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			setState(released ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pulling = false;
			if (released && event.getAction() == MotionEvent.ACTION_UP) {
				if (showLoadingView)
					(currentMode == Mode.PULL_FROM_START ? headerLoadingView : footerLoadingView).setVisibility(VISIBLE);
				setState(State.REFRESHING);
				if (onRefreshListener != null)
					onRefreshListener.onRefresh(this);
			} else {
				setState(State.RESET);
			}
			break;
		}
		return true;
	}
}
