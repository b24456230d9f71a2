/*
 * Shows the recent-click history as one horizontal row of up to 50 thumbnail cells beside a label,
 * sized from the screen width and layout dimensions. onResume reloads the history list and fills
 * the thumbnail memory cache, then populateLastClicks binds each cell to a History through the
 * content image's tag. A tap opens that page in PageDisplayActivity. A long press opens a delete
 * dialog whose buttons call back into this fragment, which deletes the entry and rebuilds the row.
 * cellWidth is shared state: populateLastClicks writes it and loadThumbnails reads it to pick the
 * decode size, so a layout pass has to run first.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.rvs.RvsLogSender;
import jp.co.velralio.tamago.clicker.controller.store.HistoryManager;
import jp.co.velralio.tamago.clicker.controller.store.PageDao;
import jp.co.velralio.tamago.clicker.controller.bitmap.BitmapDecoder;
import jp.co.velralio.tamago.clicker.controller.bitmap.CacheType;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.support.ui.ScreenUtil;
import jp.co.velralio.tamago.clicker.debug.DebugAction;
import jp.co.velralio.tamago.clicker.debug.DebugLogger;
import jp.co.velralio.tamago.clicker.model.History;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;
import jp.co.velralio.tamago.clicker.view.custom.ClickableImageView;

/**
 * 最近クリックしたページを表示するフラグメント
 * ホームスクリーンのLast Clicksに対応
 */
