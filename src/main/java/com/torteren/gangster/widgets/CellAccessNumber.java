/*
 * Builds a fixed-height list cell with a background image, a square country flag on the left, a
 * chevron on the right and two stacked single-line labels in between. setLabel and setSubLabel
 * each set their text and then call positionLabels, which hides the sub label and moves the main
 * label down to the cell's middle when the sub label is empty. setCountry turns a country code
 * into a flag drawable looked up by name, with a default flag as fallback. setSelected swaps the
 * background and both label colors.
 */
package com.torteren.gangster.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torteren.gangster.AppController;
import com.torteren.gangster.R;
import com.ixlevio.widgets.AutoResizeTextView;

public class CellAccessNumber extends RelativeLayout
{
	private Context context;

	int cellWidth;
	/**
	 * Kept so positionLabels can recompute the same label margins that the constructor uses.
	 */
	int cellHeight;
	
	// Widgets.
	private ImageView background;
	private ImageView flag;
	AutoResizeTextView label;
	AutoResizeTextView subLabel;
	
	public CellAccessNumber(Context context, int sCellWidth, int sCellHeight)
	{
		super(context);
		this.context = context;

		// Subview setup.
		this.cellHeight = sCellHeight;
		cellWidth = sCellWidth;
		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, sCellHeight));
		
		// Create background.
		RelativeLayout.LayoutParams lpBG = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, sCellHeight);
		background = new ImageView(context);
		background.setScaleType(ImageView.ScaleType.FIT_XY);
		background.setImageResource(R.drawable.background_cell);
		addView(background, lpBG);
		
		// Create country flag placeholder.
		RelativeLayout.LayoutParams lpFlag = new RelativeLayout.LayoutParams(sCellHeight, sCellHeight);
		lpFlag.setMargins((int)(sCellHeight*0.2), 0, 0, 0);
		flag = new ImageView(context);
		flag.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(flag, lpFlag);
		
		// Chevron at end of cell.
		RelativeLayout.LayoutParams lpChevron = new RelativeLayout.LayoutParams((int)(sCellHeight*0.3), (int)(sCellHeight*0.3));
		lpChevron.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpChevron.addRule(RelativeLayout.CENTER_VERTICAL);
		lpChevron.setMargins(0, 0, (int)(sCellHeight*0.2), 0);
		ImageView chevron = new ImageView(context);
		chevron.setScaleType(ImageView.ScaleType.FIT_CENTER);
		chevron.setImageResource(R.drawable.cell_chevron);
		addView(chevron, lpChevron);
		
		// Create labels.
		int labelWidth = sCellWidth - (sCellHeight + (int)(sCellHeight*0.4) + (int)(sCellHeight*0.3) + (int)(sCellHeight*0.4));
		int labelHeight = (int)(sCellHeight*0.4);
		RelativeLayout.LayoutParams lpLabel = new RelativeLayout.LayoutParams(labelWidth, labelHeight);
		lpLabel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	// For a 100-pixel cell the label starts 140 pixels from the left and spans 10 to 50
    	// vertically, just above the sub label.
    	lpLabel.setMargins(sCellHeight + (int)(sCellHeight*0.4), (int)(sCellHeight*0.1), 0, 0);
		label = new AutoResizeTextView(context);
		label.setTypeface(Typeface.createFromAsset(AppController.singleton.getAssets(), "fonts/gotham_black.ttf"));
		label.setLayoutParams(lpLabel);
		label.setGravity(Gravity.CENTER_VERTICAL);
		label.setMaxLines(1);

		label.setTextColor(Color.rgb(24, 59, 105));
		label.setMaxTextSize(
				(int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						15,
						getResources().getDisplayMetrics()
				)
		);
		addView(label);
		
		RelativeLayout.LayoutParams lpSubLabel = new RelativeLayout.LayoutParams(labelWidth, labelHeight);
		lpSubLabel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	// The sub label starts at half the height, so in a 100-pixel cell it spans 50 to 90.
    	lpSubLabel.setMargins(sCellHeight + (int)(sCellHeight*0.4), sCellHeight/2, 0, 0);
		subLabel = new AutoResizeTextView(context);
		subLabel.setTypeface(Typeface.createFromAsset(AppController.singleton.getAssets(), "fonts/gotham_black.ttf"));
		subLabel.setLayoutParams(lpSubLabel);
		subLabel.setGravity(Gravity.CENTER_VERTICAL);
		subLabel.setMaxLines(1);

		subLabel.setTextColor(Color.rgb(55, 114, 191));
		subLabel.setMaxTextSize(
				(int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						15,
						getResources().getDisplayMetrics()
				)
		);
		addView(subLabel);
	}
	
	private void positionLabels() {
		RelativeLayout.LayoutParams lpLabel = (RelativeLayout.LayoutParams)label.getLayoutParams();
		// With no sub label text, a top margin of 0.3 times the height centers the 0.4-high label,
		// spanning 30 to 70 in a 100-pixel cell.
		if (subLabel.getText().length() == 0) {
			subLabel.setVisibility(INVISIBLE);
			lpLabel.setMargins(cellHeight + (int)(cellHeight*0.4), (int)(cellHeight*0.3), 0, 0);
			label.setLayoutParams(lpLabel);
		} else {
			subLabel.setVisibility(VISIBLE);
			lpLabel.setMargins(cellHeight + (int)(cellHeight*0.4), (int)(cellHeight*0.1), 0, 0);
			label.setLayoutParams(lpLabel);
		}
	}
	
	public void setCountry(String code) {
		// A code such as "US" becomes "drawable/flag_us"; a null code gives an empty name, which
		// matches no resource.
		String res = (code == null) ? "" : "drawable/flag_" + code.toLowerCase();
		int imageResource = getResources().getIdentifier(res, null, context.getPackageName());
		
		// getIdentifier returns 0 when no resource matches, and getDrawable(0) throws, so unknown
		// or null codes land in the catch and get the default flag.
		try {
			flag.setImageDrawable(getResources().getDrawable(imageResource));
		} catch (Exception e) {
			// Invalid resource - assign default image.
			flag.setImageResource(R.drawable.flag_default);
		}
	}
	
	public void setLabel(String sLabel)
	{
		label.setText(sLabel);
		positionLabels();
	}
	
	@Override
	public void setSelected(boolean isSelected)
	{
		if (isSelected) {
			label.setTextColor(Color.rgb(47, 157, 233));
			subLabel.setTextColor(Color.rgb(47, 157, 233));
			background.setImageResource(R.drawable.background_cell_selected);
		} else {
			// These colors must match the ones set in the constructor, so that deselecting
			// restores the cell's initial look.
			label.setTextColor(Color.rgb(24, 59, 105));
			subLabel.setTextColor(Color.rgb(55, 114, 191));
			background.setImageResource(R.drawable.background_cell);
		}
	}
	
	public void setSubLabel(String sLabel)
	{
		// Setting the sub label can change the main label's position, which is why positionLabels
		// runs after every text change.
		subLabel.setText(sLabel);
		positionLabels();
	}
}
