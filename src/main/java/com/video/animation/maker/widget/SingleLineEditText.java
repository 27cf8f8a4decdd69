package com.video.animation.maker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Alternative EditText which will only listen for a single line of input from the user. Will
 * intercept the enter and D-pad center keys.
 */
public class SingleLineEditText extends EditText {

  public SingleLineEditText(Context context) {
    super(context);
  }

  public SingleLineEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SingleLineEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result;

    // Both keys are swallowed, so a newline is never inserted and the key is never passed to the
    // base class.
    if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
      // stop listening for more input
      hideKeyboard();

      // we handled this event
      result = true;

    } else {
      result = super.onKeyDown(keyCode, event);
    }

    return result;
  }

  public void hideKeyboard() {
    final InputMethodManager imm = (InputMethodManager) getContext()
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    // Uses this view's window token; before the view is attached the token is null and nothing is
    // hidden.
    imm.hideSoftInputFromWindow(getWindowToken(), 0);
  }
}