public final class LastClicksFragment extends Fragment implements DialogInterface.OnClickListener, View.OnClickListener,
		View.OnLongClickListener, View.OnTouchListener {
	/**
	 *  ClassName
	 */
	public static final String TAG = LastClicksFragment.class.getSimpleName();

	/**
	 * Image whose long press opened the delete dialog; the dialog's button handler reads its
	 * History tag, so it must be set before that dialog is shown.
	 */
	public ClickableImageView selectedImage;
	/**
	 * Width of one cell in pixels, computed in populateLastClicks; it stays 0 until the first
	 * layout pass, and loadThumbnails derives the thumbnail decode size from it.
	 */
	private double cellWidth;

	/** Recently clicked histories **/
	public List<History> histories;

	/** 画面横サイズ **/
	public int width;

	/**
	 * Restores the list saved in onSaveInstanceState and takes the width of the current screen.
	 * Without a saved state, width stays as assigned from outside and histories waits for onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Restoring the list lets onCreateView bind cells to these entries on its first
			// layout, before onResume reloads the list from HistoryManager.
			histories = savedInstanceState.getParcelableArrayList("histories");
			width = ScreenUtil.getDisplaySize(getActivity()).x;
		}
	}

	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                ResourceHelper.getResourceId(getActivity(), "zclicker_fragment_lastclicks", ResourceType.LAYOUT),
                container, false);
		// First layout pass; on a fresh start histories is still null here, so every cell shows
		// its empty image until onResume fills the row.
		populateLastClicks(rootView);
        return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The list and bitmap cache are reloaded before populating, so every bound history has a
		// cache entry; the decode size uses cellWidth from the earlier layout pass in
		// onCreateView.
		loadThumbnails();
		if (getView() != null) {
			populateLastClicks(getView());
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (histories != null) {
			// The cast needs histories to be an ArrayList at runtime; any other List
			// implementation fails here.
			outState.putParcelableArrayList("histories", (ArrayList<? extends Parcelable>) histories);
		}
	}


	@Override
	public boolean onLongClick(final View view) {
		// Only content images registered in populateLastClicks reach here. Returning true consumes
		// the long press, so the tap handler does not also open the page.
		selectedImage = ((ClickableImageView) view);
		// build a confirm Message dialog
        AlertDialog.Builder builder;
        // On Android 9 and later the dialog uses the named style and is wrapped to its content
        // size after creation; older versions use the default theme and size.
        if (AppEnvironment.isAndroid9OrLater()) {
            builder = new AlertDialog.Builder(getActivity(),
                    ResourceHelper.getResourceId(getActivity(), "zclicker_AlertStyle", ResourceType.STYLE));
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
		builder.setTitle(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_conf_delete_recent_item",
                ResourceType.STRING));
		builder.setPositiveButton(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_delete", ResourceType.STRING), this);
		builder.setNegativeButton(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_cancel", ResourceType.STRING), this);
		// show the dialog
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
        if (AppEnvironment.isAndroid9OrLater()) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
		dialog.show();
		// Called after the dialog is shown, so the long-pressed image does not stay in its pressed
		// state while the dialog is open.
		selectedImage.setImageViewPressed(false, 0);
		return true;
	}

	@Override
	public void onClick(final View view) {
		getActivity();
		DebugAction action = DebugAction.PAGEHOTSPOTS_DISPLAY;
		DebugLogger.begin();
		// The tag is the History set in populateLastClicks; its position is sent as the page id,
		// the same value loadThumbnails uses to look up the Page.
		History messageHistory = (History) view.getTag();
		RvsLogSender.setRequester("history");
		// The requester "history" is recorded both in RvsLogSender and in preferences; apply
		// writes the preference asynchronously.
		PreferenceHelper.getPreferences(getActivity()).edit().putString("pref_rvs_log_recent_requester",
				"history").apply();
		Intent pagePreviewIntent = new Intent(LastClicksFragment.this.getActivity(), PageDisplayActivity.class);
		pagePreviewIntent.putExtra("dbPageId", messageHistory.position);
		// Request code 4 tags this launch for any result returned to the fragment.
		startActivityForResult(pagePreviewIntent, 4);
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int selected) {
		switch (selected) {
		case DialogInterface.BUTTON_POSITIVE:
			// Delete deletes the entry by id, then reloads the list and cache and rebuilds the
			// row, so later entries shift one cell left and the last used cell turns empty.
			History messageHistory = (History) selectedImage.getTag();
			HistoryManager.deleteHistoryById(getActivity(), messageHistory.id, true);
			loadThumbnails();
			View rootView = this.getView();
			populateLastClicks(rootView);
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			// Cancel needs no work; the dialog just closes and selectedImage stays as it was.
			break;
		default:
			String.format("(%s) action not supported", this.getClass().getSimpleName());
			break;
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View inView, MotionEvent event) {

        // Only content images get the highlight; the id is resolved by name on each touch event.
        if (inView.getId() == ResourceHelper.getResourceId(getActivity(), "zclicker_lastClickContent", ResourceType.VIEW)) {
			ImageView view = (ImageView) inView;

			// Masking drops the pointer-index bits, so multi-touch action codes still match DOWN,
			// UP and CANCEL.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				view.setColorFilter(getResources().getColor(
                        ResourceHelper.getResourceId(getActivity(), "zclicker_highlight_transparent", ResourceType.COLOR)));
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				view.setColorFilter(null);
				break;
			}
		}

		// Returns false so the click and long-click listeners still receive the gesture.
		return false;
	}

	/**
	 * Loads the histories and puts a thumbnail bitmap into the memory cache for each history that is not cached yet.
	 */
	private void loadThumbnails() {
		// Replaces the field on every call; a null result leaves the cache untouched and
		// populateLastClicks shows only empty cells.
		histories = HistoryManager.getHistories(getActivity());

		if (null != histories) {
			for (History history : histories) {
				// Bitmaps are cached per History under THUMBNAIL, so only entries missing from the
				// cache cause a database lookup and decode.
				Bitmap bitmap = BitmapDecoder.getCachedBitmap(getActivity(), CacheType.THUMBNAIL, history);
				if (bitmap == null) {
					// If there is not in memory cache, the following processes to perform.
					Page page = PageDao.findPageById(getActivity(), history.position);

					BitmapFactory.Options options = new BitmapFactory.Options();
                    // The bound is half the cell width on both sides; for example cellWidth 200
                    // gives length 100, and computeSampleSize picks the sample size from the
                    // stored bytes for that bound.
                    int length = (int) (cellWidth / 2);
                    options.inSampleSize = BitmapDecoder.computeSampleSize(page.thumbnail, length, length);
					bitmap = BitmapFactory.decodeByteArray(page.thumbnail, 0,
							page.thumbnail.length, options);

					// The decoded bitmap, which is null if the bytes cannot be decoded, is cached
					// under the same history key that populateLastClicks reads.
					BitmapDecoder.putCachedBitmap(getActivity(), CacheType.THUMBNAIL, history, bitmap);
				}
			}
		}
	}

	/**
	 * 画像群を作成する
	 * 
	 * @param view
	 *            ホーム画面View
	 */
	private void populateLastClicks(final View view) {
		Resources res = getActivity().getResources();

		int labelWidth = res.getDimensionPixelSize(ResourceHelper.getResourceId(getActivity(),
				"zclicker_home_lastclick_label_width", ResourceType.DIMENSION));
		int baseWidth = res.getDimensionPixelSize(ResourceHelper.getResourceId(getActivity(),
				"zclicker_home_lastclick_base_width", ResourceType.DIMENSION));
		int iconHeight = res.getDimensionPixelSize(ResourceHelper.getResourceId(getActivity(),
				"zclicker_home_lastclick_icon_height", ResourceType.DIMENSION));
		int iconWidth = res.getDimensionPixelSize(ResourceHelper.getResourceId(getActivity(),
				"zclicker_home_lastclick_icon_width", ResourceType.DIMENSION));
		int baseHeight = res.getDimensionPixelSize(ResourceHelper.getResourceId(getActivity(),
				"zclicker_home_lastclick_base_height", ResourceType.DIMENSION));
		// Both rates are taken from layout dimensions so cell and row heights scale with cellWidth
		// instead of being fixed pixel sizes.
		float iconWidthRate = (float) iconHeight / iconWidth;
		float iconHeightRate = (float) iconHeight / baseHeight;

		// The label keeps its share of the base width; for example label 60 and base 360 on a
		// 1080-pixel screen give 180 pixels.
		labelWidth = (int) (((float) labelWidth / baseWidth) * width);

		// label width、 icon rate、 photo column size
		double columns;
        // The first matching screen class picks the fractional column count: 7.5 for tablets, 6.33
        // for large screens, otherwise 4.5.
        if (ScreenUtil.isTablet(getActivity())) {
			columns = 7.5;
		} else if (ScreenUtil.isLargeScreen(getActivity())) {
			columns = 6.33;
		} else {
			columns = 4.5;
		}

		// Worked example: (1080 − 180) / 4.5 = 200 pixels per cell; with a 50×50 icon cellHeight
		// is 200, and with a base height of 60 rowHeight is 200 / (50/60) = 240.
		cellWidth = (double) (width - labelWidth) / columns;
		int cellHeight = (int) (iconWidthRate * cellWidth);
		int rowHeight = (int) (cellHeight / iconHeightRate);

		// set last clicks category height
		view.getLayoutParams().height = rowHeight;

		// set recent label width and height
		TextView lastClickLabel = (TextView) view.findViewById(ResourceHelper.getResourceId(getActivity(),
				"zclicker_lastClickLabel", ResourceType.VIEW));
		lastClickLabel.getLayoutParams().width = labelWidth;
		lastClickLabel.getLayoutParams().height = cellHeight;

		// set recent clicks image height and width
		LinearLayout clickLayout = (LinearLayout) view.findViewById(ResourceHelper.getResourceId(getActivity(),
				"zclicker_lastClickLayout", ResourceType.VIEW));
		// Cells are reused only when exactly 50 children exist from an earlier pass; otherwise 50
		// cells are inflated and appended. Reused cells keep the size they were given when
		// inflated.
		boolean reuse = clickLayout.getChildCount() == 50;

		// Up to 50 cells; they are reused once all have been inflated
		for (int i = 0; i < 50; ++i) {
			LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View cell;
			if (reuse) {
				cell = clickLayout.getChildAt(i);
			} else {
				cell = li.inflate(
						ResourceHelper.getResourceId(getActivity(), "zclicker_view_lastclick", ResourceType.LAYOUT), clickLayout, false);
				// Each new cell is tagged with its index in the row.
				cell.setTag(i);
				cell.getLayoutParams().width = (int) cellWidth;
				cell.getLayoutParams().height = cellHeight;
				clickLayout.addView(cell);
			}

			// set image views height and width
			ImageView emptyImage = (ImageView) cell.findViewById(ResourceHelper.getResourceId(getActivity(),
					"zclicker_emptyImage", ResourceType.VIEW));

            ViewGroup nonEmptyLayout = (ViewGroup) cell.findViewById(ResourceHelper.getResourceId(getActivity(),
                    "zclicker_nonEmptyLayout", ResourceType.VIEW));
			ImageView selectImage = (ImageView) cell.findViewById(ResourceHelper.getResourceId(getActivity(),
					"zclicker_lastClickContent", ResourceType.VIEW));

			// Each cell is reset to empty first, so cells past the list size, including one that
			// held a deleted entry, show the empty image; entries after the 50th are never shown.
			emptyImage.setVisibility(View.VISIBLE);
            nonEmptyLayout.setVisibility(View.GONE);
			if (null != histories && i < histories.size()) {
				emptyImage.setVisibility(View.GONE);
                nonEmptyLayout.setVisibility(View.VISIBLE);
				selectImage.setImageBitmap(BitmapDecoder.getCachedBitmap(getActivity(), CacheType.THUMBNAIL, histories.get(i)));
				// The History tag is what onClick and the dialog handler read back.
				selectImage.setTag(histories.get(i));
				selectImage.setOnTouchListener(this);
				selectImage.setOnLongClickListener(this);
				selectImage.setOnClickListener(this);
			}
		}
	}

}
