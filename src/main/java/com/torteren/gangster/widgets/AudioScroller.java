/*
 * Shows a horizontally scrolling row of AudioScrollerItem tiles, starting with a localized "none"
 * entry that carries empty CallPlugins. The two setter methods resolve each config entry's
 * localized description, icon and preview and pass them to createAudioItem. createAudioItem places
 * each tile in the next free slot at a computed left margin and widens the inner container so the
 * row can scroll. Tapping an unselected tile deselects every tile and reports it through
 * onItemSelected, while tapping the selected tile toggles its preview; isEnabled gates every touch
 * at dispatch.
 */
package com.torteren.gangster.widgets;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.torteren.gangster.AppController;
import com.torteren.gangster.R;
import com.torteren.gangster.components.ConfigManager;
import com.torteren.gangster.datatypes.CallPlugins;

import java.util.ArrayList;

public class AudioScroller extends HorizontalScrollView {
    /**
     * Checked in dispatchTouchEvent; it is public, so it can also be set without calling
     * setEnabled.
     */
    public boolean isEnabled = true;

    /**
     * Holds the tiles; its width grows with each added item and sets how far the row can scroll.
     */
    private RelativeLayout containerView;
    private Context context;
    private int widgetWidth;
    private int widgetHeight;

    /**
     * Only onItemSelected updates this, so it stays null until the user taps a tile, even though
     * slot 0 is drawn selected from the start.
     */
    private AudioScrollerItem selectedItem;
    /**
     * The list index is the tile's position in the row; freeSlot and setSlot keep it in step with
     * the margins.
     */
    private ArrayList<AudioScrollerItem> slots = new ArrayList<AudioScrollerItem>();

    // Constructor
    public AudioScroller(Context context, int width, int height) {
        super(context);
        this.context = context;

        setLayoutParams(new FrameLayout.LayoutParams(width, height));
        setBackgroundResource(R.drawable.background_audio_scroller);

        widgetWidth = width;
        widgetHeight = height;

        setHorizontalScrollBarEnabled(false);

        containerView = new RelativeLayout(context);
        containerView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        addView(containerView);

        // Added first, so it takes slot 0, which createAudioItem marks as selected.
        createAudioItem(AppController.singleton.translate("voicechanger_description_none"), null, null, new CallPlugins());
    }

    public void setEnabled(boolean enable) {
        isEnabled = enable;
    }

    /**
     * Returning false while disabled stops the event before it reaches the scroll logic or any
     * tile, so neither scrolling nor selection works.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isEnabled) {
            return super.dispatchTouchEvent(ev);
        } else {
            return false;
        }
    }

    public void setVoiceChangerAudioItems(ArrayList<ConfigManager.VoiceChanger> voiceChangers) {
        for (int i=0; i<voiceChangers.size(); i++) {
            // Variables
            ConfigManager.VoiceChanger voiceChanger = voiceChangers.get(i);

            // Get description
            String description = "";
            String icon = "";
            String preview = "";

            // Descriptions are keyed by lower-cased language code, with "default" as the fallback.
            // A missing map leaves the empty string, and a missing fallback yields null, which
            // createAudioItem turns into "".
            String language = AppController.singleton.getCurrentLanguage().toLowerCase();

            if (voiceChanger.description != null) {
                if (voiceChanger.description.get(language) == null) {
                    description = voiceChanger.description.get("default");
                } else {
                    description = voiceChanger.description.get(language);
                }
            }

            // Get icon
            if (voiceChanger.icon != null) {
                // Icon and preview try the "android" key first and fall back to "default".
                if (voiceChanger.icon.get("android") == null) {
                    icon = voiceChanger.icon.get("default");
                } else {
                    icon = voiceChanger.icon.get("android");
                }
            }

            // Get preview
            if (voiceChanger.preview != null) {
                if (voiceChanger.preview.get("android") == null) {
                    preview = voiceChanger.preview.get("default");
                } else {
                    preview = voiceChanger.preview.get("android");
                }
            }

            // Add
            createAudioItem(description, icon, preview, voiceChanger.plugins);
        }
    }

    public AudioScrollerItem getSelectedItem() {
        return selectedItem;
    }

    public void onItemSelected(AudioScrollerItem item) {
        this.playSoundEffect(SoundEffectConstants.CLICK);
        selectedItem = item;
    }

    /**
     * Resolves description, icon and preview exactly as setVoiceChangerAudioItems does, then
     * appends one tile per background noise.
     */
    public void setBackgroundNoiseAudioItems(ArrayList<ConfigManager.BackgroundNoise> backgroundNoises) {
        for (int i=0; i<backgroundNoises.size(); i++) {
            // Variables
            ConfigManager.BackgroundNoise backgroundNoise= backgroundNoises.get(i);

            // Get description
            String description = "";
            String icon = "";
            String preview = "";

            String language = AppController.singleton.getCurrentLanguage().toLowerCase();

            if (backgroundNoise.description != null) {
                if (backgroundNoise.description.get(language) == null) {
                    description = backgroundNoise.description.get("default");
                } else {
                    description = backgroundNoise.description.get(language);
                }
            }

            // Get icon
            if (backgroundNoise.icon != null) {
                if (backgroundNoise.icon.get("android") == null) {
                    icon = backgroundNoise.icon.get("default");
                } else {
                    icon = backgroundNoise.icon.get("android");
                }
            }

            // Get preview
            if (backgroundNoise.preview != null) {
                if (backgroundNoise.preview.get("android") == null) {
                    preview = backgroundNoise.preview.get("default");
                } else {
                    preview = backgroundNoise.preview.get("android");
                }
            }

            // Add
            createAudioItem(description, icon, preview, backgroundNoise.plugins);
        }
    }

