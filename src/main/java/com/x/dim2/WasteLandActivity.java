/*
 * Owns the lifetime of one PublishChannelSelravan: builds it in onCreate once the activity is set
 * up, registers it with GameContext in both publisher roles, and drops it in onDestroy.
 */
package com.x.dim2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.xizegame.zombie.GameContext;
import com.xizegame.zombie.ZombieActivity;

/**
 * Game activity that creates the Selravan channel and forwards each lifecycle callback to it after
 * the superclass call.
 */
public class WasteLandActivity extends ZombieActivity
{
	private static final String TAG = WasteLandActivity.class.getName();
	private PublishChannelSelravan publishChannel;

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		super.onActivityResult(requestCode, responseCode, intent);
		publishChannel.onActivityResult(requestCode, responseCode, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Created only after super.onCreate, and every other override dereferences it; registering
		// before publishChannel.onCreate lets GameContext reach the channel as soon as setup
		// begins.
		publishChannel = new PublishChannelSelravan();
		GameContext.setGamePublisher(publishChannel);
		GameContext.setGamePublisherExt(publishChannel);
		publishChannel.onCreate(this);

		Log.v(TAG, "onCreate end");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		publishChannel.onDestroy();
		// Releases the channel, which holds this activity, once its onDestroy has run.
		publishChannel = null;

		Log.v(TAG, "onDestroy end");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		publishChannel.onPause();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		publishChannel.onRestart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		publishChannel.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		publishChannel.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		publishChannel.onStop();
	}

}
