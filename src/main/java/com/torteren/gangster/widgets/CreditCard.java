/*
 * Builds a payment-card panel that either lists saved cards as radio rows or shows an entry form
 * for number, expiry date and CVV, and hands the entered or chosen values out through getters. The
 * constructor draws the header, builds the form, and only when saved cards exist hides that form
 * and adds the scrollable list over it. Picking the first row swaps to a blank form, while any
 * other row swaps to a read-only form filled from that card's JSON, which is kept as selectedCard.
 * Typing a number detects the brand from its prefix and shows its logo, and focusing a text field
 * hides the layout passed in as above.
 */
package com.torteren.gangster.widgets;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torteren.gangster.AppController;
import com.torteren.gangster.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for focus and Done actions on the number and CVV fields, and for state
 * changes of the saved-card radio rows.
 */
public class CreditCard extends RelativeLayout implements
        View.OnFocusChangeListener,
        TextView.OnEditorActionListener,
        RadioButton.RadioButtonEventListener {
    /**
     * Optional view hidden while a text field has focus and shown again when focus leaves; null
     * disables that behaviour.
     */
    private RelativeLayout aboveLayout;
    /**
     * Must be an Activity, because the form casts it to get a layout inflater.
     */
    private Context context;
    private AspectRatioImageView creditCardImage;
    private TextView creditCardLabel;
    private LinearLayout cardsLayout;

    private CustomEditText cardNumberInput;
    private TextView cardNumberLabel;
    private CustomEditText cardDateInput;
    private TextView cardDateLabel;
    private CustomEditText cardCVVInput;
    private TextView cardCVVLabel;
    private AspectRatioImageView cardTypeImage;
    /**
     * Both stay -1 until a date picker callback sets them; filling the form from a saved card only
     * sets the date text, not these fields.
     */
    private int expirationMonth = -1;
    private int expirationYear = -1;

    private ScrollView listScrollView;
    private DatePickerDialog datePicker;

    /**
     * May be null or empty, in which case no list is built and the form stays visible.
     */
    private ArrayList<JSONObject> creditCards;
    /**
     * Index 0 is the enter-new-card row and index i maps to creditCards.get(i - 1), so order must
     * match creditCards.
     */
    private ArrayList<RadioButton> radioButtons;
    /**
     * Null until a saved card row is chosen; read by getSid.
     */
    private JSONObject selectedCard;

    private int panelWidth;
    private int panelHeight;

    public CreditCard(Context ctx, RelativeLayout above, int width, int height, ArrayList<JSONObject> _creditCards) {
        super(ctx);

        creditCards= _creditCards;

        panelWidth = width;
        panelHeight = height;

        aboveLayout = above;

        context = ctx;

        // Sizes and margins below are fractions of the panel size, so the layout scales with the
        // width and height passed in.
        this.setClipChildren(true);

        creditCardImage = new AspectRatioImageView(ctx);
        LayoutParams lpCreditCardImage = new LayoutParams(width,
                LayoutParams.WRAP_CONTENT);
        lpCreditCardImage.addRule(RelativeLayout.CENTER_HORIZONTAL);
        creditCardImage.setAdjustViewBounds(true);
        creditCardImage.setImageResource(R.drawable.creditcard_background);
        this.addView(creditCardImage, lpCreditCardImage);

        creditCardLabel = new TextView(ctx);
        creditCardLabel.setText(AppController.singleton
                .translate("label_credit_card"));
        creditCardLabel.setTextColor(Color.WHITE);
        creditCardLabel.setTypeface(Typeface.createFromAsset(AppController.singleton.getAssets(), "fonts/gotham_black.ttf" ));
        creditCardLabel.setTextSize(21);
        RelativeLayout.LayoutParams lpCreditCardLabel = new RelativeLayout.LayoutParams(
                width, LayoutParams.WRAP_CONTENT);
        // With height 1000 the header sits 75 px down; the brand logos follow at 9.5 percent, the
        // number label at 30, the number input at 40, the date and CVV labels at 65 and their
        // inputs at 75.
        lpCreditCardLabel.setMargins((int) (width * 0.025),
                (int) (height * 0.075), 0, 0);
        this.addView(creditCardLabel, lpCreditCardLabel);

        // The form must exist before the list, because setupCreditCardList hides the form views.
        setupCreditCardForm();
        if (creditCards != null && creditCards.size() > 0) {
            setupCreditCardList();
        }
    }

    public void setupCreditCardForm() {
        cardsLayout = new LinearLayout(context);
        cardsLayout.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams lpCardsLayout = new RelativeLayout.LayoutParams(
                panelWidth, LayoutParams.WRAP_CONTENT);
        cardsLayout.setGravity(Gravity.RIGHT);
        lpCardsLayout.setMargins((int) (panelWidth * 0.025),
                (int) (panelHeight * 0.095), 0, 0);
        this.addView(cardsLayout, lpCardsLayout);
        // Stops one short of the array end, so the last entry, the unknown-card image, is left out
        // and only the four brand logos are shown.
        for (int i = 0; i < cardResources.length - 1; i++) {
            AspectRatioImageView card = new AspectRatioImageView(context);
            LinearLayout.LayoutParams lpCard = new LinearLayout.LayoutParams(
                    (int) (panelWidth * 0.11), LayoutParams.WRAP_CONTENT);
            lpCard.setMargins(0, 0, (int) (panelWidth * 0.015), 0);
            card.setAdjustViewBounds(true);
            card.setImageResource(cardResources[i]);
            cardsLayout.addView(card, lpCard);
        }

        cardNumberInput = (CustomEditText) ((Activity) context)
                .getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        cardNumberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Fixed ids let the brand image align its left and top edges to this input through
        // RelativeLayout rules.
        cardNumberInput.setId(5001);
        LayoutParams lpCardNumberInput = new LayoutParams(
                (int) (panelWidth * 0.95), LayoutParams.WRAP_CONTENT);
        lpCardNumberInput.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpCardNumberInput.setMargins(0, (int) (panelHeight * 0.4), 0, 0);
        this.addView(cardNumberInput, lpCardNumberInput);
        cardNumberInput.setOnFocusChangeListener(this);

        cardNumberInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

        cardNumberInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Re-detects the brand on every change, so deleting digits back below a known
                // prefix hides the logo again.
                CreditCardType type = getCreditCardType(cardNumberInput
                        .getText().toString());
                if (type == CreditCardType.Unknown) {
                    cardTypeImage.setVisibility(View.GONE);
                } else {
                    showCreditCardTypeImage(type);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        cardNumberInput.setOnEditorActionListener(this);

        cardNumberLabel = new TextView(context);
        cardNumberLabel.setTextColor(Color.GRAY);
        cardNumberLabel.setText(AppController.singleton
                .translate("label_credit_card_number"));
        cardNumberLabel.setTypeface(Typeface.createFromAsset(AppController.singleton.getAssets(), "fonts/gotham_black.ttf" ));
        cardNumberLabel.setTextSize(14);
        RelativeLayout.LayoutParams lpCardNumberLabel = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpCardNumberLabel.setMargins((int) (panelWidth * 0.025),
                (int) (panelHeight * 0.3), 0, 0);
        this.addView(cardNumberLabel, lpCardNumberLabel);

        cardDateInput = (CustomEditText) ((Activity) context)
                .getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        cardDateInput.setInputType(InputType.TYPE_CLASS_DATETIME);
        cardDateInput.setId(5002);
        LayoutParams lpCardDateInput = new LayoutParams(
                (int) (panelWidth * 0.5), LayoutParams.WRAP_CONTENT);
        lpCardDateInput.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpCardDateInput.setMargins((int) (panelWidth * 0.025),
                (int) (panelHeight * 0.75), 0, 0);
        this.addView(cardDateInput, lpCardDateInput);

        // Consumes every touch, so the date field never takes focus or opens a keyboard; lifting
        // the finger opens the picker.
        cardDateInput.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showDatePicker();
                }
                return true;
            }
        });

        cardDateLabel = new TextView(context);
        cardDateLabel.setTextColor(Color.GRAY);
        cardDateLabel.setText(AppController.singleton
                .translate("label_expiration_date"));
        cardDateLabel.setTypeface(Typeface.createFromAsset(AppController.singleton.getAssets(), "fonts/gotham_black.ttf" ));
        cardDateLabel.setTextSize(14);
        RelativeLayout.LayoutParams lpCardDateLabel = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpCardDateLabel.setMargins((int) (panelWidth * 0.025),
                (int) (panelHeight * 0.65), 0, 0);
        this.addView(cardDateLabel, lpCardDateLabel);

        cardCVVInput = (CustomEditText) ((Activity) context)
                .getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        cardCVVInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        cardCVVInput.setId(5003);
        LayoutParams lpCardCVVCode = new RelativeLayout.LayoutParams(
                (int) (panelWidth * 0.4), LayoutParams.WRAP_CONTENT);
        lpCardCVVCode.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpCardCVVCode.setMargins(0, (int) (panelHeight * 0.75),
                (int) (panelWidth * 0.025), 0);
        cardCVVInput.setOnFocusChangeListener(this);
        cardCVVInput.setOnEditorActionListener(this);
        cardCVVInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        this.addView(cardCVVInput, lpCardCVVCode);

        cardCVVLabel = new TextView(context);
        cardCVVLabel.setTextColor(Color.GRAY);
        cardCVVLabel.setText(AppController.singleton.translate("label_cvv"));
        cardCVVLabel.setTypeface(Typeface.createFromAsset(AppController.singleton.getAssets(), "fonts/gotham_black.ttf" ));
        cardCVVLabel.setTextSize(14);
        RelativeLayout.LayoutParams lpCardCVVLabel = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // With width 1000 the CVV label starts at 25 + 555 = 580 px, close to the right-aligned
        // CVV input, which spans from 575 to 975 px.
        lpCardCVVLabel.setMargins((int) (panelWidth * 0.025 + panelWidth
                * 0.555), (int) (panelHeight * 0.65), 0, 0);
        this.addView(cardCVVLabel, lpCardCVVLabel);

        cardTypeImage = new AspectRatioImageView(context);
        RelativeLayout.LayoutParams lpCardTypeImage = new RelativeLayout.LayoutParams(
                (int) (panelWidth * 0.1), LayoutParams.WRAP_CONTENT);
        // The top margin is also taken from the width, keeping the logo's offset inside the number
        // field proportional to its horizontal offset.
        lpCardTypeImage.setMargins((int) (panelWidth * 0.02),
                (int) (panelWidth * 0.015), 0, 0);
        lpCardTypeImage.addRule(RelativeLayout.ALIGN_LEFT,
                cardNumberInput.getId());
        lpCardTypeImage.addRule(RelativeLayout.ALIGN_TOP,
                cardNumberInput.getId());
        cardTypeImage.setAdjustViewBounds(true);
        cardTypeImage.setImageResource(R.drawable.card_unknown);
        cardTypeImage.setVisibility(View.GONE);
        this.addView(cardTypeImage, lpCardTypeImage);
    }

    public void showCreditCardForm() {
        cardsLayout.setVisibility(View.VISIBLE);
        cardNumberInput.setVisibility(View.VISIBLE);
        cardDateInput.setVisibility(View.VISIBLE);
        cardCVVInput.setVisibility(View.VISIBLE);
        creditCardLabel.setText(AppController.singleton
                .translate("label_credit_card"));

        cardNumberLabel.setVisibility(View.VISIBLE);
        cardDateLabel.setVisibility(View.VISIBLE);
        cardCVVLabel.setVisibility(View.VISIBLE);

    }

    /**
     * Used for a saved card: shows its last four digits, a masked CVV and its expiry, and disables
     * all three inputs. Setting the masked number fires the text watcher, which sees the asterisk
     * and hides the logo, so showCreditCardTypeImage must run after setText to show it again.
     */
    public void showFilledCreditCardForm(JSONObject card) {
        showCreditCardForm();

        try {
            selectedCard = card;
            cardNumberInput.setEnabled(false);
            cardNumberInput.setText("**** **** **** "
                    + card.getString("last_four"));
            cardCVVInput.setEnabled(false);
            cardCVVInput.setText("****");
            cardDateInput.setEnabled(false);
            // Month is zero-padded and the year printed in full, so month 3 shows as 03 followed
            // by a slash and the year.
            cardDateInput.setText(String.format("%02d/%d",
                    card.getInt("expiration_month"),
                    card.getInt("expiration_year")));
            String cardType = card.getString("card_type");
            CreditCardType type = CreditCardType.Unknown;
            // Any card_type other than the four known strings falls through to Unknown and shows
            // the unknown-card image.
            if (cardType.equals("amex")) {
                type = CreditCardType.Amex;
            } else if (cardType.equals("visa")) {
                type = CreditCardType.Visa;
            } else if (cardType.equals("mastercard")) {
                type = CreditCardType.Mastercard;
            } else if (cardType.equals("discover")) {
                type = CreditCardType.Discover;
            }
            showCreditCardTypeImage(type);
        } catch (JSONException e) {
            // A missing key stops filling at that point, leaving the fields already set and
            // skipping the logo.
            e.printStackTrace();
        }
    }

    public void hideCreditCardForm() {
        cardsLayout.setVisibility(View.GONE);
        cardNumberInput.setVisibility(View.GONE);
        cardDateInput.setVisibility(View.GONE);
        cardCVVInput.setVisibility(View.GONE);
        cardNumberLabel.setVisibility(View.GONE);
        cardDateLabel.setVisibility(View.GONE);
        cardCVVLabel.setVisibility(View.GONE);
    }

    public void hideCreditCardList() {
        listScrollView.setVisibility(View.GONE);
    }

    /**
     * Uses the month-and-year dialog when the better-animation flag is set, otherwise the platform
     * date dialog with its day column hidden. Both paths write the date text and set
     * expirationMonth and expirationYear.
     */
    public void showDatePicker() {
        if (AppController.singleton.canUseBetterAnimation()) {
            Dialog dialog = ExpirationDateDialogBuilder.build(context, new ExpirationDateDialogBuilder.OnDatePickedListener(){

                @Override
                public void dateSelected(int month, int year) {
                    // The custom dialog already gives months from 1 to 12, so no offset is added
                    // here.
                    cardDateInput.setText(String.format("%02d", month)
                            + "/" + year);
                    expirationMonth = month;
                    expirationYear = year;
                }
            });
            dialog.show();

        } else {
            // Get Current Date
            final Calendar c = Calendar.getInstance();
            int mYear = c.get(Calendar.YEAR);
            int mMonth = c.get(Calendar.MONTH);
            int mDay = c.get(Calendar.DAY_OF_MONTH);

            datePicker = new DatePickerDialog(context,
                    new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {

                            // The platform dialog counts months from 0, so 1 is added: January
                            // arrives as 0 and is stored and shown as 01.
                            cardDateInput.setText(String.format("%02d",
                                    monthOfYear + 1) + "/" + year);
                            expirationMonth = monthOfYear + 1;
                            expirationYear = year;
                        }
                    }, mYear, mMonth, mDay);
            datePicker.setTitle(AppController.singleton
                    .translate("label_expiration_date"));
            if (AppController.singleton.canUseBetterAnimation()) {
                datePicker.getDatePicker().setMinDate(
                        System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);
            }
            // Hide the day column so only month and year can be picked
            try {
                // Looks up the dialog's mDatePicker field and, inside it, the mDayPicker view
                // through reflection and hides that view; if either field is missing nothing is
                // hidden.
                Field[] datePickerDialogFields = datePicker.getClass()
                        .getDeclaredFields();
                for (Field datePickerDialogField : datePickerDialogFields) {
                    if (datePickerDialogField.getName().equals("mDatePicker")) {
                        datePickerDialogField.setAccessible(true);
                        DatePicker picker = (DatePicker) datePickerDialogField
                                .get(datePicker);
                        Field[] datePickerFields = datePickerDialogField
                                .getType().getDeclaredFields();
                        for (Field datePickerField : datePickerFields) {
                            if ("mDayPicker".equals(datePickerField.getName())) {
                                datePickerField.setAccessible(true);
                                View dayPicker = (View) datePickerField.get(picker);
                                dayPicker.setVisibility(View.GONE);
                            }
                        }
                    }

                }
            } catch (Exception ex) {
            }
            datePicker.show();

        }
    }

    /**
     * Hides the form and lays the saved cards out as radio rows inside a scroll view. Row i sits i
     * * (itemHeight + itemPadding) from the top: with panel height 1000, rows are 150 px tall with
     * 30 px gaps, so row 2 starts at 360 px and the scroll view is 1000 - 300 - 30 = 670 px tall.
     */
    public void setupCreditCardList() {
        hideCreditCardForm();
        creditCardLabel.setText(AppController.singleton.translate("label_select_credit_card"));

        int itemHeight = (int) (panelHeight * 0.15);
        int panelTop = (int) (panelHeight * 0.3);
        int panelLeft = (int) (panelWidth * 0.025);
        int itemPadding = (int) (itemHeight * 0.2);
        listScrollView = new ScrollView(context);
        if (AppController.singleton.canUseBetterAnimation()) {
            listScrollView.setOverScrollMode(OVER_SCROLL_NEVER);
        }
        LayoutParams lpScrollView = new LayoutParams(panelWidth, panelHeight
                - panelTop - itemPadding);
        lpScrollView.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpScrollView.setMargins(panelLeft, panelTop, 0, 0);
        listScrollView.setClipChildren(true);
        this.addView(listScrollView, lpScrollView);

        RelativeLayout layoutCardList = new RelativeLayout(context);
        LayoutParams lpCardList = new LayoutParams(panelWidth,
                LayoutParams.WRAP_CONTENT);
        lpCardList.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutCardList.setClipChildren(true);
        listScrollView.addView(layoutCardList, lpCardList);
        radioButtons = new ArrayList<RadioButton>();
        // One extra row is made for the enter-new-card entry at index 0, so n saved cards give n +
        // 1 rows.
        for (int i = 0; i < creditCards.size() + 1; i++) {
            RadioButton radioButton = new RadioButton(context, panelWidth,
                    itemHeight);
            radioButton.deselectedTextColor = Color.GRAY;
            radioButton.selectedTextColor = Color.BLACK;
            LayoutParams lpRadioButton = new LayoutParams(panelWidth, itemHeight);
            lpRadioButton.setMargins(0, i * itemHeight + i * itemPadding, 0, 0);
            try {
                if (i == 0) {
                    radioButton.setLabel(AppController.singleton
                            .translate("label_enter_new_card"));
                } else {
                    JSONObject card = creditCards.get(i - 1);
                    radioButton.setLabel("********" + card.getString("last_four"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            layoutCardList.addView(radioButton, lpRadioButton);
            radioButton.setEventListener(this);
            radioButtons.add(radioButton);
        }
    }

    /**
     * Declaration order must match cardResources, because a type's ordinal is used as the index of
     * its image.
     */
    private enum CreditCardType {
        Visa, Mastercard, Amex, Discover, Unknown
    };

    /**
     * Visa, Mastercard, Amex, Discover and then the unknown image, in the same order as
     * CreditCardType.
     */
    private int[] cardResources = { R.drawable.card_visa,
            R.drawable.card_mastercard, R.drawable.card_amex,
            R.drawable.card_discover, R.drawable.card_unknown };

    public void showCreditCardTypeImage(CreditCardType type) {
        cardTypeImage.setVisibility(View.VISIBLE);
        cardTypeImage.setImageResource(cardResources[type.ordinal()]);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only EditText sources change the above layout, so focus events from other views are
        // ignored.
        if (aboveLayout != null) {
            if (v instanceof EditText) {
                if (hasFocus) {
                    aboveLayout.setVisibility(View.GONE);
                } else {
                    aboveLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Restores the above layout directly, because clearing focus alone may not move focus
            // to another field and so may not trigger onFocusChange.
            onFocusChange(v, false);
            v.clearFocus();
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        // Returning false lets the default handling of the action carry on.
        return false;
    }

    /**
     * Clears both typed fields and closes the keyboard; the date field is left out because it
     * never takes focus.
     */
    @Override
    public void clearFocus() {
        cardCVVInput.clearFocus();
        cardNumberInput.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Checks longer prefixes before shorter ones, so a more specific match wins. For example 6011
     * gives Discover at four digits; 6445 misses at four digits and matches 644 as Discover at
     * three; 37 gives Amex at two; a leading 4 gives Visa. A lone 5 is Unknown because only the
     * one-digit check runs and 5 is not listed there.
     */
    public CreditCardType getCreditCardType(String number) {
        CreditCardType type = CreditCardType.Unknown;
        // Masked numbers from a saved card contain asterisks and are reported as Unknown without
        // parsing.
        if (number.contains("*")) {
            return type;
        }
        if (number.length() >= 4) {
            int number4 = Integer.parseInt(number.substring(0, 4));
            switch (number4) {
                case 6011:
                    return CreditCardType.Discover;

            }
        }
        if (number.length() >= 3) {
            int number3 = Integer.parseInt(number.substring(0, 3));
            switch (number3) {
                case 644:
                case 645:
                case 646:
                case 647:
                case 648:
                case 649:
                    return CreditCardType.Discover;
            }
        }
        if (number.length() >= 2) {
            int number2 = Integer.parseInt(number.substring(0, 2));
            switch (number2) {
                case 34:
                case 37:
                    return CreditCardType.Amex;
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                    return CreditCardType.Mastercard;
                case 65:
                    return CreditCardType.Discover;

            }
        }
        if (number.length() >= 1) {
            int number1 = Integer.parseInt(number.substring(0, 1));
            switch (number1) {
                case 4:
                    return CreditCardType.Visa;

            }
        }

        return type;
    }

    public void focusCardNumber() {
        cardNumberInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(cardNumberInput, InputMethodManager.SHOW_IMPLICIT);
    }

    public void focusCVV() {
        cardCVVInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(cardCVVInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The date field takes no typed input, so focusing it means opening the picker.
     */
    public void focusDateInput() {
        showDatePicker();
    }

    /**
     * Returns the saved card's sid when a saved row was chosen, or null when none was chosen or
     * the key is missing.
     */
    public String getSid() {
        if (selectedCard != null) {
            try {
                return selectedCard.getString("sid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the field text as shown, which is the masked string when a saved card is displayed.
     */
    public String getNumber() {
        return cardNumberInput.getText().toString();
    }

    public String getCCV() {
        return cardCVVInput.getText().toString();
    }

    public int getExpirationMonth() {
        return expirationMonth;
    }

    public int getExpirationYear() {
        return expirationYear;
    }

    /**
     * Unchecks every row except the one reported and finds its index. Row 0 opens a blank form;
     * row i opens the form filled from creditCards.get(i - 1). The swap is posted 600 ms later on
     * this thread's handler, giving the row time to show its checked state first.
     */
    @Override
    public void radioButtonStateChanged(RadioButton rb) {
        int selected = -1;
        int i = 0;
        for (RadioButton button : radioButtons) {
            if (button != rb) {
                button.setChecked(false);
            } else {
                selected = i;
            }
            i++;
        }
        if (selected == 0) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideCreditCardList();
                    showCreditCardForm();
                }
            }, 600);
        } else {
            final JSONObject card = creditCards.get(selected - 1);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideCreditCardList();
                    showFilledCreditCardForm(card);
                }
            }, 600);

        }
    }
}
