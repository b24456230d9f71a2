/*
 * Shows an action menu for a page or link, offering to add it to a collection, share it, open it
 * in another app, or download it. onCreateDialog inflates the layout and reads its flags and URLs
 * from the fragment arguments, and configureButtons hides buttons by link type and disable
 * options. Button taps reach onClick(View), which finds the button by comparing view ids with ids
 * looked up by resource name. The download path opens a second confirmation dialog whose answer
 * returns through onClick(DialogInterface, int), with pendingLink and pendingActivity carrying
 * state between the two. A target fragment must be set before showing, because its activity is
 * read without a null check.
 */
package jp.co.velralio.tamago.clicker.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.download.MediaDownloader;
import jp.co.velralio.tamago.clicker.controller.store.PageDao;
import jp.co.velralio.tamago.clicker.controller.support.LocalizedWording;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.intent.ShareIntentFactory;
import jp.co.velralio.tamago.clicker.controller.rvs.Link2;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.support.ui.DialogUtil;
import jp.co.velralio.tamago.clicker.controller.url.UrlUtils;
import jp.co.velralio.tamago.clicker.model.DisableOption;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDKFileProvider;

public final class ActionDialog extends DialogFragment
        implements DialogInterface.OnClickListener, View.OnClickListener
{
    public static final String TAG = ActionDialog.class.getSimpleName();

    public static interface ActionDialogListener
    {
    }

    /**
     * Link types for which configureButtons hides the SNS button; for every other type the share
     * URL is checked instead.
     */
    public static final List<Link.LinkType> SHARE_TYPES = new ArrayList<>();

    static
    {
        SHARE_TYPES.add(Link.LinkType.PHONE);
        SHARE_TYPES.add(Link.LinkType.SMS);
        SHARE_TYPES.add(Link.LinkType.EMAIL);
        SHARE_TYPES.add(Link.LinkType.TWEET);
        SHARE_TYPES.add(Link.LinkType.CAMERA);
    }

    public Button collectionButton;
    public Button snsButton;
    public Button externalAppButton;
    public Button downloadButton;
    private String currentUrl;
    /** currentUrl's address: a framed "icon|url" is reduced to its url. It is what is shared. */
    private String shareUrl;
    /**
     * When true, the share intent gets an empty URL instead of shareUrl, so only the comment
     * text is shared.
     */
    public Boolean linkBlocked = false;
    public File pdfFile;

    private Activity pendingActivity;
    private Link pendingLink;

    private AlertDialog confirmDialog = null;

    /**
     * Must run after shareUrl is set, since the URL checks read it. Later steps only hide buttons,
     * never show them again, so the checks at the end win over the loop.
     */
    private void configureButtons(Link link)
    {
        // These branches exclude each other. A share-type link only loses the SNS button. Another
        // link keeps the button but shares no URL when shareUrl is neither a well-formed URL nor
        // openable by an installed app.
        if (SHARE_TYPES.contains(link.type))
        {
            snsButton.setVisibility(View.GONE);
        }
        else if (!UrlUtils.isWellFormedUrl(shareUrl) && !UrlUtils.canOpenWithApp(getTargetFragment().getActivity(), shareUrl))
        {
            linkBlocked = true;
        }

        if (link.disableOptions != null)
        {
            // Labels are matched exactly and case-sensitively. "collection" and "external" hide
            // their buttons. "facebook" applies only to URL-type options, and any other label is
            // ignored.
            for (DisableOption option: link.disableOptions)
            {
                Button button = null;
                if ("collection".equals(option.label))
                {
                    button = collectionButton;
                }
                else if ("facebook".equals(option.label) && option.isUrlType())
                {
                    linkBlocked = true;
                    if (option.type != null)
                    {
                        // type defined, only block the URL
                        continue;
                    }
                    button = snsButton;
                }
                else if ("external".equals(option.label))
                {
                    button = externalAppButton;
                }

                if (button != null)
                {
                    button.setVisibility(View.GONE);
                }
            }
        }

        // These checks run after the option loop, so either one hides the SNS button whatever the
        // options said.
        if (link.isShareDisabled(getContext()))
        {
            snsButton.setVisibility(View.GONE);
        }


        if (!ShareHelper.isShareFunctionEnabled(getActivity()))
        {
            snsButton.setVisibility(View.GONE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The builder uses the target fragment's activity, while resource lookups below use this
        // fragment's own activity.
        FragmentActivity activity = getTargetFragment().getActivity();
        AlertDialog.Builder builder;
        if (AppEnvironment.isAndroid9OrLater()) {
            int styleResId = ResourceHelper.getResourceId(activity, "zclicker_AlertStyle", ResourceType.STYLE);
            builder = new AlertDialog.Builder(activity, styleResId);
        } else {
            builder = new AlertDialog.Builder(activity);
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Layout, view and string ids are resolved by name at runtime, so these names must exist
        // in the host app's resources.
        int layoutId = ResourceHelper.getResourceId(getActivity(), "zclicker_dialog_action", ResourceType.LAYOUT);
        View view = inflater.inflate(layoutId, null);

        collectionButton = (Button) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_actionAddToCollectionButton", ResourceType.VIEW));
        snsButton = (Button) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_actionPostToSnsButton", ResourceType.VIEW));
        externalAppButton = (Button) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_actionOpenExtAppButton", ResourceType.VIEW));
        downloadButton = (Button) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_actionDownloadButton", ResourceType.VIEW));

        Bundle args = getArguments();
        if (args != null)
        {
            boolean isBookmarked = args.getBoolean("isBookmarked", false);
            if (isBookmarked)
            {
                // A bookmarked page relabels the collection button as editing the collection.
                collectionButton.setText(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_title_edit_collection", ResourceType.STRING));
            }

            // The external app button is only ever made visible here; otherwise it keeps the
            // visibility the layout gives it.
            if (args.getBoolean("isExtAppEnabled"))
            {
                externalAppButton.setVisibility(View.VISIBLE);
            }

            currentUrl = args.getString("currentUrl");
            // shareUrl must be set before configureButtons runs below, because that method checks
            // it.
            shareUrl = Link2.hasSeparator(currentUrl) ? Link2.parseWeb(currentUrl).get("link_url") : currentUrl;
            Link link = args.getParcelable("link");
            // Without a "link" argument configureButtons is skipped, so linkBlocked stays false
            // and the download button keeps its layout visibility.
            if (link != null)
            {
                configureButtons(link);
                downloadButton.setVisibility(View.GONE);
            }
        }

        // Taps on these three buttons go to onClick(View), not to the dialog button handler.
        collectionButton.setOnClickListener(this);
        snsButton.setOnClickListener(this);
        externalAppButton.setOnClickListener(this);

        // The cancel button shares onClick(DialogInterface, int) with the download confirmation;
        // that method tells them apart by the dialog instance.
        builder.setNegativeButton(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_cancel", ResourceType.STRING), this);
        builder.setView(view);

        AlertDialog alertDialog = builder.create();
        // Outside taps do not close the menu; it closes through its buttons or by cancelling.
        alertDialog.setCanceledOnTouchOutside(false);

        if (AppEnvironment.isAndroid9OrLater()) {
            alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        return alertDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Answers from the download confirmation are handled here and the method returns, so they
        // never reach the main dialog's switch below.
        if (dialog.equals(confirmDialog))
        {
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    dialog.dismiss();
                    // The activity saved when the confirmation was built is used, since this
                    // fragment was dismissed before the confirmation appeared. Like pendingLink,
                    // it is set in the download branch of onClick(View).
                    MediaDownloader downloader = new MediaDownloader(pendingActivity);
                    downloader.link = pendingLink;
                    downloader.startDownload(pendingLink.url);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
            return;
        }

        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                Fragment target = getTargetFragment();
                if (target instanceof ActionDialogListener)
                {
                    getTargetFragment();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        // The link may be null when the arguments carry none. The collection and share paths pass
        // it on or check it.
        Link link = getArguments().getParcelable("link");
        Fragment target = getTargetFragment();
        if (target instanceof ActionDialogListener)
        {
            getTargetFragment();
        }

        int viewId = v.getId();
        // Each branch dismisses this dialog, though it dismisses in a different place.
        if (viewId == ResourceHelper.getResourceId(getActivity(), "zclicker_actionAddToCollectionButton", ResourceType.VIEW))
        {
            // Category Add Button
            CategoryDialog cDialog = CategoryDialog.newInstance(link, currentUrl);
            // The category dialog gets this dialog's target fragment, so its results reach the
            // screen that opened the menu and not this fragment.
            cDialog.setTargetFragment(getTargetFragment(), 0);
            cDialog.show(getFragmentManager(), CategoryDialog.TAG);
            dismiss();
        }
        else if (viewId == ResourceHelper.getResourceId(getActivity(), "zclicker_actionPostToSnsButton", ResourceType.VIEW))
        {
            // The stored document name of the link's page is preferred. The localized link text
            // is used only when none is stored or it is empty. Caret replacement applies to either
            // source.
            String comment = link != null ? PageDao.getPageDocNameKey(getActivity(), link.pageId) : "";
            if (link != null && (comment == null || comment.isEmpty()))
            {
                comment = LocalizedWording.localize(link.title);
            }
            comment = StringUtil.replaceCaretWithNewline(comment);

            // Start Android UI
            new ShareIntentFactory(getActivity());
            // Even with an empty URL the intent is still built and started, sharing only the
            // comment.
            String url = linkBlocked == true ? "" : shareUrl;
            Intent intent = ShareIntentFactory.buildShareIntent(url, comment);
            try
            {
                // If no activity can handle the share, a toast is shown instead. This dialog is
                // dismissed either way.
                startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                String msg = getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING));
                DialogUtil.showToast(getActivity(), msg);

                e.getLocalizedMessage();
            }
            dismiss();
        }
        else if (viewId == ResourceHelper.getResourceId(getActivity(), "zclicker_actionOpenExtAppButton", ResourceType.VIEW))
        {
            Intent intent = null;
            // The local PDF is opened through the file provider only when the "isPDF" argument is
            // true and a caller has set pdfFile. Otherwise the "externalUrl" argument is opened as
            // a VIEW intent.
            if (getArguments().getBoolean("isPDF") && pdfFile != null)
            {
                intent = ClickerSDKFileProvider.createViewIntentForFile(getActivity(), pdfFile, "application/pdf");
            }
            else
            {
                String url = getArguments().getString("externalUrl");
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
            }

            // Start Android UI
            if (intent != null)
            {
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    String msg = getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING));
                    DialogUtil.showToast(getActivity(), msg);

                    e.getLocalizedMessage();
                }
            }
            else
            {
                pdfFile.getPath();
            }
            dismiss();
        }
        else if (viewId == ResourceHelper.getResourceId(getActivity(), "zclicker_actionDownloadButton", ResourceType.VIEW))
        {
            // The menu closes before the confirmation is built, so the confirmation stands alone
            // and reports to this object's onClick(DialogInterface, int).
            dismiss();
            AlertDialog.Builder builder;
            if (AppEnvironment.isAndroid9OrLater()) {
                int styleResId = ResourceHelper.getResourceId(getActivity(), "zclicker_AlertStyle", ResourceType.STYLE);
                builder = new AlertDialog.Builder(getActivity(), styleResId);
            } else {
                builder = new AlertDialog.Builder(getActivity());
            }
            builder.setMessage(getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_conf_download", ResourceType.STRING)));
            builder.setPositiveButton(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_yes", ResourceType.STRING), this);
            builder.setNegativeButton(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_no", ResourceType.STRING), this);

            // An earlier confirmation still open is closed first, so only one confirmation and one
            // pending link exist at a time.
            if (confirmDialog != null)
            {
                confirmDialog.dismiss();
            }

            // These are saved before the dialog is shown, because the positive answer reads them
            // after this fragment is gone.
            pendingLink = link;
            pendingActivity = getActivity();

            confirmDialog = builder.create();
            confirmDialog.setCanceledOnTouchOutside(false);

            if (AppEnvironment.isAndroid9OrLater()) {
                confirmDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            confirmDialog.show();
        }
    }
}