    public void createAudioItem(String description, String icon, String preview, final CallPlugins plugins) {
        // Null strings become empty, so the item setters never receive null.
        if (description == null) description = "";

        if (icon == null) icon = "";

        if (preview == null) preview = "";

        // Variables
        final int slot = freeSlot();

        // Tiles are 70% as wide as the widget is tall; for a height under 2px this is 0 and no
        // tile is added.
        int itemWidth = (int)(widgetHeight*.7);

        if(itemWidth != 0) {
            int numberOfItemsPerWidth = widgetWidth / itemWidth;
            // Leftover width is shared over the gaps around the tiles that fit in one screen.
            // Width 500 and height 100 give itemWidth 70, 7 tiles and spacing (500 - 490) / 8 = 1.
            int spacing = (widgetWidth - (numberOfItemsPerWidth * itemWidth)) / (numberOfItemsPerWidth + 1);

            int margin = 0;
            // Create audio scroller item
            AudioScroller scroller = this;
            // Tile height is the widget height less one spacing, 99px in the example.
            final AudioScrollerItem newItem = new AudioScrollerItem(context, itemWidth, widgetHeight-spacing);
            newItem.setHandler(new AudioScrollerItemHandler() {
                public void onSelected() {
                    // A first tap selects: every tile is cleared before this one is marked. A tap
                    // on the already selected tile toggles its preview instead.
                    if (!newItem.isSelected()) {
                        for (AudioScrollerItem item : slots)
                            item.setSelected(false);
                        newItem.setSelected(true);
                        scroller.onItemSelected(newItem);
                    } else {
                        // Play
                        if (newItem.isPlaying()) {
                            newItem.setPlaying(false);
                            newItem.stopPreview();
                        } else {
                            newItem.playPreview();
                        }
                    }
                }
            });

            // Configure audio scroller item
            newItem.setTitle(description);
            newItem.setIcon(icon);
            newItem.setPlugins(plugins);
            newItem.setPreview(preview);

            // Select the first item
            if (slot == 0) newItem.setSelected(true);

            // Add to the parent
            setSlot(slot, newItem);

            // Reuses the item's own layout params, and the cast requires them to be RelativeLayout
            // params.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)newItem.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_VERTICAL);

            // The left edge is spacing plus slot times (itemWidth + spacing); slot 2 in the
            // example gives 1 + 2 * 71 = 143.
            margin = spacing * slot + spacing + itemWidth * slot;
            lp.setMargins(margin, 0, 0, 0);
            containerView.addView(newItem, lp);
            // The container ends one spacing past the newest tile, 143 + 70 + 1 = 214 in the
            // example, which gives the scroll view its extent.
            containerView.setLayoutParams(new FrameLayout.LayoutParams(margin + itemWidth +  spacing, widgetHeight));
        }
    }

    // Methods
    private int freeSlot() {
        // Returns the first null index, or the list size when there is none, so new items normally
        // append.
        int slot = 0;
        for (int i=0; i<slots.size(); i++) {
            if (slots.get(i) == null)
                return i;
            slot++;
        }
        return slot;
    }

    /**
     * Pads the list with nulls up to the slot so the set call stays in range.
     */
    private void setSlot(int slot, AudioScrollerItem item) {
        if (slots.size() < slot+1)
            for (int i=slots.size(); i<=slot; i++)
                slots.add(i, null);

        slots.set(slot, item);
    }
}
