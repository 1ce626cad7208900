/*
 * Prints the action string of four specific broadcast actions, covering file save and close events
 * and back and home key presses, to standard output; it takes no other action.
 */
package com.telvonix.lbq01;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyBroadCastReciver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
       // Actions not listed match no case and are ignored.
       switch (intent.getAction()){
               case "cn.wps.moffice.file.save":
               System.out.println("cn.wps.moffice.file.save");
               break;
               case "cn.wps.moffice.file.close":
               System.out.println("cn.wps.moffice.file.close");
               break;
               case "com.kingsoft.writer.back.key.down":
               System.out.println("com.kingsoft.writer.back.key.down");
               break;
               case "com.kingsoft.writer.home.key.down":
               System.out.println("com.kingsoft.writer.home.key.down");
               break;
        }
    }
}
