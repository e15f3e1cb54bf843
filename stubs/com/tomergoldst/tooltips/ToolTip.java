// Stand-in for the tooltips library (com.tomergoldst.tooltips), which no registry here serves:
// what a tip says, where and how. Written from RInfraManualNotice's calls.
package com.tomergoldst.tooltips;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class ToolTip {
    final Context mContext;
    final View mAnchor;
    final ViewGroup mRoot;
    final CharSequence mMessage;
    final int mPosition;
    final int mAlign;
    final int mBackgroundColor;
    final int mGravity;

    ToolTip(Builder builder) {
        mContext = builder.mContext;
        mAnchor = builder.mAnchor;
        mRoot = builder.mRoot;
        mMessage = builder.mMessage;
        mPosition = builder.mPosition;
        mAlign = builder.mAlign;
        mBackgroundColor = builder.mBackgroundColor;
        mGravity = builder.mGravity;
    }

    /**
     * position 0 puts the tip above the anchor (below when there is no room above), any other
     * value below it. align 0 centres it on the anchor, any other value lines it up with the
     * anchor's left edge. gravity 0 centres the text.
     */
    public static class Builder {
        final Context mContext;
        final View mAnchor;
        final ViewGroup mRoot;
        final CharSequence mMessage;
        final int mPosition;
        int mAlign = 0;
        int mBackgroundColor = 0xFF303030;
        int mGravity = 0;

        public Builder(Context context, View anchorView, ViewGroup root, CharSequence message, int position) {
            mContext = context;
            mAnchor = anchorView;
            mRoot = root;
            mMessage = message;
            mPosition = position;
        }

        public Builder setAlign(int align) {
            mAlign = align;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            mBackgroundColor = color;
            return this;
        }

        public Builder setGravity(int gravity) {
            mGravity = gravity;
            return this;
        }

        public ToolTip build() {
            return new ToolTip(this);
        }
    }
}
