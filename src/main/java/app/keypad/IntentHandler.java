/*
 * Callbacks for Intents received and sent; implementations must be Serializable.
 */
package app.keypad;

import android.content.Intent;

import java.io.Serializable;

/**
* Handles intents.
*/
public interface IntentHandler extends Serializable {
    void onIntentReceived( Intent data );
    void onIntentSent( Intent data );
}
