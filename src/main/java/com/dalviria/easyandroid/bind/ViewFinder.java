/*
 * Looks up views and preferences under whichever root it was built with: a view, an activity, a
 * preference activity or a preference group. View lookups can be narrowed to a parent id.
 * getContext gives the context of that same root.
 */
package com.dalviria.easyandroid.bind;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.View;

/**
 * 在view、activity或preference中查找.
 */
public class ViewFinder {
    private View view;
    private Activity activity;
    private PreferenceActivity preferenceActivity;
    private PreferenceGroup preferenceGroup;

    public ViewFinder(View view) {
        this.view = view;
    }

    public ViewFinder(Activity activity) {
        this.activity = activity;
    }

    public ViewFinder(PreferenceActivity activity) {
        this.activity = activity;
        this.preferenceActivity = activity;
    }

    public ViewFinder(PreferenceGroup group) {
        this.preferenceGroup = group;
    }

    public View findView(ViewRef ref) {
        // ref.id must be an Integer: another type throws ClassCastException, and null throws
        // NullPointerException on unboxing.
        return findView((Integer) ref.id, ref.parentId);
    }

    /**
     * parentId大于0时只在该父view中查找, 父view不存在时在全部中查找.
     */
    public View findView(int id, int parentId) {
        // With parentId 0 the whole root is searched. With parentId R, only R's subtree is
        // searched, unless R itself is not found.
        View parent = parentId > 0 ? findView(parentId) : null;
        return parent != null ? parent.findViewById(id) : findView(id);
    }

    private View findView(int id) {
        // A PreferenceActivity root also sets activity, so its views are found through the
        // activity.
        if (activity != null) {
            return activity.findViewById(id);
        }
        // Returns null for a finder built on a PreferenceGroup.
        return view != null ? view.findViewById(id) : null;
    }

    @SuppressWarnings("deprecation")
    public Preference findPreference(CharSequence key) {
        // A group root wins, so preferences outside that group are not found.
        if (preferenceGroup != null) {
            return preferenceGroup.findPreference(key);
        }
        return preferenceActivity != null ? preferenceActivity.findPreference(key) : null;
    }

    public Context getContext() {
        if (activity != null) {
            return activity;
        }
        if (view != null) {
            return view.getContext();
        }
        return preferenceGroup != null ? preferenceGroup.getContext() : null;
    }
}
