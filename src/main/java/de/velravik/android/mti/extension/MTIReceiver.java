/*
 * Accepts only intents with the listener action and a json extra. It cancels any pending init or
 * findServer timeout, then passes the JSON answer to native code through MTIHelper.
 */
package de.velravik.android.mti.extension;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MTIReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String s = "context "+context+" intent "+intent;
		if(intent == null)
			return;

		if(!intent.getAction().equals(MTIHelper.BROADCAST_PREFIX+"listener"))
			return;

		String json = intent.getStringExtra("json");

		String s2 = "got JSON: "+json;
		if(json == null)
			return;

		MTIHelper.resetTimeout();

		MTIHelper.receiveMTIMessage(json);
	}
}
