/*
 * Builds the cells of a category grid, where each category shows a picture of up to three page
 * thumbnails stacked at slight angles, plus its name and count. getView first asks BitmapDecoder
 * for a cached composite; on a miss it starts a CategoryThumbnailTask, which decodes the
 * thumbnails of the pages in the category's first three slots off the UI thread. The task composes
 * them through drawStackedThumbnails, stores the result back in the cache and shows it in the
 * cell. itemWidth must be set above zero before cells are built, or no picture is shown and the
 * task would have no size to draw at.
 */
package jp.co.velralio.tamago.clicker.view.bookmark;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import jp.co.velralio.tamago.clicker.controller.bitmap.BitmapDecoder;
import jp.co.velralio.tamago.clicker.controller.bitmap.CacheType;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.store.PageDao;
import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.model.Category;
import jp.co.velralio.tamago.clicker.model.Page;

public final class CategoryAdapter extends ArrayAdapter<Category> {
	/**
	 * Cell width in pixels, also used as the base for the composite picture size; while it stays
	 * 0, getView skips all image setup.
	 */
	public int itemWidth;

	public CategoryAdapter(Context context, List<Category> categoryList) {
		super(context, android.R.layout.simple_list_item_1, categoryList);
		itemWidth = 0;
	}

	/**
	 * Returns a new RGB_565 bitmap of the frame size: white, with src scaled to fit inside the
	 * border and centred. Example: frame 300x225 with border 10 leaves 280x205 (ratio about 1.37).
	 * A 400x200 source (ratio 2) is wider, so it becomes 280x140 at dx 10, dy 42. The white stroke
	 * is borderSize*2 wide because a stroke is centred on the frame edge, so only borderSize of it
	 * falls inside the bitmap.
	 */
	private static Bitmap frameBitmap(
		Bitmap src, int frameSizeWidth, int frameSizeHeight, int borderSize) {
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		float srcRatio = (float) srcWidth / srcHeight;
		Bitmap dest = Bitmap.createBitmap(frameSizeWidth, frameSizeHeight, Bitmap.Config.RGB_565);
		dest.eraseColor(Color.WHITE);
		int destWidth;
		int destHeight;
		// 枠の内側に収まるよう、縦横比を保って幅または高さに合わせる
		if (srcRatio > (float) (frameSizeWidth - borderSize * 2) / (frameSizeHeight - borderSize * 2)) {
			destWidth = frameSizeWidth - borderSize * 2;
			destHeight = (int) ((float) srcHeight / srcWidth * destWidth);
		} else {
			destWidth = (int) ((frameSizeHeight - borderSize * 2) * srcRatio);
			destHeight = frameSizeHeight - borderSize * 2;
		}
		int dx = (int) (frameSizeWidth / 2) - (int) (destWidth / 2);
		int dy = (int) (frameSizeHeight / 2) - (int) (destHeight / 2);
		Rect sOutRect = new Rect(0, 0, srcWidth, srcHeight);
		Rect dOutRect = new Rect(dx, dy, destWidth + dx, destHeight + dy);
		Canvas canvas = new Canvas(dest);
		canvas.drawBitmap(src, sOutRect, dOutRect, new Paint());
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(borderSize * 2);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(new Rect(0, 0, frameSizeWidth, frameSizeHeight), paint);
		return dest;
	}

	/**
	 * Draws src as a framed card centred on baseCanvas and rotated by degrees about the card's own
	 * centre. The card has a 4:3 shape: portrait cards take canvas height minus padding, and
	 * landscape cards take canvas width minus padding. The temporary framed bitmap is recycled
	 * once drawn, so src itself stays usable.
	 */
	private static void drawRotatedBitmap(
		Canvas baseCanvas, Bitmap src, float degrees, int padding, int borderSize,
		boolean isPortrait) {
		Paint mBitmapPaint = new Paint();
		mBitmapPaint.setAntiAlias(true);
		mBitmapPaint.setFilterBitmap(true);
		mBitmapPaint.setDither(true);
		int frameHeight;
		int frameWidth;
		// Example: a 150 px high canvas with padding 20 gives a 130 px high card, 97 px wide.
		if (isPortrait) {
			frameHeight = baseCanvas.getHeight() - padding;
			frameWidth = (int) (frameHeight * 0.75f);
		} else {
			frameWidth = baseCanvas.getWidth() - padding;
			frameHeight = (int) (frameWidth * 0.75f);
		}
		Bitmap dest = frameBitmap(src, frameWidth, frameHeight, borderSize);
		float frameWidthDiv2 = dest.getWidth() / 2.0f;
		float frameHeightDiv2 = dest.getHeight() / 2.0f;
		float centerOverlayX =
			(int) (baseCanvas.getWidth() / 2) - (int) (dest.getWidth() / 2);
		float centerOverlayY =
			(int) (baseCanvas.getHeight() / 2) - (int) (dest.getHeight() / 2);
		// The translate puts the card's top-left at the centring offset, and the post-rotation
		// turns it about the card's centre, so the card stays centred at any angle.
		Matrix matrix = new Matrix();
		matrix.reset();
		matrix.setTranslate(centerOverlayX, centerOverlayY);
		matrix.postRotate(degrees, centerOverlayX + frameWidthDiv2,
			centerOverlayY + frameHeightDiv2);
		baseCanvas.drawBitmap(dest, matrix, mBitmapPaint);
		dest.recycle();
	}

