/*
 * Holds the settings for a secure keypad. The no-argument constructor keeps the field defaults.
 * The Bundle constructor overwrites most fields from keys prefixed mTK_, then forces several
 * values into allowed ranges and replaces missing label and hint. The class is both Serializable
 * and Parcelable, and the source Bundle is kept in a transient field.
 */
package app.keypad;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class KeypadOptions implements Serializable, Parcelable {

    /**
     * These defaults hold as written only through the no-argument constructor. The Bundle
     * constructor replaces many of them, sometimes with a different fallback.
     */
    public String customNaviImagePrefix = "";
    public float qwertyButtonMargin = 1.0f;
    public int extraInt;
    public String alertTitle = "";
    public String hint;
    public boolean randomNumpad = false;
    public String infoMessage = "";
    public boolean numpadUseCancelBtn = false;
    public boolean toastMaxAlert = true;
    public int maxLength;
    public boolean toastMinAlert = false;
    public boolean useRandomNumpadCompleteButton = false;
    public boolean sequentialKey;
    public String disableSymbolMessage = "";
    public int newTypeKeyboard = 0;
    public boolean pendingFlag = false;
    /**
     * transient keeps the Android Bundle out of Java serialization, so a deserialized copy has
     * this field null.
     */
    public transient Bundle bundle;
    public int inputType;
    public int minLength;
    public boolean useShiftOption = false;
    public int keypadType;
    public int keypadMargin = 0;
    public byte[] encryptedBlocks;
    public boolean disableSpace;
    public boolean emptyKeyFlag = false;
    public String licenseFileName;
    public boolean patternFlag = false;
    public boolean useLandscapeScale = false;
    public String minLengthMessage = "";
    public String maxLengthMessage = "";
    public boolean useCustomDummy = false;
    public int buttonEventListenerType = 0;
    public boolean disableDragEffect = false;
    public int keypadTopMargin = 0;
    public boolean useFullscreenTheme = false;
    public String titleLabel = "";
    public boolean useCustomCursor = false;
    public int patternMinLength = 4;
    public StringBuffer[] textBuffers = new StringBuffer[2];
    public float numberButtonMargin = 1.0f;
    public String useDummyString = "";
    public boolean supportSpeakPassword = false;
    public int flag;
    public boolean disableButtonEffect = false;
    public boolean useAutoFocusing = false;
    public int keypadBgColor = 0;
    public boolean useTalkBack = false;
    public String noticeMessage = "";
    public String label;
    public float patternDotSizeRatio = 1.0f;
    public int hideTimerDelay = 2;
    public boolean qwertySwapSymbolRearrange = false;
    public int hintTextSize = 0;
    public String placeholder = "";
    public int patternClearDelayMillis;
    public int editCharReduceRate = 40;
    public boolean useClearButton = false;
    public int language = 0;
    public boolean showCursor = false;
    public boolean disableSymbol;
    public boolean useNavibar = false;
    public int leftRightMargin = 0;
    public int viewHeight;
    public int keypadHighestTopMargin = 0;
    public float patternLineSizeRatio = 1.0f;
    public int inputLength;
    public boolean numberSwapBackspaceComplete = false;
    public float numberHeight = 1.0f;
    public boolean playResButtonSound = false;
    public String rsaPublicKey = "";
    public boolean setBusanBank = false;
    public boolean sameKeyEncrypt = false;
    public String eccPublicKey = "";
    public boolean qwertyUseCancelBtn = true;
    public float qwertyHeight = 1.0f;

    public KeypadOptions() {
    }

    /**
     * args must be non-null. Bundle.getString without a fallback gives null for a missing key. So
     * strings such as disableSymbolMessage, maxLengthMessage, rsaPublicKey or noticeMessage can
     * end up null despite their empty-string defaults. Only label and hint are replaced
     * afterwards.
     */
    public KeypadOptions(Bundle args) {
        bundle = args;
        // Falls back to 5, unless newTypeKeyboard turns out to be 2, in which case the re-read
        // below falls back to 4.
        keypadType = args.getInt("mTK_keypadType", 5);
        inputType = args.getInt("mTK_inputType", 0);
        maxLength = args.getInt("mTK_maxLength", 16);
        minLength = args.getInt("mTK_minLength", 0);
        label = args.getString("mTK_label");
        disableSymbol = args.getBoolean("mTK_disableSymbol", false);
        disableSymbolMessage = args.getString("mTK_disableSymbolMessage");
        disableSpace = args.getBoolean("mTK_disableSpace", false);
        sequentialKey = args.getBoolean("mTK_sequencialkey", false);
        showCursor = args.getBoolean("mTK_showCursor", false);
        flag = args.getInt("", 0);
        hint = args.getString("mTK_setHint");
        hintTextSize = args.getInt("mTK_setHintTextSize", 0);
        maxLengthMessage = args.getString("mTK_maxLengthMessage");
        minLengthMessage = args.getString("mTK_minLengthMessage");
        // getInt without a fallback gives 0 for a missing key, which matches these fields'
        // defaults.
        keypadMargin = args.getInt("mTK_SetKeypadMargin");
        keypadTopMargin = args.getInt("mTK_SetKeypadTopMargin");
        keypadHighestTopMargin = args.getInt("mTK_SetKeypadHighestTopMargin");
        editCharReduceRate = args.getInt("mTK_SetEditCharReduceRate", 40);
        playResButtonSound = args.getBoolean("mTK_PlayResButtonSound", false);
        buttonEventListenerType = args.getInt("mTK_ButtonEventListenerType", 0);
        // A missing key gives -1 here, not the field default of 0.
        leftRightMargin = args.getInt("mTK_LeftRightMargin", -1);
        useTalkBack = args.getBoolean("mTK_UseTalkBack", false);
        supportSpeakPassword = args.getBoolean("mTK_SupportSpeakPassword", false);
        useShiftOption = args.getBoolean("mTK_UseShiftOption", false);
        disableButtonEffect = args.getBoolean("mTK_DisableButtonEffect", false);
        language = args.getInt("mTK_Language");
        // A missing key gives true although the field default is false; sameKeyEncrypt two lines
        // below behaves the same way.
        useClearButton = args.getBoolean("mTK_Use_ClearButton", true);
        useNavibar = args.getBoolean("mTK_Use_Navibar", false);
        sameKeyEncrypt = args.getBoolean("mTK_SameKeyEncrypt", true);
        customNaviImagePrefix = args.getString("mTK_Custom_NaviImage_Prefix");
        hideTimerDelay = args.getInt("mTK_Hide_Timer_Delay", 2);
        // Missing heights become 0.0f, not the 1.0f field defaults.
        qwertyHeight = args.getFloat("mTK_qwerty_height", 0.0f);
        numberHeight = args.getFloat("mTK_number_height", 0.0f);
        useCustomDummy = args.getBoolean("mTK_use_custom_dummy", false);
        disableDragEffect = args.getBoolean("mTK_disable_drag_effect", false);
        useDummyString = args.getString("mTK_use_dummy_string", "");

        rsaPublicKey = args.getString("mTK_rsa_public_key");
        eccPublicKey = args.getString("mTK_ecc_public_key");
        useAutoFocusing = args.getBoolean("mTK_use_auto_focusing", false);
        numpadUseCancelBtn = args.getBoolean("mTK_NumpadUseCancelBtn", false);
        qwertyUseCancelBtn = args.getBoolean("mTK_QwertyUseCancelBtn", true);
        alertTitle = args.getString("mTK_alertdialog_title", StringCipher.decode(""));
        useAutoFocusing = args.getBoolean("mTK_use_auto_focusing", false);
        qwertyButtonMargin = args.getFloat("mTK_qwerty_button_margin", 1.0f);
        numberButtonMargin = args.getFloat("mTK_number_button_margin", 1.0f);

        titleLabel = args.getString("mTK_title_label");
        useCustomCursor = args.getBoolean("mTK_use_custom_cursor");

        infoMessage = args.getString("mTK_InfoMessage");
        noticeMessage = args.getString("mTK_Notice_Message");
        // A missing key leaves max-length toasts on and min-length toasts off.
        toastMaxAlert = args.getBoolean("mTK_toastMaxAlert", true);
        toastMinAlert = args.getBoolean("mTK_toastMinAlert", false);
        args.getBoolean("mTK_use_custom_max_alert");
        args.getBoolean("mTK_use_custom_min_alert");
        randomNumpad = args.getBoolean("mTK_random_numpad");
        licenseFileName = args.getString("mTK_license_file_name", StringCipher.decode(""));
        setBusanBank = args.getBoolean("mTK_set_busan_bank", false);
        newTypeKeyboard = args.getInt("mTK_new_type_keyboard", 0);
        args.getBoolean("mTK_disable_complete_close", false);
        args.getBoolean("mTK_Prevent_Capture", false);
        emptyKeyFlag = args.getBoolean("", false);
        args.getBoolean("mTK_Use_Keypad_Animation", false);
        useLandscapeScale = args.getBoolean("mTK_use_landscape_scale", false);
        useFullscreenTheme = args.getBoolean("mTK_use_fullscreen_theme", false);
        keypadBgColor = args.getInt("mTK_keypad_bg_color", 0);
        qwertySwapSymbolRearrange = args.getBoolean("mTK_querty_swap_symbol_rearrage", false);
        numberSwapBackspaceComplete = args.getBoolean("mTK_number_swap_backspace_complete", false);
        // A missing key gives true, while the field default is false.
        useRandomNumpadCompleteButton = args.getBoolean("mTK_use_random_numpad_complete_button", true);
        // For type 2, an explicit mTK_keypadType still wins and only the fallback changes to 4.
        // randomNumpad is forced on whatever the bundle held.
        if (newTypeKeyboard == 2) {
            keypadType = args.getInt("mTK_keypadType", 4);
            randomNumpad = true;
        }
        patternMinLength = args.getInt("mTK_pattern_min_length", 4);
        args.getString("mTK_pattern_default_label", StringCipher.decode(""));
        args.getString("mTK_pattern_wrong_label", StringCipher.decode(""));
        patternClearDelayMillis = args.getInt("mTK_pattern_clear_delay_millis", 700);
        args.getBoolean("mTK_pattern_use_logo_animation", true);
        args.getBoolean("mTK_pattern_use_stealth_mode", false);
        patternDotSizeRatio = args.getFloat("mTK_pattern_dot_size_ratio", 1.0f);
        patternLineSizeRatio = args.getFloat("mTK_pattern_line_size_ratio", 1.0f);
        IntentHandler callbackListener = (IntentHandler) args.getSerializable("mTK_pattern_callback_listener");
        // Values below 1 become 1, values up to 8 are kept, and values above 8 become 9. So 0
        // gives 1 and 12 gives 9.
        if (patternMinLength < 1) {
            patternMinLength = 1;
        } else if (patternMinLength > 8) {
            patternMinLength = 9;
        }

        // Out-of-range rates are reset to 30 rather than moved to the nearest bound: 25 and 120
        // both give 30, while 30 and 100 are kept.
        if (editCharReduceRate < 30 || editCharReduceRate > 100) {
            editCharReduceRate = 30;
        }

        // Keeps the delay within 0 to 2000 ms: 3000 becomes 2000, -5 becomes 0, and a missing key
        // gives 700.
        if (patternClearDelayMillis > 2000) {
            patternClearDelayMillis = 2000;
        } else if (patternClearDelayMillis < 0) {
            patternClearDelayMillis = 0;
        }

        // A zero or negative maxLength falls back to 16, the same value used when the key is
        // missing.
        if (maxLength <= 0) {
            maxLength = 16;
        }

        // Negative minimums become 0; there is no check against maxLength.
        if (minLength < 0) {
            minLength = 0;
        }

        // Only input types 0 through 4 are kept; any other value becomes 0.
        if (inputType != 0 && inputType != 1 && inputType != 2 && inputType != 3 && inputType != 4) {
            inputType = 0;
        }

        if (label == null) {
            label = "";
        }

        // flag ends up as either 1 or 0; every value other than 1 becomes 0.
        if (flag != 1) {
            flag = 0;
        }

        // A missing hint gets a fixed Korean default text.
        if (hint == null) {
            hint = "보안입력필드입니다.";
        }

        if (editCharReduceRate < 30 || editCharReduceRate > 100) {
            editCharReduceRate = 30;
        }

        // Both pattern size ratios are bounded to 0.3 through 2.5, so 3.0 becomes 2.5 and 0.1
        // becomes 0.3.
        if (patternDotSizeRatio > 2.5f) {
            patternDotSizeRatio = 2.5f;
        }

        if (patternDotSizeRatio < 0.3f) {
            patternDotSizeRatio = 0.3f;
        }

        if (patternLineSizeRatio > 2.5f) {
            patternLineSizeRatio = 2.5f;
        }

        if (patternLineSizeRatio < 0.3f) {
            patternLineSizeRatio = 0.3f;
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
    }
}
