/*
 * Places product panels side by side in a horizontally snapping scroller, one panel per numbered
 * slot. attachPanel takes the lowest empty slot and places the panel by its left margin, then
 * updates the snapping data. detachPanel empties a slot so that a later panel can reuse its
 * position; the slot list only grows.
 */
package com.torteren.gangster.widgets;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ixlevio.widgets.HorizontalSnapView;

import java.util.ArrayList;

public class ProductsScroller extends HorizontalSnapView {
    private int scrollerWidth;
    private int scrollerHeight;
    private RelativeLayout containerView;
    private ArrayList<ProductPanel> slots = new ArrayList<ProductPanel>();

    public ProductsScroller(Context context, int width, int height) {
        super(context);
        scrollerWidth = width;
        scrollerHeight = height;
        setClipChildren(true);
        setLayoutParams(new FrameLayout.LayoutParams(width, height));
        setHorizontalScrollBarEnabled(false);
        setHorizontalFadingEdgeEnabled(true);

        containerView = new RelativeLayout(context);
        containerView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        addView(containerView);
    }

    public void attachPanel(ProductPanel panel) {
        int slot = freeSlot();
        setSlot(slot, panel);
        containerView.addView(panel);

        // Position newly added panel.
        int spacing = (int)((scrollerWidth - panel.panelWidth) / 2 * .5);
        int offset = (panel.panelWidth * slot) + ((slot + 1) * spacing);
        int initial = (scrollerWidth - (panel.panelWidth + (spacing * 2))) / 2;
        int totalOffset = initial + offset;
        // The cast relies on the panel already being added, because adding it to the
        // RelativeLayout gives it that layout params type.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)panel.getLayoutParams();
        layoutParams.setMargins(totalOffset, 0, 0, 0);
        // Passing 0 clears any centring rule, so that the margin alone sets the position.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        panel.setLayoutParams(layoutParams);

        // Scrolling control data.
        if ((slot + 1) == slots.size())
            containerView.setLayoutParams(new FrameLayout.LayoutParams(
                    totalOffset + initial + spacing + panel.panelWidth,
                    scrollerHeight));

        // The container grows only when the panel took the last slot (1700 wide for slot 1 in the
        // example). maxItem counts empty slots too, and itemWidth is the 700 stride between
        // panels.
        maxItem = slots.size();
        itemWidth = scrollerWidth - (spacing + (initial * 2));
    }

    public void detachPanel(ProductPanel panel) {
        int slotNumber = slots.indexOf(panel);
        if (slotNumber >= 0)
            setSlot(slotNumber, null);

        RelativeLayout parent = (RelativeLayout)panel.getParent();
        parent.removeView(panel);
    }

    /**
     * Returns the first empty slot, or the list size when none is empty, so the panel is appended.
     */
    private int freeSlot() {
        int slot = 0;
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i) == null)
                return i;
            slot++;
        }
        return slot;
    }

    private void setSlot(int slot, ProductPanel panel) {
        // Pads with empty slots up to the index, since ArrayList.set fails beyond the current
        // size.
        if (slots.size() < (slot + 1)) {
            for (int i = slots.size(); i <= slot; i++)
                slots.add(i, null);
        }
        slots.set(slot, panel);
    }
}
