/*
 * A text view that, at construction, swaps its typeface for an asset font picked from static paths
 * by the current style, falling back to the regular path when bold or italic is unset.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class FontTextView extends AppCompatTextView {
    public static String regularFontPath;
    public static String boldFontPath;
    public static String italicFontPath;


    public FontTextView(Context context) {
        this(context, null);
    }
    public FontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }
    public FontTextView(Context context, AttributeSet attrs,int defStyleAttr) {
        super(context, attrs, defStyleAttr);
       
        // These static fields are separate from FontButton's, so each class needs its own paths
        // set.
        if(getTypeface()!=null && regularFontPath!=null){
	        if(italicFontPath==null) italicFontPath = regularFontPath;
	        if(boldFontPath==null) boldFontPath = regularFontPath;
	        Typeface tf = null;
	        // A style of BOLD_ITALIC matches neither branch and gets the regular font.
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
