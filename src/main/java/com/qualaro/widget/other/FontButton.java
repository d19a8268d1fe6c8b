/*
 * A button that draws an outline pass before its normal text and, after construction, replaces its
 * typeface with an asset font chosen by the current style. The three font paths are static, so
 * they are shared by every FontButton and must be set before the buttons are created.
 */
package com.qualaro.widget.other;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.qualaro.utils.TypefaceManager;

public class FontButton extends AppCompatButton {

    public static String regularFontPath;
    public static String boldFontPath;
    public static String italicFontPath;
    public FontButton(Context context) {
        this(context, null);
    }

    /**
     * Calls the parent's onDraw directly, so TypefaceManager can draw the text without re-entering
     * this override.
     */
    private final TypefaceManager.CanvasDrawer drawCallback = new TypefaceManager.CanvasDrawer() {
        @Override
        @SuppressLint("WrongCall")
        public void draw(Canvas canvas) { FontButton.super.onDraw(canvas); }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        TypefaceManager.drawStroke(canvas, this, drawCallback);
        super.onDraw(canvas);
    }

    public FontButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public FontButton(Context context, AttributeSet attrs,int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
        	TypefaceManager.applyFonts(this, attrs, defStyleAttr);
        }
       
        if(getTypeface()!=null && regularFontPath!=null){
	        // Filling the missing paths writes the static fields, so the fallback stays for every
	        // later button.
	        if(italicFontPath==null) italicFontPath = regularFontPath;
	        if(boldFontPath==null) boldFontPath = regularFontPath;
	        Typeface tf = null;
	        // Only an exact BOLD or ITALIC style matches; BOLD_ITALIC falls through to the regular
	        // font.
	        if(getTypeface().getStyle() == Typeface.BOLD){
	        	tf = Typeface.createFromAsset(context.getAssets(), boldFontPath);
	        }else if(getTypeface().getStyle() == Typeface.ITALIC){
	        	tf = Typeface.createFromAsset(context.getAssets(), italicFontPath);
	        }else{
	        	tf = Typeface.createFromAsset(context.getAssets(), regularFontPath);
	        }
	        setTypeface(tf);
        }else if(getTypeface()!=null && boldFontPath!=null){
        	if(getTypeface().getStyle() == Typeface.BOLD){
	        	setTypeface(Typeface.createFromAsset(context.getAssets(), boldFontPath));
	        }
        }
    }
}
