/*
 * Declares background(), the work DataLoader runs on its worker thread.
 */
package com.brivitor.stickerpackstg.custom.loader;

public interface LoaderInterface {

    public void background();

}
