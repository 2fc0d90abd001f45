// Stand-in for the game engine's activity (the engine is not part of this project): it "loads" the
// native library, runs GL work on one thread of its own and shows toasts.
package com.xizegame.zombie;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZombieActivity extends Activity
{
	private final ExecutorService glThread = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "GLThread");
		thread.setDaemon(true);
		return thread;
	});

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		GameContext.setGameActivity(this);
		GameContext.nativeLibraryReady = true;
	}

	public void runOnGLThread(Runnable runnable)
	{
		glThread.execute(runnable);
	}

	public void showToast(final String message)
	{
		runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
	}
}
