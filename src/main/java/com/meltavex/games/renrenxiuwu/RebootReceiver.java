/*
 * Starts XiuWuActivity when the broadcast arrives; FLAG_ACTIVITY_NEW_TASK is needed because a
 * receiver's context is not an activity.
 */
package com.meltavex.games.renrenxiuwu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// 收到 reboot() 定时发出的广播后重新启动游戏
public class RebootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startActivity(new Intent(context, XiuWuActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
