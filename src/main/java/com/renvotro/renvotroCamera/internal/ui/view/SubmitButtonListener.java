package com.renvotro.renvotroCamera.internal.ui.view;

/**
 * Listener for submit presses; the callback passes no data.
 */
public interface SubmitButtonListener {
  void onSubmitButtonPressed();
}
