/*
 * Reads font family, style, stroke width and stroke color for a TextView, first from its
 * textAppearance style and then from its own attributes, and keeps them in a FontAttributes object
 * attached to the view as a tag. applyFonts takes the view's attribute set and default style
 * attribute, reads these values and hands any family to the singleton's applyTypeface. drawStroke
 * is called while drawing with a callback that does the actual text draw; it runs that callback
 * once with stroke paint settings and then restores the view's colors and paint.
 */
package com.qualaro.utils;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import app.core.res.GridAttributes;

import com.qualaro.phulkari.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages a map of application specific typefaces.
 *
 */
public class TypefaceManager {
	/**
	 * getInstance throws while this is null.
	 */
	private static TypefaceManager instance;

	private static final Map<String, Typeface> typefaceCache = new HashMap<>();

	private final static Map<Byte, List<Byte>> adjacencyMap = new HashMap<>();

	static {
		adjacencyMap.put((byte) 1, Arrays.asList((byte) 2, (byte) 4, (byte) 8));
		adjacencyMap.put((byte) 2, Arrays.asList((byte) 1, (byte) 8, (byte) 4));
		adjacencyMap.put((byte) 4, Arrays.asList((byte) 1, (byte) 8, (byte) 2));
		adjacencyMap.put((byte) 8, Arrays.asList((byte) 2, (byte) 4, (byte) 1));
	}

	/**
	 * Returns the shared TypefaceManager; throws if it has not been initialized.
	 */
	public static TypefaceManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(
					"Cannot use TypefaceManager.getInstance() before it is initialized. Use TypefaceManager.initialize(Context, int) to initialize the TypefaceManager.");
		} else {
			return instance;
		}
	}

	/**
	 * Both sources write into the same FontAttributes, so attributes declared on the view
	 * overwrite values taken from textAppearance. Views in edit mode are skipped. A view with no
	 * family still gets a FontAttributes tag, but no typeface is applied.
	 */
	public static void applyFonts(TextView textView, AttributeSet attrs, int defStyleAttr) {
		if (textView == null || textView.isInEditMode())
			return;

		FontAttributes fontAttrs = getFontAttributes(textView);//create if doesn't exist yet & attach
		Resources.Theme theme = textView.getContext().getTheme();

		//obtain the textAppearance style of this view
		TypedArray themeArr = theme.obtainStyledAttributes(attrs, new int[]{android.R.attr.textAppearance}, defStyleAttr,
				0);
		int themeFontStyle;
		try {
			//read the textAppearance style resource id
			themeFontStyle = themeArr.getResourceId(0, -1);
		} finally {
			themeArr.recycle();
		}

		//parse font attributes from the textAppearance style
		if (themeFontStyle != -1) {
			TypedArray themeStyle = theme.obtainStyledAttributes(themeFontStyle, GridAttributes.Fonts);
			readFontAttributes(themeStyle, fontAttrs);
		}

		//parse custom declared attributes
		TypedArray customStyle = theme.obtainStyledAttributes(attrs, GridAttributes.Fonts, defStyleAttr, 0);
		readFontAttributes(customStyle, fontAttrs);

		//apply the typeface
		if (fontAttrs.fontFamily != null) {
			getInstance().applyTypeface(textView, fontAttrs.fontFamily, fontAttrs.fontStyle);
		}
	}

	/**
	 * Only indices present in arr are visited, and unknown ones are ignored. arr is recycled in
	 * every case, so callers must not use it afterwards; a null arr returns at once.
	 */
	private static void readFontAttributes(TypedArray arr, FontAttributes fontAttrs) {
		if (arr == null)
			return;

		try {
			int fontAttrsN = arr.getIndexCount();
			for (int i = 0; i < fontAttrsN; ++i) {
				int attr = arr.getIndex(i);

				// indices within GridAttributes.Fonts
				if (attr == 3) {
					fontAttrs.fontFamily = arr.getString(attr);
				} else if (attr == 0) {
					fontAttrs.fontStyle = arr.getInt(attr, 0);
				} else if (attr == 2) {
					fontAttrs.strokeWidth = arr.getDimensionPixelSize(attr, 0);
				} else if (attr == 1) {
					fontAttrs.strokeColor = arr.getColor(attr, 0xFF000000);
				}
			}
		} finally {
			arr.recycle();
		}
	}

	public interface CanvasDrawer{
		void draw(Canvas canvas);
	}

	/**
	 * Does nothing unless the stored stroke width is above 0. The color, paint style and stroke
	 * width are swapped only for the callback and then restored, so a later fill draw uses the
	 * original settings, including state-dependent text colors.
	 */
	public static void drawStroke(Canvas canvas, TextView textView, CanvasDrawer canvasDrawer) {
		if (textView.isInEditMode())
			return;

		// Passing false keeps views that applyFonts never processed from getting a tag; they have
		// no stroke to draw.
		FontAttributes fontAttrs = getFontAttributes(textView, false);
		if (fontAttrs == null)
			return;//there is no font assigned

		if (fontAttrs.strokeWidth > 0) {
			//draw stroke
			Paint paint = textView.getPaint();
			Paint.Style originPaintStyle = paint.getStyle();

			ColorStateList originColors = textView.getTextColors();
			float originStrokeWidth = paint.getStrokeWidth();

			textView.setTextColor(fontAttrs.strokeColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(fontAttrs.strokeWidth);

			invokeDraw(canvasDrawer, canvas);

			textView.setTextColor(originColors);
			paint.setStyle(originPaintStyle);
			paint.setStrokeWidth(originStrokeWidth);
		}
	}



	@SuppressLint("WrongCall")
	private static void invokeDraw(CanvasDrawer canvasDrawer, Canvas c) {
		canvasDrawer.draw(c);
	}

	public static FontAttributes getFontAttributes(TextView textView) {
		return getFontAttributes(textView, true);
	}

	public static FontAttributes getFontAttributes(TextView textView, boolean create) {
		// When create is true, the FontAttributes constructor attaches the new object to the view,
		// so later calls return that same object.
		FontAttributes fontExtraData = (FontAttributes) textView.getTag(R.id.flFontsExtraData);

		if (fontExtraData == null && create) {
			fontExtraData = new FontAttributes(textView);
		}

		return fontExtraData;
	}

	public boolean applyTypeface(TextView textView, String typefaceName, int typefaceStyle) {
		throw null;
	}

	/**
	 * Defaults are no family, normal style, no stroke and opaque black.
	 */
	public static class FontAttributes {
		public String fontFamily = null;
		public int fontStyle = Typeface.NORMAL;
		public int strokeWidth = 0;
		public int strokeColor = 0xFF000000;

		public FontAttributes(TextView textView) {
			textView.setTag(R.id.flFontsExtraData, this);
		}
	}

}
