/*
 * Builds a numeric keypad whose ten digit keys take a fresh random order on each layout.
 * showKeypad forces random mode and keypad type 4, and refreshLabels passes randomNumpadIcons to
 * layoutKeys. layoutKeys shuffles the digits, optionally fills a cancel-button row, and places
 * three rows of three digit keys plus a bottom row of special key, digit, special key. It then
 * sizes the container. addKey and addSpecialKey share the cursors keyIndex, labelIndex, charIndex
 * and slotIndex, which layoutKeys resets, so they must run in row order after that reset.
 */
package app.keypad;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.codec.ByteCodec;
import app.crypto2.Sha1Digest;
import app.security.SecureRandomSource;

import java.util.LinkedHashMap;

public class KeypadLayout extends KeypadBase {// random numpad
    public KeypadLayout(Context context, KeypadOptions keypadOptions, boolean z, StringBuffer stringBuffer) {
        super(context, keypadOptions, z, stringBuffer);
		Sha1Digest.decode("");
   }
	
	@Override
	public void showKeypad(int type, StringBuffer input, int position, boolean shifted, boolean visible, int state) {
        currentInput = "";
        // The type argument is ignored and options are overwritten, so this keypad opens in random
        // mode whatever the caller asked for.
        options.randomNumpad = true; options.keypadType = 4;// keypad type 4 = random numpad
		super.showKeypad(4, input, position, shifted, visible, state);// always opened as type 4
    }

	@Override
	public void refreshLabels() {
		Sha1Digest.decode("");
		layoutKeys(randomNumpadIcons);
	}
	
	@Override
	public void layoutKeys(String[] iconNames) {
        Sha1Digest.decode("");
        // Without this reset, a second layout would continue from the key, label, character and
        // digit positions where the previous layout stopped.
        keyIndex = 0; labelIndex = 0; charIndex = 0; slotIndex = 0;// each layout starts at the first key
		
		// digit order, shuffled below
		int[] numArray = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

		// configure special buttons
		int[][] specialButtons;
		// With repeating backspace, the special keys come from this map: key 5 gets code -5, key 9
		// gets -10 and key 0 gets -8. A LinkedHashMap iterates in insertion order.
		if (repeatBackspaceEnabled) {
			LinkedHashMap<Integer, Integer> map = new LinkedHashMap<>();
			map.put(5, -5);
			map.put(9, -10);
			map.put(0, -8);
			specialButtons = ByteCodec.toPairs(map);// list of key-val int arrays
		}
		else {
			specialButtons = defaultSpecialKeys;
		}
		
		// shuffle the digits 0-9 without repeats
		SecureRandomSource secureRandomSource = SecureRandomSource.generator;
		// Each draw from nextIndex(10) is compared against all ten slots. A match decrements i so
		// the same slot is drawn again, and a value is stored only when the scan reaches slot 9
		// without a match. Unfilled slots hold -1, so they never match a draw from 0 to 9.
		// Example: with slots 0 and 1 holding 7 and 2, a draw of 2 makes slot 2 draw again.
		for (int i=0; i < 10; i++) {
			int nextInt = secureRandomSource.nextIndex(10);
			for (int i3 = 0; i3 < 10; i3++) {
				if (numArray[i3] == nextInt) {i--; break;}
				if (i3 == 9) numArray[i] = nextInt;
			}
		}
        if (!cursorView.opaque) {rowMargin=0; columnMargin=0;}// no margins between rows and columns
		loadResourceIds();
		
		int numpadRowHeight = 0;
		for (int i = 0; i < 5; i++) {
			// Row 0 holds the cancel button, rows 1 to 3 the digit grid, and row 4 the bottom row.
			rowLayouts[i] = findViewById(res.getIdentifier(rowLayoutNames[i], Sha1Digest.decode(""), packageName));
		}
        // Row 0 is measured and counted whenever the cancel option is on, but the button itself is
        // added to it only in fullscreen.
        if (options.numpadUseCancelBtn) {
			ImageView cancelButton = new RepeatButton(context, -10);
			if (fullscreen) {
                int ids2 = res.getIdentifier(Sha1Digest.decode(""), Sha1Digest.decode(""), packageName);
                rowLayouts[0].setBackgroundResource(ids2);
                rowLayouts[0].setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                rowLayouts[0].setOnClickListener(this);

                int ids3 = res.getIdentifier(Sha1Digest.decode(""), Sha1Digest.decode(""), packageName);
                Drawable drawable = res.getDrawable(ids3);
                int ids4 = res.getIdentifier(Sha1Digest.decode(""), Sha1Digest.decode(""), packageName);
                Drawable drawable2 = res.getDrawable(ids4);

                StateListDrawable stateListDrawable = new StateListDrawable();
                // The negated state_pressed entry matches a key that is not pressed, so drawable
                // is the resting look and drawable2 the pressed look.
                stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, drawable);
                stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, drawable2);

                float scale = getContext().getResources().getDisplayMetrics().density;
                // Converts dp to px with rounding. At density 2.0, 26 dp gives (int) 52.5 = 52 px,
                // and the 14 dp right margin gives 28 px.
                int scaleSizePx = (int) ((26.0f * scale + 0.5f));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.width = scaleSizePx;
                layoutParams.height = scaleSizePx;

                layoutParams.setMargins(0, 0, (int) ((scale * 14.0f + 0.5f)), 0);
				cancelButton.setLayoutParams(layoutParams);

                cancelButton.setBackground(stateListDrawable);

                cancelButton.setOnClickListener(this);
                cancelButton.setContentDescription(Sha1Digest.decode(""));
                if (soundsDisabled) {// key click sounds disabled
                    cancelButton.setSoundEffectsEnabled(false);
                }
                cancelButtonSize = scaleSizePx;
                rowLayouts[0].addView(cancelButton);
            }
            View cancBtnLayout = rowLayouts[0];
            
