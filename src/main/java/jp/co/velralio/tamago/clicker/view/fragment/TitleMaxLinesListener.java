/*
 * Animator listener for the title's maxLines animation: when the animation ends, it sets the
 * fragment's title TextView to the target line count, reaching the view through
 * NotificationDetailFragment.getTitleView.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.animation.Animator;

public final class TitleMaxLinesListener implements Animator.AnimatorListener {

	public final int maxLines;

	public final NotificationDetailFragment fragment;

	public TitleMaxLinesListener(NotificationDetailFragment fragment, int maxLines) {
		this.fragment = fragment;
		this.maxLines = maxLines;
	}

	@Override
	public final void onAnimationCancel(Animator animator) {
	}

	@Override
	public final void onAnimationEnd(Animator animator) {
		NotificationDetailFragment.getTitleView(fragment).setMaxLines(this.maxLines);
	}

	@Override
	public final void onAnimationRepeat(Animator animator) {
	}

	@Override
	public final void onAnimationStart(Animator animator) {
	}
}
