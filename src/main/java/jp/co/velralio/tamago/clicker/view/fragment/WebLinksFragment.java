/*
 * Shows a horizontal row of buttons, one per default-type Link, with the current one marked as
 * selected. Clicking another button moves the selection and, when webDisplay is set, loads that
 * link's URI in it. On first creation, onCreate takes either a link list with an index or a single
 * link from the activity intent; after recreation it reads the saved state instead. onCreateView
 * builds the buttons from that state, and onSaveInstanceState writes the same keys back, plus the
 * scroll offset and the linksDisplayed flag.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.support.LocalizedWording;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.intent.ShareIntentFactory;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.model.Link;

/**
 * Fragment for dynamically showing Links as buttons.
 * Selected link will be opened in WebView.
 * @see WebDisplayFragment
 * @see Fragment
 * @see View.OnClickListener
 */
public final class WebLinksFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = WebLinksFragment.class.getSimpleName();

    /**
     * Saved and restored with the instance state; after recreation it decides whether
     * linkScrollView is shown.
     */
    public boolean linksDisplayed = false;

    public HorizontalScrollView linkScrollView;
    public LinearLayout linkLayout;

    /**
     * Non-null only when the intent or saved state carried a "links" list; without it,
     * onCreateView hides the whole view.
     */
    public List<Link> links = null;
    public Link initialLink = null;
    /**
     * The selected link; it is set only through selectLink, so selectedLinkEnabled stays in step
     * with it.
     */
    public Link currentLink = null;

    public boolean selectedLinkEnabled = false;

    /**
     * Public and only read here; onClick loads pages only after some caller has assigned it.
     */
    public WebDisplayFragment webDisplay = null;

    /**
     * Selects the specified Link.
     * @param link Link which will use it to be opened.
     */
    private void selectLink(Link link) {

        currentLink = link;
        selectedLinkEnabled = link.isEnabled();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View superView = inflater.inflate(ResourceHelper.getResourceId(getActivity(), "zclicker_fragment_weblinks", ResourceType.LAYOUT), container, false);

        linkScrollView = (HorizontalScrollView)superView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_linkScrollView", ResourceType.VIEW));
        linkLayout = (LinearLayout)superView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_linkLayout", ResourceType.VIEW));

        if (links != null) {
            for (Link link : links) {
                // Links of non-default types get no button, so the current link may have no view;
                // the null checks in onClick cover that case.
                if (!ShareIntentFactory.isDefaultLinkType(link.type)) {
                    continue;
                }
                View linkView = inflater.inflate(ResourceHelper.getResourceId(getActivity(), "zclicker_view_web_link", ResourceType.LAYOUT), linkLayout, false);
                linkLayout.addView(linkView);
                Button backgroundButton = (Button)linkView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_backgroundButton", ResourceType.VIEW));
                // Relies on currentLink having been set in onCreate whenever links is non-null.
                if (currentLink.equals(link)) {
                    // Change background to selected state if this is the current Link
                    backgroundButton.setBackgroundResource(ResourceHelper.getResourceId(getActivity(), "zclicker_bg_weblink_frame_selected", ResourceType.DRAWABLE));
                }
                ImageView linkIcon = (ImageView)linkView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_linkIcon", ResourceType.VIEW));
                linkIcon.setImageResource(Link.getIconResource(getActivity(),link));
                TextView linkLabel = (TextView)linkView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_linkLabel", ResourceType.VIEW));
                linkLabel.setText(StringUtil.replaceCaretWithNewline(LocalizedWording.localize(link.title)));
                // Tagging both views lets onClick read the Link from the button, and lets
                // findViewWithTag locate the row by Link equality.
                linkView.setTag(link);
                backgroundButton.setTag(link);
                backgroundButton.setOnClickListener(this);
            }
        } else {
            superView.setVisibility(View.GONE);
        }

        if (savedInstanceState != null) {
            // Restores the saved horizontal offset, or 0 when it is absent.
            linkScrollView.scrollTo(savedInstanceState.getInt("linksScrollValue", 0), 0);

            linksDisplayed = savedInstanceState.getBoolean("linksDisplayed", false);
            linkScrollView.setVisibility(linksDisplayed ? View.VISIBLE : View.GONE);
        }

        selectedLinkEnabled = selectedLinkEnabled;

        getFragmentManager().findFragmentById(ResourceHelper.getResourceId(getActivity(), "zclicker_fragment_webdisplay", ResourceType.VIEW));

        getFragmentManager().findFragmentById(ResourceHelper.getResourceId(getActivity(), "zclicker_fragment_webdisplay", ResourceType.VIEW));

        return superView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent activityIntent = getActivity().getIntent();
        Bundle intentBundle = activityIntent.getExtras();

        boolean hasLinksFlag = intentBundle != null && intentBundle.getParcelableArrayList("links") != null;
        boolean hasLinkFlag = intentBundle != null && intentBundle.getParcelable("link") != null;

        if (hasLinksFlag) {
            int linkIdx;

            // Intent extras are used only on first creation; after recreation, the saved state
            // written under the same keys takes over, so the last selection survives.
            if (savedInstanceState == null) {
                links = intentBundle.getParcelableArrayList("links");
                linkIdx = intentBundle.getInt("linkIdx");
            } else {
                links = savedInstanceState.getParcelableArrayList("links");
                linkIdx = savedInstanceState.getInt("linkIdx");
            }

            // Example: a list of three links with linkIdx 1 selects the second link.
            selectLink(links.get(linkIdx));
        } else if (hasLinkFlag){
            initialLink = savedInstanceState == null ? intentBundle.<Link>getParcelable("link") : savedInstanceState.<Link>getParcelable("link");
            selectLink(initialLink);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (links != null) {
            // Storing the index lets onCreate resolve the selection again from the restored list.
            outState.putInt("linkIdx", links.indexOf(currentLink));
            outState.putParcelableArrayList("links", (ArrayList<? extends Parcelable>) links);
        }

        // Written on both paths, but onCreate reads it only when no link list is present.
        outState.putParcelable("link", currentLink);

        outState.putBoolean("linksDisplayed", linksDisplayed);
        outState.putInt("linksScrollValue", linkScrollView.getScrollX());
    }

    @Override
    public final void onClick(View v) {
        // Only views that carry a Link tag react, and clicking the current link does nothing, so
        // the page is not reloaded.
        if (v.getTag() != null && v.getTag() instanceof Link) {            
            // Link will be the tagged object
            Link clickedLink = (Link)v.getTag();
            if (!currentLink.equals(clickedLink)) {
                // The old button is reset to the state selector before switching, so the selected
                // frame moves to the new button.
                View currentLinkView = linkLayout.findViewWithTag(currentLink);

                if (currentLinkView != null) {
                    Button backgroundButton = (Button)currentLinkView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_backgroundButton", ResourceType.VIEW));
                    backgroundButton.setBackgroundResource(ResourceHelper.getResourceId(getActivity(), "zclicker_selector_weblink_frame_states", ResourceType.DRAWABLE));
                }

                selectLink(clickedLink);

                View newLinkView = linkLayout.findViewWithTag(currentLink);
                if (newLinkView != null) {
                    Button backgroundButton = (Button)newLinkView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_backgroundButton", ResourceType.VIEW));
                    backgroundButton.setBackgroundResource(ResourceHelper.getResourceId(getActivity(), "zclicker_bg_weblink_frame_selected", ResourceType.DRAWABLE));
                }

                if (webDisplay != null) {
                    // Load the selected link in WebView
                	ShareIntentFactory factory = new ShareIntentFactory(getActivity(), null, null, null, null);
                	// The factory turns the Link into an Intent, and the string form of its data
                	// URI is the page that gets loaded.
                	Intent intent = factory.buildIntent(currentLink, null);
                    webDisplay.loadPage(intent.getData().toString());
                }
            }
        }
    }
}
