// Stand-in for CheckableView: a FrameLayout that a tap checks or unchecks, shown by a tint over it and the checked drawable state.
package pro.appus.checkableitemviews;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableView extends FrameLayout implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean mChecked;

    public CheckableView(Context context) {
        this(context, null);
    }

    public CheckableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        if (checked == mChecked)
            return;
        mChecked = checked;
        setForeground(checked ? new ColorDrawable(0x40000000) : null);
        refreshDrawableState();
    }

    /** A tap toggles; a CheckableItemGroup parent is told so it can uncheck the others. */
    @Override
    public void toggle() {
        setChecked(!mChecked);
        if (getParent() instanceof CheckableItemGroup)
            ((CheckableItemGroup) getParent()).onChildToggled(this);
    }

    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked)
            mergeDrawableStates(state, CHECKED_STATE_SET);
        return state;
    }
}
