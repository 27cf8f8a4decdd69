package com.video.animation.maker.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.video.animation.maker.R;
import com.video.animation.maker.drawable.TextureDrawable;

/**
 * A custom action bar used by dialogs displaying an action button.
 */
public class DialogActionBar extends RelativeLayout {
    /**
     * Subviews.
     */
    private TextView titleView;
    private CButton actionButton;
    private ImageButton navigationButton;

    /**
     * The optional listener tracking events.
     */
    private ActionBarListener listener;

    /**
     * Interface definition to listen for events.
     */
    public interface ActionBarListener {
        /**
         * Called when the action button is clicked.
         */
        public void onActionClick();

        /**
         * Called when the navigation icon is clicked.
         */
        public void onNavigationClick();

    }

    public DialogActionBar(Context context) {
        this(context, null);
    }

    public DialogActionBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DialogActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.merge_dialog_action_bar, this, true);

        // Read the background texture
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialogActionBar, defStyle, 0);
        // 0 when the attribute is absent.
        final int drawableId = a.getResourceId(R.styleable.DialogActionBar_titleTexture, 0);
        a.recycle();

        // Get subviews and set actions.
        navigationButton = (ImageButton) findViewById(R.id.navigation);
        titleView = (TextView) findViewById(R.id.title);
        actionButton = (CButton) findViewById(R.id.action);
        // One shared listener tells the buttons apart by view id.
        navigationButton.setOnClickListener(clickListener);
        actionButton.setOnClickListener(clickListener);

        // Apply a faint background texture
        final Drawable texture = new TextureDrawable(getResources(), drawableId, 1);
        // Alpha 25 of 255 keeps the texture faint.
        texture.setAlpha(25);
        ((ImageView) findViewById(R.id.titleBackground)).setBackgroundDrawable(texture);
    }

    /**
     * Sets the title text displayed on the action bar.
     */
    public void setTitle(int resourceId) {
        titleView.setText(resourceId);
    }

    /**
     * Sets the text dispalyed by the action button on the dialog bar.
     */
    public void setActionText(int resourceId) {
        // Resource id 0 hides the button rather than setting empty text.
        if (0 == resourceId) {
            // Hide it
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setText(resourceId);
            actionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the text dispalyed by the action button on the dialog bar.
     */
    public void setActionText(String title) {
        // Null hides the button; an empty string still shows it.
        if (null == title) {
            // Hide it
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setText(title);
            actionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the image displayed by the navigation icon.
     */
    public void setNavigationImageResource(int resourceId) {
        navigationButton.setImageResource(resourceId);
    }

    /**
     * Gets the title {@link TextView} object for the
     * action bar.
     */
    public TextView getTitleTextView() {
        return titleView;
    }

    /**
     * Registers a listener to be informed of events occurring
     * here.
     */
    public void setOnActionClick(ActionBarListener listener) {
        this.listener = listener;
    }

    // -------------------------------------------
    // Listener methods
    // -------------------------------------------

    /**
     * Single OnClickListener used for both buttons.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();

            // Call the listener
            if (null != listener) {
                if (R.id.navigation == id) {
                    listener.onNavigationClick();
                } else if (R.id.action == id) {
                    listener.onActionClick();
                }
            }
        }
    };
}
