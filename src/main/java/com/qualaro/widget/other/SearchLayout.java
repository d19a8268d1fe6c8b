/*
 * A frame that inflates the search bar layout and exposes its hint text and its camera and
 * microphone buttons. Each constructor inflates the same layout, keeps references to three of its
 * views and adds it as the only child; setHint then writes to the kept hint view.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qualaro.phulkari.R;

/**
 * <p>This class represents the search layout view.</p>
 *
 *
 */
public class SearchLayout extends FrameLayout {
    /**
     * Static, so each new SearchLayout overwrites them and they point at the buttons of the most
     * recently built one.
     */
    public static ImageView camButton;
    public static ImageView micButton;
    FontTextView hintView;

    /**
     * Default Constructor
     */
    public SearchLayout(Context context) {
        super(context);
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only this constructor catches inflation errors; on failure the frame stays empty and
        // hintView stays null, so setHint does nothing.
        try {
            // Inflating with a null root drops the layout root's own params; addView then gives it
            // the frame's defaults, which match the parent in both directions.
            View v = inflater.inflate(R.layout.addon_layout_search, null);
            hintView = (FontTextView) v.findViewById(R.id.searchbar_hint_textview);
            camButton = (ImageView) v.findViewById(R.id.cam);
            micButton = (ImageView) v.findViewById(R.id.mic);
            this.addView(v);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This function is used to set search bar text hint.
     */
    public void setHint(String text) {
        try {
            // Empty text keeps the current hint; null text throws here and is caught and printed.
            if (hintView != null && text.length() > 0) {
                hintView.setText(text);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Large View Constructor
     */
    public SearchLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Unlike the one-argument constructor, failures here propagate to whoever inflates the
        // layout.
        View v = inflater.inflate(R.layout.addon_layout_search, null);
        hintView = (FontTextView) v.findViewById(R.id.searchbar_hint_textview);
        camButton = (ImageView) v.findViewById(R.id.cam);
        micButton = (ImageView) v.findViewById(R.id.mic);
        this.addView(v);
    }

    /**
     * Normal View Constructor
     */
    public SearchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.addon_layout_search, null);
        hintView = (FontTextView) v.findViewById(R.id.searchbar_hint_textview);
        camButton = (ImageView) v.findViewById(R.id.cam);
        micButton = (ImageView) v.findViewById(R.id.mic);
        this.addView(v);
    }
}
