/*
 * Builds the keypad's rows of buttons from key codes, each of which picks an entry of the shared
 * key tables. Every press except Shift is handed to the hosting TransKeyActivity. The layout
 * depends on keypadType and shifted: showKeypad sets both and lays the keys out, and Shift flips
 * shifted and lays them out again itself. Each character key records its table row and column,
 * which the activity encrypts, while function keys carry a negative button type.
 */
package app.keypad;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quarira.transkey.TransKeyActivity;

/**
 * Keypad of RepeatButtons laid out row by row from the key tables of TransKeyActivity:
 * digits for type 4; digits, letters, symbols and space for type 5, with a key to switch case.
 * Each press goes to the activity, which encrypts it at once.
 */
public class KeypadBase extends RelativeLayout implements View.OnClickListener {

    /**
     * Row r of a key code indexes tables[r - 4]: 4 is digits, 5 lower case, 6 upper case, 7
     * symbols, 8 punctuation and 9 space.
     */
    public static final int[][] tables = { TransKeyActivity.digits, TransKeyActivity.lowerCase, TransKeyActivity.upperCase,
            TransKeyActivity.symbols, TransKeyActivity.punctuation, TransKeyActivity.space };

    public Context context;
    public KeypadOptions options;
    public Resources res;
    public String packageName;
    public String currentInput = "";
    /**
     * 64 slots fit every layout: the qwerty layout uses at most 10+10+9+10+10+3 = 52 keys and the
     * numpad 13.
     */
    public RepeatButton[] keys = new RepeatButton[64];
    public int keyIndex = 0, labelIndex = 0;
    public char[] keyCharacters = new char[64];
    public String[] keyIconNames = new String[64];
    public String keyChars = "";
    public LinearLayout[] rowLayouts = new LinearLayout[5];
    public String[] rowLayoutNames = new String[5];
    public LinearLayout keypadContainer;
    public BlinkImageView cursorView;
    public int rowMargin = 1, columnMargin = 1;
    public boolean fullscreen, soundsDisabled, accessibilityEnabled, repeatBackspaceEnabled, simpleBackspace;
    public int cancelButtonSize;
    public int digitIconIndex = 0, specialIconIndex = 1;
    // placeholder art: one image for character keys, key_fn<n> for the function key of type -n
    public String[] defaultIcons = { "key_char", "key_fn" }, randomNumpadIcons = defaultIcons, altNumpadIcons = defaultIcons;
    public int[][] defaultSpecialKeys = { { 8, -8 }, { 10, -10 }, { 5, -5 } };// icon and type: backspace, cancel, complete
    public int layoutId, keyStyleId, extraLayoutId;
    public int keypadType;
    public boolean shifted;

