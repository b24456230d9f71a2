/*
 * Adapts a list of Link items into bookmark rows, each with a localized title, a preview
 * thumbnail, a type icon, and action and delete buttons. getView rebinds each recycled row and
 * tags the link area and buttons with the row position. onClick and onTouch read that tag back to
 * find the Link and pass it to the ActionListener. The preview comes from a full-size bitmap cache
 * and, on a miss, is decoded from the page thumbnail and stored there. A tap on the link area only
 * counts if 1200 ms have passed since the last accepted tap, tracked in lastClickTime.
 */
package jp.co.velralio.tamago.clicker.view.bookmark;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import jp.co.velralio.tamago.clicker.controller.store.PageDao;
import jp.co.velralio.tamago.clicker.controller.support.LocalizedWording;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.bitmap.BitmapDecoder;
import jp.co.velralio.tamago.clicker.controller.bitmap.CacheType;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.support.ui.ScreenUtil;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.Page;

/**
 * お気に入りリストのためのアダプタです。
 */
public final class BookmarkAdapter extends ArrayAdapter<Link> implements View.OnClickListener, View.OnTouchListener {

    /**
     * Null after construction. onClick skips its callbacks while it is null.
     */
    public ActionListener listener;

    // リンク遷移は一度だけ可能とするため前回のクリックイベント時間を記録
    public long lastClickTime;

    /**
     * コンストラクタ：アダプタインスタンスを作成します。
     *
     * @param context 生成元のコンテキスト
     * @param list    お気に入りリンクリスト
     */
    public BookmarkAdapter(final Context context, final List<Link> list) {
        // The built-in layout passed here is not used for rows, because getView inflates its own
        // bookmark layout.
        super(context, android.R.layout.simple_list_item_1, list);

        listener = null;
        lastClickTime = 0;
    }

    @Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
        final Link item = getItem(position);
        View view = convertView;

        // Recycled views are reused, so every field below must be set on each call, not only on
        // inflation.
        if (view == null) {
            // 新しい Viewを生成
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(ResourceHelper.getResourceId(getContext(), "zclicker_view_bookmark", ResourceType.LAYOUT), null);
        }

        final TextView nameView = (TextView) view.findViewById(ResourceHelper.getResourceId(getContext(), "zclicker_bookmarkName", ResourceType.VIEW));
        // The title is localized first, then carets in it are turned into line breaks.
        nameView.setText(StringUtil.replaceCaretWithNewline(LocalizedWording.localize(item.title)));

        final Resources res = getContext().getResources();

        final ImageView previewIcon = (ImageView) view.findViewById(ResourceHelper.getResourceId(getContext(), "zclicker_previewIcon", ResourceType.VIEW));
        final ImageView typeIcon = (ImageView) view.findViewById(ResourceHelper.getResourceId(getContext(), "zclicker_typeIcon", ResourceType.VIEW));
        final ProgressBar progressBar = (ProgressBar) view
                .findViewById(ResourceHelper.getResourceId(getContext(), "zclicker_progressBar", ResourceType.VIEW));

        // The position tag is rewritten on each bind because a recycled row may now show a
        // different item.
        view.findViewById(ResourceHelper.getResourceId(getContext(), "zclicker_linkLayout", ResourceType.VIEW)).setTag(position);
        view.findViewById(ResourceHelper.getResourceId(getContext(), "zclicker_linkLayout", ResourceType.VIEW)).setOnTouchListener(this);

        // These reset the visibility a recycled row may carry, leaving the progress bar hidden.
        previewIcon.setVisibility(View.VISIBLE);
        typeIcon.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        // Bitmap キャッシュを取得
        Bitmap link = BitmapDecoder.getCachedBitmap(getContext(), CacheType.FULL_SIZE, item);

        // On a cache miss the page thumbnail is decoded scaled toward the preview dimensions and
        // cached, so later binds of the same item hit the cache.
        if (link == null) {
            // 取得できない場合は、ページのデータからデコードしてキャッシュする
            final int previewWidth = res.getDimensionPixelSize(ResourceHelper
                    .getResourceId(getContext(), "zclicker_bookmarks_preview_width", ResourceType.DIMENSION));
            final int previewHeight = res.getDimensionPixelSize(ResourceHelper
                    .getResourceId(getContext(), "zclicker_bookmarks_preview_height", ResourceType.DIMENSION));
            final Page page = PageDao.findPageById(getContext(), item.pageId);
            final BitmapFactory.Options opt = new BitmapFactory.Options();
            // inSampleSize lets the decoder skip pixels so the bitmap is close to the preview size
            // instead of full size.
            opt.inSampleSize = BitmapDecoder.computeSampleSize(page.thumbnail, previewWidth, previewHeight);
            final byte[] data = page.thumbnail;
            final Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
            BitmapDecoder.putCachedBitmap(getContext(), CacheType.FULL_SIZE, item, bmp);
            link = bmp;
        }

