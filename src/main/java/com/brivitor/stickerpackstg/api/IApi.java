/*
 * Contract for a sticker pack source: listing, search, total count and a disable switch.
 */
package com.brivitor.stickerpackstg.api;

import com.brivitor.stickerpackstg.entity.StickerPack;

import java.util.ArrayList;

public interface IApi {

    int mTotalCount = -1;

    ArrayList<StickerPack> getStickers();

    ArrayList<StickerPack> search(String q);

    int getTotal();

    boolean isDisabled();

    void setDisabled();
}