    /**
     * Only the empty container is set up here; no keys exist until showKeypad lays them out.
     */
    public KeypadBase(Context context, KeypadOptions options, boolean shifted, StringBuffer input) {
        super(context);
        this.context = context;
        this.options = options;
        this.shifted = shifted;
        res = context.getResources();
        packageName = context.getPackageName();
        fullscreen = options.useFullscreenTheme;
        accessibilityEnabled = options.useTalkBack;
        cursorView = new BlinkImageView(context);
        keypadContainer = new LinearLayout(context);
        keypadContainer.setOrientation(LinearLayout.VERTICAL);
        addView(keypadContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    // opens the keypad of the given type; the input itself stays with the activity
    public void showKeypad(int type, StringBuffer input, int position, boolean shifted, boolean visible, int state) {
        keypadType = type;
        this.shifted = shifted;
        // GONE is used rather than INVISIBLE, so a hidden keypad takes no space.
        setVisibility(visible ? VISIBLE : GONE);
        refreshLabels();
    }

    public void refreshLabels() {
        layoutKeys(defaultIcons);
    }

    // key codes: r * 100 + c is column c of table row r (4..9), a negative code a function key, 0 no key
    public void layoutKeys(String[] iconNames) {
        // The layout is rebuilt from scratch: old rows are removed and keyIndex restarts at 0, so
        // keys[] holds only the current layout's buttons.
        keypadContainer.removeAllViews();
        keyIndex = 0;
        loadResourceIds();
        // Shift swaps the letter rows between tables 5 and 6 and the symbol row between 7 and 8.
        // For example, with shifted set, code 612 is column 12 of upperCase.
        int l = shifted ? 600 : 500, s = shifted ? 800 : 700;
        if (keypadType == 4) {
            // A zero code leaves the cell out, so without the cancel option this row is empty.
            addRow(iconNames, options.numpadUseCancelBtn ? -10 : 0);
            addRow(iconNames, 400, 401, 402);
            addRow(iconNames, 403, 404, 405);
            addRow(iconNames, 406, 407, 408);
            addRow(iconNames, -8, 409, -5);
            return;
        }
        addRow(iconNames, 400, 401, 402, 403, 404, 405, 406, 407, 408, 409);
        addRow(iconNames, l, l + 1, l + 2, l + 3, l + 4, l + 5, l + 6, l + 7, l + 8, l + 9);
        addRow(iconNames, l + 10, l + 11, l + 12, l + 13, l + 14, l + 15, l + 16, l + 17, l + 18);
        // -1 is the Shift key, which onClick handles without involving the activity.
        addRow(iconNames, -1, l + 19, l + 20, l + 21, l + 22, l + 23, l + 24, l + 25, -8);
        addRow(iconNames, s, s + 1, s + 2, s + 3, s + 4, s + 5, s + 6, s + 7, s + 8, s + 9);
        // 900 is the single space key.
        addRow(iconNames, options.qwertyUseCancelBtn ? -10 : 0, options.disableSpace ? 0 : 900, -5);
    }

    private void addRow(String[] iconNames, int... codes) {
        LinearLayout row = new LinearLayout(context);
        // The row height is 48 dp in pixels; at density 2.0 each row is 96 px tall.
        int height = (int) (48 * res.getDisplayMetrics().density);
        for (int code : codes) {
            if (code == 0) continue;
            // The button type is 0 for every character key and the code itself for function keys.
            RepeatButton key = new RepeatButton(context, Math.min(code, 0));
            // Zero width with weight 1 shares the row width equally among its keys.
            key.setLayoutParams(new LinearLayout.LayoutParams(0, height, 1));
            // This must follow setLayoutParams, because styleKey casts those params to
            // MarginLayoutParams.
            styleKey(key);
            if (code < 0) {
                key.label = code == -8 ? "삭제" : code == -10 ? "취소" : code == -5 ? "완료" : "Shift";
                // For example, backspace (-8) asks for "key_fn8" and falls back to the
                // character-key art when no such drawable exists.
                setKeyIcons(key, resolveIconName(iconNames[specialIconIndex] + -code), "key_pressed");
            } else {
                setKeyIcons(key, iconNames[digitIconIndex], "key_pressed");
                // code / 100 gives the table row and code % 100 the column, so 405 is digits[5].
                registerKey(key, (char) ParseResult.scrambleKey(tables[code / 100 - 4][code % 100]), iconNames[digitIconIndex], code / 100, code % 100, 0, height);
            }
            if (accessibilityEnabled) key.setContentDescription(spokenLabel(key.label));
            if (soundsDisabled) key.setSoundEffectsEnabled(false);
            key.setOnClickListener(this);
            keys[keyIndex++] = key;
            row.addView(key);
        }
        keypadContainer.addView(row);
    }

    // resources are looked up by name as each key is laid out
    public void loadResourceIds() {
    }

    public Rect setKeyIcons(RepeatButton key, String normalName, String pressedName) {
        Drawable normal = res.getDrawable(res.getIdentifier(normalName, "drawable", packageName));
        StateListDrawable icons = new StateListDrawable();
        // The pressed state must come before the empty state set, because a StateListDrawable uses
        // the first matching entry and the empty set matches every state.
        icons.addState(new int[]{ android.R.attr.state_pressed }, res.getDrawable(res.getIdentifier(pressedName, "drawable", packageName)));
        icons.addState(new int[]{}, normal);
        key.setBackground(icons);
        // The returned bounds come from the normal drawable's intrinsic size.
        return new Rect(0, 0, normal.getIntrinsicWidth(), normal.getIntrinsicHeight());
    }

    // a key's table row and column are what its encrypted block carries
    public void registerKey(RepeatButton key, char c, String iconName, int row, int col, int width, int height) {
        key.label = String.valueOf(c);
        key.rowIndex = row;
        key.colIndex = col;
    }

    public String resolveIconName(String name) {
        // getIdentifier gives 0 when no drawable has that name, and that selects the default
        // character art.
        return res.getIdentifier(name, "drawable", packageName) != 0 ? name : defaultIcons[digitIconIndex];
    }

    public void styleKey(RepeatButton key) {
        ((MarginLayoutParams) key.getLayoutParams()).setMargins(columnMargin, rowMargin, columnMargin, rowMargin);
    }

    public String spokenLabel(String label) {
        // Any label that starts with an upper-case letter gets the prefix, "Shift" included, and
        // labels must not be empty.
        return Character.isUpperCase(label.charAt(0)) ? "대문자 " + label : label;
    }

    @Override
    public void onClick(View view) {
        // All non-Shift presses are passed to the activity, so the view's context must be a
        // TransKeyActivity or the cast fails.
        RepeatButton key = (RepeatButton) view;
        if (key.buttonType == -1) {// switch case and lay the keys out again
            shifted = !shifted;
            refreshLabels();
            return;
        }
        ((TransKeyActivity) context).onKey(key);
    }
}
