/*
 * Image span tagged with a group id that reports where its loaded image was last placed.
 */
package com.quavivex.lereader.core.text.style;

import android.graphics.Rect;
import android.graphics.RectF;

import htmlstyle.StyleResourceProvider;

public class GroupsAsyncDrawableSpan extends AsyncDrawableSpan implements BoundsAware {

    private String groupId;

    public GroupsAsyncDrawableSpan(String source, String caption, String groupId,
                                   boolean block, float widthHint, float heightHint, StyleResourceProvider loader) {
        super(source, caption, block, widthHint, heightHint, loader);
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }

    @Override
    public void setBounds(RectF bounds) {
        if (getCurrentDrawable() != null) {
            Rect rect = getCurrentDrawable().getBounds();
            if (rect.width() > 0 && rect.height() > 0) {
                // Copies the drawable's bounds only when loaded and non-empty; otherwise the
                // caller's rect is left as it was.
                bounds.set(rect);
            }
        }
    }

    @Override
    public boolean hasVoice() {
        // Reports true even before the image has loaded.
        return true;
    }
}