        previewIcon.setImageBitmap(link);

        // Feature タイプに対応するアイコン処理
        final int featureIconResource = Link.getTypeIconResource(getContext(), item);
        typeIcon.setImageResource(featureIconResource);

        final ImageButton actionButton = (ImageButton) view.findViewById(ResourceHelper.getResourceId(getContext(), "zclicker_actionButton", ResourceType.VIEW));
        actionButton.setOnClickListener(this);
        actionButton.setTag(position);

        // Visibility is set in both branches so a recycled row does not keep a hidden or shown
        // state from another item.
        if (item.isActionDisabled(getContext())) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setVisibility(View.VISIBLE);
        }

        final Button deleteButton = (Button) view.findViewById(ResourceHelper.getResourceId(getContext(), "zclicker_deleteButton", ResourceType.VIEW));
        deleteButton.setOnClickListener(this);
        deleteButton.setTag(position);

        actionButton.setImageResource(ResourceHelper.getResourceId(getContext(), "zclicker_selector_link_list_action_states", ResourceType.DRAWABLE));

        final boolean isStyle2;
        if (ScreenUtil.isTablet(getContext())) {
            // On tablets positions cycle in fours: 0 and 1 use style 1, 2 and 3 use style 2
            // (position 6 gives 6 % 4 = 2, style 2). On phones odd positions use style 2 (position
            // 3 gives style 2).
            isStyle2 = (position % 4) > 1;
        } else {
            isStyle2 = (position % 2) != 0;
        }

        // 関係のないエリアをタップした際のハイライトは前後でスタイルを変えることにする
        final int styleRes;
        if (isStyle2) {
            styleRes = ResourceHelper.getResourceId(getContext(), "zclicker_selector_link_list_style2_states", ResourceType.DRAWABLE);
        } else {
            styleRes = ResourceHelper.getResourceId(getContext(), "zclicker_selector_link_list_style1_states", ResourceType.DRAWABLE);
        }
        view.findViewById(ResourceHelper.getResourceId(getContext(), "zclicker_bookmarkLayout", ResourceType.VIEW)).setBackgroundResource(styleRes);

        return view;
    }

    /**
     * アクションボタン・削除ボタン押下時の処理
     */
    @Override
    public final void onClick(final View v) {
        // The two id checks are independent. The position comes from the Integer tag set in
        // getView.
        if (v.getId() == ResourceHelper.getResourceId(getContext(), "zclicker_actionButton", ResourceType.VIEW) && listener != null) {
            final int position = (Integer) v.getTag();
            // This cast holds for the action button because ImageButton is a subclass of
            // ImageView.
            final ImageView imageView = (ImageView) v;
            final Link item = getItem(position);
            listener.onActionClick(item, imageView, position);
        }
        if (v.getId() == ResourceHelper.getResourceId(getContext(), "zclicker_deleteButton", ResourceType.VIEW) && listener != null) {
            final int position = (Integer) v.getTag();
            final Link bean = getItem(position);
            listener.onDeleteClick(bean, position);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public final boolean onTouch(final View view, final MotionEvent event) {
        // ACTION_MASK strips the pointer index bits so multi-touch actions match these cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                view.setPressed(true);
                // Returning true on DOWN keeps the rest of the gesture coming to this listener.
                return true;
            case MotionEvent.ACTION_UP:
                view.setPressed(false);
                // For example, with lastClickTime 10000, a release at 10800 gives 800 < 1200 and
                // is ignored without resetting the timer. A release at 11300 gives 1300, updates
                // lastClickTime and calls onItemClick.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1200) {
                    // 二回目以降は遷移させない
                    return false;
                }

                // 初回イベント発生時の時間を記録
                lastClickTime = SystemClock.elapsedRealtime();
                final int position = (Integer) view.getTag();
                final Link bean = getItem(position);
                listener.onItemClick(bean, position);
                return true;
            // A move is consumed but keeps the pressed state, so releasing after a drag still
            // counts as a tap.
            case MotionEvent.ACTION_MOVE:
                return true;
            // A cancel clears the pressed state without calling the listener.
            case MotionEvent.ACTION_CANCEL:
                view.setPressed(false);
                return true;
            default:
                return false;
        }
    }

    /**
     * ボタンアクションのリスナー
     */
    public interface ActionListener {
        /**
         * Each callback receives the position read from the view's tag, as set in getView.
         */
        void onItemClick(Link link, int linkPosition);

        void onActionClick(Link link, View view, int linkPosition);

        void onDeleteClick(Link link, int linkPosition);
    }
}
