// Stand-in for CheckableItemGroup: a LinearLayout of CheckableViews where at most one is checked and the checked one can be unchecked again.
package pro.appus.checkableitemviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class CheckableItemGroup extends LinearLayout {

    public interface OnCheckedChangeListener {
        /** checkedId is the id now checked (View.NO_ID if none), prev the id checked before. */
        void onCheckedChanged(CheckableView view, int checkedId, int prev);
    }

    private OnCheckedChangeListener mListener;
    private int mCheckedId = View.NO_ID;

    public CheckableItemGroup(Context context) {
        super(context);
    }

    public CheckableItemGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    /** Called by a child after a tap toggled it; the child checked before is unchecked quietly. */
    void onChildToggled(CheckableView child) {
        int prev = mCheckedId;
        if (child.isChecked()) {
            for (int i = 0; i < getChildCount(); i++) {
                View other = getChildAt(i);
                if (other != child && other instanceof CheckableView)
                    ((CheckableView) other).setChecked(false);
            }
            mCheckedId = child.getId();
        } else {
            mCheckedId = View.NO_ID;
        }
        if (mListener != null)
            mListener.onCheckedChanged(child, mCheckedId, prev);
    }
}
