/*
 * Shows a local PDF one page at a time and lets the user page through it, bookmark it and open an
 * action dialog. onCreate opens the file named by the launching intent, or by saved state, into a
 * PdfRenderer, and onViewCreated either renders the current page or shows an error dialog. Each
 * page turn starts a RenderTask that draws the page into a bitmap off the UI thread. Its
 * onPostExecute puts the bitmap in the image view, refreshes the buttons and page toast, and
 * clears the task so the next render can start. onDetach closes the renderer and its descriptor,
 * and onSaveInstanceState keeps the page, file path, link and error flag.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import jp.co.velralio.tamago.clicker.controller.support.ui.DialogUtil;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.debug.DebugLogger;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.view.PDFDisplayActivity;
import jp.co.velralio.tamago.clicker.view.custom.ZoomableImageView;
import jp.co.velralio.tamago.clicker.view.dialog.ActionDialog;
import jp.co.velralio.tamago.clicker.view.dialog.CategoryDialog;

public class PDFDisplayFragment extends Fragment
        implements DialogInterface.OnClickListener, View.OnClickListener, CategoryDialog.CategoryListener {

    public static final String TAG = PDFDisplayFragment.class.getSimpleName();

    /**
     * Path of the PDF, taken from the intent URI or from saved state; the action dialog also
     * receives it.
     */
    private File pdfFile;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private ImageButton actionButton;
    public ZoomableImageView imageView;
    private Toast pageToast;
    private ProgressBar progressBar;
    private AlertDialog errorDialog;
    /**
     * Set whenever the file is missing or cannot be opened; it decides between rendering and
     * showing the error dialog, and is cleared when that dialog is acknowledged.
     */
    private boolean hasError = false;
    /**
     * Tint applied to a button while it is disabled.
     */
    private int highlightColor;
    private Link link;

    /**
     * The renderer and its descriptor belong to this fragment: they are opened in onCreate and
     * closed in onDetach. A null renderer makes renderPage report an error.
     */
    private PdfRenderer pdfRenderer = null;
    private ParcelFileDescriptor fileDescriptor = null;

    /**
     * Zero-based index of the page shown; the page toast displays it plus one.
     */
    private int pageIndex = 0;
    /**
     * Non-null only while a render is in flight; renderPage starts nothing while it is set.
     */
    private RenderTask renderTask;

    /**
     * Static accessor that CenterRunnable uses to reach the image view.
     */
    public static ZoomableImageView getImageView(PDFDisplayFragment fragment) {
        return fragment.imageView;
    }

    /**
     * Send the link back as the activity's result
     */
    private void sendResult() {
        // Each call replaces any earlier result, so the activity returns the link as it was after
        // the last bookmark change. The result code is passed through unchanged.
        Intent result = new Intent();
        result.putExtra("link", link);
        getActivity().setResult(1048576, result);
    }

    /**
     * Renders a single page, given as the only execute parameter, into an ARGB_8888 bitmap. It
     * runs synchronized so onDestroyView can wait for a render in progress before the renderer is
     * closed.
     */
    public final class RenderTask extends AsyncTask<Integer, Void, Bitmap> {
        public PdfRenderer renderer;
        
        public RenderTask(PdfRenderer renderer) {
            this.renderer = renderer;
        }

        /**
         * Memory the VM can still allocate: the maximum heap, minus the heap already claimed, plus
         * the free part of that claimed heap.
         */
        private static double getAvailableMemoryMb() {
            Runtime runtime = Runtime.getRuntime();
            double allocatedMega = runtime.totalMemory() / 1024.0 / 1024.0;
            double freeMega = runtime.freeMemory() / 1024.0 / 1024.0;
            return runtime.maxMemory() / 1024.0 / 1024.0 - allocatedMega + freeMega;
        }

        private long startTime;

        /**
         * Works out the seconds since startTime and the available memory and formats them together
         * with the given text.
         */
        private void logTiming(String text) {
            long spanMillis = System.currentTimeMillis() - startTime;
            double availableMemoryMb = getAvailableMemoryMb();
            float duration = spanMillis * 1.0f / 1000;
            String message = String.format("%s - duration (since task is started): %.3f; "
                    + "memory available: %.3f", text, duration, availableMemoryMb);
        }

        @SuppressLint("NewApi")
        @Override
        protected synchronized Bitmap doInBackground(Integer... params) {
            // A task cancelled before it got here renders nothing: the renderer may be closed.
            if (isCancelled()) {
                return null;
            }
            startTime = System.currentTimeMillis();
            int pageNumber = params[0];
            PdfRenderer.Page page = renderer.openPage(pageNumber);

            // Integer division, so fractional densities round down. At 480 dpi this gives 6, and a
            // 612 by 792 point page becomes 3672 by 4752 pixels.
            int scaling = getResources().getDisplayMetrics().densityDpi / 72;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;

            int bitmapWidth = page.getWidth() * scaling;
            int bitmapHeight = scaling * page.getHeight();
            Bitmap bitmap = null;
            try {
                // Asks EGL for the largest EGL_MAX_PBUFFER_WIDTH across all configs and uses it as
                // the bitmap size limit. The display is terminated again once it has been queried.
                EGL10 egl = (EGL10) EGLContext.getEGL();
                EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                int[] version = new int[2];
                egl.eglInitialize(display, version);

                int[] numConfig = new int[1];
                // The first call passes a null array only to learn how many configs exist. The
                // second call fills an array of that size.
                egl.eglGetConfigs(display, null, 0, numConfig);
                EGLConfig[] allConfigs = new EGLConfig[numConfig[0]];
                egl.eglGetConfigs(display, allConfigs, numConfig[0], numConfig);
                int finalMaxSize = 0;
                int maxSizeAttribute[] = new int[1];
                for (int i = 0; i < numConfig[0]; i++) {
                    egl.eglGetConfigAttrib(display, allConfigs[i],
                            EGL10.EGL_MAX_PBUFFER_WIDTH, maxSizeAttribute);
                    finalMaxSize = finalMaxSize < maxSizeAttribute[0]
                            ? maxSizeAttribute[0] : finalMaxSize;
                }
                egl.eglTerminate(display);
                int finalsize = finalMaxSize;
                // The limit is raised to at least 2048 and then capped at twice the screen height,
                // and the cap comes last. With an EGL maximum of 4096 and a 1920-pixel screen, the
                // limit is 3840.
                finalsize = finalsize < 2048 ? 2048 : finalsize;
                finalsize = finalsize < 2 * screenHeight ? finalsize : 2 * screenHeight;
                int neededHeight = bitmapHeight;
                float f = (float) page.getWidth() / (float) page.getHeight();
                // The width is scaled down first and the height second, and both keep the page's
                // aspect ratio. Continuing the example, 3672 fits within 3840, but the height of
                // 4752 does not, so it becomes 3840 and the width becomes 3840 × 612/792 = 2967.
                if (bitmapWidth > finalsize) {
                    bitmapWidth = finalsize;
                    neededHeight = (int) (finalsize / f);
                }
                if (neededHeight > finalsize) {
                    neededHeight = finalsize;
                    bitmapWidth = (int) (finalsize * f);
                }
                bitmap = Bitmap.createBitmap(bitmapWidth, neededHeight,
                        Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError oome) {
                // If the scaled bitmap cannot be allocated, the page is drawn at its point size
                // with no scaling.
                bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(),
                        Bitmap.Config.ARGB_8888);
            }

            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // The page is closed here, because the renderer does not allow another page to be
            // opened while this one is still open.
            page.close();
            logTiming("PDF Page is rendered to Bitmap");
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // A null bitmap leaves the image unchanged, but the buttons, toast and task state are
            // still updated below.
            if (result != null) {
                imageView.setImageBitmap(result);
                float viewRatio = imageView.getWidth() * 1.0f / imageView.getHeight();
                float bmRatio = result.getWidth() * 1.0f / result.getHeight();
                // When the view is proportionally wider than the page, the page is cropped to fill
                // the view and then scrolled to its centre. Otherwise the whole page is fitted
                // inside the view.
                if (viewRatio > bmRatio) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.post(new CenterRunnable(RenderTask.this));
                } else {
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                logTiming("Bitmap is loaded in ImageView");
            }
            PDFDisplayFragment.updatePageInfo(PDFDisplayFragment.this);
            // Clearing the task is what lets the next renderPage call start a render.
            PDFDisplayFragment.clearRenderTask(PDFDisplayFragment.this);
        }

    }

    // Scrolls the cropped page to its center unless the user has zoomed
    private final class CenterRunnable implements Runnable {
        final RenderTask renderTask;

        CenterRunnable(RenderTask task) {
            this.renderTask = task;
        }
        @Override
        public void run() {
            ZoomableImageView image = PDFDisplayFragment.getImageView(PDFDisplayFragment.this);
            if (!image.isZoomed()) {
                // Sets each scroll coordinate to viewSize / contentSize × (viewSize / 2) /
                // contentSize. For example, a width of 1080 with a content width of 2160 gives 0.5
                // × 540 / 2160 = 0.125.
                int width = image.viewWidth;
                int height = image.viewHeight;
                float contentWidth = image.contentWidth;
                float contentHeight = image.contentHeight;
                image.setScrollPosition(width / contentWidth * (width / 2.0F) / contentWidth,
                        height / contentHeight * (height / 2.0F) / contentHeight);
            }
        }

    }

    /**
     * render given page
     * @param index index of the page to rendered
     */
    private void renderPage(int index) {
        // The progress bar stays visible until updatePageInfo or the error path hides it.
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.VISIBLE);
        }

        // First check if PDF is able to be rendered
        if (pdfRenderer == null || index < 0) {
            hasError = true;
            showErrorDialog();
            if (this.progressBar != null) {
                this.progressBar.setVisibility(View.GONE);
            }

        } else {
            // A request that arrives while a render is running is dropped. Both page buttons are
            // disabled until onPostExecute enables them again according to the new page.
            if (renderTask == null) {
                setButtonEnabled(previousButton, false);
                setButtonEnabled(nextButton, false);
                renderTask = new RenderTask(pdfRenderer);
                renderTask.execute(index);
            }
        }

    }

    /**
     * A disabled button is tinted with highlightColor; an enabled one has its tint removed.
     */
    private void setButtonEnabled(ImageButton button, boolean enabled) {
        if (!enabled) {
            button.setColorFilter(highlightColor);
        } else {
            button.setColorFilter(null);
        }
        button.setEnabled(enabled);
    }

    /**
     * show error dialog when PDF can not be rendered
     */
    private void showErrorDialog() {
        progressBar.setVisibility(View.GONE);
        // Only one error dialog is shown at a time: if one is already on screen, nothing new is
        // created.
        boolean isShowing = this.errorDialog == null ? false : errorDialog.isShowing();
        if (!isShowing) {
            setButtonEnabled(previousButton, false);
            setButtonEnabled(nextButton, false);
            // This fragment is the dialog's click listener, so acknowledging the dialog runs
            // onClick(DialogInterface, int).
            this.errorDialog = DialogUtil
                    .createAlertDialog(
                                    getActivity(),
                                    this,
                                    null,
                                    this.getString(ResourceHelper.getResourceId(getActivity(),
                                            "zclicker_ids_err_msg_cannot_open_page",
                                            ResourceType.STRING)));
            if (this.errorDialog != null) {
                errorDialog.show();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceHelper.getResourceId(getActivity(),
                "zclicker_fragment_pdfdisplay", ResourceType.LAYOUT), container,
                false);
        imageView = (ZoomableImageView) rootView.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_main_content", ResourceType.VIEW));
        // Each view is looked up by a resource name resolved at runtime through ResourceHelper
        // rather than by a generated id.
        imageView.setShouldAlwaysFitToWidth(true);
        imageView.setImageBitmap(null);
        imageView.setMaxZoom(13f);
        this.progressBar = (ProgressBar) rootView.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_progressBar", ResourceType.VIEW));
        this.previousButton = (ImageButton) rootView.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_pdfPreviousIcon", ResourceType.VIEW));
        this.previousButton.setOnClickListener(this);
        // Both page buttons start disabled; the first completed render enables the ones that
        // apply.
        setButtonEnabled(previousButton, false);
        this.nextButton = (ImageButton) rootView.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_pdfNextIcon", ResourceType.VIEW));
        this.nextButton.setOnClickListener(this);
        setButtonEnabled(nextButton, false);

        this.actionButton = (ImageButton) rootView.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_pdfActionIcon", ResourceType.VIEW));
        // This relies on onCreate having already set link. When actions are disabled, the button
        // stays in the layout but is invisible and has no listener.
        if (this.link.isActionDisabled(getActivity())) {
            this.actionButton.setVisibility(View.INVISIBLE);
        } else {
            this.actionButton.setOnClickListener(this);
        }
        return rootView;
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLogger.traceStart();
        // A fresh start reads the file URI and the "pdfLink" extra from the activity's intent. A
        // restore reads the keys written by onSaveInstanceState.
        if (savedInstanceState == null) {
            Uri uri = getActivity().getIntent().getData();
            this.pdfFile = new File(uri.getPath());
            this.link = (Link) getActivity().getIntent().getExtras().getParcelable("pdfLink");
            hasError = false;
            pageIndex = 0;
        } else {
            this.pageIndex = savedInstanceState.getInt("pageNo");
            this.pdfFile = new File(savedInstanceState.getString("filePath", ""));
            this.link = (Link) savedInstanceState.getParcelable("pdfLink");
            hasError = savedInstanceState.getBoolean("isError");
        }
        this.highlightColor = this.getResources().getColor(
                        ResourceHelper.getResourceId(getActivity(), "zclicker_highlight_transparent",
                                ResourceType.COLOR));

        // Any failure here leaves pdfRenderer null and sets hasError, so onViewCreated shows the
        // error dialog instead of rendering.
        if (!this.pdfFile.exists()) {
            hasError = true;
        } else {
            try {
                fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                pdfRenderer = new PdfRenderer(fileDescriptor);
            } catch (FileNotFoundException e) {
                hasError = true;
                e.getLocalizedMessage();
            } catch (IOException e) {
                hasError = true;
                e.getLocalizedMessage();
            } catch (SecurityException ese) {
                hasError = true;
                ese.getLocalizedMessage();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On recreation, a saved error is shown again, and otherwise the saved page is rendered.
        if (hasError) {
            showErrorDialog();
        } else {
            renderPage(pageIndex);
        }
    }

    @Override
    public void onDestroyView() {
        // A cancelled AsyncTask skips onPostExecute, so no views are touched after they are
        // destroyed. A render still running is waited for, as onDetach closes its renderer.
        if (renderTask != null) {
            renderTask.cancel(true);
            synchronized (renderTask) {
                renderTask = null;
            }
        }
        if (hasError) {
            this.errorDialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * show number of total pages and highlight
     * according to current page number and total number of pages
     * @param fragment the fragment showing the PDF
     */
    public static void updatePageInfo(PDFDisplayFragment fragment) {
        // Previous is enabled unless the first page is shown, and next is enabled while a later
        // page exists. With 5 pages and pageIndex 4, next is disabled and the toast reads "5 of
        // 5".
        int pageCount = fragment.pdfRenderer.getPageCount();
        if (fragment.progressBar != null) {
            fragment.progressBar.setVisibility(View.GONE);
        }
        fragment.setButtonEnabled(fragment.previousButton, fragment.pageIndex != 0);
        fragment.setButtonEnabled(fragment.nextButton, fragment.pageIndex + 1 < pageCount);
        String toastText = String.format("%d of %d", fragment.pageIndex + 1,
                pageCount);
        // A single toast is reused, so fast page turns update its text instead of stacking new
        // toasts.
        if (fragment.pageToast == null) {
            fragment.pageToast = Toast.makeText(fragment.getActivity(),
                    toastText,
                    Toast.LENGTH_SHORT);
        } else {
            fragment.pageToast.setText(toastText);
        }
        fragment.pageToast.show();
    }
    
    /**
     * Always returns null after clearing the fragment's renderTask.
     */
    public static RenderTask clearRenderTask(PDFDisplayFragment fragment) {
        fragment.renderTask = null;
        return null;
    }
    @Override
    public final void applyCategory(String categoryLocalPath, String categoryName) {
    }

    @Override
    public final void removeBookmark() {
        // Clearing both fields marks the link as no longer saved, and the activity result then
        // carries the updated link.
        this.link.categoryName = null;
        this.link.savedUrl = null;

        sendResult();
    }

    @Override
    public final void applyBookmark(Link folderLink, String folderName) {
        // Copies the chosen folder's name and its saved URL onto the link before sending the
        // result.
        this.link.categoryName = folderName;
        this.link.savedUrl = folderLink.savedUrl;

        sendResult();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.errorDialog.dismiss();
        // Once the dialog is acknowledged, the error no longer counts, so a saved state will not
        // bring the dialog back.
        hasError = false;
    }

    @Override
    public void onClick(View v) {
        //Rendering previous page
        if (v.getId() == ResourceHelper.getResourceId(getActivity(), "zclicker_pdfPreviousIcon",
                ResourceType.VIEW)) {
            // The matching button is found by comparing the clicked id with the ids resolved from
            // each button's resource name.
            pageIndex--;
            renderPage(pageIndex);
        } else
        
        //Rendering next page
        if (v.getId() == ResourceHelper.getResourceId(getActivity(), "zclicker_pdfNextIcon", ResourceType.VIEW)) {
            pageIndex++;
            renderPage(pageIndex);
        } else

        // Show the ActionDialog
        if (v.getId() == ResourceHelper.getResourceId(getActivity(), "zclicker_pdfActionIcon",
                ResourceType.VIEW)) {
            // The dialog gets the link and its URL as arguments, the PDF file as a field, and this
            // fragment as its target, which is how the bookmark callbacks reach this fragment.
            Bundle arg = new Bundle();
            arg.putBoolean("isExtAppEnabled", true);
            arg.putBoolean("isPDF", true);
            arg.putBoolean("isBookmarked", this.link.isBookmarked());
            arg.putParcelable("link", this.link);
            arg.putString("currentUrl", this.link.url);
            ActionDialog actionDialog = new ActionDialog();
            actionDialog.pdfFile = this.pdfFile;
            actionDialog.setArguments(arg);
            actionDialog.setTargetFragment(this, 0);
            actionDialog.show(getFragmentManager(), ActionDialog.TAG);
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        Intent intent = getActivity().getIntent();
        if (intent != null) {
            // A custom title from the intent replaces the text of the activity's title bar
            // whenever that bar and its text view exist.
            if (intent.getStringExtra("KEY_CUSTOM_TITLE") != null) {
                Activity activity = (PDFDisplayActivity) getActivity();
                String customTitle = intent.getStringExtra("KEY_CUSTOM_TITLE");
                View titleBar = activity.findViewById(ResourceHelper.getResourceId(activity,
                        "zclicker_pdfTitleBarLayout", ResourceType.VIEW));
                if (titleBar != null) {
                    TextView titleText = (TextView) titleBar.findViewById(ResourceHelper.getResourceId(activity,
                            "zclicker_titleText", ResourceType.VIEW));
                    if (titleText != null) {
                        titleText.setText(customTitle);
                    }
                }
            }

        }
        ((PDFDisplayActivity) getActivity()).applyLinkInfo(this.link.getLinkInfo());
        DebugLogger.traceEnd();
        DebugLogger.traceEnd();
    }

    @SuppressLint("NewApi")
    @Override
    public void onDetach() {
        // The renderer is closed before the descriptor it reads from.
        if (pdfRenderer != null) {
            pdfRenderer.close();
        }
        try {
            if (fileDescriptor != null) {
                fileDescriptor.close();
            }
        } catch (IOException e) {
            e.getLocalizedMessage();
        }
        super.onDetach();
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("pageNo", pageIndex);
		// The path is saved only when the file still exists, and onCreate reads it back under the
		// same key.
		if ((pdfFile != null) && pdfFile.exists()) {
			outState.putString("filePath", pdfFile.getPath());
		}
        outState.putParcelable("pdfLink", this.link);
        outState.putBoolean("isError", hasError);
	}

}