	/**
	 * Draws back to front, so the first thumbnail ends up on top: third card at +5 degrees when
	 * order exceeds 2, second at -5 when order exceeds 1, then the first unrotated. A missing
	 * second or third thumbnail is replaced by the first. thumbnail[0] must not be null, since it
	 * also decides portrait versus landscape for every card.
	 */
	public static void drawStackedThumbnails(
		Canvas c, Bitmap[] thumbnail, int order, int padding, int borderSize) {
		boolean isPortrait =
			(thumbnail[0].getHeight() >= thumbnail[0].getWidth());
		if (order > 2) {
			Bitmap subThumbnail = thumbnail[2] != null ? thumbnail[2] : thumbnail[0];
			drawRotatedBitmap(c, subThumbnail, 5.0f, padding, borderSize, isPortrait);
		}
		if (order > 1) {
			Bitmap subThumbnail = thumbnail[1] != null ? thumbnail[1] : thumbnail[0];
			drawRotatedBitmap(c, subThumbnail, -5.0f, padding, borderSize, isPortrait);
		}
		drawRotatedBitmap(c, thumbnail[0], 0.0f, padding, borderSize, isPortrait);
	}

	@Override
	@SuppressLint("ViewHolder")
	public View getView(int position, View convertView, ViewGroup parent) {
		Category category = getItem(position);

		LayoutInflater inflater = (LayoutInflater)
			getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View inflate = inflater.inflate(
			ResourceHelper.getResourceId(
				getContext(), "zclicker_view_category", ResourceType.LAYOUT), null);

		if (itemWidth > 0) {

			// 1. Layoutクラスの幅設定
			inflate.setLayoutParams(new AbsListView.LayoutParams(
				itemWidth, AbsListView.LayoutParams.WRAP_CONTENT));

			// 2. 各Viewの表示設定
			ImageView imgView = inflate.findViewById(ResourceHelper.getResourceId(
				getContext(), "zclicker_imageView", ResourceType.VIEW));
			ImageView imgErrorView = inflate.findViewById(ResourceHelper.getResourceId(
				getContext(), "zclicker_emptyImageView", ResourceType.VIEW));
			ProgressBar progressBar = inflate.findViewById(ResourceHelper.getResourceId(
				getContext(), "zclicker_progressBar", ResourceType.VIEW));

			if (category.sortOrder == 0) {
				imgView.setVisibility(View.GONE);
				imgErrorView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			} else {
				imgView.setVisibility(View.VISIBLE);
				imgErrorView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				Bitmap bitmap = BitmapDecoder.getCachedBitmap(
					getContext(), CacheType.FULL_SIZE, category);
				// A cache miss hands off to the task, whose constructor swaps the image for the
				// progress bar before anything is decoded.
				if (bitmap == null) {
					new CategoryThumbnailTask(imgView, progressBar).execute(new Category[]{category});
				} else {
					imgView.setImageBitmap(bitmap);
				}
			}
		}

		// 4. 文字色設定
		int fontColor = PreferenceHelper.getFontColor(getContext());
		// カテゴリ名設定
		TextView textView = inflate.findViewById(
			ResourceHelper.getResourceId(
				getContext(), "zclicker_titleLabel", ResourceType.VIEW));
		textView.setText(String.format(
			Locale.getDefault(), "%s", category.name));
		textView.setTextColor(fontColor);
		// カテゴリ登録数設定
		textView = inflate.findViewById(
			ResourceHelper.getResourceId(
				getContext(), "zclicker_countLabel", ResourceType.VIEW));
		// sortOrder is shown in parentheses as the category's count, the same value that sets how
		// many stacked cards are drawn.
		textView.setText(String.format(
			Locale.getDefault(), "(%d)", category.sortOrder));
		textView.setTextColor(fontColor);

		return inflate;
	}

