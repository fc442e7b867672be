/*
 * Keeps the tablet layout's panel view sets, one bound per orientation, and answers view lookups
 * from them. bindItem adds panels, findPanel returns the first one bound for an orientation, and
 * refresh empties the list. Title, drawer and container lookups read the public activePanel, which
 * no method here assigns, so they all return null until it is set.
 */
package com.sellalia.common.catalog.activity;

import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.util.ContentHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class TabletContentFragmentWorker extends ContentFragmentWorker {

    /**
     * Holds one orientation's views. All come from the caller except drawers, which is looked up
     * by id under root.
     */
    public static final class PanelViews {

        public final Orientation orientation;
        public final ViewGroup root;
        public final ViewGroup drawers;
        public final ViewGroup comments;
        public final ViewGroup side;
        public final TextView title;
        public final ViewGroup related;
        public final ViewGroup actionBar;
        public final TextView subtitle;
        public final ViewGroup footer;

        public PanelViews(Orientation orientation,@NonNull ViewGroup root,
                                 ViewGroup comment,
                                 ViewGroup side,
                                 TextView title,
                                 ViewGroup related,
                                 ViewGroup actionBar,
                                 TextView subtitle,
                                 ViewGroup footer) {
            this.orientation = orientation;
            this.root = root;
            // root must not be null, and drawers is null when root has no drawers_root view.
            this.drawers = (ViewGroup) root.findViewById(R.id.drawers_root);
            this.comments = comment;
            this.side = side;
            this.title = title;
            this.related = related;
            this.actionBar = actionBar;
            this.subtitle = subtitle;
            this.footer = footer;
        }
    }

    public enum Orientation {
        LANDSCAPE, PORTRAIT
    }

    /**
     * bindItem does not skip duplicates, so when an orientation is bound twice findPanel returns
     * the first one.
     */
    private List<PanelViews> panels = new ArrayList<PanelViews>(2);
    public PanelViews activePanel;

    @Override
    @Nullable
    public Object getDrawerItem(Enum orientation) {
        return findPanel(orientation);
    }

    @Override
    public void bindItem(Object item) {
        PanelViews panel = (PanelViews) item;
        if (panels != null) {
            panels.add(panel);
        }
    }

    @Override
    public void refresh() {
        // A non-empty list is cleared and replaced by a fresh one; an empty list is left as it is.
        if (!ContentHelper.isEmptyCollection((Collection<?>) panels)) {
            panels.clear();
            panels = new ArrayList<PanelViews>(2);
        }
    }

    @Override
    @Nullable
    public TextView getTitleView() {
        return null != activePanel ? activePanel.title : null;
    }

    @Override
    @Nullable
    public View getDrawerView(DrawerType dType) {
        if (null == dType || activePanel == null) {
            return null;
        }
        switch (dType) {
            case COMMENTS:
                return activePanel.comments;
            case RELATED:
                return activePanel.related;
            default:
                return null;
        }
    }

    @Override
    @Nullable
    public ViewGroup getContainer() {
        return activePanel != null ? activePanel.drawers : null;
    }

    @Nullable
    public PanelViews findPanel(Enum orientation) {
        if (!ContentHelper.isEmptyCollection((Collection<?>) panels)) {
            for (PanelViews panel: panels) {
                if (panel.orientation == orientation) {
                    return panel;
                }
            }
        }
        return null;
    }

    @Override
    public void onConfigChanged(@NonNull Configuration newConfig, String edition) {
        boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        fragment.setLandscapeLayout(landscape);

        PanelViews panel = findPanel(landscape ? Orientation.LANDSCAPE : Orientation.PORTRAIT);
        if (null != panel) {
           panel.title.setText(edition);
        }
    }

    @Override
    public void showMessage(String error, String title, boolean scrollTop) {
        TextView tv = this.getTitleView();
        if (null != tv) {
            tv.setText(error);
        }
    }

    @Override
    public void hideDrawer(@NonNull View drawer, boolean animate, Runnable callback) {
        super.hideDrawer(drawer, animate, callback);
        // Collapse the expandable item when the drawer is hidden
        View titleView = drawer.findViewById(R.id.expandable_item_title);
        if (titleView != null) {
            titleView.performClick();
        }
    }
}
