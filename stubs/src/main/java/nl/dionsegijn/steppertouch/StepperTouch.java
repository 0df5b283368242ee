// Stand-in for the StepperTouch view (the library is not served here): a minus, the count and a plus; side taps step by one within min..max.
package nl.dionsegijn.steppertouch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class StepperTouch extends LinearLayout {
    private final TextView count;
    private final Stepper stepper = new Stepper();
    private boolean sideTap;

    public StepperTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        TextView minus = new TextView(context);
        TextView plus = new TextView(context);
        count = new TextView(context);
        minus.setText("-");
        plus.setText("+");
        addView(minus);
        addView(count);
        addView(plus);
        minus.setOnClickListener(v -> step(-1));
        plus.setOnClickListener(v -> step(1));
        stepper.setValue(0);
    }

    public Stepper getStepper() {
        return stepper;
    }

    public void enableSideTap(boolean enabled) {
        sideTap = enabled;
    }

    private void step(int delta) {
        int value = stepper.value + delta;
        // Here a tap does nothing while side tap is off, and there is no drag gesture, unlike the
        // library view, which steps when its thumb is dragged sideways.
        if (!sideTap || value < stepper.min || value > stepper.max) return;
        stepper.setValue(value);
        for (OnStepCallback callback : stepper.callbacks) callback.onStep(value, delta > 0);
    }

    public class Stepper {
        private int min;
        private int max;
        private int value;
        private final List<OnStepCallback> callbacks = new ArrayList<>();

        public int getMin() {
            return min;
        }

        public void setMin(int min) {
            this.min = min;
        }

        public int getMax() {
            return max;
        }

        public void setMax(int max) {
            this.max = max;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
            count.setText(String.valueOf(value));
        }

        public void addStepCallback(OnStepCallback callback) {
            callbacks.add(callback);
        }
    }
}