	/**
	 * Background job that builds one category composite. The views are held weakly so a cell that
	 * is discarded while decoding is not kept alive; onPostExecute simply skips any view that has
	 * already been collected.
	 */
	public final class CategoryThumbnailTask extends AsyncTask {

		private Category category;
		private final WeakReference<ImageView> imageViewRef;
		private final WeakReference<ProgressBar> progressBarRef;

		/**
		 * Runs on the caller's thread and touches the views directly: it hides the image while
		 * keeping its space, and shows the spinner.
		 */
		public CategoryThumbnailTask(ImageView imageView, ProgressBar progressBar) {
			super();

			category = null;
			imageView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			this.imageViewRef = new WeakReference<>(imageView);
			this.progressBarRef = new WeakReference<>(progressBar);
		}

		@Override
		public Object doInBackground(Object[] params) {
			// Takes only the first category passed to execute.
			category = ((Category[]) params)[0];

			Resources resources = getContext().getResources();
			int padding = resources.getDimensionPixelSize(
				ResourceHelper.getResourceId(
					getContext(), "zclicker_categories_image_padding_size", ResourceType.DIMENSION));
			int borderSize = resources.getDimensionPixelSize(ResourceHelper.getResourceId(
				getContext(), "zclicker_categories_image_border_size", ResourceType.DIMENSION));
			// The composite is a square three quarters of the cell width, e.g. 150x150 for a 200
			// px cell.
			int maxWidth = itemWidth * 3 / 4;
			int maxHeight = maxWidth;

			// サムネイル画像の取得
			Page[] page = new Page[3];
			Bitmap[] thumbnail = new Bitmap[3];
			// Each of the first three slots is looked up as a page. A slot with no page leaves its
			// thumbnail null, which drawStackedThumbnails later fills with the first one. The
			// sample size keeps decoded thumbnails near the composite size.
			for (int i = 0; i < 3; i++) {
				page[i] = PageDao.findPageById(
					getContext(), category.slots[i]);
				thumbnail[i] = null;
				if (page[i] != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = BitmapDecoder.computeSampleSize(
						page[i].thumbnail, maxWidth, maxHeight);
					thumbnail[i] = BitmapFactory.decodeByteArray(
						page[i].thumbnail, 0, page[i].thumbnail.length, options);
				}
			}

			// サムネイル画像の合成・キャッシュ保存
			Bitmap bitmap = BitmapDecoder.getCachedBitmap(
				getContext(), CacheType.FULL_SIZE, category);
			// A composite cached since getView looked is cleared and redrawn in place, but only
			// when a first thumbnail exists; otherwise it is kept as it was.
			if (bitmap != null) {
				// キャッシュ画像があるときはその上に描き直す
				int order = category.sortOrder;
				if (thumbnail[0] != null) {
					bitmap.eraseColor(Color.TRANSPARENT);
					drawStackedThumbnails(
						new Canvas(bitmap), thumbnail, order, padding, borderSize);
				}
			} else {
				// キャッシュ画像がないときは新規に作成する
				int order = category.sortOrder;
				// A new composite is made only with a first thumbnail and a positive size, so
				// bitmap stays null when neither applies and no cached one existed. That null is
				// what gets stored and returned.
				if (thumbnail[0] != null && maxWidth > 0 && maxHeight > 0) {
					bitmap = Bitmap.createBitmap(
						maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
					bitmap.eraseColor(Color.TRANSPARENT);
					drawStackedThumbnails(
						new Canvas(bitmap), thumbnail, order, padding, borderSize);
				}
			}
			BitmapDecoder.putCachedBitmap(
				getContext(), CacheType.FULL_SIZE, category, bitmap);

			// 後始末
			for (int i = 0; i < 3; i++) {
				if (page[i] != null) {
					if (thumbnail[i] != null) {
						thumbnail[i].recycle();
						thumbnail[i] = null;
					}
				}
				page[i] = null;
			}

			return bitmap;
		}

		@Override
		public void onPostExecute(Object objBitmap) {
			Bitmap bitmap = (Bitmap) objBitmap;

			if (imageViewRef != null && progressBarRef != null) {
				ImageView imageView = imageViewRef.get();
				ProgressBar progressBar = progressBarRef.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
					imageView.setVisibility(View.VISIBLE);
				}
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}
		}
	}
}
