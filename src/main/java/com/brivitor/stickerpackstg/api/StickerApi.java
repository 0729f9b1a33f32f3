/*
 * Base for sticker sources, holding paging state (offset, end-of-list flag, total) and a disable
 * flag that is also persisted in Sets under a key built from server_tag.
 */
package com.brivitor.stickerpackstg.api;

import com.brivitor.stickerpackstg.utils.Sets;

public abstract class StickerApi implements IApi {

    String server_tag;
    /**
     * Hides the constant of the same name in IApi; getTotal returns this field.
     */
    public int mTotalCount = 0;
    public boolean mListIsEnd = false;
    public int mOffset = 0;
    public boolean isOK = false;
    int mRequestCount = 50;
    private boolean isDisabled = false;

    public void reset() {
        mOffset = 0;
        mListIsEnd = false;
        mTotalCount = -1;
    }

    @Override
    public int getTotal() {
        return mTotalCount;
    }

    public void setRequestCount(int requestCount) {
        this.mRequestCount = requestCount;
    }

    public boolean searchHasNext() {
        return (mOffset > 0 && !mListIsEnd);
    }

    /**
     * For a server_tag of r the key is serv.r.host.disabled, so the flag also holds for a new
     * instance.
     */
    @Override
    public void setDisabled() {
        isDisabled = true;
        Sets.set("serv." + server_tag + ".host.disabled", true);
    }

    @Override
    public boolean isDisabled() {
        return isDisabled || Sets.getBoolean("serv." + server_tag + ".host.disabled", false);
    }

}
