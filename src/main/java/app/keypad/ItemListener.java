package app.keypad;

/**
 * Callback listener for keypad
 */
public interface ItemListener {
    public void onOpen( RepeatButton button );
    public void onClose( RepeatButton button );
}
