package com.torteren.gangster.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.torteren.gangster.AppController;
import com.torteren.gangster.R;

import java.util.Calendar;

/**
 * <p>Helper class to build a month and year picker dialog.</p>
 * <p> Call static ExpirationDateDialogBuilder.build to create a new pop up </p>
 */
public class ExpirationDateDialogBuilder {
    private static final int MONTH_PICKER_TAG = 100;
    private static final int YEAR_PICKER_TAG = 101;

    /**
     * <p>Builds a new dialog with a Title, a layout with month and year pickers, an OK and a Cancel button. Clicking on OK causes the passed
     * <tt>listener</tt> to be invoked.</p>
     *
     * @param context  Context used to create the dialog and its views.
     * @param listener Listener for the "ok" button click event.
     * @return Non-null Dialog object.
     */
    public static Dialog build(Context context, final OnDatePickedListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.datePickerAlertDialog));

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, hence the +1 when preselecting the month.
        int month = c.get(Calendar.MONTH);

        LinearLayout view = new LinearLayout(context);
        view.setGravity(Gravity.CENTER);

        final NumberPicker monthPicker = new NumberPicker(context);
        // Months are limited to 1–12 without wrap, matching the 1-based value given to the
        // listener.
        monthPicker.setMaxValue(12);
        monthPicker.setMinValue(1);
        monthPicker.setWrapSelectorWheel(false);
        monthPicker.setTag(MONTH_PICKER_TAG);
        monthPicker.setValue(month+1);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are raw pixels and apply only to the month picker.
        params.setMargins(20, 0, 20, 0);

        view.addView(monthPicker, params);

        final NumberPicker yearPicker = new NumberPicker(context);
        // Years run from the current year to 50 years ahead. With no setValue call, the picker
        // starts on the current year.
        yearPicker.setMaxValue(year+50);
        yearPicker.setMinValue(year);
        yearPicker.setWrapSelectorWheel(false);

        yearPicker.setTag(YEAR_PICKER_TAG);
        view.addView(yearPicker);

        builder.setView(view);
        builder.setTitle(AppController.singleton.translate("label_expiration_date"))
                .setPositiveButton(AppController.singleton.translate("popup_button_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Only OK reports a choice, as a 1-based month and the picked year. Cancel
                        // just closes the dialog.
                        listener.dateSelected(monthPicker.getValue(), yearPicker.getValue());
                    }
                })
                .setNegativeButton(AppController.singleton.translate("popup_button_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        return builder.create();
    }

    public interface OnDatePickedListener {
        void dateSelected(int month, int year);
    }
}
