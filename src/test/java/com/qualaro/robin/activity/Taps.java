package com.qualaro.robin.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Finds what a user sees on a screen by its text, and taps it the way a finger would. */
final class Taps {

    private Taps() {
    }

    /** The first shown TextView with exactly this text below root, or null. */
    static TextView text(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the cell (the ancestor with cellId) that shows this text. */
    static View tapCell(Activity activity, String text, int cellId) {
        View cell = cell(activity.getWindow().getDecorView(), text, cellId);
        cell.performClick();
        return cell;
    }

    static View cell(View root, String text, int cellId) {
        View view = text(root, text);
        if (view == null) {
            throw new AssertionError("No \"" + text + "\" shown");
        }
        while (view.getId() != cellId) {
            ViewParent parent = view.getParent();
            if (!(parent instanceof View)) {
                throw new AssertionError("\"" + text + "\" is in no cell");
            }
            view = (View) parent;
        }
        return view;
    }

    /** The texts of the list shown right after the title with this text (its next sibling). */
    static List<String> listAfter(Activity activity, String title) {
        TextView label = text(activity.getWindow().getDecorView(), title);
        if (label == null) {
            throw new AssertionError("No \"" + title + "\" shown");
        }
        ViewGroup parent = (ViewGroup) label.getParent();
        List<String> texts = new ArrayList<>();
        collect(parent.getChildAt(parent.indexOfChild(label) + 1), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
