package app.keypad;

/**
 * The outer instance the dialog listeners are built with; they use none of it.
 */
public class StringKeys {
}
