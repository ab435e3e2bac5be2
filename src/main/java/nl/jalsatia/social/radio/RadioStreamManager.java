package nl.jalsatia.social.radio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.util.ArrayList;

import nl.jalsatia.social.helper.L;

/**
 * Plays or stops the radio stream. While a stream plays or is being prepared the play item shows
 * pause; listeners hear of every change.
 */
public class RadioStreamManager {
	private static RadioStreamManager instance;

	private Context context;
	private MediaPlayer mediaPlayer;
	private ArrayList<RadioStreamStateListener> stateListeners = new ArrayList<RadioStreamStateListener>();

	private RadioStreamManager() {
	}

	public static RadioStreamManager getInstance() {
		if (instance == null) {
			instance = new RadioStreamManager();
		}
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void addStateChangeListener(RadioStreamStateListener listener) {
		stateListeners.add(listener);
	}

	public void removeStateChangeListener(RadioStreamStateListener listener) {
		stateListeners.remove(listener);
	}

	/** stops the stream when it plays (or is being prepared), else starts the stream at url */
	public void playPause(String url, String title) {
		if (mediaPlayer != null) {
			stopStream();
			return;
		}

		MediaPlayer player = new MediaPlayer();
		try {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
			player.setDataSource(url);
		} catch (IOException e) {
			L.e("Radio stream " + url, e, "Radio");
			player.release();
			return;
		}
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				notifyListeners();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				L.e("Radio stream error " + what + "/" + extra, "Radio");
				if (mp == mediaPlayer)
					stopStream();
				return true;
			}
		});
		mediaPlayer = player;
		mediaPlayer.prepareAsync();
		notifyListeners();
	}

	/** pause icon while the stream plays or is being prepared, else play */
	public void updateMenuItem(MenuItem menuItem) {
		menuItem.setIcon(mediaPlayer != null ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}

	/** release stops the playback too, in any state */
	private void stopStream() {
		mediaPlayer.release();
		mediaPlayer = null;
		notifyListeners();
	}

	private void notifyListeners() {
		for (RadioStreamStateListener listener : new ArrayList<RadioStreamStateListener>(stateListeners)) {
			listener.streamStateChanged();
		}
	}

	public interface RadioStreamStateListener {
		void streamStateChanged();
	}
}