			// A spec of 0 is MeasureSpec.UNSPECIFIED, so the row reports its natural height before
			// any layout pass.
			cancBtnLayout.measure(0, 0);
            numpadRowHeight += cancBtnLayout.getMeasuredHeight();
		}
		
		rowLayouts[1].setPadding(0, 1, 0, 0);
		// The nine keys of rows 1 to 3 take shuffled slots 0 to 8 in reading order; slot 9 goes to
		// the middle of row 4.
		for (int k=1; k < 4/*rows*/; k++) {
            for (int i2=0; i2 < 3/*columns*/; i2++) {
				addKey(k, i2, iconNames, numArray);
			}
        }
        addSpecialKey(iconNames, specialButtons, 0);// left key of the bottom row
        addKey(4, 1, iconNames, numArray);// middle key of the bottom row
        addSpecialKey(iconNames, specialButtons, 2);// right key of the bottom row
		
		// numpad overall height reflects cancel button row height + 4 key rows height
        numpadRowHeight = (int) (cellHeight * 4 + numpadRowHeight);
		ViewGroup.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams3.height = numpadRowHeight;
        keypadContainer.setLayoutParams(layoutParams3);
	}
	
	/**
	 * Each call consumes one position from every cursor, so calls must follow the order in which
	 * keys should be numbered.
	 */
	private void addKey(int row, int col, String[] names, int[] digitOrder) {// adds a digit key in the given row and column
		// The key's character is the keyChars entry at charIndex passed through
		// ParseResult.scrambleKey.
		char k = (char) ParseResult.scrambleKey(keyChars.charAt(charIndex++));
        
		StringBuilder sb = new StringBuilder();
		sb.insert(0, names[digitIconIndex]);
        // The icon name is the digit icon base name followed by the shuffled value; for example,
        // value 3 appends "3".
        sb.append(digitOrder[slotIndex]);
        String name2 = sb.toString();// icon name

        // A button is created once per key position and reused on later layouts.
        if (keys[keyIndex] == null) {
            keys[keyIndex] = new RepeatButton(context, digitOrder[slotIndex]);
        }
		keys[keyIndex].setClickable(true);
		keys[keyIndex].setOnClickListener(this);
		if (soundsDisabled) keys[keyIndex].setSoundEffectsEnabled(false);
        if (accessibilityEnabled) {
            // The spoken digit is the value plus one, with 10 wrapping to 0, so value 0 reads as
            // "1" and value 9 reads as "0".
            int keyDigit = digitOrder[slotIndex]+1; if (keyDigit==10) keyDigit=0;
			keys[keyIndex].setContentDescription(spokenLabel(String.valueOf(keyDigit)));
		}
		else {
			keys[keyIndex].setContentDescription(Sha1Digest.decode(""));
		}
		
		Rect bounds = setKeyIcons(keys[keyIndex], name2, new StringBuilder().insert(0, name2).append(Sha1Digest.decode("")).toString());

		Display display = ((WindowManager) context.getSystemService(Sha1Digest.decode(""))).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        // Cell size is computed once. Width is a third of the display width, and height keeps the
        // first icon's aspect ratio. Example: a 1080 px wide display gives 360 px cells, and a 120
        // by 80 icon gives 360 / 120 * 80 = 240 px height.
        if (cellWidth == 0) {
            cellWidth = point.x / 3;
            cellHeight = 0;
            float refWidth = bounds.width();
            float refHeight = bounds.height();
            cellHeight =  (int) (((cellWidth / refWidth) * refHeight));
        }

		ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.width = (int) cellWidth;
        layoutParams.height = (int) cellHeight;
        keys[keyIndex].setLayoutParams(layoutParams);
        rowLayouts[row].addView(keys[keyIndex]);
        keyCharacters[labelIndex] = k;
        keyIconNames[labelIndex] = name2;
        // row-1 makes the grid row zero-based for registerKey, so the first digit row registers as
        // row 0.
        registerKey(keys[keyIndex], k, name2, row-1, col, (int) cellWidth, (int) cellHeight);
		keyIndex++;// next key position
		labelIndex++;// next key label in arrays
		slotIndex++;
    }
	
    /**
     * Adds one bottom-row key from the pair arr[i]. Entry [0] picks the icon and the branch, and
     * entry [1] is the button code given to a newly created RepeatButton.
     */
    private void addSpecialKey(String[] names, int[][] arr, int i) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.width = (int) cellWidth;
        layoutParams.height = (int) cellHeight;
        
        new StringBuilder().insert(0, Sha1Digest.decode("")).append(arr[i][0]).toString();
		
		// Key id 5 gets the backspace-style icon unless simpleBackspace is set.
		if (arr[i][0] == 5 && !simpleBackspace) {
			StringBuilder sb3 = new StringBuilder();
			sb3.insert(0, names[specialIconIndex]);// base icon name
			sb3.append(Sha1Digest.decode(""));
			String strNormIcon2 = sb3.toString();

            if (keys[keyIndex] == null) {
                keys[keyIndex] = new RepeatButton(context, arr[i][1]);
            }

            new StringBuilder().insert(0, Sha1Digest.decode("")).append(keys[keyIndex]).append(Sha1Digest.decode("")).append(strNormIcon2).append(Sha1Digest.decode("")).append(strNormIcon2).append(Sha1Digest.decode("")).toString();
			
			setKeyIcons(keys[keyIndex], strNormIcon2, new StringBuilder().insert(0, strNormIcon2).append(Sha1Digest.decode("")).toString());
			
			keys[keyIndex].setLayoutParams(layoutParams);
            keys[keyIndex].setFocusable(false);
            // The post-increment advances keyIndex after this key is added to row 4.
            rowLayouts[4].addView(keys[keyIndex++]);
		}
		else {// other special keys
			StringBuilder sb2 = new StringBuilder();
			sb2.insert(0, names[specialIconIndex]);// base icon name
			sb2.append(arr[i][0]);
			String strNormIcon = sb2.toString();

            if (keys[keyIndex] == null) {
                keys[keyIndex] = new RepeatButton(context, arr[i][1]);
            }
			// The constructed name is passed through resolveIconName before the icons are set.
			String iconName = resolveIconName(strNormIcon);
			
			setKeyIcons(keys[keyIndex], iconName, new StringBuilder().insert(0, iconName).append(Sha1Digest.decode("")).toString());

            keys[keyIndex].setOnClickListener(this);
            keys[keyIndex].setLayoutParams(layoutParams);
            keys[keyIndex].setFocusable(false);
            styleKey(keys[keyIndex]);
            // Only the key whose code is -8 accepts long clicks.
            if(arr[i][1] == -8) keys[keyIndex].setLongClickable(true);
            keys[keyIndex].setSoundEffectsEnabled(false);
            if (i == 2) {
                RepeatButton lastKey = keys[keyIndex];
            }
            rowLayouts[4].addView(keys[keyIndex++]);

            new StringBuilder().insert(0, Sha1Digest.decode("")).append(keyIndex).toString();
		}
    }

    @Override
    public void loadResourceIds() {
        layoutId = res.getIdentifier(Sha1Digest.decode(""), Sha1Digest.decode(""), packageName);// random numpad
        keyStyleId = res.getIdentifier(Sha1Digest.decode(""), Sha1Digest.decode(""), packageName);
        res.getIdentifier(Sha1Digest.decode(""), Sha1Digest.decode(""), packageName);
        extraLayoutId = res.getIdentifier(Sha1Digest.decode(""), Sha1Digest.decode(""), packageName);
        res.getIdentifier(Sha1Digest.decode(""), Sha1Digest.decode(""), packageName);
    }
	
	/**
	 * These are cursors into keyChars and the shuffled digit order, and layoutKeys resets them.
	 */
	public int charIndex = 0, slotIndex = 0;
    /**
     * These are pixel sizes. A cellWidth of 0 means not yet computed; once set, both values
     * persist across layouts.
     */
    public float cellWidth = 0, cellHeight = 0;
}
