/*
 * Extends the Unity player activity so that, on creation and on every start, the launching intent
 * is passed to Utils.inviteParse.
 */
package com.dorlavia.player;

import android.os.Bundle;
import android.os.Handler;

import com.dorlavia.plugin.common.Utils;
import com.unity3d.player.UnityPlayerActivity;

@SuppressWarnings("deprecation")
public class DorlaViaUnityPlayerActivity extends UnityPlayerActivity {
	
	/**
	 * 인텐트에 담긴 초대 정보를 읽어 처리한다.
	 */
	private void onInvite() {
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				Utils.inviteParse(getIntent());
			}
		};

		// Posting defers parsing until the current lifecycle callback returns; a first launch
		// parses twice, once from onCreate and once from onStart.
		new Handler().post(runner);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onInvite();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		onInvite();
	}
}
