package nl.dionsegijn.steppertouch;

public final class R {

    public static final class color {
        public static final int stepper_actions = 0x7f060097;
        public static final int stepper_actions_blue = 0x7f060098;
        public static final int stepper_actions_disabled = 0x7f060099;
        public static final int stepper_background = 0x7f06009a;
        public static final int stepper_background_blue = 0x7f06009b;
        public static final int stepper_button = 0x7f06009c;
        public static final int stepper_text = 0x7f06009d;
        public static final int stepper_text_blue = 0x7f06009e;
    }

    public static final class drawable {
        public static final int ic_github = 0x7f080138;
    }

    public static final class string {
        public static final int app_name = 0x7f0f0036;
        public static final int github_repo = 0x7f0f0063;
    }

    public static final class dimen {
        public static final int st_textsize = 0x7f0700ab;
    }

    public static final class id {
        public static final int viewTextStepperCount = 0x7f0a022b;
    }

    public static final class layout {
        public static final int view_step_counter = 0x7f0c0080;
    }

    public static final class attr {
        public static final int stepperActionsColor = 0x7f04018b;
        public static final int stepperActionsDisabledColor = 0x7f04018c;
        public static final int stepperBackgroundColor = 0x7f04018d;
        public static final int stepperButtonColor = 0x7f04018e;
        public static final int stepperTextColor = 0x7f04018f;
        public static final int stepperTextSize = 0x7f040190;
    }

    public static final class styleable {
        public static final int[] StepperTouch = {
                R.attr.stepperActionsColor,
                R.attr.stepperActionsDisabledColor,
                R.attr.stepperBackgroundColor,
                R.attr.stepperButtonColor,
                R.attr.stepperTextColor,
                R.attr.stepperTextSize,
        };

        public static final int StepperTouch_stepperActionsColor = 0;
        public static final int StepperTouch_stepperActionsDisabledColor = 1;
        public static final int StepperTouch_stepperBackgroundColor = 2;
        public static final int StepperTouch_stepperButtonColor = 3;
        public static final int StepperTouch_stepperTextColor = 4;
        public static final int StepperTouch_stepperTextSize = 5;
    }
}
