// Stand-in for the StepperTouch step listener (the library is not served here).
package nl.dionsegijn.steppertouch;

public interface OnStepCallback {
    void onStep(int value, boolean positive);
}
