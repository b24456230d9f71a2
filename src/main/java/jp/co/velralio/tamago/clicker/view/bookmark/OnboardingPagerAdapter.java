/*
 * Gives a pager one OnboardingFragment per page in pages, built from that page's title,
 * description, image and background, with zero pages when the list is null.
 */
package jp.co.velralio.tamago.clicker.view.bookmark;

import androidx.fragment.app.FragmentPagerAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import jp.co.velralio.tamago.clicker.controller.onboarding.OnboardingPage;
import jp.co.velralio.tamago.clicker.view.fragment.OnboardingFragment;

/**
 * Onboarding specific adapter.
 */
public final class OnboardingPagerAdapter extends FragmentPagerAdapter {
	public ArrayList<OnboardingPage> pages;

	public OnboardingPagerAdapter(FragmentManager fm, ArrayList<OnboardingPage> pageList) {
		super(fm);
		pages = pageList;
	}

	@Override
	public int getCount() {
		return pages != null ? pages.size() : 0;
	}

	@Override
	public Fragment getItem(int position) {
		// A null list or an index past the end yields null, not a fragment.
		if (pages != null && position < pages.size()) {
			OnboardingPage page = pages.get(position);
			return OnboardingFragment.newInstance(
				page.title, page.description, page.image, page.background);
		}
		return null;
	}
}
