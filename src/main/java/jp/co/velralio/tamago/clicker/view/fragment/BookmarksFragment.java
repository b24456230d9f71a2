/*
 * Lists the links saved under one category, in a phone list or tablet grid, and lets the user
 * open, re-file or delete them or delete the category. onItemClick branches on link type: short
 * links are resolved by a LinkOpener behind an input-blocking overlay and return through
 * onLinkResolved; PDF, calendar, contact and camera links are downloaded by tasks whose callbacks
 * post a Message that handleLinkMessage turns into a viewer launch; the rest go to openLink.
 * selectedLink and selectedPosition carry the tapped link across these steps, and errors raised
 * while paused wait in pendingMessage until onResume shows them.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.download.CalendarDownloader;
import jp.co.velralio.tamago.clicker.controller.download.ContactDownloadTask;
import jp.co.velralio.tamago.clicker.controller.download.LinkDownloader;
import jp.co.velralio.tamago.clicker.controller.download.PdfDownloadTask;
import jp.co.velralio.tamago.clicker.controller.link.LinkOpener;
import jp.co.velralio.tamago.clicker.controller.rvs.Link2;
import jp.co.velralio.tamago.clicker.controller.rvs.RvsLogSender;
import jp.co.velralio.tamago.clicker.controller.store.CategoryStore;
import jp.co.velralio.tamago.clicker.controller.store.HotspotStore;
import jp.co.velralio.tamago.clicker.controller.store.LinkCategoryStore;
import jp.co.velralio.tamago.clicker.controller.store.LinkStore;
import jp.co.velralio.tamago.clicker.controller.store.PageDao;
import jp.co.velralio.tamago.clicker.controller.support.LocalizedWording;
import jp.co.velralio.tamago.clicker.controller.support.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.intent.LinkTextResolver;
import jp.co.velralio.tamago.clicker.controller.intent.ShareIntentFactory;
import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ClickerStorage;
import jp.co.velralio.tamago.clicker.controller.storage.ImageSaver;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.support.ui.DialogUtil;
import jp.co.velralio.tamago.clicker.controller.support.ui.ScreenUtil;
import jp.co.velralio.tamago.clicker.controller.url.UrlUtils;
import jp.co.velralio.tamago.clicker.debug.DebugAction;
import jp.co.velralio.tamago.clicker.debug.DebugLogger;
import jp.co.velralio.tamago.clicker.model.Hotspot;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.Link.LinkType;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.model.Url;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.sdk.ProgressDialogHelper;
import jp.co.velralio.tamago.clicker.sdk.UrlType;
import jp.co.velralio.tamago.clicker.view.ARViewerActivity;
import jp.co.velralio.tamago.clicker.view.MediaPlayerActivity;
import jp.co.velralio.tamago.clicker.view.PDFDisplayActivity;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;
import jp.co.velralio.tamago.clicker.view.activity.ClickerBaseActivity;
import jp.co.velralio.tamago.clicker.view.activity.TabHostActivity;
import jp.co.velralio.tamago.clicker.view.bookmark.BookmarkAdapter;
import jp.co.velralio.tamago.clicker.view.custom.BookmarksGridView;
import jp.co.velralio.tamago.clicker.view.custom.BookmarksListView;
import jp.co.velralio.tamago.clicker.view.custom.LinkMessageHandler;
import jp.co.velralio.tamago.clicker.view.custom.PageCollectionListener;
import jp.co.velralio.tamago.clicker.view.dialog.ActionDialog;
import jp.co.velralio.tamago.clicker.view.dialog.CategoryDialog;

/**
 * Implements the callback interface of each task and dialog it starts, so every LinkOpener,
 * downloader and dialog reports back to this one instance; the task fields below are what tie a
 * callback to the work that is running.
 */
