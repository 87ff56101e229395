package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.io.OutputStream;

/**
 * SetRingtoneService makes a track the device's ringtone, notification sound or alarm sound. The
 * track is copied to the shared folder for that sound, registered with the media store as that
 * kind of sound and made the default. RINGTONE_SET or ERROR tells how it went.
 */
public class SetRingtoneService extends IntentService {
	private static final String APP_PACKAGE = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3";
	private static final String EXTRA_AUDIO_ITEM = APP_PACKAGE + ".SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = APP_PACKAGE + ".SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = APP_PACKAGE + ".SetRingtoneService.RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = APP_PACKAGE + ".SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = APP_PACKAGE + ".SetRingtoneService.ERROR";
	private static final String EXTRA_ERROR_MESSAGE = APP_PACKAGE + ".extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
			// The types are RingtoneManager's: TYPE_RINGTONE 1, TYPE_NOTIFICATION 2, TYPE_ALARM 4
			int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			Intent msgIntent = new Intent();
			msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
			try {
				Uri soundUri = addSound(item, folder, type);
				RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
				msgIntent.setAction(BROADCAST_RINGTONE_SET);
			} catch (IOException | SecurityException e) {
				// SecurityException: the user has not let the app write the system settings
				msgIntent.setAction(BROADCAST_ERROR);
				msgIntent.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
			}
			sendBroadcast(msgIntent);
		}
	}

	/**
	 * Copies the track into the shared folder for the sound type and returns its media store uri.
	 */
	private Uri addSound(AudioItem item, String folder, int type) throws IOException {
		String name = new File(item.uri).getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri soundUri;
		InputStream in = openTrack(item, folder);
		try {
			if (Build.VERSION.SDK_INT >= 29) {
				// From Android 10 the media store makes the file in the shared folder, and the
				// track is written through the store.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, getSoundFolder(type));
				soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (soundUri != null) {
					try {
						copy(in, resolver.openOutputStream(soundUri));
					} catch (IOException e) {
						resolver.delete(soundUri, null, null);
						throw e;
					}
				}
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(getSoundFolder(type));
				dir.mkdirs();
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				soundUri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
		} finally {
			in.close();
		}
		if (soundUri == null) {
			throw new IOException("The media store did not take " + name);
		}
		return soundUri;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * An asset is read from the playlist's assets folder, a remote track from its URL, any other
	 * track from its local file.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(folder + "/" + item.uri);
		}
		Uri uri = Uri.parse(item.uri);
		if (uri.getScheme() != null && !ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return new URL(item.uri).openStream();
		}
		return new FileInputStream(uri.getPath());
	}

	private static String getSoundFolder(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return Environment.DIRECTORY_RINGTONES;
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
}
