/*
 * Re-enables the periodic checker on a broadcast when notifications are on, initializing Sets
 * first since no activity may have run yet.
 */
package com.brivitor.stickerpackstg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivitor.stickerpackstg.utils.Sets;

public class ReceiverStartupSystem extends BroadcastReceiver {

   @Override
   public void onReceive(Context context, Intent intent) {
      Sets.getInstance().init(context);

      if (Sets.getBoolean("check.autocheck_enabled", true)) {
         ServiceAutoChecker.enableService(context);
      }
   }
}
