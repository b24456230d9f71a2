/*
 * Shows one Clicker page's hotspots and turns a tap on one of its links into an action: opening a
 * viewer activity directly, or first resolving a short link or downloading a PDF, calendar,
 * contact or AR file. Taps enter onItemClick, which picks a path by link type; async work lives in
 * the task fields, whose callbacks clear their field and, on success, post a Message that
 * handleLinkMessage turns into an intent. The pending* fields, resolvedUrl and the file names
 * carry the tapped link across these async steps and the storage-permission request, so they must
 * be set before requestPendingLink or a task callback reads them. awaitingLinkResult, armed when a
 * single-hotspot page auto-opens its only link, lets onLinkReturned finish the host activity once
 * that link is done. Success and failure paths also set fields on RvsLogSender and start its
 * UploadTask against a fixed log URL.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.List;
import java.util.Locale;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.download.CalendarDownloader;
import jp.co.velralio.tamago.clicker.controller.download.ContactDownloadTask;
import jp.co.velralio.tamago.clicker.controller.download.LinkDownloader;
import jp.co.velralio.tamago.clicker.controller.download.PdfDownloadTask;
import jp.co.velralio.tamago.clicker.controller.link.LinkOpener;
import jp.co.velralio.tamago.clicker.controller.location.GpsLocationTracker;
import jp.co.velralio.tamago.clicker.controller.location.LocationUpdateCallback;
import jp.co.velralio.tamago.clicker.controller.rvs.Link2;
import jp.co.velralio.tamago.clicker.controller.rvs.RvsLogSender;
import jp.co.velralio.tamago.clicker.controller.store.HotspotStore;
import jp.co.velralio.tamago.clicker.controller.store.LinkCategoryStore;
import jp.co.velralio.tamago.clicker.controller.store.LinkStore;
import jp.co.velralio.tamago.clicker.controller.store.PageDao;
import jp.co.velralio.tamago.clicker.controller.support.LocalizedWording;
import jp.co.velralio.tamago.clicker.controller.support.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.support.ui.DialogUtil;
import jp.co.velralio.tamago.clicker.controller.intent.LinkTextResolver;
import jp.co.velralio.tamago.clicker.controller.intent.ShareIntentFactory;
import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ClickerStorage;
import jp.co.velralio.tamago.clicker.controller.storage.ImageSaver;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.url.UrlUtils;
import jp.co.velralio.tamago.clicker.debug.DebugLogger;
import jp.co.velralio.tamago.clicker.model.Hotspot;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.model.PageCaptureLocation;
import jp.co.velralio.tamago.clicker.model.Url;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.sdk.ProgressDialogHelper;
import jp.co.velralio.tamago.clicker.sdk.UrlType;
import jp.co.velralio.tamago.clicker.view.ARViewerActivity;
import jp.co.velralio.tamago.clicker.view.MediaPlayerActivity;
import jp.co.velralio.tamago.clicker.view.PDFDisplayActivity;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;
import jp.co.velralio.tamago.clicker.view.activity.ClickerBaseActivity;
import jp.co.velralio.tamago.clicker.view.custom.BmpImageView;
import jp.co.velralio.tamago.clicker.view.custom.HotspotLinksView;
import jp.co.velralio.tamago.clicker.view.custom.LinkMessageHandler;
import jp.co.velralio.tamago.clicker.view.custom.PageCollectionListener;
import jp.co.velralio.tamago.clicker.view.custom.PageHotspotsView;
import jp.co.velralio.tamago.clicker.view.dialog.ActionDialog;
import jp.co.velralio.tamago.clicker.view.dialog.CategoryDialog;

/**
 * The fragment class for a Clicker page.
 */
