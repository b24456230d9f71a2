/*
 * A ViewGroup that shows a page thumbnail with a tappable overlay for each visible hotspot, a
 * links panel for the selected hotspot, and a zoom animation that starts from the hotspot returned
 * by page.findHotspotAt(). setPage stores the page and listeners, then rebuildViews removes the
 * old children and creates new ones, and layoutViews places them using bitmapView's mapping to
 * view coordinates. layoutState is set to 1 by rebuildViews and raised by each onLayout; when it
 * reaches 2, layoutViews schedules the zoom after 150 ms. The animation callbacks switch the
 * interactive flag, which gates hotspot clicks and the show/hide button.
 */
package jp.co.velralio.tamago.clicker.view.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.location.GpsLocationTracker;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.debug.DebugAction;
import jp.co.velralio.tamago.clicker.debug.DebugLogger;
import jp.co.velralio.tamago.clicker.model.Hotspot;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.view.animation.ZoomAnimation;

public final class PageHotspotsView extends ViewGroup
		implements View.OnClickListener, Animation.AnimationListener {

	/**
	 * Called when the page has no visible hotspots, and also from the delayed runnable that starts
	 * the zoom animation.
	 */
	public static interface PageHotspotsViewListener {
		public void onHotspotsUnavailable();
	}

	public static final String logTag = PageHotspotsView.class.getSimpleName();

	/**
	 * Null until setPage; while it is null, rebuildViews builds no children.
	 */
	public Page page = null;

	private PageHotspotsViewListener listener;
	public BmpImageView bitmapView = null;
	/**
	 * One view per visible hotspot, each tagged with its hotspot's Integer id; layoutViews and
	 * selectHotspot look hotspots up through that tag.
	 */
	public List<HotspotView> hotspotViews = new ArrayList<HotspotView>();
	public HotspotLinksView hotspotLinks = null;
	public AdapterView.OnItemClickListener itemClickListener;
	public HotspotLinksView.OnActionClickListener actionClickListener;

	public Bitmap bitmap = null;
	public ImageView animationView = null;
	public HotspotView highlightedView = null;
	public ImageButton showHideButton = null;

	public int viewWidth = 0;
	public int viewHeight = 0;

	/**
	 * -1 means no hotspot is selected; rebuildViews resets it before building new views.
	 */
	public int selectedHotspot = -1;
	/**
	 * Stays false until the zoom animation ends; onClick and updateShowHideButton do nothing while
	 * it is false.
	 */
	public boolean interactive = false;

	public int recogPointSize;
	public int preferredSizeMargin;
	/**
	 * rebuildViews sets this to 1 and each onLayout adds one, so the zoom is scheduled only on the
	 * first onLayout after a rebuild.
	 */
	public int layoutState;

	public PageHotspotsView(Context context) {
		super(context);
		initDimensions();
		rebuildViews();
	}

	public PageHotspotsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDimensions();
		rebuildViews();
	}

	public PageHotspotsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDimensions();
		rebuildViews();
	}

	private void initDimensions() {
		// Skipped in the layout editor, where the resource lookups by name are not run.
		if (isInEditMode()) return;

		Resources res = getContext().getResources();

		recogPointSize = res.getDimensionPixelSize(ResourceHelper
				.getResourceId(getContext(), "zclicker_page_display_recogpoint_size", ResourceType.DIMENSION));
		preferredSizeMargin = res.getDimensionPixelSize(ResourceHelper
				.getResourceId(getContext(), "zclicker_page_display_preferred_size_margin", ResourceType.DIMENSION));
	}

	/**
	 * Scales a hotspot rect in place with bitmapView's scale factors so it can be used to crop the
	 * thumbnail. Example: with a width scale of 2, a left of 0 is first raised to 1 and then
	 * becomes 2, and a right of 300 on a 250-wide bitmap is cut to 250. The rect is left unchanged
	 * when there is no bitmap.
	 */
	private void scaleRect(Rect rect, boolean isFirst) {
		Bitmap originalBitmap = bitmapView.getBitmap();
		if (originalBitmap == null) return;

		// Left and top are raised to at least 1 before scaling.
		rect.left = rect.left > 0 ? rect.left : 1;
		rect.top = rect.top > 0 ? rect.top : 1;

		rect.left = (int) (((float) rect.left) * bitmapView.getWidthScale(isFirst));
		rect.right = (int) (((float) rect.right) * bitmapView.getWidthScale(isFirst));
		rect.top = (int) (((float) rect.top) * bitmapView.getHeightScale(isFirst));
		rect.bottom = (int) (((float) rect.bottom) * bitmapView.getHeightScale(isFirst));

		// Right and bottom are capped after scaling, because Bitmap.createBitmap throws when the
		// region goes past the source bitmap.
		if (originalBitmap.getWidth() < rect.right) {
			rect.right = originalBitmap.getWidth();
		}
		if (originalBitmap.getHeight() < rect.bottom) {
			rect.bottom = originalBitmap.getHeight();
		}
	}

	/**
	 * Removes every child added by an earlier build. When a page is set, it then adds the
	 * thumbnail, the hotspot overlays, the links panel and the zoom overlay, in that order. It
	 * ends with an immediate layout pass.
	 */
	private void rebuildViews() {
		if (bitmapView != null) {
			removeView(bitmapView);
		}
		if (hotspotLinks != null) {
			removeView(hotspotLinks);
			hotspotLinks = null;
		}
		if (animationView != null) {
			removeView(animationView);
			animationView = null;
		}
		for (HotspotView view : hotspotViews) {
			removeView(view);
		}
		hotspotViews.clear();
		selectedHotspot = -1;
		if (page != null) {
			bitmapView = new BmpImageView(getContext());
			int color = 0;
			try {
				// The footer holds a numeric color; if it is not a number the color stays 0.
				color = Integer.parseInt(page.footer);
			} catch (NumberFormatException ignored) {}
			bitmapView.setBitmap(page.thumbnail, color);
			bitmapView.setMargin(true);
			bitmapView.setScaleType(BmpImageView.ScaleType.FIT_XY);
			addView(bitmapView);

			// Hotspot states are refreshed before their visible flags are read below.
			page.updateHotspotStates();

			for (Hotspot spot : page.hotspots) {
				if (!spot.visible) continue;

				HotspotView hotspotView = new HotspotView(getContext());
				hotspotView.setTag(spot.id);
				hotspotView.setBackgroundResource(ResourceHelper
						.getResourceId(getContext(), "zclicker_selector_hotspot_states", ResourceType.DRAWABLE));
				hotspotView.setOnClickListener(this);
				addView(hotspotView);
				hotspotViews.add(hotspotView);
			}

			// The links panel and zoom overlay exist only when at least one hotspot is visible;
			// otherwise only the listener is told.
			if (!hotspotViews.isEmpty()) {
				hotspotLinks = new HotspotLinksView(getContext());
				hotspotLinks.setOnItemClickListener(itemClickListener);
				hotspotLinks.setOnActionClickListener(actionClickListener);
				hotspotLinks.setVisibility(View.INVISIBLE);
				addView(hotspotLinks);

				Hotspot firstHotspot = page.findHotspotAt();
				// Highlights and selects the view whose tag matches the first hotspot's id.
				// Passing false defers applyExpandedState until onAnimationEnd.
				for (HotspotView view : hotspotViews){
					if (view.getTag().equals(firstHotspot.id)) {
						highlightedView = view;
						selectHotspot(firstHotspot.id, false);
						break;
					}
				}

				// zoom in
				if (bitmap != null) {
					// The previous crop is recycled before a new one replaces it.
					bitmap.recycle();
					bitmap = null;
				}

				// A copy is made, so scaleRect never changes the hotspot's own rect.
				Rect rect = new Rect(firstHotspot.rect);
				scaleRect(rect, true);
				new StringBuilder("Rect: ").append(rect.toShortString());
				try {
					// Crops the hotspot's region out of the thumbnail to use as the zoom image; if
					// cropping throws, bitmap stays null.
					bitmap = Bitmap.createBitmap(bitmapView.getBitmap(),
							rect.left, rect.top, rect.width(), rect.height());
				} catch (Exception e) {
					// the zoom view is then shown without an image
				}

				animationView = new ImageView(getContext());
				animationView.setImageBitmap(bitmap);
				animationView.setScaleType(ImageView.ScaleType.FIT_XY);
				// Kept invisible until the delayed runnable in layoutViews starts the zoom.
				animationView.setVisibility(View.INVISIBLE);
				addView(animationView);

			} else if (listener != null) {
				listener.onHotspotsUnavailable();
			}
		}
		// Set to 1 so that the next onLayout raises it to 2 and triggers the zoom.
		layoutState = 1;
		layoutViews();
	}

	private void layoutViews() {
		if (isInEditMode()) return;

		if (bitmapView != null) {
			bitmapView.layout(0, 0, viewWidth, viewHeight);
		}

		for (int i = 0; i < hotspotViews.size(); i++) {
			HotspotView view = hotspotViews.get(i);
			Integer id = (Integer) view.getTag();
			// page is set here, because hotspotViews is filled only when rebuildViews has a page.
			Hotspot hotspot = page.findHotspotById(id);

			// toViewRect maps the hotspot's rect into this view's coordinates, so each overlay
			// sits on its area of the drawn thumbnail.
			final Rect rect = bitmapView.toViewRect(hotspot.rect);

			view.layout(rect.left, rect.top, rect.right, rect.bottom);
		}
		if (hotspotLinks != null) {
			float scaleX = bitmapView.getWidthRatio();
			float scaleY = bitmapView.getHeightRatio();
			// The anchor is (0,0), so scaling leaves it at zero. The preferred Y is then imageY
			// plus the margin, e.g. 20 + 8 = 28.
			Point pos = new Point(0, 0);
			pos.x *= scaleX;
			pos.y *= scaleY;
			pos.x += bitmapView.imageX;
			pos.y += bitmapView.imageY;

			hotspotLinks.setPreferredY(pos.y + preferredSizeMargin);
			hotspotLinks.layout(0, 0, viewWidth, viewHeight);
		}
		if (animationView != null) {
			// Reached only on the first onLayout after a rebuild; later passes only reposition the
			// children.
			if (layoutState == 2) {
				Hotspot firstHotspot = page.findHotspotAt();
				Rect rect = new Rect(firstHotspot.rect);
				scaleRect(rect, false);
				new StringBuilder("Rect: false ").append(rect.toShortString());

				rect = bitmapView.toViewRect(firstHotspot.rect);
				// The zoom overlay is placed on the hotspot's on-screen rect, and ZoomAnimation
				// receives that rect and the thumbnail's midpoint.
				animationView.layout(rect.left, rect.top, rect.right, rect.bottom);

				ZoomAnimation anim = new ZoomAnimation(rect, bitmapView.getMidPoint());
				anim.setAnimationListener(this);
				final Animation zoom = anim;
				// The Handler posts to the looper of the calling thread; the 150 ms delay comes
				// before the overlay is shown and animated.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						animationView.startAnimation(zoom);
						animationView.setVisibility(View.VISIBLE);

						if (listener != null) {
							listener.onHotspotsUnavailable();
						}
					}
				}, 150L);
			}
		}
	}

	/**
	 * With firstTimeOnly, only sets the button icon from the stored expanded-link setting.
	 * Otherwise it toggles the panel: if no link is expanded it expands all of them, else it
	 * collapses the expanded ones, with staggered delays. Example, with staggerDelay 50 and items
	 * 0, 1 and 2 all toggled: delays are 50+0*0=50, 50+50*1=100 and 50+100*2=250.
	 */
	public final void updateShowHideButton(ImageButton showHideButton, boolean firstTimeOnly) {
		if (hotspotLinks == null || showHideButton == null) return;
		if (!interactive) return;

		if (firstTimeOnly) {
			if (HotspotLinksView.isExpandedLinkEnabled(getContext())) {
				showHideButton.setBackgroundResource(ResourceHelper.getResourceId(getContext(),
						"zclicker_selector_btn_collapse_states", ResourceType.DRAWABLE));
				showHideButton.setImageResource(ResourceHelper.getResourceId(getContext(),
						"zclicker_selector_btn_collapse_states", ResourceType.DRAWABLE));
			} else {
				showHideButton.setBackgroundResource(ResourceHelper.getResourceId(getContext(),
						"zclicker_selector_btn_expand_states", ResourceType.DRAWABLE));
				showHideButton.setImageResource(ResourceHelper.getResourceId(getContext(),
						"zclicker_selector_btn_expand_states", ResourceType.DRAWABLE));
			}
		} else {
			// Check the current state
			boolean isCollapsed = true;
			// Entries missing from expandedStates count as collapsed, so an empty map means every
			// link is collapsed.
			for (int i=0; i<hotspotLinks.linkViews.size(); i++) {
				if (hotspotLinks.expandedStates.get(i, false)) {
					isCollapsed = false;
					break;
				}
			}
			// After expanding, the button shows the collapse icon; the other branch shows the
			// expand icon.
			if (isCollapsed) {
				showHideButton.setBackgroundResource(ResourceHelper.getResourceId(getContext(),
						"zclicker_selector_btn_collapse_states", ResourceType.DRAWABLE));
				showHideButton.setImageResource(ResourceHelper.getResourceId(getContext(),
						"zclicker_selector_btn_collapse_states", ResourceType.DRAWABLE));
				int offset = 0;
				for (int i = 0; i < hotspotLinks.linkViews.size(); i++) {
					if (!hotspotLinks.expandedStates.get(i, false)) {
						hotspotLinks.expandedStates.put(i, true);

						hotspotLinks.layoutItems();
						int delay = hotspotLinks.staggerDelay + (offset * Math.abs(i));
						hotspotLinks.expandItem(i, delay);
						offset += hotspotLinks.staggerDelay;
					}
				}
			} else {
				showHideButton.setBackgroundResource(ResourceHelper.getResourceId(getContext(),
						"zclicker_selector_btn_expand_states", ResourceType.DRAWABLE));
				showHideButton.setImageResource(ResourceHelper.getResourceId(getContext(),
						"zclicker_selector_btn_expand_states", ResourceType.DRAWABLE));
				// A pending URL load is cancelled before the links collapse.
				BookmarkClicker.cancelLoadUrl();
				int offset = 0;
				for (int i = 0; i < hotspotLinks.linkViews.size(); i++) {
					if (hotspotLinks.expandedStates.get(i, false)) {
						hotspotLinks.expandedStates.put(i, false);

						hotspotLinks.layoutItems();
						int delay = hotspotLinks.staggerDelay + (offset * Math.abs(i));
						hotspotLinks.collapseItem(i, delay);
						offset += hotspotLinks.staggerDelay;
					}
				}
			}
		}
	}

	/**
	 * Restores the old selection's normal background and GIF, then gives the new one the selected
	 * background and hides its GIF. It needs a child tagged with id and a non-null hotspotLinks.
	 * findViewWithTag compares tags with equals, so Integer ids match by value.
	 */
	public final void selectHotspot(Integer id, boolean isManualSwitch) {
		if (selectedHotspot != -1) {
			HotspotView currentView = (HotspotView) findViewWithTag(selectedHotspot);
			currentView.setBackgroundResource(ResourceHelper
					.getResourceId(getContext(), "zclicker_selector_hotspot_states", ResourceType.DRAWABLE));
			currentView.setGifVisibility(true);
		}
		selectedHotspot = id;
		HotspotView newCurrentView = (HotspotView) findViewWithTag(selectedHotspot);
		newCurrentView.setBackgroundResource(ResourceHelper
				.getResourceId(getContext(), "zclicker_selector_hotspot_selected_states", ResourceType.DRAWABLE));
		newCurrentView.setGifVisibility(false);

		Hotspot hotspot = page.findHotspotById(selectedHotspot);
		hotspotLinks.setHotspot(hotspot);
		// Only switches made by the user apply the panel's expanded state at once.
		if (isManualSwitch) {
			hotspotLinks.applyExpandedState();
		}
	}

	/**
	 * Returns null without a context or page, or when hotspots exist but the page is not ready or
	 * GPS is off. Otherwise it returns a message and an optional button label key. Example: with
	 * links, no capture location, GPS on and runtime permissions needed, the key is
	 * zclicker_ids_err_msg_nogps_with_nearinfo_links_android_marshmallow, formatted with the app
	 * name.
	 */
	public Pair<String, String> getPageErrorMessage() {
		Context context = getContext();
		if (context == null || page == null) return null;

		if (!hotspotViews.isEmpty() && (!page.ready ||
				!GpsLocationTracker.isGpsEnabledSetting(context)))
			return null;

		String preffix = "zclicker_ids_err_msg";
		String suffix, context_param = null, button_key;
		
			if (page.hasLinks) {
				if (page.hasCaptureLocation()) {
					suffix = "hasgps_no_matched_links";
					// This is the only branch that supplies a button key.
					button_key = "zclicker_ids_lbl_renew";
				} else if (GpsLocationTracker.isGpsEnabledSetting(context)) {
					if (AppEnvironment.needsRuntimePermissions()){
						suffix = "nogps_with_nearinfo_links";
						suffix += "_android_marshmallow";
						context_param = ResourceHelper.getAppName(context);
						button_key = null;
					}
					else{
						suffix = "nogps_with_nearinfo_links";
						suffix += "_android";
						button_key = null;
					}
				} else {
					suffix = "page_hotspots_no_links_generic";
					button_key = null;
				}
			} else {
				suffix = "page_hotspots_no_links_generic";
				button_key = null;
			}
		
		int resour = ResourceHelper.getResourceId(context, String.format("%s_%s", preffix,suffix), ResourceType.STRING);
		// Only the marshmallow message takes a format argument.
		String msg = context_param!=null ? context.getString(resour, context_param) : context.getString(resour);

		return Pair.create(msg, button_key);
	}

	public final int getSelectedHotspot() {
		return selectedHotspot;
	}

	/**
	 * Shows the real highlighted overlay in place of the zoom image, reveals the links, applies
	 * their expanded state and allows clicks.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		highlightedView.setVisibility(View.VISIBLE);
		removeView(animationView);
		animationView.destroyDrawingCache();
		hotspotLinks.setVisibility(View.VISIBLE);
		hotspotLinks.applyExpandedState();
		interactive = true;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// The highlighted overlay is hidden while the zoom image covers it.
		highlightedView.setVisibility(View.INVISIBLE);
		interactive = false;
	}

	@Override
	public void onClick(View v) {
		// Clicks that arrive before the zoom ends, or that come from other views, are ignored.
		if (v instanceof HotspotView && interactive) {
			getContext();
			DebugAction startAction = DebugAction.SELECT_HOTSPOT;
			DebugLogger.actionStarted();
			BookmarkClicker.cancelLoadUrl();
			// Running link animations are cleared before the panel is switched to the new hotspot.
			for (View childView : hotspotLinks.linkViews) {
				childView.clearAnimation();
			}
			selectHotspot((Integer) v.getTag(), true);
			updateShowHideButton(showHideButton, true);
			getContext();
			DebugAction endAction = DebugAction.SELECT_HOTSPOT;
			DebugLogger.actionFinished();
		}
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		viewWidth = r - l;
		viewHeight = b - t;
		layoutState++;
		layoutViews();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int childWidthSpec = MeasureSpec.makeMeasureSpec(viewWidth,
				MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(viewHeight,
				MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			view.measure(childWidthSpec, childHeightSpec);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setPage(Page page) {
		// Clears any listeners set before.
		setPage(page, null, null, null);
	}

	public void setPage(Page page,
	                    AdapterView.OnItemClickListener itemClickListener,
	                    HotspotLinksView.OnActionClickListener actionClickListener,
	                    PageHotspotsViewListener listener) {
		// The listeners are stored before rebuildViews, which attaches them to the new links panel
		// and may call listener.
		this.page = page;
		this.itemClickListener = itemClickListener;
		this.actionClickListener = actionClickListener;
		this.listener = listener;
		rebuildViews();
	}

	/**
	 * Must be called after setPage, because the links panel that receives the button is created by
	 * rebuildViews; it is ignored when no hotspot is visible.
	 */
	public void setShowHideButton(ImageButton showHideButton) {
		if (hotspotLinks == null) return; // no hotspots
		this.showHideButton = showHideButton;
		hotspotLinks.setShowHideButton(showHideButton);
	}

}
