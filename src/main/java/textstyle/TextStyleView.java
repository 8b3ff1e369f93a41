package textstyle;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import app.annotation.TextTagData;

/**
 * Floating style panel of the annotation text tool: the text, its colour and outline colour, size
 * (bigger/smaller), font, bold, italic and a lock. Every change goes to the listener, which applies
 * it to the text being edited.
 */
public class TextStyleView extends LinearLayout {

    /** Told about each change made in the panel. */
    public interface Listener {
        void onFontColorChanged(int color);

        void onTextChanged(String text);

        void onStrokeColorChanged(int color);

        void onFontSizeIncreased();

        void onFontNameChanged(String fontName);

        void onFontSizeDecreased();

        void onBoldChanged(boolean bold);

        void onItalicChanged(boolean italic);

        void onLockChanged();
    }

    private static final int[] COLORS = {Color.BLACK, Color.WHITE, Color.RED, Color.YELLOW,
            Color.GREEN, Color.BLUE};
    private static final String[] FONTS = {"sans-serif", "serif", "monospace"};

    private Listener listener;
    private EditText textInput;
    private ToggleButton boldButton;
    private ToggleButton italicButton;
    private Button fontButton;
    private int fontIndex;
    private boolean updating;

    public TextStyleView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /** Builds the panel's controls. */
    public void setup() {
        removeAllViews();
        Context context = getContext();

        textInput = new EditText(context);
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!updating && listener != null) {
                    listener.onTextChanged(s.toString());
                }
            }
        });
        addView(textInput, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout styleRow = newRow(context);
        Button smaller = newButton(context, "A-");
        smaller.setOnClickListener(v -> {
            if (listener != null) {
                listener.onFontSizeDecreased();
            }
        });
        styleRow.addView(smaller);
        Button bigger = newButton(context, "A+");
        bigger.setOnClickListener(v -> {
            if (listener != null) {
                listener.onFontSizeIncreased();
            }
        });
        styleRow.addView(bigger);

        boldButton = newToggle(context, "B");
        boldButton.setTypeface(Typeface.DEFAULT_BOLD);
        boldButton.setOnCheckedChangeListener((button, checked) -> {
            if (!updating && listener != null) {
                listener.onBoldChanged(checked);
            }
        });
        styleRow.addView(boldButton);

        italicButton = newToggle(context, "I");
        italicButton.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        italicButton.setOnCheckedChangeListener((button, checked) -> {
            if (!updating && listener != null) {
                listener.onItalicChanged(checked);
            }
        });
        styleRow.addView(italicButton);

        fontButton = newButton(context, FONTS[0]);
        fontButton.setOnClickListener(v -> {
            fontIndex = (fontIndex + 1) % FONTS.length;
            fontButton.setText(FONTS[fontIndex]);
            fontButton.setTypeface(Typeface.create(FONTS[fontIndex], Typeface.NORMAL));
            if (listener != null) {
                listener.onFontNameChanged(FONTS[fontIndex]);
            }
        });
        styleRow.addView(fontButton);

        Button lockButton = newButton(context, "\uD83D\uDD12");
        lockButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onLockChanged();
            }
        });
        styleRow.addView(lockButton);
        addView(styleRow);

        // first row of colours: the text colour, second row: the outline colour
        addView(newColorRow(context, false));
        addView(newColorRow(context, true));
    }

    /** Shows the style of the text being edited. */
    public void setTextTagData(TextTagData data) {
        if (data == null || textInput == null) {
            return;
        }
        updating = true;
        textInput.setText(data.text);
        boldButton.setChecked(data.bold);
        italicButton.setChecked(data.italic);
        for (int i = 0; i < FONTS.length; i++) {
            if (FONTS[i].equals(data.fontFamily)) {
                fontIndex = i;
                fontButton.setText(FONTS[i]);
            }
        }
        updating = false;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private LinearLayout newRow(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    private Button newButton(Context context, String label) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        return button;
    }

    private ToggleButton newToggle(Context context, String label) {
        ToggleButton button = new ToggleButton(context);
        button.setText(label);
        button.setTextOn(label);
        button.setTextOff(label);
        return button;
    }

    private LinearLayout newColorRow(Context context, final boolean stroke) {
        LinearLayout row = newRow(context);
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        for (final int color : COLORS) {
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(size / 8, size / 8, size / 8, size / 8);
            swatch.setOnClickListener(v -> {
                if (listener == null) {
                    return;
                }
                if (stroke) {
                    listener.onStrokeColorChanged(color);
                } else {
                    listener.onFontColorChanged(color);
                }
            });
            row.addView(swatch, lp);
        }
        return row;
    }
}
