/*
 * Declares one callback method for implementers to receive submit-button presses.
 */
package com.sandrios.sandriosCamera.internal.ui.view;

public interface SubmitButtonListener {
  void onSubmitButtonPressed();
}
