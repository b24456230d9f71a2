/*
 * Builds a dialog for the one pending in-app message and closes it so the next one can follow.
 * show puts the message in a static field and starts the activity, and onCreate reads that field.
 * onCreate adds the caption, the text and, for each block, an image or a button; images appear
 * only in messages of type "image". A button tap runs its action through perform and then
 * finishes. onDestroy, only when finishing, clears the field and queues a pump task on the
 * manager's serial executor.
 */
package app.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.ActionFilter;
import app.message.data.Block;
import app.message.data.ButtonBlock;
import app.message.data.ImageBlock;
import app.message.data.Notification2;
import app.model.Action;
import b.c.Core;

/**
 * Shows one in-app message as a dialog: caption, text, its images and its buttons. A button carries
 * out its action through the core's filters and closes the message; a message without buttons
 * closes on a tap. Closing lets the next queued message be shown.
 */
public class MessageActivity
    extends Activity
{
    /**
     * The message being shown; kept until the activity finishes, so a recreated activity shows it
     * again.
     */
    static private Notification2 pending = null;

    /**
     * Starts the activity for message; images are taken from MessageManager.cache.
     */
    static public void
    show(Context context, Notification2 message)
    {
        // Set before startActivity because onCreate reads the message from this field, not from
        // the intent; a second show before this one finishes replaces it.
        pending = message;

        Intent intent = new Intent(context, MessageActivity.class);
        // Needed when context is not an Activity, such as an application context, since Android
        // requires it for starting an activity from there.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    @Override
    public void
    onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Notification2 message = pending;

        // Nothing to show: close at once; onDestroy still queues the pump, since finish was
        // called.
        if(message == null)
        {
            finish();
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        // 16 dp in pixels, truncated: density 1.5 gives 24, density 2.0 gives 32.
        int padding = (int)(16 * getResources().getDisplayMetrics().density);

        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        if(!message.caption.isEmpty())
        {
            TextView caption = new TextView(this);
            caption.setText(message.caption);
            caption.setTextSize(18);
            layout.addView(caption);
        }

        if(!message.text.isEmpty())
        {
            TextView text = new TextView(this);
            text.setText(message.text);
            layout.addView(text);
        }

        boolean hasButtons = false;
        // Only "image" messages show images; other types get labelled text buttons even when a
        // block has media.
        boolean withImages = "image".equals(message.type);

        for(Block block: message.blocks)
        {
            switch(block.type)
            {
                case image:
                    if(withImages)
                    {
                        ImageView image = new ImageView(this);
                        image.setAdjustViewBounds(true);
                        // Looked up by url in the cache that prefetch fills before the receipt is
                        // reported.
                        image.setImageBitmap(MessageManager.cache.bitmaps.get(((ImageBlock)block).media.url));
                        layout.addView(image);
                    }

                    break;

                case button:
                    final ButtonBlock button = (ButtonBlock)block;
                    View view;
                    // With no cached bitmap, a text button is used instead.
                    Bitmap bitmap = withImages ? MessageManager.cache.bitmaps.get(button.media.url) : null;

                    if(bitmap != null)
                    {
                        ImageButton imageButton = new ImageButton(this);
                        imageButton.setImageBitmap(bitmap);
                        imageButton.setContentDescription(button.label);
                        view = imageButton;
                    }
                    else
                    {
                        Button textButton = new Button(this);
                        textButton.setText(button.label);
                        view = textButton;
                    }

                    view.setOnClickListener(
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // The action runs before finish; finish leads to onDestroy, which
                                // clears the way for the next message.
                                perform(button.action);
                                finish();
                            }
                        }
                    );
                    layout.addView(view);
                    hasButtons = true;

                    break;
            }
        }

        // A message without buttons needs another way to close, so a tap anywhere on the layout
        // finishes.
        if(!hasButtons)
        {
            layout.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        finish();
                    }
                }
            );
        }

        setContentView(layout);
    }

    /**
     * The first filter that accepts the action carries it out.
     */
    private void
    perform(Action action)
    {
        // Before the core's filters are set, the action is dropped, but the message still closes.
        if(Core.instance.filters == null)
            return;

        for(ActionFilter filter: Core.instance.filters)
        {
            // Filters are tried in list order, and the first that accepts ends the search; if none
            // accepts, nothing happens.
            if(filter.accepts(action))
                break;
        }
    }

    @Override
    public void
    onDestroy()
    {
        super.onDestroy();

        // A configuration change destroys the activity without finishing it; pending then stays,
        // and the recreated activity shows the same message.
        if(isFinishing())
        {
            MessageManager manager = MessageManager.instance;

            // Cleared before the pump task is queued, so a later show of the next message is not
            // undone by this assignment.
            pending = null;

            manager.executor.execute(new MessagePumpTask(manager));
        }
    }
}
