/*
 * Shows a portrait screen whose layout holds a last-clicks area and a categories area, filled with
 * their fragments on first creation. onFragmentShown swaps another fragment into the categories
 * area on the back stack, and onSessionEnd pops that stack. URL callbacks are forwarded to the
 * bookmarks fragment, found first through the categories fragment and otherwise by scanning the
 * fragment manager.
 */
package jp.co.velralio.tamago.clicker.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.model.Url;
import jp.co.velralio.tamago.clicker.sdk.UrlType;
import jp.co.velralio.tamago.clicker.view.activity.ClickerBaseActivity;
import jp.co.velralio.tamago.clicker.view.fragment.BookmarksFragment;
import jp.co.velralio.tamago.clicker.view.fragment.CategoriesFragment;
import jp.co.velralio.tamago.clicker.view.fragment.LastClicksFragment;

public final class CategoriesActivity extends ClickerBaseActivity {

  public static final String TAG = CategoriesActivity.class.getSimpleName();
  /**
   * Set only on a fresh start; after recreation it stays null and lookups fall back to scanning
   * the fragment manager.
   */
  public CategoriesFragment categoriesFragment;

  @Override
  public final void setupContent(final Bundle savedInstanceState) {
    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    this.setContentView(ResourceHelper.getResourceId(
        this, "zclicker_activity_categories", ResourceType.LAYOUT));

    // On recreation the fragment manager restores both fragments, so they are added only when
    // there is no saved state.
    if (savedInstanceState == null) {
      final LastClicksFragment lastClicksFragment = new LastClicksFragment();
      // The last-clicks fragment is given the screen width before it is attached.
      lastClicksFragment.width = this.screenWidth;

      this.categoriesFragment = new CategoriesFragment();

      final FragmentManager fragmentManager =
              this.getSupportFragmentManager();

      final FragmentTransaction transaction =
              fragmentManager.beginTransaction();

      transaction.add(
              ResourceHelper.getResourceId(this, "zclicker_lastClickLayout", ResourceType.VIEW),
              lastClicksFragment);
      transaction.add(ResourceHelper.getResourceId(
              this, "zclicker_categoriesLayout", ResourceType.VIEW),
              this.categoriesFragment);
      transaction.commit();
    }
  }

  /**
   * Update UI when showing a Fragment.
   *
   * @param fragment Fragment to be shown
   */
  @Override
  public final void onFragmentShown(final Fragment fragment) {
    final FragmentManager fragmentManager = this.getSupportFragmentManager();
    final FragmentTransaction transaction = fragmentManager.beginTransaction();

    // The last-clicks fragment is removed in the same transaction as the replace, so back restores
    // both it and the categories content together.
    if (fragmentManager.findFragmentById(ResourceHelper.getResourceId(this,
            "zclicker_lastClickLayout", ResourceType.VIEW)) != null) {
      transaction.remove(fragmentManager.findFragmentById(
              ResourceHelper.getResourceId(this, "zclicker_lastClickLayout",
                      ResourceType.VIEW)));
    }

    transaction.replace(ResourceHelper.getResourceId(this, "zclicker_categoriesLayout",
            ResourceType.VIEW), fragment);

    transaction.addToBackStack(null);
    // A commit after the state has been saved throws; the exception is swallowed, so the fragment
    // is simply not shown.
    try {
      transaction.commit();
    } catch (final IllegalStateException e) {
      // Ignored: the transaction cannot be committed after the state was saved.
    }
  }

  @Override
  public final void onUrlSet(final Url url) {
    BookmarksFragment bookmarksFragment = this.findCategoriesBookmarks();

    if (bookmarksFragment == null) {
      bookmarksFragment = this.registerApiReceiver();
    }

    if (bookmarksFragment != null) {
      // Stores the URL on the bookmarks fragment, where getCurrentUrl reads it back; with no
      // bookmarks fragment the URL is dropped.
      bookmarksFragment.loadedUrl = url;
    }
  }

  @Override
  public final void setUrl(final UrlType urlType, final String url) {
    final StringBuilder setUrlBuilder = new StringBuilder();
    setUrlBuilder.append("[setUrl] urlType: ").append(urlType.name())
            .append(" | url: ").append(url);

    // Only external links are forwarded, to the bookmarks fragment's link opener; other URL types
    // are ignored.
    if (urlType == UrlType.EXTERNAL_LINK) {
      BookmarksFragment bookmarksFragment = this.findCategoriesBookmarks();

      if (bookmarksFragment == null) {
        bookmarksFragment = this.registerApiReceiver();
      }

      if (bookmarksFragment != null) {
        bookmarksFragment.openSelectedLink(url);
      }
    }

  }

  @Override
  public final void onSessionEnd() {
    // Flag 1 is POP_BACK_STACK_INCLUSIVE; with a null name it pops every back stack entry, leaving
    // the two fragments added at start.
    this.getSupportFragmentManager().popBackStack(null, 1);
  }

  /**
   * Find self's running Fragment if the latter one is BookmarksFragment.
   *
   * @return the BookmarksFragment, or null if another fragment is shown
   */
  public final BookmarksFragment findCategoriesBookmarks() {
    final CategoriesFragment categoriesFragment = this.categoriesFragment;
    if (categoriesFragment != null) {
      // Returns the categories fragment's bookmarksFragment field only when it holds a
      // BookmarksFragment.
      final Fragment currentFragment = categoriesFragment.bookmarksFragment;
      if (currentFragment instanceof BookmarksFragment) {
        return (BookmarksFragment) currentFragment;
      }
    }
    return null;
  }

  public final BookmarksFragment registerApiReceiver() {
    // Returns the first BookmarksFragment the fragment manager holds, or null if there is none.
    final List<Fragment> fragments = this.getSupportFragmentManager().getFragments();
    for (final Fragment f : fragments) {
      if (f instanceof BookmarksFragment) {
        return (BookmarksFragment) f;
      }
    }
    return null;
  }

  @Override
  public final Url getCurrentUrl() {
    BookmarksFragment bookmarksFragment = this.findCategoriesBookmarks();

    if (bookmarksFragment == null) {
      bookmarksFragment = this.registerApiReceiver();
    }

    if (bookmarksFragment != null) {
      return bookmarksFragment.loadedUrl;
    }

    return null;
  }

  @Override
  public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // This result code makes the parent activity, which must be a MainTabsActivity, switch to its
    // camera tab.
    if (resultCode == 1048582) {
      ((MainTabsActivity) this.getParent()).switchToTab("camera");
    }
  }
}