public final class BookmarksFragment extends Fragment implements
        DialogInterface.OnClickListener,
        View.OnClickListener,
        LinkDownloader.DownloadCallback,
        CalendarDownloader.DownloadListener,
        ContactDownloadTask.DownloadCallback,
        PdfDownloadTask.DownloadListener,
        LinkOpener.LinkOpenListener,
        BookmarkAdapter.ActionListener,
        PageCollectionListener,
        CategoryDialog.CategoryListener {

    public static final String TAG = BookmarksFragment.class.getSimpleName();
    /**
     * Only one of listView and gridView is assigned in onCreateView, chosen by
     * ScreenUtil.isTablet; each later use repeats that check to reach the non-null one.
     */
    public BookmarksListView listView;
    public BookmarksGridView gridView;
    public BookmarkAdapter adapter;
    /**
     * Handed to the adapter in onCreateView; loadLinks and removeSelectedLink change this list in
     * place rather than reassigning it, and positions reported by the adapter index into it.
     */
    public List<Link> links = new ArrayList<>();
    /**
     * Read from the arguments and passed through to ShareIntentFactory.buildIntent whenever a link
     * is opened.
     */
    public boolean allBookmarks;
    /**
     * Category name from the arguments, used as the store key for loading and deleting, as the
     * activity title and in the delete-dialog texts; while it is null no links are loaded.
     */
    public String category;
    public TextView emptyLabel;
    public Button deleteButton;
    /**
     * Running task references: while one of the download fields is set, a direct tap on a link of
     * that type does nothing, and the task's completion, error or cancel callback sets it back to
     * null.
     */
    public PdfDownloadTask pdfTask;
    public ContactDownloadTask contactTask;
    public CalendarDownloader calendarTask;
    public LinkOpener urlTask;
    /**
     * Error-dialog state: each error callback sets hasPendingMessage and pendingMessage,
     * pendingMessageShown marks that the dialog is up, and the error dismiss and cancel listeners
     * reset all three so onResume does not show the message again.
     */
    public boolean hasPendingMessage;
    private String contactFileName;
    private String calendarFileName;
    public boolean pendingMessageShown;
    public String pendingMessage;
    /**
     * Set by onPause and cleared by onResume; error callbacks arriving while it is true only store
     * their message.
     */
    public boolean isPaused;
    public ImageView clickedImage;
    /**
     * Index of the link the action dialog or a delete swipe acts on; applyBookmark, applyCategory
     * and removeBookmark read links at this index, and it is kept in saved state.
     */
    public int linkPosition;
    /**
     * Receives download-complete Messages; it is flagged paused in onPause, resumed in onResume
     * and emptied in onDestroy.
     */
    private LinkMessageHandler messageHandler;
    private LinkDownloader arImageTask;
    /**
     * Shared listener instances: dismissListener only closes its dialog, while
     * errorDismissListener and cancelListener also reset the pending-message fields.
     */
    private DialogInterface.OnClickListener dismissListener = new DismissListener();
    private DialogInterface.OnClickListener errorDismissListener = new ErrorDismissListener();
    private DialogInterface.OnCancelListener cancelListener = new CancelListener();
    /**
     * Link whose resolution or download is in flight, with -1 in selectedPosition meaning none;
     * openSelectedLink, onLinkResolved and handleLinkMessage reset both once the link has been
     * opened.
     */
    public Link selectedLink = null;
    public int selectedPosition = -1;
    public FrameLayout overlayFrame = null;
    /**
     * Last address handed to the host's load-url listener; it is set, saved and restored only
     * while BookmarkClicker has such a listener.
     */
    public Url loadedUrl = null;
    /**
     * True while a LinkOpener started for an external link that needs resolution is running;
     * onLinkResolved checks it before starting another resolution, and openLink clears it.
     */
    private boolean isOpeningLink = false;
    /**
     * Resolved download address held for startPendingDownload while the storage permission is
     * being requested.
     */
    private String pendingFilePath;
    // short link waiting for the storage permission before it is resolved
    private String pendingShortUrl;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps the task fields across activity recreation; onResume then
        // reattaches those tasks to the new activity.
        setRetainInstance(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one openLink and handleLinkMessage pass to startActivityForResult. On
        // that result code with a category, links are reloaded. In every case for request code 1,
        // the views are refreshed.
        if (requestCode == 1) {
            if (resultCode == 1048576) {
                if (category != null) {
                    loadLinks();
                    if (adapter != null) {
                        updateViews();
                    }
                }
            }
            if (adapter != null) {
                updateViews();
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Handles the two buttons of the delete-category dialog built in onClick(View).
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // deleteCategory returns an empty string on success; any other value only triggers
                // a toast, and the fragment is removed from the screen either way.
                String error = CategoryStore.deleteCategory(getActivity(), category);
                if (!error.equals("")) {
                    DialogUtil.showToast(getActivity(), getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_write_db", ResourceType.STRING)));
                }
                // The fragment removes itself and then pops the back stack, so the category screen
                // closes once its category has been deleted.
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction()
                        .remove(BookmarksFragment.this)
                        .commit();
                fragmentManager.popBackStack();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // cancelled, do nothing
                break;
            default:
                String.format("(%s) action not supported", BookmarksFragment.class.getSimpleName());
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Only the delete button is handled; its id, like every resource in this class, is looked
        // up by name through ResourceHelper at run time.
        if (view.getId() == ResourceHelper.getResourceId(getActivity(), "zclicker_deleteButton", ResourceType.VIEW)) {
            AlertDialog.Builder builder;
            // On Android 9 and later the dialog is built with the zclicker_AlertStyle theme and,
            // further down, gets a wrap-content window size.
            if (AppEnvironment.isAndroid9OrLater()) {
                builder = new AlertDialog.Builder(getActivity(), ResourceHelper.getResourceId(getActivity(), "zclicker_AlertStyle", ResourceType.STYLE));
            } else {
                builder = new AlertDialog.Builder(getActivity());
            }
            // Title and message are format strings that each take the category name.
            builder.setTitle(String.format(
                    getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_title_delete_category", ResourceType.STRING)),
                    category));
            builder.setMessage(String.format(
                    getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_conf_delete_category", ResourceType.STRING)),
                    category));
            // Both buttons report to onClick(DialogInterface, int) of this fragment, which deletes
            // only on the positive button.
            builder.setPositiveButton(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_delete", ResourceType.STRING), this);
            builder.setNegativeButton(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_cancel", ResourceType.STRING), this);
            AlertDialog dialog = builder.create();
            // Touches outside the dialog do not close it, so the user has to pick one of the
            // buttons.
            dialog.setCanceledOnTouchOutside(false);
            if (AppEnvironment.isAndroid9OrLater()) {
                Window window = dialog.getWindow();
                window.setLayout(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            dialog.show();
        } else {
            String.format("(%s) action not supported", BookmarksFragment.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // get parameters
        Bundle args = getArguments();
        // Without fragment arguments, the extras of the hosting activity's intent supply category
        // and allBookmarks.
        if (args == null) {
            args = getActivity().getIntent().getExtras();
        }
        if (args != null) {
            category = args.getString("category");
            // allBookmarks stays false when the key is absent.
            allBookmarks = args.getBoolean("allBookmarks", false);
        }

        // get links
        if (category != null) {
            // On first creation the links come from the store; after recreation they are restored,
            // with linkPosition, from the keys that onSaveInstanceState writes.
            if (savedInstanceState == null) {
                loadLinks();
            } else {
                links = savedInstanceState.getParcelableArrayList("bookmarkParcels");
                linkPosition = savedInstanceState.getInt("linkPosition");
            }
        }

        // get currently loaded URL
        if (BookmarkClicker.getLoadUrlListener() != null) {
            // A fresh start records an external-link Url with no address yet; after recreation the
            // saved one is restored.
            if (savedInstanceState != null) {
                loadedUrl = savedInstanceState.getParcelable("loadedUrl");
            } else {
                loadedUrl = new Url(null, UrlType.EXTERNAL_LINK);
            }
        }

        messageHandler = new LinkMessageHandler(BookmarksFragment.this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(ResourceHelper.getResourceId(getActivity(), "zclicker_fragment_bookmarks", ResourceType.LAYOUT), container, false);
        // The adapter receives the links field and reports item taps, action taps and deletes back
        // to this fragment through listener.
        adapter = new BookmarkAdapter(getActivity(), links);
        adapter.listener = this;
        // The list or grid gets a top offset equal to the content view's top minus the status-bar
        // height; for example a visible frame starting at 63 px and content starting at 210 px
        // give an offset of 147 px.
        Rect rectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;
        int contentViewTop =
                window.findViewById(android.R.id.content).getTop();
        // Tablets get the grid and phones the list; the view that is not chosen stays null.
        if (ScreenUtil.isTablet(getActivity())) {
            gridView = (BookmarksGridView) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_gridView", ResourceType.VIEW));
            gridView.setAdapter(adapter);
            gridView.setTopOffset(contentViewTop - statusBarHeight);
        } else {
            listView = (BookmarksListView) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_listView", ResourceType.VIEW));
            listView.setAdapter(adapter);
            listView.setTopOffset(contentViewTop - statusBarHeight);
        }
        emptyLabel = (TextView) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_emptyBookmarksLabel", ResourceType.VIEW));
        emptyLabel.setTextColor(PreferenceHelper.getFontColor(getActivity()));
        deleteButton = (Button) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_deleteButton", ResourceType.VIEW));
        deleteButton.setOnClickListener(this);
        // The delete button starts hidden; its click opens the delete-category dialog in
        // onClick(View).
        deleteButton.setVisibility(View.GONE);

        overlayFrame = (FrameLayout) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_overlayFrame", ResourceType.VIEW));

        // Called only after the adapter and views exist, since updateViews dereferences them;
        // loadLinks guards on adapter because it can run from onCreate before this point.
        updateViews();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops every queued download-complete message so handleLinkMessage cannot run after the
        // fragment is destroyed.
        messageHandler.removeCallbacksAndMessages(null);
        // Clears ClickerStorage and the in-memory link list when the fragment is finally
        // destroyed; with a retained instance this does not happen on a plain configuration
        // change.
        ClickerStorage.clearStorage(getActivity());
        clearLinks();
    }

    @Override
    public void onDestroyView() {
        // The progress dialog is dismissed before the view goes away.
        ProgressDialogHelper.dismissDialog();
        super.onDestroyView();

        // Running PDF, calendar and contact downloads are cancelled with interruption and their
        // references dropped, so a later tap can start a new one.
        if (pdfTask != null) {
            pdfTask.cancel(true);
            pdfTask = null;
        }
        if (calendarTask != null) {
            calendarTask.cancel(true);
            calendarTask = null;
        }
        if (contactTask != null) {
            contactTask.cancel(true);
            contactTask = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;

        // These downloads are not cancelled on pause: their progress UI is released or hidden and
        // onResume reattaches them. A pending link resolution is stopped instead, and hideOverlay
        // drops its reference and unblocks input.
        if (pdfTask != null) {
            pdfTask.releaseDialog();
        }
        if (arImageTask != null) {
            arImageTask.hideProgress();
        }
        if (urlTask != null) {
            urlTask.stop();
            hideOverlay();
        }
        if (calendarTask != null) {
            calendarTask.hideProgress();
        }
        if (contactTask != null) {
            contactTask.dismissDialog();
        }
        // The handler is flagged while paused; onResume calls its resume method.
        messageHandler.paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;

        // The parent activity has to be a TabHostActivity, or the cast on the next line fails.
        getActivity().setTitle(category);
        ((TabHostActivity) getActivity().getParent()).setBackTitle(getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_title_collection", ResourceType.STRING)));
        // An error that arrived while paused is shown once here.
        if (hasPendingMessage && !pendingMessageShown) {
            DialogUtil.showAlertDialog(getActivity(), errorDismissListener, cancelListener, pendingMessage);
            pendingMessageShown = true;
        }

        // reattach running tasks to the current activity
        if (pdfTask != null) {
            // Each running task is handed the current activity and this fragment again.
            pdfTask.attach(getActivity(), this);
        }
        if (arImageTask != null) {
            arImageTask.attach(getActivity(), this);
        }
        if (calendarTask != null) {
            calendarTask.attach(getActivity(), this);
        }
        if (contactTask != null) {
            contactTask.attach(getActivity(), this);
        }

        // Links are reloaded on every resume so changes made while another screen was showing
        // appear in the list.
        if (category != null) {
            loadLinks();
        }
        messageHandler.resume();

        getActivity();
        DebugAction action = DebugAction.TAB_SWITCH_CATEGORY_LINKS;
        DebugLogger.logFlush();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The cast holds because links is only ever assigned an ArrayList, either here in this
        // class or from getParcelableArrayList.
        savedInstanceState.putParcelableArrayList("bookmarkParcels", (ArrayList<Link>) links);
        savedInstanceState.putInt("linkPosition", linkPosition);
        // Saved under the same condition under which onCreate restores it.
        if (BookmarkClicker.getLoadUrlListener() != null) {
            savedInstanceState.putParcelable("loadedUrl", loadedUrl);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pages no longer referenced are purged from the store each time the fragment stops; the
        // result is only checked.
        if (!PageDao.purgeOrphanPages(getActivity())) {
            String.format("(%s) Error cleaning unused pages", BookmarksFragment.class.getSimpleName());
        }
    }

    /**
     * Needs API 23 for checkSelfPermission; callers reach it only when
     * AppEnvironment.needsRuntimePermissions() is true, and they pass the parent activity.
     */
    @TargetApi(23)
    private void requestStoragePermission(Activity activity) {
        boolean permissionGranted = true;
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionGranted = false;
        }
        // With the permission already held, the download stored in the pending fields starts at
        // once.
        if (permissionGranted) {
            startPendingDownload();
            return;
        }
        boolean shouldExplain;
        SharedPreferences preferences = PreferenceHelper.getPreferences(activity);
        // The rationale text is shown only when the preference exists and is true; a missing
        // preference yields a null message.
        if (preferences.contains("pref_should_show_storage_rationale")) {
            shouldExplain = preferences.getBoolean("pref_should_show_storage_rationale", true);
        } else {
            shouldExplain = false;
        }
        String appName = ResourceHelper.getAppName(activity);
        String message;
        if (!shouldExplain) {
            message = null;
        } else {
            message = String.format(getString(ResourceHelper.getResourceId(activity, "zclicker_ids_err_msg_write_external_storage_permission_not_granted", ResourceType.STRING)), appName);
        }
        // The request is made on the given activity with request code 3; startPendingDownload is
        // not called on this path.
        DialogUtil.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 3, message, activity);
    }

    /**
     * Starts whatever onItemClick held back for the permission. A pending short link is checked
     * first and resolved through a LinkOpener; otherwise the type of selectedLink picks a PDF,
     * calendar or contact download from pendingFilePath. Calendar and contact downloads also need
     * their file name, and when the address or name is missing the failure is reported instead.
     */
    public void startPendingDownload() {
        String requestUrl;
        // pendingShortUrl is set only by onItemClick for downloadable short links and is cleared
        // on each tap and in onLinkResolved, so one left over from an earlier tap is not resolved
        // here.
        if (StringUtil.isNotEmpty(pendingShortUrl) && LinkOpener.isShortLink(pendingShortUrl)) {
            requestUrl = pendingShortUrl;
            urlTask = new LinkOpener(getActivity(), this, selectedLink.type);
            urlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestUrl);
            // Input is blocked and the overlay shown until hideOverlay runs from onLinkResolved,
            // onLinkCancelled, onLinkFailed or onPause.
            ClickerBaseActivity activity = (ClickerBaseActivity) getActivity();
            activity.keyEventsBlocked = true;
            ((TabHostActivity) activity.getParent()).setBackEnabled(false);
            if (overlayFrame != null) {
                overlayFrame.setVisibility(View.VISIBLE);
            }
            return;
        }
        // A PDF download starts only when pendingFilePath is a PDF address; calendar and contact
        // use the path as stored.
        if (selectedLink.type == LinkType.PDF && UrlUtils.isPdfUrl(pendingFilePath)) {
            requestUrl = pendingFilePath;
            pdfTask = new PdfDownloadTask(getActivity(), this);
            pdfTask.execute(requestUrl);
        } else if (selectedLink.type == LinkType.CALENDAR) {
            requestUrl = pendingFilePath;
            if (requestUrl != null && calendarFileName != null) {
                calendarTask = new CalendarDownloader(getActivity(), this);
                calendarTask.execute(requestUrl, calendarFileName);
            } else {
                // Reported as a failed link when the calendar address or file name is absent; the
                // contact branch below does the same.
                RvsLogSender.setReplyCode(421);
                RvsLogSender.setStatusOverride(false);
                RvsLogSender.setContext(getActivity());
                new RvsLogSender.UploadTask().execute("https://telemetry.example/logs/link");
            }
        } else if (selectedLink.type == LinkType.CONTACT) {
            requestUrl = pendingFilePath;
            if (requestUrl != null && contactFileName != null) {
                contactTask = new ContactDownloadTask(getActivity(), this);
                contactTask.execute(requestUrl, contactFileName);
            } else {
                RvsLogSender.setReplyCode(421);
                RvsLogSender.setStatusOverride(false);
                RvsLogSender.setContext(getActivity());
                new RvsLogSender.UploadTask().execute("https://telemetry.example/logs/link");
            }
        }
    }

    /**
     * Handles a tap on a link. It first records the link, its page and its spot number for
     * RvsLogSender, then picks the link's url: short links of resolvable types are resolved
     * asynchronously; PDF, calendar, contact and camera links are downloaded; INFO links and PDF
     * links without a PDF address are checked and opened; external links go to the host listener
     * or through resolution; anything else is opened directly.
     */
    @Override
    public void onItemClick(Link link, int position) {
        String url;
        String resolvedUrl;
        // A load-url request already in progress is cancelled before the new tap is handled.
        BookmarkClicker.cancelLoadUrl();
        final Link item;

        getActivity();
        DebugAction action = DebugAction.TAPPED_LINK;
        DebugLogger.logBegin();
        item = links.get(position);
        LinkType type = item.type;
        HashMap<String, Object> paramMap = new HashMap<>();
        int linkId = item.id;
        int pageId = item.pageId;
        // The page's hotspots and links are loaded only to fill the page's hotspot list and to
        // find the tapped link's spot number for the log.
        Page page = PageDao.findPageById(getActivity(), pageId);
        List<Hotspot> retrievedHotspots = HotspotStore.getHotspots(getActivity(), pageId);
        List<Link> retrievedLinks = LinkStore.getLinksByPage(getActivity(), pageId);
        // For each hotspot the remaining links are scanned, and the tapped link is recorded with
        // num = index + 1 each time until its own hotspot claims it and removeAll takes it out of
        // the pool. A link held by the second hotspot thus ends with num 2, and one held by no
        // hotspot ends with the hotspot count.
        if (page != null && retrievedHotspots != null && retrievedLinks != null) {
            // group the page links by hotspot and find the spot number of the tapped link
            for (int i = 0; i < retrievedHotspots.size(); i++) {
                Hotspot hotspot = retrievedHotspots.get(i);
                for (Link lnk : retrievedLinks) {
                    if (lnk.id == linkId) {
                        paramMap.put("link", lnk);
                        paramMap.put("num", i + 1);
                    }
                    if (lnk.hotspotId == hotspot.id) {
                        hotspot.links.add(lnk);
                    }
                }
                retrievedLinks.removeAll(hotspot.links);
            }
            // Hotspots that received no link are dropped; j-- re-checks the element that shifted
            // into the removed slot, so two empty hotspots in a row are both removed.
            for (int j = 0; j < retrievedHotspots.size(); j++) {
                if (retrievedHotspots.get(j).links.isEmpty()) {
                    retrievedHotspots.remove(j);
                    j--;
                }
            }
            page.hotspots = retrievedHotspots;
        }
        // page is null when it is not found, and then no hotspot list is built; num falls back to
        // 0 when the tapped link was never matched.
        paramMap.put("page", page);
        Link lnk = (Link) paramMap.get("link");
        Page pg = (Page) paramMap.get("page");
        Integer spotNum = (Integer) paramMap.get("num");
        int num = spotNum != null ? spotNum : 0;
        // Clears any short link left from an earlier tap that waited for the permission.
        pendingShortUrl = null;
        RvsLogSender.setLink(lnk);
        RvsLogSender.setPage(pg);
        RvsLogSender.setSpotNumber(num);
        // The requester is set on the logger and also stored in preferences as the most recent
        // one.
        RvsLogSender.setRequester("collection");
        SharedPreferences.Editor editor = PreferenceHelper.getPreferences(getActivity()).edit();
        editor.putString("pref_rvs_log_recent_requester", "collection");
        editor.apply();
        // A non-empty savedUrl takes precedence over url. The same rule is used for currentUrl in
        // onActionClick.
        url = item.savedUrl;
        if (!StringUtil.isNotEmpty(url)) {
            url = item.url;
        }
        // For resolvable types, a PDF address is first unframed by resolveLinkUrl; a null result
        // has already shown the empty-link alert, so only the failure is logged here.
        if (Link.RESOLVABLE_TYPES.contains(type)) {
            if (type == LinkType.PDF) {
                resolvedUrl = resolveLinkUrl(url);
                if (resolvedUrl == null) {
                    RvsLogSender.setReplyCode(421);
                    RvsLogSender.setStatusOverride(false);
                    RvsLogSender.setContext(getActivity());
                    new RvsLogSender.UploadTask().execute("https://telemetry.example/logs/link");
                    return;
                }
                url = resolvedUrl;
            }
            // Short links need the network, and one resolution runs at a time: a tap while urlTask
            // is set reaches the return below and does nothing.
            if (LinkOpener.isShortLink(url)) {
                // show error to user if no network connection available
                if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                    String message = getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_failed_to_connect_to_server", ResourceType.STRING));
                    DialogUtil.showAlertDialog(getActivity(), dismissListener, null, message);
                    return;
                }
                if (urlTask == null) {
                    selectedPosition = position;
                    selectedLink = item;
                    // Downloadable types on devices with runtime permissions wait for the storage
                    // permission; startPendingDownload later resolves the stored short link.
                    if ((type == LinkType.PDF && UrlUtils.isPdfUrl(url)) || type == LinkType.CALENDAR || type == LinkType.CONTACT) {
                        if (AppEnvironment.needsRuntimePermissions()) {
                            pendingShortUrl = url;
                            requestStoragePermission(getActivity().getParent());
                            return;
                        }
                    }
                    // The resolved address comes back in onLinkResolved, which continues with
                    // selectedLink.
                    urlTask = new LinkOpener(getActivity(), this, selectedLink.type);
                    urlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                    ((ClickerBaseActivity) getActivity()).keyEventsBlocked = true;
                    ((TabHostActivity) getActivity().getParent()).setBackEnabled(false);
                    if (overlayFrame != null) {
                        overlayFrame.setVisibility(View.VISIBLE);
                    }
                }
                return;
            }
        }
        // Read once here so the delayed Runnable below uses the listener present at tap time.
        ClickerSDK.OnLoadUrlListener listener = BookmarkClicker.getLoadUrlListener();
        // Direct PDF: the link text is resolved, user tags are replaced and the frame is stripped;
        // the result waits in pendingFilePath for the permission or starts downloading at once.
        // While pdfTask is set the tap ends with nothing done, since this branch chain has no
        // fallback.
        if (type == LinkType.PDF && UrlUtils.isPdfUrl(url)) {
            if (pdfTask == null) {
                pendingFilePath = LinkTextResolver.resolveLinkText(getActivity(), item);
                pendingFilePath = LinkTextResolver.replaceUserTags(getActivity(), pendingFilePath);
                resolvedUrl = resolveLinkUrl(pendingFilePath);
                if (resolvedUrl == null) {
                    pendingFilePath = null;
                    RvsLogSender.setReplyCode(421);
                    RvsLogSender.setStatusOverride(false);
                    RvsLogSender.setContext(getActivity());
                    new RvsLogSender.UploadTask().execute("https://telemetry.example/logs/link");
                    return;
                }
                pendingFilePath = resolvedUrl;
                selectedLink = item;
                if (AppEnvironment.needsRuntimePermissions()) {
                    requestStoragePermission(getActivity().getParent());
                    return;
                }
                startPendingDownload();
                return;
            }
        } else if (type == LinkType.CALENDAR) {
            if (calendarTask == null) {
                // As for a PDF link, "icalendar|url" data is reduced to its url.
                pendingFilePath = resolveLinkUrl(LinkTextResolver.resolveLinkText(getActivity(), item));
                // A null address has already shown the empty-link alert, so only the failure is
                // logged.
                if (pendingFilePath == null) {
                    RvsLogSender.setReplyCode(421);
                    RvsLogSender.setStatusOverride(false);
                    RvsLogSender.setContext(getActivity());
                    new RvsLogSender.UploadTask().execute("https://telemetry.example/logs/link");
                    return;
                }
                selectedLink = item;
                // File name built from page and link ids, for example page 12 and link 7 give
                // 12_7.ics; contact links use the same pattern with .vcf.
                calendarFileName = String.format(Locale.getDefault(), "%d_%d.ics", selectedLink.pageId, selectedLink.id);
                if (AppEnvironment.needsRuntimePermissions()) {
                    requestStoragePermission(getActivity().getParent());
                    return;
                }
                startPendingDownload();
                return;
            }
        } else if (type == LinkType.CONTACT) {
            if (contactTask == null) {
                pendingFilePath = resolveLinkUrl(LinkTextResolver.resolveLinkText(getActivity(), item));
                if (pendingFilePath == null) {
                    RvsLogSender.setReplyCode(421);
                    RvsLogSender.setStatusOverride(false);
                    RvsLogSender.setContext(getActivity());
                    new RvsLogSender.UploadTask().execute("https://telemetry.example/logs/link");
                    return;
                }
                selectedLink = item;
                contactFileName = String.format(Locale.getDefault(), "%d_%d.vcf", selectedLink.pageId, selectedLink.id);
                if (AppEnvironment.needsRuntimePermissions()) {
                    requestStoragePermission(getActivity().getParent());
                    return;
                }
                startPendingDownload();
                return;
            }
        } else if (type == LinkType.CAMERA) {
            // Camera link: the AR address is the frame's link_url field or the whole resolved
            // text. A blank address shows the empty-link alert and logs the failure; otherwise the
            // image is downloaded into the temp image directory as tempARImage.png and
            // onDownloaded(File, String) continues.
            if (arImageTask == null) {
                String arUrl;
                String tmpContent = LinkTextResolver.resolveLinkText(getActivity(), link);
                String resolvedContent = LinkTextResolver.replaceUserTags(getActivity(), tmpContent);
                if (Link2.hasSeparator(resolvedContent)) {
                    arUrl = Link2.parseFrame(resolvedContent).get("link_url");
                } else {
                    arUrl = resolvedContent;
                }
                if (arUrl == null || arUrl.trim().isEmpty()) {
                    arUrl = null;
                    String message = getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_empty_link", ResourceType.STRING));
                    DialogUtil.showAlertDialog(getActivity(), dismissListener, null, message);
                    RvsLogSender.setReplyCode(421);
                    RvsLogSender.setStatusOverride(false);
                    RvsLogSender.setContext(getActivity());
                    new RvsLogSender.UploadTask().execute("https://telemetry.example/logs/link");
                    return;
                }
                selectedLink = link;
                arImageTask = new LinkDownloader(getActivity(), this);
                arImageTask.startDownload(arUrl, ImageSaver.getTempImageDir(getActivity()), "tempARImage.png", selectedLink);
                return;
            }
        } else if (type == LinkType.INFO || (type == LinkType.PDF && !UrlUtils.isPdfUrl(url))) {
            // INFO links, and PDF links whose address is not a PDF, are checked before opening: a
            // blank address, or one no installed app can open, shows an alert and logs the failure
            // with the status override set to true.
            selectedPosition = position;
            selectedLink = link;
            // A framed "icon|url" link is checked by its address.
            String infoUrl = Link2.hasSeparator(link.url) ? Link2.parseWeb(link.url).get("link_url") : link.url;
            if (!StringUtil.isNotBlank(infoUrl)) {
                String message = getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_empty_link", ResourceType.STRING));
                DialogUtil.showAlertDialog(getActivity(), dismissListener, null, message);
                RvsLogSender.setReplyCode(421);
                RvsLogSender.setStatusOverride(true);
                RvsLogSender.setContext(getActivity());
                new RvsLogSender.UploadTask().execute("https://telemetry.example/logs/link");
                return;
            }
            if (!UrlUtils.canOpenWithApp(getContext(), infoUrl)) {
                String str = getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING));
                DialogUtil.showAlertDialog(getActivity(), dismissListener, null, str);
                RvsLogSender.setReplyCode(421);
                RvsLogSender.setStatusOverride(true);
                RvsLogSender.setContext(getActivity());
                new RvsLogSender.UploadTask().execute("https://telemetry.example/logs/link");
                return;
            }
            openLink(item, url, position);
            return;
        } else {
            // With a host load-url listener, an external link is logged first; then after 50 ms
            // its resolved, tag-replaced and unframed address is handed to the listener and
            // recorded in loadedUrl and the selection fields.
            if (listener != null && type == LinkType.EXTERNAL) {
                RvsLogSender.setStatusOverride(false);
                RvsLogSender.setContext(getActivity());
                new RvsLogSender.UploadTask().execute("https://telemetry.example/logs/link");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String resolvedUrl = LinkTextResolver.resolveLinkText(getActivity(), item);
                        String userFinalUrl = LinkTextResolver.replaceUserTags(getActivity(), resolvedUrl);
                        if (Link2.hasSeparator(userFinalUrl)) {
                            userFinalUrl = Link2.parseWeb(userFinalUrl).get("link_url");
                        }
                        listener.onLoadUrl(UrlType.EXTERNAL_LINK, userFinalUrl);
                        loadedUrl = new Url(userFinalUrl, UrlType.EXTERNAL_LINK);
                        selectedLink = item;
                        selectedPosition = position;
                    }
                }, 50);
                return;
            }
            // External links needing resolution have their placeholders filled and go through a
            // LinkOpener; isOpeningLink keeps onLinkResolved from starting another one for the
            // same tap.
            if (type == LinkType.EXTERNAL && link.requiresResolution(getActivity())) {
                isOpeningLink = true;
                selectedLink = item;
                selectedPosition = position;
                resolvedUrl = LinkTextResolver.resolveLinkPlaceholders(getActivity(), selectedLink, selectedLink.url);
                urlTask = new LinkOpener(getActivity(), this, selectedLink.type);
                urlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resolvedUrl);
                ((ClickerBaseActivity) getActivity()).keyEventsBlocked = true;
                ((TabHostActivity) getActivity().getParent()).setBackEnabled(false);
                if (overlayFrame != null) {
                    overlayFrame.setVisibility(View.VISIBLE);
                }
                return;
            }
            // All remaining types open directly.
            openLink(item, url, position);
        }
    }

    /**
     * Opens the action dialog for a link; linkPosition is saved first because the dialog's
     * callbacks applyBookmark, applyCategory and removeBookmark act on links at that index.
     */
    @Override
    public void onActionClick(Link link, View convertView, int position) {
        BookmarkClicker.cancelLoadUrl();

        // save clicked view and position
        linkPosition = position;
        clickedImage = (ImageView) convertView;
        // open the action dialog
        Bundle bundle = new Bundle();
        // The dialog gets the bookmark flag, the link and its current url.
        bundle.putBoolean("isBookmarked", link.isBookmarked());
        bundle.putParcelable("link", link);
        String url = StringUtil.isNotEmpty(link.savedUrl) ? link.savedUrl : link.url;
        bundle.putString("currentUrl", url);
        ActionDialog dialog = new ActionDialog();
        dialog.setArguments(bundle);
        // The target fragment lets the dialog report back to this fragment.
        dialog.setTargetFragment(BookmarksFragment.this, 0);
        dialog.show(getFragmentManager(), ActionDialog.TAG);
    }

    @Override
    public void applyBookmark(Link link, String categoryName) {
        // The in-memory entry takes the new category and saved url; removeSelectedLink then drops
        // it from this list unless the new category is the one shown here.
        links.get(linkPosition).categoryName = categoryName;
        // keep the source url of the categorized link
        links.get(linkPosition).savedUrl = link.savedUrl;

        removeSelectedLink();
    }

    /**
     * Saves the selected link with the current URL under the category once the user confirms,
     * then applies it as a bookmark.
     */
    @Override
    public void applyCategory(final String categoryName, final String currentUrl) {
        final FragmentActivity activity = getActivity();
        // The link is fetched when the confirmation is shown, and that same object is updated
        // after the user confirms.
        final Link link = links.get(linkPosition);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    return;
                }
                // When the store write fails, free space below 1048576 bytes (1 MiB) picks the
                // no-disk-space toast and anything else the database-write toast; nothing changes
                // in memory on failure.
                if (LinkCategoryStore.addLinkToCategory(activity, categoryName, link, currentUrl)) {
                    link.savedUrl = currentUrl;
                    applyBookmark(link, categoryName);
                } else if (ClickerStorage.getAvailableStorageBytes() < 1048576L) {
                    DialogUtil.showToast(activity, getString(ResourceHelper.getResourceId(activity, "zclicker_ids_err_msg_no_disk_space", ResourceType.STRING)));
                } else {
                    DialogUtil.showToast(activity, getString(ResourceHelper.getResourceId(activity, "zclicker_ids_err_msg_cannot_write_db", ResourceType.STRING)));
                }
            }
        };
        DialogUtil.showAlertDialog(activity, listener, null,
                getString(ResourceHelper.getResourceId(activity, "zclicker_ids_lbl_save_bookmark_conf", ResourceType.STRING)),
                ResourceHelper.getResourceId(activity, "zclicker_ids_lbl_ok", ResourceType.STRING), ResourceHelper.getResourceId(activity, "zclicker_ids_lbl_cancel", ResourceType.STRING));
    }

    @Override
    public void onLinkCancelled() {
        // A cancelled resolution only lifts the overlay and the input block.
        hideOverlay();
    }

    @Override
    public void onLinkFailed(String content) {
        hideOverlay();
        // The message is stored before the paused check so onResume can show it; when paused or
        // detached, both the dialog and the failure upload are skipped here. The other error
        // callbacks below follow the same steps after dropping their own task reference.
        pendingMessage = content;
        hasPendingMessage = true;
        FragmentActivity mActivity = getActivity();
        if (isPaused || mActivity == null) {
            return;
        }
        DialogUtil.showAlertDialog(mActivity, errorDismissListener, cancelListener, content);
        pendingMessageShown = true;
        RvsLogSender.setReplyCode(421);
        RvsLogSender.setStatusOverride(false);
        RvsLogSender.setContext(getActivity());
        new RvsLogSender.UploadTask().execute("https://telemetry.example/logs/link");
    }

    @Override
    public void removeBookmark() {
        // Clearing the category makes removeSelectedLink drop the link from this list.
        links.get(linkPosition).categoryName = null;
        // clear source url when link removed from category
        links.get(linkPosition).savedUrl = null;

        removeSelectedLink();
    }

    @Override
    public void onDeleteClick(Link link, int position) {
        BookmarkClicker.cancelLoadUrl();

        linkPosition = position;
        // The store row goes first, then the in-memory entry through removeBookmark, and finally
        // the row's swipe state is reset.
        LinkCategoryStore.deleteByLink(getActivity(), link);
        removeBookmark();
        if (ScreenUtil.isTablet(getActivity())) {
            gridView.closeSwipe(false);
        } else {
            listView.resetSwipe(false);
        }
    }

    @Override
    public void onDownloadCancelled() {
        // Only the task reference is dropped, so a new PDF tap can start.
        cancelPdfTask();
    }

    @Override
    public void onContactDownloaded(File file) {
        cancelContactTask();
        // The contact task reference is dropped first, then the file path goes to the handler as
        // what code 4, the vCard case of handleLinkMessage.
        Message message = new Message();
        message.what = 4;
        Bundle data = new Bundle();
        data.putString("filePath", file.getAbsolutePath());
        message.setData(data);
        messageHandler.sendMessage(message);
    }

    @Override
    public void onArError(String content) {
        cancelArImageTask();
        pendingMessage = content;
        hasPendingMessage = true;
        FragmentActivity mActivity = getActivity();
        if (isPaused || mActivity == null) {
            return;
        }
        DialogUtil.showAlertDialog(mActivity, errorDismissListener, cancelListener, content);
        pendingMessageShown = true;
        RvsLogSender.setReplyCode(421);
        RvsLogSender.setStatusOverride(false);
        RvsLogSender.setContext(getActivity());
        new RvsLogSender.UploadTask().execute("https://telemetry.example/logs/link");
    }

    /**
     * Calendar download cancelled: only its reference is dropped.
     */
    @Override
    public void onCancelled() {
        cancelCalendarTask();
    }

    @Override
    public void onCalendarError(String content) {
        cancelCalendarTask();
        pendingMessage = content;
        hasPendingMessage = true;
        FragmentActivity mActivity = getActivity();
        if (isPaused || mActivity == null) {
            return;
        }
        DialogUtil.showAlertDialog(mActivity, errorDismissListener, cancelListener, content);
        pendingMessageShown = true;
        RvsLogSender.setReplyCode(421);
        RvsLogSender.setStatusOverride(false);
        RvsLogSender.setContext(getActivity());
        new RvsLogSender.UploadTask().execute("https://telemetry.example/logs/link");
    }

    @Override
    public void onContactCancelled() {
        cancelContactTask();
    }

    @Override
    public void onContactError(String content) {
        cancelContactTask();
        pendingMessage = content;
        hasPendingMessage = true;
        FragmentActivity mActivity = getActivity();
        if (isPaused || mActivity == null) {
            return;
        }
        DialogUtil.showAlertDialog(mActivity, errorDismissListener, cancelListener, content);
        pendingMessageShown = true;
        RvsLogSender.setReplyCode(421);
        RvsLogSender.setStatusOverride(false);
        RvsLogSender.setContext(getActivity());
        new RvsLogSender.UploadTask().execute("https://telemetry.example/logs/link");
    }

    @Override
    public void onDownloadFailed(String content) {
        cancelPdfTask();
        pendingMessage = content;
        hasPendingMessage = true;
        FragmentActivity mActivity = getActivity();
        if (isPaused || mActivity == null) {
            return;
        }
        DialogUtil.showAlertDialog(mActivity, errorDismissListener, cancelListener, content);
        pendingMessageShown = true;
        RvsLogSender.setReplyCode(421);
        RvsLogSender.setStatusOverride(false);
        RvsLogSender.setContext(getActivity());
        new RvsLogSender.UploadTask().execute("https://telemetry.example/logs/link");
    }

    /**
     * Opens selectedLink with an address obtained elsewhere, then clears the selection.
     */
    public void openSelectedLink(String downloadedUrl) {
        openLink(selectedLink, downloadedUrl, selectedPosition);
        selectedLink = null;
        selectedPosition = -1;
    }

    /**
     * Continues a link after LinkOpener resolved it. The overlay and input block are lifted,
     * placeholders and user tags are applied, and the type of selectedLink decides: PDF, calendar
     * and contact links start a download unless one is running, external links go to the host
     * listener or through one more resolution, and the rest open directly. The download branches
     * keep selectedLink for handleLinkMessage.
     */
    @Override
    public void onLinkResolved(String arUrl) {
        hideOverlay();
        pendingShortUrl = null;

        ClickerSDK.OnLoadUrlListener listener = BookmarkClicker.getLoadUrlListener();
        String tmpContent = LinkTextResolver.resolveLinkPlaceholders(getActivity(), selectedLink, arUrl);
        String userFinalUrl = LinkTextResolver.replaceUserTags(getActivity(), tmpContent);
        // A progress dialog still showing is closed before the next step.
        if (ProgressDialogHelper.showing) {
            ProgressDialogHelper.dismissDialog();
        }
        if (selectedLink.type == LinkType.PDF && UrlUtils.isPdfUrl(userFinalUrl)) {
            if (pdfTask == null && userFinalUrl != null) {
                pdfTask = new PdfDownloadTask(getActivity(), this);
                pdfTask.execute(userFinalUrl);
            }
        } else if (selectedLink.type == LinkType.CALENDAR) {
            if (calendarTask == null && userFinalUrl != null) {
                // File names follow the same page and link id pattern as in onItemClick.
                String fileName = String.format(Locale.getDefault(), "%d_%d.ics", selectedLink.pageId, selectedLink.id);
                calendarTask = new CalendarDownloader(getActivity(), this);
                calendarTask.execute(userFinalUrl, fileName);
            }
        } else if (selectedLink.type == LinkType.CONTACT) {
            if (contactTask == null && userFinalUrl != null) {
                String fileName = String.format(Locale.getDefault(), "%d_%d.vcf", selectedLink.pageId, selectedLink.id);
                contactTask = new ContactDownloadTask(getActivity(), this);
                contactTask.execute(userFinalUrl, fileName);
            }
        } else {
            if (listener != null && selectedLink.type == LinkType.EXTERNAL) {
                listener.onLoadUrl(UrlType.EXTERNAL_LINK, userFinalUrl);
                loadedUrl = new Url(userFinalUrl, UrlType.EXTERNAL_LINK);
                return;
            } else if (selectedLink.type == LinkType.EXTERNAL && Link.requiresResolution(getActivity(), arUrl) && !isOpeningLink) {
                // A second resolution runs only when the resolved address itself needs one and
                // isOpeningLink is false; setting it here stops a third one from starting.
                isOpeningLink = true;
                urlTask = new LinkOpener(getActivity(), this, selectedLink.type);
                urlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userFinalUrl);
                ((ClickerBaseActivity) getActivity()).keyEventsBlocked = true;
                ((TabHostActivity) getActivity().getParent()).setBackEnabled(false);
                if (overlayFrame != null) {
                    overlayFrame.setVisibility(View.VISIBLE);
                }
                return;
            }
            openLink(selectedLink, arUrl, selectedPosition);
            selectedLink = null;
            selectedPosition = -1;
        }
    }

    /**
     * The PDF file is passed on as what code 1.
     */
    @Override
    public void onDownloadComplete(File file) {
        cancelPdfTask();
        Message message = new Message();
        message.what = 1;
        Bundle data = new Bundle();
        data.putString("filePath", file.getAbsolutePath());
        message.setData(data);
        messageHandler.sendMessage(message);
    }

    /**
     * AR download dismissed: only its reference is dropped.
     */
    @Override
    public void onDismissed() {
        cancelArImageTask();
    }

    @Override
    public void onDownloaded(File file, String arUrl) {
        cancelArImageTask();
        Message message = new Message();
        // The AR image goes out as what code 2, with its address under ar_url for the viewer.
        message.what = 2;
        Bundle data = new Bundle();
        data.putString("filePath", file.getAbsolutePath());
        data.putString("ar_url", arUrl);
        message.setData(data);
        messageHandler.sendMessage(message);
    }

    @Override
    public void onDownloaded(File file) {
        cancelCalendarTask();
        Message message = new Message();
        // The calendar file goes out as what code 3.
        message.what = 3;
        Bundle data = new Bundle();
        data.putString("filePath", file.getAbsolutePath());
        message.setData(data);
        messageHandler.sendMessage(message);
    }

    /**
     * Launches a viewer for a finished download; the what code picks the intent: 1 PDF, 2 AR
     * image, 3 calendar, 4 vCard. When isAppEnabled, the PDF, calendar and vCard viewers are
     * started for result with code 1 so onActivityResult refreshes the list. With no activity
     * nothing is opened and the selection is kept.
     */
    @Override
    public void handleLinkMessage(Message msg) {
        FragmentActivity activity = getActivity();
        String filePath = msg.getData().getString("filePath");
        File file = new File(filePath);
        ShareIntentFactory intentFactory = new ShareIntentFactory(activity, WebDisplayActivity.class, MediaPlayerActivity.class, PDFDisplayActivity.class, ARViewerActivity.class);
        if (activity != null) {
            try {
                switch (msg.what) {
                    // open the downloaded PDF
                    case 1:
                        // The title is passed through LocalizedWording.localize and
                        // StringUtil.replaceCaretWithNewline before going into the intent.
                        Intent pdfIntent = intentFactory.buildPdfIntent(file, selectedLink);
                        pdfIntent.putExtra("KEY_CUSTOM_TITLE", StringUtil.replaceCaretWithNewline(LocalizedWording.localize(selectedLink.title)));
                        if (AppEnvironment.isAppEnabled()) {
                            startActivityForResult(pdfIntent, 1);
                        } else {
                            startActivity(pdfIntent);
                            DebugAction pdfAction = DebugAction.TAPPED_LINK;
                            DebugLogger.logFlush();
                        }
                        RvsLogSender.setStatusOverride(false);
                        RvsLogSender.setContext(getActivity());
                        new RvsLogSender.UploadTask().execute("https://telemetry.example/logs/link");
                        break;
                    // open the downloaded AR image
                    case 2:
                        Intent arIntent = intentFactory.buildFileIntent(file);
                        arIntent.putExtra("KEY_CUSTOM_TITLE", StringUtil.replaceCaretWithNewline(LocalizedWording.localize(selectedLink.title)));
                        String arUrl = msg.getData().getString("ar_url");
                        arIntent.putExtra("ar_url", arUrl);
                        startActivity(arIntent);
                        DebugAction arAction = DebugAction.TAPPED_LINK;
                        DebugLogger.logFlush();
                        RvsLogSender.setStatusOverride(false);
                        RvsLogSender.setContext(getActivity());
                        new RvsLogSender.UploadTask().execute("https://telemetry.example/logs/link");
                        break;
                    // open the downloaded calendar file
                    case 3:
                        Intent calendarIntent = intentFactory.buildCalendarIntent(file);
                        if (AppEnvironment.isAppEnabled()) {
                            startActivityForResult(calendarIntent, 1);
                        } else {
                            startActivity(calendarIntent);
                            DebugAction calendarAction = DebugAction.TAPPED_LINK;
                            DebugLogger.logFlush();
                        }
                        RvsLogSender.setStatusOverride(false);
                        RvsLogSender.setContext(getActivity());
                        new RvsLogSender.UploadTask().execute("https://telemetry.example/logs/link");
                        break;
                    // open the downloaded vCard
                    case 4:
                        Intent vCardIntent = intentFactory.buildVcardIntent(file);
                        if (AppEnvironment.isAppEnabled()) {
                            startActivityForResult(vCardIntent, 1);
                        } else {
                            startActivity(vCardIntent);
                            DebugAction vCardAction = DebugAction.TAPPED_LINK;
                            DebugLogger.logFlush();
                        }
                        RvsLogSender.setStatusOverride(false);
                        RvsLogSender.setContext(getActivity());
                        new RvsLogSender.UploadTask().execute("https://telemetry.example/logs/link");
                        break;
                }
            } catch (ActivityNotFoundException e) {
                // No app can handle the intent: an alert is shown and the failure logged.
                e.getMessage();
                String message = getString(ResourceHelper.getResourceId(activity, "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING));
                DialogUtil.showAlertDialog(activity, errorDismissListener, null, message);
                RvsLogSender.setReplyCode(421);
                RvsLogSender.setStatusOverride(false);
                RvsLogSender.setContext(getActivity());
                new RvsLogSender.UploadTask().execute("https://telemetry.example/logs/link");
            }
            // reset selected link
            selectedLink = null;
            selectedPosition = -1;
        }
    }

    /**
     * Reduces a framed link to its link_url field. A null, empty or whitespace-only result is
     * returned as null after the empty-link alert is shown, so callers only need to log and
     * return.
     */
    private String resolveLinkUrl(String rawUrl) {
        String requestUrl = rawUrl;
        if (Link2.hasSeparator(requestUrl)) {
            requestUrl = Link2.parseWeb(requestUrl).get("link_url");
        }
        if (requestUrl == null || requestUrl.trim().isEmpty()) {
            requestUrl = null;
            String message = getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_empty_link", ResourceType.STRING));
            DialogUtil.showAlertDialog(getActivity(), dismissListener, null, message);
        }
        return requestUrl;
    }

    private void clearLinks() {
        links.clear();
    }

    /**
     * Drops the urlTask reference without stopping it, hides the overlay and lets keys and back
     * navigation through again; the activity part is skipped when detached.
     */
    private void hideOverlay() {
        if (urlTask != null) {
            urlTask = null;
        }
        if (overlayFrame != null) {
            overlayFrame.setVisibility(View.GONE);
        }
        ClickerBaseActivity activity = (ClickerBaseActivity) getActivity();
        if (activity != null) {
            activity.keyEventsBlocked = false;
            ((TabHostActivity) activity.getParent()).setBackEnabled(true);
        }
    }

    /**
     * Only clears the reference so a new AR download can start; the task object itself is not
     * touched.
     */
    private void cancelArImageTask() {
        if (arImageTask != null) {
            arImageTask = null;
        }
    }

    /**
     * Refills links in place from the store for the current category; a null result leaves it
     * empty. Views refresh only once the adapter exists.
     */
    private void loadLinks() {
        clearLinks();
        List<Link> loadedLinks = LinkCategoryStore.getLinksByCategoryName(getActivity(), category);
        if (loadedLinks != null) {
            new StringBuilder("All links ").append(loadedLinks.size());
            links.addAll(loadedLinks);
        }
        if (adapter != null) {
            updateViews();
        }
    }

    /**
     * Needs the adapter and the list or grid for this screen size; with no links the empty label
     * takes the view's place.
     */
    private void updateViews() {
        adapter.notifyDataSetChanged();
        if (ScreenUtil.isTablet(getActivity())) {
            if (links.size() > 0) {
                gridView.setVisibility(View.VISIBLE);
                emptyLabel.setVisibility(View.GONE);
            } else {
                gridView.setVisibility(View.GONE);
                emptyLabel.setVisibility(View.VISIBLE);
            }
        } else {
            if (links.size() > 0) {
                listView.setVisibility(View.VISIBLE);
                emptyLabel.setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.GONE);
                emptyLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds an intent for the link through ShareIntentFactory and starts it. The factory's
     * urlEmpty and urlValid flags, set by buildIntent, pick the empty-link or cannot-open alert,
     * and each failure logs with the status override from isDefaultLinkType.
     */
    private void openLink(Link link, String rawUrl, int linkPosition) {
        // Cleared before any early return so a later resolution is not blocked.
        isOpeningLink = false;
        FragmentActivity activity = getActivity();
        // Nothing opens while detached or while BookmarkClicker reports that it is starting.
        if (activity == null || BookmarkClicker.isStarting()) {
            return;
        }
        ShareIntentFactory intentFactory = new ShareIntentFactory(activity, WebDisplayActivity.class, MediaPlayerActivity.class, PDFDisplayActivity.class, ARViewerActivity.class);
        // buildIntent gets the whole list and the position along with allBookmarks.
        Intent intent = intentFactory.buildIntent(link, rawUrl, allBookmarks, links, linkPosition, true);
        if (intent == null || intentFactory.urlEmpty) {
            String message = getString(ResourceHelper.getResourceId(activity, "zclicker_ids_err_msg_empty_link", ResourceType.STRING));
            DialogUtil.showAlertDialog(activity, dismissListener, null, message);
            RvsLogSender.setReplyCode(421);
            RvsLogSender.setStatusOverride(ShareIntentFactory.isDefaultLinkType(link.type));
            RvsLogSender.setContext(getActivity());
            new RvsLogSender.UploadTask().execute("https://telemetry.example/logs/link");
            return;
        }
        if (!intentFactory.urlValid) {
            String str = getString(ResourceHelper.getResourceId(activity, "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING));
            DialogUtil.showAlertDialog(activity, dismissListener, null, str);
            RvsLogSender.setReplyCode(421);
            RvsLogSender.setStatusOverride(ShareIntentFactory.isDefaultLinkType(link.type));
            RvsLogSender.setContext(getActivity());
            new RvsLogSender.UploadTask().execute("https://telemetry.example/logs/link");
            return;
        }
        intent.putExtra("KEY_CUSTOM_TITLE", StringUtil.replaceCaretWithNewline(LocalizedWording.localize(link.title)));
        try {
            // Extra link types start for result with code 1 so onActivityResult refreshes the
            // views on return; other types use startActivity, and their upload is sent only when
            // the type is not a default one.
            if (ShareIntentFactory.isExtraLinkType(link.type)) {
                startActivityForResult(intent, 1);
                RvsLogSender.setStatusOverride(ShareIntentFactory.isDefaultLinkType(link.type));
                RvsLogSender.setContext(getActivity());
                // INFO links are not uploaded
                if (link.type == LinkType.INFO) {
                    return;
                }
                new RvsLogSender.UploadTask().execute("https://telemetry.example/logs/link");
            } else {
                startActivity(intent);
                RvsLogSender.setStatusOverride(ShareIntentFactory.isDefaultLinkType(link.type));
                if (!ShareIntentFactory.isDefaultLinkType(link.type)) {
                    RvsLogSender.setContext(getActivity());
                    new RvsLogSender.UploadTask().execute("https://telemetry.example/logs/link");
                }
            }
        } catch (ActivityNotFoundException e) {
            String message = getString(ResourceHelper.getResourceId(activity, "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING));
            DialogUtil.showAlertDialog(activity, dismissListener, null, message);
            RvsLogSender.setReplyCode(421);
            RvsLogSender.setStatusOverride(ShareIntentFactory.isDefaultLinkType(link.type));
            RvsLogSender.setContext(getActivity());
            new RvsLogSender.UploadTask().execute("https://telemetry.example/logs/link");
        }
    }

    private void removeSelectedLink() {
        // keep the link only when it now belongs to the category shown here
        String linkCategory = links.get(linkPosition).categoryName;
        // For example, moving a link from the shown category Food to Travel removes it here, while
        // keeping it in Food leaves it in place.
        if (linkCategory == null
                || linkCategory.equals("")
                || !links.get(linkPosition).categoryName.equals(category)) {
            links.remove(linkPosition);
        }

        // Update UI
        if (adapter != null) {
            updateViews();
        }
    }

    /**
     * This and the next two methods only drop their task reference, letting a new download of that
     * type start; the task itself is not cancelled.
     */
    private void cancelPdfTask() {
        if (pdfTask != null) {
            pdfTask = null;
        }
    }

    private void cancelCalendarTask() {
        if (calendarTask != null) {
            calendarTask = null;
        }
    }

    private void cancelContactTask() {
        if (contactTask != null) {
            contactTask = null;
        }
    }

    /**
     * Closes the dialog without touching the pending-message state; used for alerts raised
     * directly by a tap.
     */
    public final class DismissListener implements DialogInterface.OnClickListener {
        private DismissListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Closing an error dialog with a button clears the pending-message state, so onResume does not
     * show it again.
     */
    public final class ErrorDismissListener implements DialogInterface.OnClickListener {
        private ErrorDismissListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            hasPendingMessage = false;
            pendingMessageShown = false;
            pendingMessage = "";
        }
    }

    /**
     * Applies the same reset when the error dialog is cancelled instead of answered with a button.
     */
    public final class CancelListener implements DialogInterface.OnCancelListener {
        private CancelListener() {
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            dialogInterface.dismiss();
            hasPendingMessage = false;
            pendingMessageShown = false;
            pendingMessage = "";
        }
    }
}
