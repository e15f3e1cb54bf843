// Stand-in for the tooltips library (com.tomergoldst.tooltips), which no registry here serves:
// shows a tip as a text bubble added to the tip's root view beside its anchor, one per anchor,
// and tells the listener when it is removed. Written from RInfraManualNotice's calls.
package com.tomergoldst.tooltips;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ToolTipsManager {
    public interface TipListener {
        void onTipDismissed(View view, int anchorViewId, boolean byUser);
    }

    private final TipListener mListener;
    private final LinkedHashMap<View, View> mTips = new LinkedHashMap<View, View>();

    public ToolTipsManager(TipListener listener) {
        mListener = listener;
    }

    public View show(ToolTip tip) {
        findAndDismiss(tip.mAnchor);

        TextView bubble = new TextView(tip.mContext);
        int pad = (int) (8 * tip.mContext.getResources().getDisplayMetrics().density);
        bubble.setPadding(pad, pad, pad, pad);
        bubble.setText(tip.mMessage);
        bubble.setGravity(tip.mGravity == 0 ? Gravity.CENTER : Gravity.START);
        bubble.setBackgroundColor(tip.mBackgroundColor);
        // Dark text on a clear or see-through bubble, white text on a solid one.
        bubble.setTextColor(Color.alpha(tip.mBackgroundColor) < 0x80 ? Color.BLACK : Color.WHITE);

        ViewGroup root = tip.mRoot;
        int rootWidth = root.getWidth() - root.getPaddingLeft() - root.getPaddingRight();
        bubble.measure(rootWidth > 0 ? View.MeasureSpec.makeMeasureSpec(rootWidth, View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = bubble.getMeasuredWidth();
        int height = bubble.getMeasuredHeight();

        Rect anchor = new Rect(0, 0, tip.mAnchor.getWidth(), tip.mAnchor.getHeight());
        root.offsetDescendantRectToMyCoords(tip.mAnchor, anchor);
        int x = (tip.mAlign == 0) ? anchor.centerX() - width / 2 : anchor.left;
        x = Math.max(0, Math.min(x, root.getWidth() - width));
        int y = (tip.mPosition == 0 && anchor.top >= height) ? anchor.top - height : anchor.bottom;

        // The bubble is laid out at the root's top-left padding corner, then moved.
        root.addView(bubble, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bubble.setTranslationX(x - root.getPaddingLeft());
        bubble.setTranslationY(y - root.getPaddingTop());
        mTips.put(tip.mAnchor, bubble);
        return bubble;
    }

    public void dismissAll() {
        for (View anchor : new ArrayList<View>(mTips.keySet())) {
            findAndDismiss(anchor);
        }
    }

    /**
     * False when no tip is shown for this anchor.
     */
    public boolean findAndDismiss(View anchor) {
        View bubble = mTips.remove(anchor);
        if (bubble == null) {
            return false;
        }
        ((ViewGroup) bubble.getParent()).removeView(bubble);
        mListener.onTipDismissed(anchor, anchor.getId(), false);
        return true;
    }
}