public final class PageDisplayFragment extends Fragment implements
        DialogInterface.OnClickListener, View.OnClickListener, AdapterView.OnItemClickListener,
        LinkDownloader.DownloadCallback, CalendarDownloader.DownloadListener, ContactDownloadTask.DownloadCallback,
        PdfDownloadTask.DownloadListener, LocationUpdateCallback, LinkOpener.LinkOpenListener,
        HotspotLinksView.OnActionClickListener, PageHotspotsView.PageHotspotsViewListener,
        PageCollectionListener, CategoryDialog.CategoryListener {
    // ◆◆◆◆◆◆◆◆◆◆ Constants ◆◆◆◆◆◆◆◆◆◆
    public static final String TAG = PageDisplayFragment.class.getSimpleName();

    /** The integer value as the request code to access external storage. */
    private static final int REQUEST_PERMISSIONS_EXTERNAL_STORAGE = 3;

    /**
     * Message.what codes posted to messageHandler by the download callbacks; handleLinkMessage
     * switches on them to choose the intent to build. HANDLE_NEWTAB is the code used for a
     * finished PDF download.
     */
    private static final int HANDLE_NEWTAB = 1;
    private static final int HANDLE_OPEN_WITH_AR = 2;
    private static final int HANDLE_ADD_CALENDAR = 3;
    private static final int HANDLE_ADD_CONTACT = 4;

    /**
     * Target of every RvsLogSender.UploadTask started in this class; the reply code, status
     * override and context set on RvsLogSender just before each execute describe the outcome being
     * reported.
     */
    private static final String RVS_LOG_SERVER_URL = "https://clicker.example/logs/link";

    // ◆◆◆◆◆◆◆◆◆◆ Fields ◆◆◆◆◆◆◆◆◆◆
    private GpsLocationTracker locationManager;
    /**
     * Last fix delivered by locationManager through onLocationUpdated. It is reset to null before
     * tracking starts and when the renew-location dialog is clicked or cancelled, and onStopped
     * uses it to choose between saving a capture location and showing the page error.
     */
    private Location location;

    // view
    public PageHotspotsView hotspotsView;
    /**
     * Renew-location progress dialog shown while GPS tracking runs; onPause cancels it and
     * onStopped dismisses and clears it.
     */
    private ProgressDialog progressDialog;

    // PDF download task
    public PdfDownloadTask pdfTask;
    /**
     * Message of the last error dialog.
     */
    public String lastErrorMessage;

    /**
     * AR model download task
     */
    private LinkDownloader arTask;

    /**
     * Calendar data download task
     */
    public CalendarDownloader calendarTask;
    /**
     * Contact data download task
     */
    public ContactDownloadTask contactTask;
    /**
     * Linked URL loading task
     */
    public LinkOpener linkTask;

    /**
     * Created in onCreate with this fragment; the download callbacks post their results here
     * instead of starting activities themselves. onResume resumes it, onPause marks it paused and
     * onDestroy drops its queued messages.
     */
    private LinkMessageHandler messageHandler;

    /**
     * Values stashed by onItemClick for requestPendingLink, which may run later after the
     * storage-permission answer. resolvedUrl is the address to download; the file names are
     * "<pageId>_<linkId>.ics" or ".vcf", so page 12, link 5 gives "12_5.ics"; pendingUrl is set
     * only for a short link that still needs the permission.
     */
    private String resolvedUrl;
    private String calendarFileName;
    private String contactFileName;
    private String pendingUrl;

    /**
     * Flag indicating an error dialog has been shown, so that it won't be
     * displayed again when the {@link Activity} gets restarted.
     */
    public boolean errorShown;
    /**
     * Flag indicating an error dialog should be shown as soon as the
     * {@link Activity} gets resumed.
     */
    public boolean errorPending;

    /**
     * Shared dialog listeners. The dismiss pair closes the dialog and reports a return without an
     * intent; the error pair also clears errorPending, errorShown and lastErrorMessage.
     */
    private DialogInterface.OnClickListener dismissClickListener = new DismissClickListener();
    private DialogInterface.OnCancelListener dismissCancelListener = new DismissCancelListener();
    private DialogInterface.OnClickListener errorClickListener = new ErrorClickListener();
    private DialogInterface.OnCancelListener errorCancelListener = new ErrorCancelListener();

    /** The ID of the selected link. */
    public int linkId = Integer.MIN_VALUE;

    /**
     * A delegation for the current Clicker page.
     */
    public Page page = null;
    /**
     * An ID to identify bookmark data corresponding to the current Clicker
     * page. When the {@link Activity} gets restarted, this is used to find and
     * restore the Clicker page.
     */
    public int dbPageId = Integer.MIN_VALUE;

    /** The page history flag passed in the arguments. */
    public boolean pageHistory = true;

    /**
     * Flag used to determine if an Activity is currently paused. Useful in the
     * case where you want to postpone UI updates until After an Activity has
     * stopped or started.
     */
    public boolean paused;

    // link pending to be opened
    public Hotspot pendingHotspot = null;
    /**
     * Set together with pendingHotspot whenever a link must be handled asynchronously;
     * handleLinkMessage and onLinkResolved read it and reset all three afterwards.
     */
    public Link pendingLink = null;
    /**
     * Position of pendingLink inside pendingHotspot.links, passed on to openLink; -1 means no link
     * is pending.
     */
    public int pendingIndex = -1;

    // flag indicating whether the page error dialog has been shown
    private boolean pageErrorShown;

    /**
     * Made visible while a LinkOpener runs, together with blocked key events and a disabled return
     * button; resetLinkLoading hides it again.
     */
    public FrameLayout overlayFrame = null; // overlay frame container

    public Link currentLink; // currently selected link; null if none
    public ImageView linkView; // the link view corresponding to currentLink; null if none

    /**
     * Restored from saved state and used with linkId in onCreateView to reselect the hotspot and
     * find the link view again.
     */
    private int selectedHotspot = -1; // currently selected hotspot; -1 if none

    /**
     * Created only when a load-URL listener is registered, and written to and read from the
     * instance state only in that case.
     */
    public Url loadedUrl = null; // Web content URL parameters

    /**
     * Set true only in two places: when onActivityCreated auto-opens the single link of a
     * single-hotspot page not opened from history, and in onPause after a result was received.
     * onLinkReturned consumes it, and every error dialog path clears it so a failure does not
     * finish the activity.
     */
    private boolean awaitingLinkResult; // wait link task result
    /**
     * Set by onLinkReturned when the awaited link returned with an intent. onPause then re-arms
     * awaitingLinkResult, and onResume calls onLinkReturned(null), so coming back from the
     * launched viewer finishes the host activity.
     */
    private boolean resultReceived; // link task result received
    /**
     * Keeps onLinkResolved from starting a second LinkOpener for an EXTERNAL link that is already
     * being resolved; openLink clears it.
     */
    private boolean externalLoading; // set while an EXTERNAL link is being resolved

    // ◆◆◆◆◆◆◆◆◆◆ Fragment overridden methods ◆◆◆◆◆◆◆◆◆◆

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the page from arguments or saved state, rebuilds it from storage when only its
        // database id is known, and finishes the activity when no page can be found.
        super.onCreate(savedInstanceState);
        // prepare for possible Fragment destruction
        if (savedInstanceState == null) {
            // Fresh start: arguments from setArguments win, else the host activity's intent
            // extras. A parcelled page is preferred; dbPageId and pageHistory are read only when
            // no page was passed.
            Bundle args = getArguments();
            if (args == null) {
                args = getActivity().getIntent().getExtras();
            }
            if (page == null) {
                page = args.getParcelable("pageParcel");
            }
            if (page == null) {
                dbPageId = args.getInt("dbPageId", Integer.MIN_VALUE);
                pageHistory = args.getBoolean("pageHistory", true);
            }

            // for Web content URL parameters
            if (BookmarkClicker.getLoadUrlListener() != null) {
                // Placeholder without an address; the EXTERNAL paths replace it with the URL
                // actually handed to the load-URL listener.
                loadedUrl = new Url(null, UrlType.EXTERNAL_LINK);
            }
        } else {
            // Recreation: only ids and flags come back from the bundle, since the page itself is
            // never written to it; the page is rebuilt below from dbPageId when missing.
            dbPageId = savedInstanceState.getInt("dbPageId");
            pageHistory = savedInstanceState.getBoolean("pageHistory", true);
            linkId = savedInstanceState.getInt("linkId", Integer.MIN_VALUE);
            selectedHotspot = savedInstanceState.getInt("selectedHotspot", -1);

            // for Web content URL parameters
            if (BookmarkClicker.getLoadUrlListener() != null) {
                loadedUrl = savedInstanceState.getParcelable("loadedUrl");
            }
        }

        // lookup for Clicker page when the Fragment gets recreated and the Page delegation is missing
        if (page == null && dbPageId != Integer.MIN_VALUE) {
            // Rebuild from stored rows: each link is attached to the hotspot whose id equals its
            // hotspotId, and the attached links are then removed from the pool so later hotspots
            // scan fewer links.
            Page dbPage =
                    PageDao.findPageById(getActivity(), dbPageId);
            List<Hotspot> hotspots =
                    HotspotStore.getHotspots(getActivity(), dbPageId);
            List<Link> links =
                    LinkStore.getLinksByPage(getActivity(), dbPageId);
            if (dbPage != null && hotspots != null && links != null) {
                for (Hotspot hotspot : hotspots) {
                    for (Link link : links) {
                        if (link.hotspotId == hotspot.id) {
                            hotspot.links.add(link);
                        }
                    }
                    links.removeAll(hotspot.links);
                }
                // Drop hotspots left without links. The i-- keeps the index on the element that
                // shifted into the removed slot: for [A, B, C] with B and C empty, B is removed at
                // i=1, i returns to 1 and C, now at index 1, is removed too.
                for (int i = 0; i < hotspots.size(); i++) {
                    if (hotspots.get(i).links.isEmpty()) {
                        hotspots.remove(i--);
                    }
                }
                dbPage.hotspots = hotspots;
            }
            // A found page is used even when its hotspots or links failed to load; its hotspot
            // list then stays as PageDao returned it.
            if (dbPage != null) {
                page = dbPage;
            }
        }
        // finish when the Page is still missing
        if (page == null) {
            // Without a page nothing can be displayed, so the host activity is closed.
            getActivity().finish();
        }

        // Created last so it exists for every later lifecycle call, which use it without a null
        // check in onPause and onDestroy.
        messageHandler = new LinkMessageHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Layout and view ids are looked up by name at run time through ResourceHelper, as are all
        // resources in this class.
        View v = inflater.inflate(ResourceHelper.getResourceId(getActivity(), "zclicker_fragment_pagedisplay", ResourceType.LAYOUT),
                container, false);
        hotspotsView = (PageHotspotsView) v.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_pageHotspotsView", ResourceType.VIEW));
        overlayFrame = (FrameLayout) v
                .findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_overlayFrame", ResourceType.VIEW)); // overlay frame container

        // obtain data either by assigned Page or stored bookmark data
        if (page != null) {
            pageErrorShown = false;
            // This fragment serves as all three listeners of the hotspots view; pageErrorShown is
            // reset so a new page error can be reported.
            hotspotsView.setPage(page, this, this, this);
        }

        // restore the selected link
        if (linkId != Integer.MIN_VALUE && selectedHotspot != -1) {
            // Both ids come only from saved state. The hotspot is reselected without animation,
            // and the link view is the one whose tag equals the restored Link, which the bookmark
            // icon updates need.
            hotspotsView.selectHotspot(selectedHotspot, false);
            for (Link link : page.findHotspotById(selectedHotspot).links) {
                if (link.id == linkId) {
                    linkView = (ImageView) hotspotsView.findViewWithTag(link);
                    currentLink = link;
                    break;
                }
            }
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Retains this instance across configuration changes, which is why the task fields survive
        // and onResume reattaches them to the new activity.
        setRetainInstance(true);
        if (page == null) {
            return;
        }
        // Auto-open runs only on the first creation of a page that is not ready and whose error
        // dialog was not shown; every other case clears awaitingLinkResult.
        if (pageErrorShown
                || page.ready || savedInstanceState != null) {
            awaitingLinkResult = false;
            return;
        }
        // No hotspot from findHotspotAt means there is nothing to auto-open.
        Hotspot hotspot = page.findHotspotAt();
        if (hotspot == null) {
            return;
        }
        // collect any link to launch
        List<Link> links = page.findHotspotAt().links;
        // Counts links that are URL links or marked autoOpen and remembers the last one's index.
        // Auto-open needs exactly one: links [info, url, camera with autoOpen] give countUrl 2, so
        // nothing opens.
        int indexUrl = 0, countUrl = 0;
        for (int i = 0; i < links.size(); i++) {
            Link link = links.get(i);
            if (link.isUrlLink() || link.autoOpen) {
                countUrl++;
                indexUrl = i;
            }
        }
        // ignore items links
        SharedPreferences preferences = PreferenceHelper.getPreferences(getActivity());
        // The item-links preference defaults to true when it is unset or no preferences are
        // available.
        boolean itemLinks =
                (preferences != null) ? preferences
                        .getBoolean("pref_key_item_links", true) : true;
        if (!itemLinks || countUrl != 1) {
            awaitingLinkResult = false;
            return;
        }

        // set wait link task result
        if (page.hotspots.size() == 1 && !pageHistory) {
            // Only then will the auto-opened link's return finish the host activity through
            // onLinkReturned.
            awaitingLinkResult = true;
        } else {
            awaitingLinkResult = false;
        }

        // select single link
        onItemClick(null, null, indexUrl, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 is the one used by every startActivityForResult in this class; only this
        // specific result code updates a link. The returned Link is located with indexOf, so Link
        // equality decides which in-memory link receives the category name and saved URL.
        if (requestCode == 1
                && resultCode == 1048576) { // update UI
            Link link = intent.getParcelableExtra("link");
            Hotspot hs = page.findHotspotById(link.hotspotId);
            int index = hs.links.indexOf(link);
            if (index < 0) {
                return;
            }
            link = hs.links.get(index);
            link.categoryName = ((Link) intent.getParcelableExtra("link")).categoryName;
            link.savedUrl = ((Link) intent.getParcelableExtra("link")).savedUrl;
            // Reselecting the current hotspot redraws its links, so the changed bookmark state
            // becomes visible.
            hotspotsView.selectHotspot(hotspotsView.getSelectedHotspot(), false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared first so callbacks arriving from here on show their dialogs immediately instead
        // of deferring them.
        paused = false;

        // update title
        String title = "";
        // The title is the localized page name passed through StringUtil.truncateAt with "|"; an
        // empty result falls back to the generic page-hotspots title string.
        if (page != null && LocalizedWording.localize(page.name) != null) {
            title =
                    StringUtil.truncateAt(LocalizedWording.localize(page.name), "|");
        }
        // set Activity title
        if (title != null && !title.isEmpty()) {
            getActivity().setTitle(title);
        } else {
            getActivity().setTitle(
                    getActivity().getString(
                            ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_title_page_hotspots", ResourceType.STRING)));
        }

        // show or hide the show/hide button
        ClickerBaseActivity activity = (ClickerBaseActivity) getActivity();
        String backLabel =
                activity.getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_back", ResourceType.STRING));
        Button returnButton =
                (Button) activity.findViewById(ResourceHelper.getResourceId(activity, "zclicker_returnButton", ResourceType.VIEW));
        if (returnButton != null) {
            returnButton.setText(backLabel);
        }
        // The show/hide button appears only when the links view has at least one expanded state;
        // the button is handed to the hotspots view to drive.
        if (hotspotsView != null && hotspotsView.hotspotLinks != null
                && hotspotsView.hotspotLinks.expandedStates != null
                && hotspotsView.hotspotLinks.expandedStates.size() != 0) {
            activity.setShowHideButton(true, this);
            ImageButton button =
                    (ImageButton) activity.findViewById(ResourceHelper.getResourceId(activity, "zclicker_showHideButton", ResourceType.VIEW));
            hotspotsView.setShowHideButton(button);
        } else {
            activity.setShowHideButton(false, this);
        }

        // display error dialog
        if (errorPending && !errorShown) {
            // Errors that arrived while paused only set errorPending; the dialog is shown here
            // once, while errorShown stops a repeat. No log upload is started on this deferred
            // path.
            DialogUtil.showAlertDialog(getActivity(),
                    errorClickListener, errorCancelListener,
                    lastErrorMessage);
            errorShown = true;
        }

        // attach to existing task
        if (pdfTask != null) {
            // The retained tasks outlive the old activity and are pointed at the current one with
            // this fragment as listener. linkTask is not reattached because onPause stops and
            // clears it.
            pdfTask.attach(getActivity(), this);
        }
        if (arTask != null) {
            arTask.attach(getActivity(), this);
        }
        if (calendarTask != null) {
            calendarTask.attach(getActivity(), this);
        }
        if (contactTask != null) {
            contactTask.attach(getActivity(), this);
        }

        if (messageHandler != null) {
            messageHandler.resume();
        }

        // add debug log for displaying page hotspots
        DebugLogger.logEnd();

        //for link url loaded at onPause()
        if (resultReceived && awaitingLinkResult) {
            // A result recorded before the pause re-armed awaitingLinkResult in onPause; passing
            // null here finishes the host activity after returning from the opened link.
            onLinkReturned(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here on, failure callbacks only record their message and leave the dialog to
        // onResume.
        paused = true;
        // prevent task leaks
        if (pdfTask != null) {
            // Download tasks keep running while paused; only their progress UI is released or
            // hidden. The link opener alone is stopped, and resetLinkLoading also hides the
            // overlay and unblocks the activity.
            pdfTask.releaseDialog();
        }
        if (arTask != null) {
            arTask.hideProgress();
        }
        if (linkTask != null) {
            linkTask.stop();
            resetLinkLoading();
        }
        if (calendarTask != null) {
            calendarTask.hideProgress();
        }
        if (contactTask != null) {
            contactTask.dismissDialog();
        }
        if (progressDialog != null) {
            progressDialog.cancel();
        }

        // Re-arms the wait so that onResume can finish the activity once the user comes back from
        // the launched link.
        if (resultReceived) {
            awaitingLinkResult = true;
        }
        messageHandler.paused = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // preserve identifiers for parcelled page / bookmark
        outState.putInt("dbPageId", dbPageId);
        // linkId is written only when a link is selected; otherwise onCreate falls back to
        // Integer.MIN_VALUE and no link view is restored.
        outState.putBoolean("pageHistory", pageHistory);
        if (currentLink != null) {
            outState.putInt("linkId", currentLink.id);
        }
        // Saved even with no selection, in which case the hotspots view reports its own value.
        outState.putInt("selectedHotspot", hotspotsView.getSelectedHotspot());

        // for Web content URL parameters
        if (BookmarkClicker.getLoadUrlListener() != null) {
            // Stored only when a load-URL listener exists, matching the condition under which
            // onCreate reads it back.
            outState.putParcelable("loadedUrl", loadedUrl);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clean up orphan pages upon destruction
        if (page != null && !page.enabled) {
            // Orphan pages are purged only when the displayed page is disabled.
            PageDao.purgeOrphanPages(getActivity());
        }
        // Drops every queued link message so none is handled after destruction.
        messageHandler.removeCallbacksAndMessages(null);
        // clean up temp data
        ClickerStorage.clearStorage(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear background bitmap upon view destruction
        BmpImageView imageView = hotspotsView.bitmapView;
        if (imageView != null) {
            // Bitmaps are recycled as soon as the view goes away, and the view's bitmap field is
            // nulled so it is not reused.
            imageView.recycleBitmap();
        }
        Bitmap bitmap = hotspotsView.bitmap;
        if (bitmap != null) {
            bitmap.recycle();
            hotspotsView.bitmap = null;
        }
        // prevent task leaks
        if (pdfTask != null) {
            // The PDF, calendar and contact tasks are cancelled with interruption and cleared;
            // arTask and linkTask are left as they are here.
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
    public void onDetach() {
        super.onDetach();
    }

    // ◆◆◆◆◆◆◆◆◆◆ Message handling ◆◆◆◆◆◆◆◆◆◆

    @Override
    public void handleLinkMessage(Message msg) {
        // Runs on messageHandler for the results posted by the download callbacks; the bundle's
        // "filePath" is where the task saved its data. pendingLink must still hold the tapped link
        // for the AR and PDF cases, which read its title.
        Activity activity = getActivity();
        Bundle data = msg.getData();
        File dataFile = new File(data.getString("filePath"));

        // The factory is given the viewer activity classes it may target; the same four are used
        // in openLink.
        ShareIntentFactory factory = new ShareIntentFactory(activity,
                WebDisplayActivity.class,
                MediaPlayerActivity.class,
                PDFDisplayActivity.class,
                ARViewerActivity.class);

        if (activity != null) {
            try {
                Intent intent;
                switch (msg.what) {
                    case HANDLE_ADD_CALENDAR:
                        intent = factory.buildCalendarIntent(dataFile);
                        // With AppEnvironment.isAppEnabled the intent is started for a result
                        // under request code 1 so onActivityResult can update the link; otherwise
                        // it is started plainly and the debug log span ends.
                        if (AppEnvironment.isAppEnabled()) {
                            startActivityForResult(intent, 1);
                        } else {
                            startActivity(intent);
                            DebugLogger.logEnd();
                        }
                        // start upload rvs log
                        RvsLogSender.setStatusOverride(false);
                        RvsLogSender.setContext(getActivity());
                        new RvsLogSender.UploadTask().execute(RVS_LOG_SERVER_URL);
                        // Passing the intent records a received result instead of finishing, so
                        // the activity closes only after returning from the calendar app.
                        onLinkReturned(intent);
                        break;
                    case HANDLE_ADD_CONTACT:
                        intent = factory.buildVcardIntent(dataFile);
                        if (AppEnvironment.isAppEnabled()) {
                            startActivityForResult(intent, 1);
                        } else {
                            startActivity(intent);
                            DebugLogger.logEnd();
                        }
                        // start upload rvs log
                        RvsLogSender.setStatusOverride(false);
                        RvsLogSender.setContext(getActivity());
                        new RvsLogSender.UploadTask().execute(RVS_LOG_SERVER_URL);
                        onLinkReturned(intent);
                        break;
                    // AR files always open with a plain startActivity; the title and the AR
                    // address from the bundle ride along as extras, and the null return finishes
                    // the activity when awaited.
                    case HANDLE_OPEN_WITH_AR:
                        intent = factory.buildFileIntent(dataFile);
                        intent.putExtra(
                                "KEY_CUSTOM_TITLE",
                                StringUtil.replaceCaretWithNewline(LocalizedWording
                                        .localize(pendingLink.title)));
                        intent.putExtra("ar_url", data.getString("ar_url"));
                        startActivity(intent);
                        DebugLogger.logEnd();
                        // start upload rvs log
                        RvsLogSender.setStatusOverride(false);
                        RvsLogSender.setContext(getActivity());
                        new RvsLogSender.UploadTask().execute(RVS_LOG_SERVER_URL);
                        onLinkReturned(null);
                        break;
                    // For PDFs the return is reported without an intent on the for-result path and
                    // with it otherwise, so only the plain start defers finishing to onResume.
                    case HANDLE_NEWTAB:
                        intent = factory.buildPdfIntent(dataFile, pendingLink);
                        intent.putExtra(
                                "KEY_CUSTOM_TITLE",
                                StringUtil.replaceCaretWithNewline(LocalizedWording
                                        .localize(pendingLink.title)));
                        if (AppEnvironment.isAppEnabled()) {
                            startActivityForResult(intent, 1);
                            onLinkReturned(null);
                        } else {
                            startActivity(intent);
                            DebugLogger.logEnd();
                            onLinkReturned(intent);
                        }
                        // start upload rvs log
                        RvsLogSender.setStatusOverride(false);
                        RvsLogSender.setContext(getActivity());
                        new RvsLogSender.UploadTask().execute(RVS_LOG_SERVER_URL);
                        break;
                    default:
                        break;
                }
            } catch (ActivityNotFoundException e) {
                // show cannot open file error
                DialogUtil.showAlertDialog(activity, dismissClickListener, errorCancelListener,
                        getString(ResourceHelper.getResourceId(activity, "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING)));
                // Clearing the wait keeps this failure from finishing the host activity later.
                awaitingLinkResult = false;
                // start upload rvs log
                RvsLogSender.setReplyCode(421);
                RvsLogSender.setStatusOverride(false);
                RvsLogSender.setContext(getActivity());
                new RvsLogSender.UploadTask().execute(RVS_LOG_SERVER_URL);
            }
            // Reached on success and on failure alike, so the next tap starts with no pending
            // link.
            pendingHotspot = null;
            pendingLink = null;
            pendingIndex = -1;
        }
    }

    // ◆◆◆◆◆◆◆◆◆◆ LocationCallback methods ◆◆◆◆◆◆◆◆◆◆

    @Override
    public void onLocationUpdated(Location location) {
        // Only records the fix; onStopped decides what to do with it.
        this.location = location;
    }

    @Override
    public void onStopped() {
        // dismiss progress dialogs
        if (progressDialog != null && progressDialog.isShowing()) {
            // Dismissed and cleared before saving, so onPause does not cancel it again.
            progressDialog.dismiss();
            progressDialog = null;
        }

        // stop tracking
        if (location != null) {
            // A fix is stored on the page with its accuracy, saved, and the page is reassigned to
            // the hotspots view so it redisplays with the new location.
            page.captureLocation =
                    new PageCaptureLocation(location.getLatitude(),
                            location.getLongitude(), location.getAccuracy());
            PageDao.savePage(getActivity(), page);
            // re-assign Page with updated location and display hotspots
            pageErrorShown = false;
            hotspotsView.setPage(page, this, this, this);
        } else {
            // No fix means the page error is shown again, which offers another retry through
            // onClick below.
            showPageError();
        }
        // The tracker is dropped, so the renew-location listeners no longer stop it.
        locationManager = null;
    }

    // ◆◆◆◆◆◆◆◆◆◆ DialogInterface.OnClickListener methods ◆◆◆◆◆◆◆◆◆◆

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This fragment is the listener of the page-error dialogs from showPageError. The positive
        // button retries with a fresh GPS fix; with GPS off the error is simply shown again.
        if (which == DialogInterface.BUTTON_POSITIVE) { // continue the process
            boolean gpsAvailable =
                    GpsLocationTracker.getGpsState(getActivity()) == GpsLocationTracker.LocationState.ON;
            if (!gpsAvailable) {
                showPageError();
            } else {
                location = null;
                // The tracker reports back through onLocationUpdated and onStopped.
                locationManager = GpsLocationTracker.getInstance(getActivity());
                locationManager.start(this);

                // Both the button and cancel of this progress dialog clear location and stop the
                // tracker.
                progressDialog =
                        DialogUtil.createProgressDialog(getActivity(),
                                new RenewLocationClickListener(), new RenewLocationCancelListener(),
                                "zclicker_ids_lbl_renew_location",
                                "zclicker_ids_lbl_cancel");
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }
        }
    }

    // ◆◆◆◆◆◆◆◆◆◆ View.OnClickListener methods ◆◆◆◆◆◆◆◆◆◆

    @Override
    public void onClick(View v) {
        // Only the show/hide button is handled; the new state is applied without animation.
        if (v instanceof ImageButton &&
                v.getId() == ResourceHelper.getResourceId(getActivity(), "zclicker_showHideButton", ResourceType.VIEW)) {
            hotspotsView.updateShowHideButton((ImageButton) v, /* animated */false);
        }
    }

    // ◆◆◆◆◆◆◆◆◆◆ OnItemClickListener methods ◆◆◆◆◆◆◆◆◆◆

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position,
                            long id) {
        // for canceling Web content URL parameters
        BookmarkClicker.cancelLoadUrl();

        // add debug log for tapping link
        DebugLogger.logStart();

        // position indexes the links of the currently selected hotspot, including when
        // onActivityCreated calls this with the auto-open index and null views.
        final Hotspot hotspot = page.findHotspotById(hotspotsView.getSelectedHotspot());
        final Link link = hotspot.links.get(position);
        final Link.LinkType linkType = link.type;
        // Cleared so requestPendingLink takes the short-link path only when this tap sets it
        // below.
        pendingUrl = null;

        // Spot numbers in the log are 1-based: the second hotspot of the page is logged as 2.
        RvsLogSender.setSpotNumber(page.hotspots.indexOf(hotspot) + 1);
        RvsLogSender.setLink(link);
        RvsLogSender.setPage(page);
        String url = link.url;

        // True when the link type is one of Link.RESOLVABLE_TYPES; only such links can take the
        // short-link path.
        boolean isInternalExternal = (Link.RESOLVABLE_TYPES.contains(linkType));

        if (isInternalExternal &&
                (linkType == Link.LinkType.PDF)) {

            // A resolvable PDF link is reduced to its address first; a null result has already
            // shown the empty-link dialog, so only the failure log remains.
            url = resolveLinkUrl(url);
            if (url == null) {
                RvsLogSender.setReplyCode(421);
                RvsLogSender.setStatusOverride(false);
                RvsLogSender.setContext(getActivity());
                new RvsLogSender.UploadTask().execute(RVS_LOG_SERVER_URL);
                return;
            }
        }
        boolean isShortLink = isInternalExternal
                && LinkOpener.isShortLink(url);
        // open short link
        if (isShortLink) {
            // Short links need the network; without it an error is shown and the wait is cleared.
            if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                DialogUtil.showAlertDialog(getActivity(),
                        dismissClickListener, null,
                        getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_failed_to_connect_to_server", ResourceType.STRING)));
                awaitingLinkResult = false;
                return;
            }
            // Only one LinkOpener runs at a time; a tap while one is active does nothing.
            if (linkTask == null) {
                pendingHotspot = hotspot;
                pendingIndex = position;
                pendingLink = link;
                // Downloadable targets need storage permission; pendingUrl tells
                // requestPendingLink to restart the short link itself once permission is granted.
                if ((linkType == Link.LinkType.PDF && UrlUtils.isPdfUrl(url))
                        || linkType == Link.LinkType.CALENDAR
                        || linkType == Link.LinkType.CONTACT) {
                    if (AppEnvironment.needsRuntimePermissions()) {
                        pendingUrl = url;
                        requestStoragePermission(getActivity());
                        return;
                    }
                }
                // Runs on the thread pool so it does not wait behind other AsyncTasks; the
                // overlay, blocked key events and disabled return button stay until
                // resetLinkLoading.
                linkTask = new LinkOpener(getActivity(), this, pendingLink.type);
                linkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                // run on overlay
                ClickerBaseActivity activity =
                        (ClickerBaseActivity) getActivity();
                activity.keyEventsBlocked = true;
                activity.setReturnButtonEnabled(false);
                if (overlayFrame != null) {
                    overlayFrame.setVisibility(View.VISIBLE);
                }
            }
            return;
        }

        @SuppressWarnings("rawtypes")
        final ClickerSDK.OnLoadUrlListener urlListener = BookmarkClicker.getLoadUrlListener();

        // Direct PDF: the link text is resolved, user tags are replaced and the address part is
        // taken before downloading. A tap while pdfTask exists is ignored.
        if (linkType == Link.LinkType.PDF
                && UrlUtils.isPdfUrl(url)) {
            if (pdfTask == null) {
                resolvedUrl = LinkTextResolver.resolveLinkText(getActivity(),
                        link);
                resolvedUrl = LinkTextResolver.replaceUserTags(getActivity(),
                        resolvedUrl);
                resolvedUrl = resolveLinkUrl(resolvedUrl);
                if (resolvedUrl == null) {
                    RvsLogSender.setReplyCode(421);
                    RvsLogSender.setStatusOverride(false);
                    RvsLogSender.setContext(getActivity());
                    new RvsLogSender.UploadTask().execute(RVS_LOG_SERVER_URL);
                    return;
                }

                pendingLink = link;
                // requestStoragePermission calls requestPendingLink itself when the permission is
                // already granted.
                if (AppEnvironment.needsRuntimePermissions()) {
                    requestStoragePermission(getActivity());
                    return;
                }

                requestPendingLink();
            }

        } else if (linkType == Link.LinkType.CALENDAR) {
            // Calendar downloads need both resolvedUrl and calendarFileName, which
            // requestPendingLink checks before starting the task.
            if (calendarTask == null) {
                // As for a PDF link, "icalendar|url" data is reduced to its url.
                resolvedUrl = resolveLinkUrl(LinkTextResolver.resolveLinkText(getActivity(),
                        link));
                if (resolvedUrl == null) {
                    RvsLogSender.setReplyCode(421);
                    RvsLogSender.setStatusOverride(false);
                    RvsLogSender.setContext(getActivity());
                    new RvsLogSender.UploadTask().execute(RVS_LOG_SERVER_URL);
                    return;
                }
                pendingLink = link;
                calendarFileName =
                        String.format(Locale.getDefault(), "%d_%d.ics",
                                link.pageId, link.id);

                if (AppEnvironment.needsRuntimePermissions()) {
                    requestStoragePermission(getActivity());
                    return;
                }

                requestPendingLink();
            }

        } else if (linkType == Link.LinkType.CONTACT) {
            // Same flow as the calendar branch, with a vCard file name.
            if (contactTask == null) {
                resolvedUrl = resolveLinkUrl(LinkTextResolver.resolveLinkText(getActivity(),
                        link));
                if (resolvedUrl == null) {
                    RvsLogSender.setReplyCode(421);
                    RvsLogSender.setStatusOverride(false);
                    RvsLogSender.setContext(getActivity());
                    new RvsLogSender.UploadTask().execute(RVS_LOG_SERVER_URL);
                    return;
                }
                pendingLink = link;
                contactFileName =
                        String.format(Locale.getDefault(), "%d_%d.vcf", link.pageId,
                                link.id);

                if (AppEnvironment.needsRuntimePermissions()) {
                    requestStoragePermission(getActivity());
                    return;
                }

                requestPendingLink();
            }

        } else if (linkType == Link.LinkType.CAMERA) {
            // AR links take their address from the "link_url" entry of a framed text; a blank
            // address shows the empty-link error and logs a failure.
            if (arTask == null) {
                String ref_text =
                        LinkTextResolver.resolveLinkText(getActivity(), link);
                ref_text = LinkTextResolver.replaceUserTags(getActivity(),
                        ref_text);
                if (Link2.hasSeparator(ref_text)) {
                    ref_text = Link2.parseFrame(ref_text).get("link_url");
                }

                String linkUrl = null;
                if (ref_text == null || ref_text.trim().isEmpty()) {
                    DialogUtil.showAlertDialog(getActivity(),
                            dismissClickListener, null,
                            getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_empty_link", ResourceType.STRING)));
                    awaitingLinkResult = false;
                    RvsLogSender.setReplyCode(421);
                    RvsLogSender.setStatusOverride(false);
                    RvsLogSender.setContext(getActivity());
                    new RvsLogSender.UploadTask().execute(RVS_LOG_SERVER_URL);
                    return;
                } else {
                    linkUrl = ref_text;
                }
                pendingLink = link;
                // The download always targets the temp image directory under one fixed file name,
                // and pendingLink travels with it.
                arTask = new LinkDownloader(getActivity(), this);
                arTask.startDownload(linkUrl,
                        ImageSaver.getTempImageDir(getActivity()),
                        "tempARImage.png", pendingLink);
            }

            // info links and PDF links that are not PDF files
        } else if (linkType == Link.LinkType.INFO
                || (linkType == Link.LinkType.PDF && !UrlUtils
                .isPdfUrl(url))) {
            // Stored before validation so openLink and the later callbacks see the tapped link
            // even when it fails.
            pendingHotspot = hotspot;
            pendingIndex = position;
            pendingLink = link;

            // INFO links and PDF links that are not PDF files need a non-blank URL. Their error
            // uploads set the status override to true. A framed "icon|url" link is checked by its
            // address.
            String infoUrl = Link2.hasSeparator(link.url) ? Link2.parseWeb(link.url).get("link_url") : link.url;
            if (!StringUtil.isNotBlank(infoUrl)) {
                DialogUtil.showAlertDialog(getActivity(),
                        dismissClickListener, null,
                        getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_empty_link", ResourceType.STRING)));
                awaitingLinkResult = false;
                RvsLogSender.setReplyCode(421);
                RvsLogSender.setStatusOverride(true);
                RvsLogSender.setContext(getActivity());
                new RvsLogSender.UploadTask().execute(RVS_LOG_SERVER_URL);
                return;
            }

            // The address must both be openable by an installed app and be an HTTP link; anything
            // else gets the cannot-open error.
            if (UrlUtils.canOpenWithApp(getContext(), infoUrl)
                    && UrlUtils.isHttpLink(infoUrl)) {
                openLink(hotspot, link, null, position);
            } else {
                DialogUtil.showAlertDialog(getActivity(),
                        dismissClickListener, null,
                        getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING)));
                awaitingLinkResult = false;
                RvsLogSender.setReplyCode(421);
                RvsLogSender.setStatusOverride(true);
                RvsLogSender.setContext(getActivity());
                new RvsLogSender.UploadTask().execute(RVS_LOG_SERVER_URL);
            }

            // overwrite process for 'external'
        } else if (urlListener != null
                && linkType == Link.LinkType.EXTERNAL) {
            // start upload rvs log
            RvsLogSender.setReplyCode(299);
            // The log upload starts at once, while the listener receives the URL only after the 50
            // ms delay below.
            RvsLogSender.setStatusOverride(false);
            RvsLogSender.setContext(getActivity());
            new RvsLogSender.UploadTask().execute(RVS_LOG_SERVER_URL);
            // load the URL after a short delay
            new Handler().postDelayed(new Runnable() {
                // The link text is resolved when the runnable runs, and the pending fields are set
                // after the listener has been called.
                @SuppressWarnings("unchecked")
                @Override
                public void run() {
                    String resolvedText =
                            LinkTextResolver.resolveLinkText(getActivity(), link);
                    resolvedText =
                            LinkTextResolver.replaceUserTags(getActivity(), resolvedText);
                    if (Link2.hasSeparator(resolvedText)) {
                        resolvedText = Link2.parseWeb(resolvedText).get("link_url");
                    }
                    urlListener.onLoadUrl(UrlType.EXTERNAL_LINK, resolvedText);
                    loadedUrl = new Url(resolvedText, UrlType.EXTERNAL_LINK);
                    // cache pending link
                    pendingHotspot = hotspot;
                    pendingIndex = position;
                    pendingLink = link;
                }
            }, 50);

        } else if (linkType == Link.LinkType.EXTERNAL
                && link.requiresResolution(getActivity())) {
            // The flag tells onLinkResolved that this EXTERNAL link is already being resolved, so
            // it opens the result instead of starting another opener.
            externalLoading = true;
            pendingHotspot = hotspot;
            pendingIndex = position;
            pendingLink = link;
            String resolvedText = LinkTextResolver.resolveLinkPlaceholders(getActivity(),
                    pendingLink, pendingLink.url);
            linkTask =
                    new LinkOpener(getActivity(), this, pendingLink.type);
            linkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    resolvedText);

            // run on overlay
            ClickerBaseActivity activity =
                    (ClickerBaseActivity) getActivity();
            activity.keyEventsBlocked = true;
            activity.setReturnButtonEnabled(false);
            if (overlayFrame != null) {
                overlayFrame.setVisibility(View.VISIBLE);
            }
        } else {
            // Every remaining type opens directly without a URL override.
            openLink(hotspot, link, null, position);
        }
    }

    /**
     * Returns the "link_url" part of a separated link text, or the text unchanged. A missing or
     * blank address shows the empty-link dialog, clears the wait and returns null, leaving the
     * failure log to the caller.
     */
    private String resolveLinkUrl(String url) {
        // for web, extract url
        String basicUrl = url;
        if (Link2.hasSeparator(url)) {
            basicUrl = Link2.parseWeb(url).get("link_url");
        }
        if (basicUrl == null || basicUrl.trim().isEmpty()) {
            DialogUtil.showAlertDialog(getActivity(),
                    dismissClickListener, null,
                    getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_empty_link", ResourceType.STRING)));
            awaitingLinkResult = false;
            return null;
        }
        return basicUrl;
    }

    /**
     * Builds the viewer intent for link, optionally with a resolved url, and starts it. Nothing
     * happens without an activity or while BookmarkClicker is starting; empty or invalid addresses
     * show an error, clear the wait and log a failure.
     */
    public void openLink(final Hotspot hotspot, final Link link, String url,
                         int position) {
        externalLoading = false;
        Activity activity = getActivity();
        if (activity == null || BookmarkClicker.isStarting()) {
            return;
        }
        ShareIntentFactory factory = new ShareIntentFactory(activity,
                WebDisplayActivity.class,
                MediaPlayerActivity.class,
                PDFDisplayActivity.class,
                ARViewerActivity.class);
        // The link's hotspot siblings and position are passed along in the extras array.
        Intent intent =
                factory.buildIntent(link, url, new Object[]{false,
                        hotspot.links, position, false});
        // A null intent and an empty address share the empty-link message, while an invalid
        // address below gets the cannot-open message.
        if (intent == null || factory.urlEmpty) {
            DialogUtil.showAlertDialog(activity,
                    dismissClickListener, null,
                    getString(ResourceHelper.getResourceId(activity, "zclicker_ids_err_msg_empty_link", ResourceType.STRING)));
            awaitingLinkResult = false;
            // start upload rvs log
            RvsLogSender.setReplyCode(421);
            // The status override logged depends on whether the link type is a default link type;
            // the same rule is used on every outcome of this method.
            RvsLogSender.setStatusOverride(ShareIntentFactory.isDefaultLinkType(link.type));
            RvsLogSender.setContext(getActivity());
            new RvsLogSender.UploadTask().execute(RVS_LOG_SERVER_URL);
            return;
        }
        if (!factory.urlValid) {
            DialogUtil.showAlertDialog(activity,
                    dismissClickListener, null,
                    getString(ResourceHelper.getResourceId(activity, "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING)));
            awaitingLinkResult = false;
            // start upload rvs log
            RvsLogSender.setReplyCode(421);
            RvsLogSender.setStatusOverride(ShareIntentFactory.isDefaultLinkType(link.type));
            RvsLogSender.setContext(getActivity());
            new RvsLogSender.UploadTask().execute(RVS_LOG_SERVER_URL);
            return;
        }
        // pass localized link title as extra
        intent.putExtra("KEY_CUSTOM_TITLE", StringUtil.replaceCaretWithNewline(LocalizedWording.localize(link.title)));
        try {
            // Extra link types go through startActivityForResult so onActivityResult can update
            // the link, and report no intent. INFO links are not logged on this path and PDF links
            // are not logged on the plain path.
            if (ShareIntentFactory.isExtraLinkType(link.type)) {
                startActivityForResult(intent, 1);
                // start upload rvs log
                RvsLogSender.setStatusOverride(ShareIntentFactory.isDefaultLinkType(link.type));
                RvsLogSender.setContext(getActivity());
                if (link.type != Link.LinkType.INFO) {
                    new RvsLogSender.UploadTask().execute(RVS_LOG_SERVER_URL);
                }
                onLinkReturned(null);
            } else {
                startActivity(intent);
                // start upload rvs log
                RvsLogSender.setStatusOverride(ShareIntentFactory.isDefaultLinkType(link.type));
                RvsLogSender.setContext(getActivity());
                if (link.type != Link.LinkType.PDF) {
                    new RvsLogSender.UploadTask().execute(RVS_LOG_SERVER_URL);
                }
                // Passing the intent records a received result, so finishing waits until onResume.
                onLinkReturned(intent);
            }
        } catch (ActivityNotFoundException e) {
            DialogUtil.showAlertDialog(activity,
                    dismissClickListener, null,
                    getString(ResourceHelper.getResourceId(activity, "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING)));
            awaitingLinkResult = false;
            // start upload rvs log
            RvsLogSender.setReplyCode(421);
            RvsLogSender.setStatusOverride(ShareIntentFactory.isDefaultLinkType(link.type));
            RvsLogSender.setContext(getActivity());
            new RvsLogSender.UploadTask().execute(RVS_LOG_SERVER_URL);
        }
    }

    // ◆◆◆◆◆◆◆◆◆◆ PdfDownloadTask.Listener methods ◆◆◆◆◆◆◆◆◆◆

    @Override
    public void onDownloadComplete(File file) {
        // The field is cleared before posting so a new PDF tap is accepted; the intent itself is
        // built on messageHandler.
        releasePdfTask();
        Message msg = new Message();
        msg.what = HANDLE_NEWTAB;
        Bundle data = new Bundle();
        data.putString("filePath", file.getAbsolutePath());
        msg.setData(data);
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onDownloadCancelled() {
        // A cancelled download counts as a return without an intent, finishing the host activity
        // if it was awaiting.
        releasePdfTask();
        onLinkReturned(null);
    }

    @Override
    public void onDownloadFailed(String errorMessage) {
        // errorPending is set even when paused or detached; the dialog, errorShown and the log
        // upload happen only while visible, and onResume shows the pending dialog later.
        releasePdfTask();
        lastErrorMessage = errorMessage;
        errorPending = true;
        Activity activity = getActivity();
        if (!paused && activity != null) {
            DialogUtil.showAlertDialog(getActivity(), errorClickListener,
                    errorCancelListener,
                    errorMessage);
            RvsLogSender.setReplyCode(421);
            RvsLogSender.setStatusOverride(false);
            RvsLogSender.setContext(getActivity());
            new RvsLogSender.UploadTask().execute(RVS_LOG_SERVER_URL);
            errorShown = true;
        }
    }

    // ◆◆◆◆◆◆◆◆◆◆ CalendarDownloader.Listener methods ◆◆◆◆◆◆◆◆◆◆

    @Override
    public void onDownloaded(File dataFile) {
        // Same hand-off as the PDF case, with the calendar message code.
        releaseCalendarTask();
        Message msg = new Message();
        msg.what = HANDLE_ADD_CALENDAR;
        Bundle data = new Bundle();
        data.putString("filePath", dataFile.getAbsolutePath());
        msg.setData(data);
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onCancelled() {
        // Cancellation behaves like the PDF case and may finish the awaiting activity.
        releaseCalendarTask();
        onLinkReturned(null);
    }

    @Override
    public void onCalendarError(String message) {
        // Same deferral rule as onDownloadFailed: recorded always, shown and logged only while
        // visible.
        releaseCalendarTask();
        lastErrorMessage = message;
        errorPending = true;
        Activity activity = getActivity();
        if (!paused && activity != null) {
            DialogUtil.showAlertDialog(getActivity(),
                    errorClickListener,
                    errorCancelListener,
                    message);
            errorShown = true;
            RvsLogSender.setReplyCode(421);
            RvsLogSender.setStatusOverride(false);
            RvsLogSender.setContext(getActivity());
            new RvsLogSender.UploadTask().execute(RVS_LOG_SERVER_URL);
        }
    }

    // ◆◆◆◆◆◆◆◆◆◆ LinkDownloader.Listener methods ◆◆◆◆◆◆◆◆◆◆

    @Override
    public void onDownloaded(File dataFile, String arUrl) {
        // Besides the file, the AR address is put in the bundle for the viewer intent.
        releaseArTask();
        Message msg = new Message();
        msg.what = HANDLE_OPEN_WITH_AR;
        Bundle data = new Bundle();
        data.putString("filePath", dataFile.getAbsolutePath());
        data.putString("ar_url", arUrl);
        msg.setData(data);
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onArError(String message) {
        // Same deferral rule as the other download errors.
        releaseArTask();
        lastErrorMessage = message;
        errorPending = true;
        if (!paused && getActivity() != null) {
            DialogUtil.showAlertDialog(getActivity(),
                    errorClickListener, errorCancelListener,
                    message);
            errorShown = true;
            RvsLogSender.setReplyCode(421);
            RvsLogSender.setStatusOverride(false);
            RvsLogSender.setContext(getActivity());
            new RvsLogSender.UploadTask().execute(RVS_LOG_SERVER_URL);
        }
    }

    @Override
    public void onDismissed() {
        // A dismissed AR download counts as a return without an intent.
        releaseArTask();
        onLinkReturned(null);
    }

    // ◆◆◆◆◆◆◆◆◆◆ ContactDownloadTask.Listener methods ◆◆◆◆◆◆◆◆◆◆

    @Override
    public void onContactDownloaded(File dataFile) {
        // Same hand-off, with the contact message code.
        releaseContactTask();
        Message msg = new Message();
        msg.what = HANDLE_ADD_CONTACT;
        Bundle data = new Bundle();
        data.putString("filePath", dataFile.getAbsolutePath());
        msg.setData(data);
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onContactCancelled() {
        // Cancellation may finish the awaiting activity, as with the other downloads.
        releaseContactTask();
        onLinkReturned(null);
    }

    @Override
    public void onContactError(String errorMessage) {
        // Recorded always, shown and logged only while the fragment is visible.
        releaseContactTask();
        lastErrorMessage = errorMessage;
        errorPending = true;
        Activity activity = getActivity();
        if (!paused && activity != null) {
            DialogUtil.showAlertDialog(getActivity(),
                    errorClickListener, errorCancelListener,
                    errorMessage);
            errorShown = true;
            RvsLogSender.setReplyCode(421);
            RvsLogSender.setStatusOverride(false);
            RvsLogSender.setContext(getActivity());
            new RvsLogSender.UploadTask().execute(RVS_LOG_SERVER_URL);
        }
    }

    // ◆◆◆◆◆◆◆◆◆◆ Hotspot display callbacks ◆◆◆◆◆◆◆◆◆◆

    @Override
    public void onHotspotsUnavailable() {
        // render error message
        showPageError();
    }

    // ◆◆◆◆◆◆◆◆◆◆ HotspotLinksView.OnActionClickListener methods ◆◆◆◆◆◆◆◆◆◆

    @Override
    public void onActionClick(Link link, View linkView) {
        // for canceling Web content URL parameters
        BookmarkClicker.cancelLoadUrl();

        // The link and its view are stored because the bookmark methods below change currentLink
        // and redraw linkView. The dialog gets this fragment as its target, plus the link, its
        // bookmark state and its URL.
        currentLink = link;
        this.linkView = (ImageView) linkView;
        Bundle args = new Bundle();
        args.putBoolean("isBookmarked", link.isBookmarked());
        args.putParcelable("link", link);
        args.putString("currentUrl", link.url);
        ActionDialog dialog = new ActionDialog();
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), ActionDialog.TAG);
    }

    // ◆◆◆◆◆◆◆◆◆◆ LinkOpener.LinkOpenListener methods ◆◆◆◆◆◆◆◆◆◆

    @Override
    public void onLinkResolved(String url) {
        // Clears linkTask, hides the overlay and unblocks the activity before deciding what to do
        // with the resolved address.
        resetLinkLoading();
        pendingUrl = null;
        ClickerSDK.OnLoadUrlListener urlListener =
                BookmarkClicker.getLoadUrlListener();
        // Placeholders are resolved against the pending link, then user tags are replaced.
        String resolvedText =
                LinkTextResolver.resolveLinkPlaceholders(getActivity(), pendingLink, url);
        resolvedText =
                LinkTextResolver.replaceUserTags(getActivity(), resolvedText);
        if (ProgressDialogHelper.showing) {
            ProgressDialogHelper.dismissDialog();
        }
        // Downloads start here without a permission request, since the short-link path asked
        // before starting the opener. An already running task of the same kind makes the result be
        // ignored.
        if (pendingLink.type == Link.LinkType.PDF
                && UrlUtils.isPdfUrl(resolvedText)) {
            if (pdfTask == null && resolvedText != null) {
                pdfTask = new PdfDownloadTask(getActivity(), this);
                pdfTask.execute(resolvedText);
            }
        } else if (pendingLink.type == Link.LinkType.CALENDAR) {
            if (calendarTask == null && resolvedText != null) {
                String filePath =
                        String.format(Locale.getDefault(), "%d_%d.ics",
                                pendingLink.pageId, pendingLink.id);
                calendarTask =
                        new CalendarDownloader(getActivity(), this);
                calendarTask.execute(resolvedText, filePath);
            }
        } else if (pendingLink.type == Link.LinkType.CONTACT) {
            if (contactTask == null && resolvedText != null) {
                String filePath =
                        String.format(Locale.getDefault(), "%d_%d.vcf",
                                pendingLink.pageId, pendingLink.id);
                contactTask =
                        new ContactDownloadTask(getActivity(), this);
                contactTask.execute(resolvedText, filePath);
            }
        } else if (urlListener != null
                && pendingLink.type == Link.LinkType.EXTERNAL) {
            // The host's listener receives the address and loadedUrl remembers it for saving.
            urlListener.onLoadUrl(UrlType.EXTERNAL_LINK, resolvedText);
            loadedUrl = new Url(resolvedText, UrlType.EXTERNAL_LINK);
        } else if (pendingLink.type == Link.LinkType.EXTERNAL
                && Link.requiresResolution(getActivity(), url) && !externalLoading) {
            // A second resolution round runs only for an EXTERNAL link that did not start on the
            // EXTERNAL path, which had set externalLoading.
            externalLoading = true;
            linkTask =
                    new LinkOpener(getActivity(), this, pendingLink.type);
            linkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    resolvedText);
            // run on overlay
            ClickerBaseActivity activity =
                    (ClickerBaseActivity) getActivity();
            activity.keyEventsBlocked = true;
            activity.setReturnButtonEnabled(false);
            if (overlayFrame != null) {
                overlayFrame.setVisibility(View.VISIBLE);
            }
        } else {
            // Opens with the address as returned by the opener, not the placeholder-resolved text,
            // then clears the pending link.
            openLink(pendingHotspot, pendingLink, url, pendingIndex);
            pendingHotspot = null;
            pendingLink = null;
            pendingIndex = -1;
        }
    }

    @Override
    public void onLinkFailed(String errorMessage) {
        // The opener ends, so the overlay is hidden before the error is recorded; display and
        // logging again wait until the fragment is visible.
        resetLinkLoading();
        lastErrorMessage = errorMessage;
        errorPending = true;
        Activity activity = getActivity();
        if (!paused && activity != null) {
            DialogUtil.showAlertDialog(getActivity(),
                    errorClickListener, errorCancelListener,
                    errorMessage);
            errorShown = true;
            RvsLogSender.setReplyCode(421);
            RvsLogSender.setStatusOverride(false);
            RvsLogSender.setContext(getActivity());
            new RvsLogSender.UploadTask().execute(RVS_LOG_SERVER_URL);
        }
    }

    @Override
    public void onLinkCancelled() {
        // Cancelling the opener counts as a return without an intent.
        resetLinkLoading();
        onLinkReturned(null);
    }

    // ◆◆◆◆◆◆◆◆◆◆ Public or package-private methods ◆◆◆◆◆◆◆◆◆◆

    @Override
    public void applyCategory(final String category, final String folderId) {
        // add link to category
        final Activity activity = getActivity();
        // Asks for confirmation first; only the positive button stores the link under the category
        // and folder and updates currentLink and its icon.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    boolean linkAdded =
                            LinkCategoryStore.addLinkToCategory(activity, category, currentLink, folderId);
                    if (linkAdded) {
                        currentLink.categoryName = category;
                        currentLink.savedUrl = folderId;
                        updateBookmarkIcon(true);
                    } else {
                        // When storing fails, free storage below 1048576 bytes (1 MiB) selects the
                        // disk-space message, otherwise the database-write message.
                        if (ClickerStorage.getAvailableStorageBytes() < 1048576L) {
                            DialogUtil.showToast(getActivity(), getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_no_disk_space", ResourceType.STRING)));
                        } else {
                            DialogUtil.showToast(getActivity(), getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_write_db", ResourceType.STRING)));
                        }
                    }
                }
            }
        };
        DialogUtil.showAlertDialog(activity, listener, null,
                getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_save_bookmark_conf", ResourceType.STRING)),
                ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_ok", ResourceType.STRING), ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_cancel", ResourceType.STRING));
    }

    @Override
    public void applyBookmark(Link link, String category) {
        // The category comes from the parameter while the saved URL is taken from the given link.
        currentLink.categoryName = category;
        currentLink.savedUrl = link.savedUrl;
        updateBookmarkIcon(true);
    }

    @Override
    public void removeBookmark() {
        // Clearing both fields marks currentLink as not bookmarked in memory; the icon switches to
        // the off state.
        currentLink.categoryName = null;
        currentLink.savedUrl = null;
        updateBookmarkIcon(false);
    }

    // ◆◆◆◆◆◆◆◆◆◆ Private methods ◆◆◆◆◆◆◆◆◆◆

    @TargetApi(23)
    private void requestStoragePermission(final Activity activity) {
        // With the permission already granted the pending link proceeds at once.
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            requestPendingLink();
            return;
        }
        SharedPreferences preferences = PreferenceHelper.getPreferences(activity);
        // The rationale message is shown only when the preference exists and is true; an absent
        // key leaves message null.
        boolean shouldShowRationale = preferences.contains("pref_should_show_storage_rationale") ?
                preferences.getBoolean("pref_should_show_storage_rationale", true) :
                false;
        String appName = ResourceHelper.getAppName(activity);
        String message = null;
        if (shouldShowRationale) {
            message = String.format(getString(ResourceHelper.getResourceId(activity,
                            "zclicker_ids_err_msg_write_external_storage_permission_not_granted", ResourceType.STRING)),
                    appName);
        }
        // The request uses request code 3 and the dismiss listeners, which report a return without
        // an intent when their dialog closes.
        DialogUtil.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                REQUEST_PERMISSIONS_EXTERNAL_STORAGE,
                message,
                activity,
                dismissClickListener, dismissCancelListener);
    }

    /**
     * Starts the work stored by onItemClick. The short-link check comes first and applies only
     * when pendingUrl is set; then PDF, calendar and contact downloads. Any other type does
     * nothing, and pendingLink must be non-null.
     */
    public void requestPendingLink() {
        if (StringUtil.isNotEmpty(pendingUrl)
                && LinkOpener.isShortLink(pendingUrl)) {
            linkTask = new LinkOpener(getActivity(), this, pendingLink.type);
            linkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pendingUrl);
            // run on overlay
            ClickerBaseActivity activity =
                    (ClickerBaseActivity) getActivity();
            activity.keyEventsBlocked = true;
            activity.setReturnButtonEnabled(false);
            if (overlayFrame != null) {
                overlayFrame.setVisibility(View.VISIBLE);
            }
        } else if (pendingLink.type == Link.LinkType.PDF
                && UrlUtils.isPdfUrl(resolvedUrl)) {
            pdfTask = new PdfDownloadTask(getActivity(), this);
            pdfTask.execute(resolvedUrl);
        } else if (pendingLink.type == Link.LinkType.CALENDAR) {
            // A missing address or file name logs a failure without showing a dialog.
            if (resolvedUrl != null && calendarFileName != null) {
                calendarTask = new CalendarDownloader(getActivity(), this);
                calendarTask.execute(resolvedUrl, calendarFileName);
            } else {
                RvsLogSender.setReplyCode(421);
                RvsLogSender.setStatusOverride(false);
                RvsLogSender.setContext(getActivity());
                new RvsLogSender.UploadTask().execute(RVS_LOG_SERVER_URL);
            }
        } else if (pendingLink.type == Link.LinkType.CONTACT) {
            if (resolvedUrl != null && contactFileName != null) {
                contactTask = new ContactDownloadTask(getActivity(), this);
                contactTask.execute(resolvedUrl, contactFileName);
            } else {
                RvsLogSender.setReplyCode(421);
                RvsLogSender.setStatusOverride(false);
                RvsLogSender.setContext(getActivity());
                new RvsLogSender.UploadTask().execute(RVS_LOG_SERVER_URL);
            }
        }
    }

    /**
     * Nulling the field lets the next tap start a new task; the finished task itself is not
     * cancelled here.
     */
    private void releasePdfTask() {
        if (pdfTask != null) {
            pdfTask = null;
        }
    }

    private void releaseArTask() {
        if (arTask != null) {
            arTask = null;
        }
    }

    private void releaseCalendarTask() {
        if (calendarTask != null) {
            calendarTask = null;
        }
    }

    private void releaseContactTask() {
        if (contactTask != null) {
            contactTask = null;
        }
    }

    /**
     * Also called from onPause; the activity is unblocked only when one is attached.
     */
    private void resetLinkLoading() {
        if (linkTask != null) {
            linkTask = null;
        }
        if (overlayFrame != null) {
            overlayFrame.setVisibility(View.GONE);
        }
        ClickerBaseActivity activity =
                (ClickerBaseActivity) getActivity();
        if (activity != null) {
            activity.keyEventsBlocked = false;
            activity.setReturnButtonEnabled(true);
        }
    }

    /**
     * The pair's second entry, when present, is a string resource name combined with the first
     * entry; otherwise the first entry is shown as the plain message. pageErrorShown then stops
     * onActivityCreated from auto-opening.
     */
    private void showPageError() {
        Pair errorPair = hotspotsView.getPageErrorMessage();
        if (errorPair != null) {
            String messageByte = (String) errorPair.first;
            String messageText = (String) errorPair.second;
            if (messageText != null) {
                DialogUtil.showAlert(getActivity(), this, messageByte,
                        ResourceHelper.getResourceId(getActivity(), messageText, ResourceType.STRING));
            } else {
                DialogUtil.showAlertDialog(getActivity(), this, null, messageByte);
            }
            pageErrorShown = true;
        }
    }

    /**
     * Does nothing unless a link result is awaited. Null finishes the host activity; an intent
     * only records resultReceived, so onPause re-arms the wait and onResume finishes later. The
     * wait is cleared either way, so it runs once per armed wait.
     */
    public void onLinkReturned(Intent intent) {
        if (awaitingLinkResult) {
            resultReceived = false;
            if (intent == null) {
                getActivity().finish();
            } else {
                resultReceived = true;
            }
            awaitingLinkResult = false;
        }
    }

    /**
     * linkView must have been set by onActionClick or restored in onCreateView before this runs.
     */
    private void updateBookmarkIcon(boolean isBookmarked) {
        int favResId =
                isBookmarked ?
                        ResourceHelper.getResourceId(getActivity(), "zclicker_selector_bar_action_bookmark_on_states", ResourceType.DRAWABLE) :
                        ResourceHelper.getResourceId(getActivity(), "zclicker_selector_bar_action_bookmark_off_states", ResourceType.DRAWABLE);
        linkView.setBackgroundResource(favResId);
    }

    // ◆◆◆◆◆◆◆◆◆◆ Inner classes ◆◆◆◆◆◆◆◆◆◆

    public final class RenewLocationClickListener implements
            DialogInterface.OnClickListener {
        /**
         * Clearing the fix before stopping makes onStopped show the page error instead of saving a
         * location.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            PageDisplayFragment.this.location = null;
            if (PageDisplayFragment.this.locationManager != null) {
                PageDisplayFragment.this.locationManager.stop();
            }
        }
    }

    /**
     * Same as the click listener, for a cancelled progress dialog.
     */
    public final class RenewLocationCancelListener implements
            DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            PageDisplayFragment.this.location = null;
            if (PageDisplayFragment.this.locationManager != null) {
                PageDisplayFragment.this.locationManager.stop();
            }
        }
    }

    /**
     * Closing an error dialog clears the error state. Only messages other than the
     * cannot-open-link text report a return without an intent, and the stored message is then
     * emptied.
     */
    public final class ErrorClickListener implements
            DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            errorPending = false;
            errorShown = false;
            if (!getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING))
                    .equals(lastErrorMessage)) {
                onLinkReturned(null);
            }
            lastErrorMessage = "";
        }
    }

    /**
     * Closes the dialog and reports a return without an intent, which finishes the host activity
     * when awaited.
     */
    public final class DismissClickListener implements
            DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            onLinkReturned(null);
        }

    }

    /**
     * Cancel counterpart of DismissClickListener, with the same effect.
     */
    public final class DismissCancelListener implements
            DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            onLinkReturned(null);
        }
    }

    /**
     * Cancel counterpart of ErrorClickListener, with the same handling of the cannot-open-link
     * message.
     */
    public final class ErrorCancelListener implements
            DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            errorPending = false;
            errorShown = false;
            if (!getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING))
                    .equals(lastErrorMessage)) {
                onLinkReturned(null);
            }
            lastErrorMessage = "";
        }
    }

}
