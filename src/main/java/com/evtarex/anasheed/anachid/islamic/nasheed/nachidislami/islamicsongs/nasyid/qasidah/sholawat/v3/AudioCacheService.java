/*
 * Keeps a map of audio items keyed by source URI, downloads missing items through a separate
 * downloader service, and loads or saves the whole map through loader and saver services that
 * report back by broadcast. Three inner receivers turn those result broadcasts into updates of
 * shared state (cache, loadedFile, loadingFile, savingFile, pendingLoad and the loading/saving
 * booleans) and re-announce them as AudioCache broadcasts. To switch to another cache file,
 * requestLoad records it in pendingLoad and saves the current file first; the saver receiver
 * starts the queued load once that save ends in any way. The CacheHelper methods delegate to the
 * current map and return neutral defaults when it is null. onCreate must register the receivers
 * before results can be matched, and onDestroy unregisters them, starts a final save of loadedFile
 * and drops the map.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheHelper by forwarding each call to the field cache, which has the same interface
 * type. Bound clients reach this instance through the ServiceBinder returned by onBind.
 */
public class AudioCacheService extends Service implements CacheHelper {
    /**
     * Receives the results of the cache loader service.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only the loader's three result actions are handled; any other action falls through
            // every branch and changes nothing.
            final String action = intent.getAction();

            // Results are matched against loadingFile so that stale answers are dropped: after
            // startLoad("a.dat") and then startLoad("b.dat"), loadingFile is "b.dat", and a late
            // LOADED for "a.dat" fails the equals test and is ignored.
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename =
                        intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FILENAME");

                // check and grab only the intented loaded cache
                if (filename != null && filename.equals(loadingFile)) {
                    // loadedFile names the file the live map came from; requestLoad compares
                    // against it and onDestroy saves back to it.
                    loadedFile = filename;

                    // reattach the loaded cache
                    cache = (AudioCacheMap)
                            intent.getParcelableExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.AUDIO_CACHE");

                    // Clears a queued request for this same file so the saver receiver will not
                    // start a second load of it.
                    if (filename.equals(pendingLoad)) {
                        pendingLoad = "";
                    }

                    /** Change the listener to broadcast request to the environment */
                    cache.setListener(new CacheListener() {
                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        public void onStatusChanged(String uri, CacheState status) {
                            // Every status change of the new map becomes a STATUS_CHANGE broadcast
                            // first, then goes to the client listener. The map taken from the
                            // intent is a different object from the one onCreate gave a listener
                            // to, so the forwarding listener is attached here again.
                            broadcastStatus(uri, status);

                            // listener stays null until a client calls setListener, so forwarding
                            // is optional.
                            if (listener != null) {
                                listener.onStatusChanged(uri, status);
                            }
                        }
                    });

                    // The AudioCache LOADED announcement goes out only after the new map is in
                    // place and wired, so anyone reacting to it already sees the loaded items.
                    final Intent notIntent = new Intent();
                    notIntent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.broadcast.LOADED");
                    notIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FILENAME", filename);
                    sendBroadcast(notIntent);

                    // Resetting loadingFile to "" lets the next startLoad for any file, including
                    // this one, pass its duplicate check.
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Same filename matching as for LOADED; a cancellation for an older request is
                // ignored.
                final String filename =
                        intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FILENAME");

                // check and grab only the intented cancelled cache
                if (filename != null && filename.equals(loadingFile)) {
                    // A cancelled load leaves cache and loadedFile as they were, so the previous
                    // map stays in use.
                    broadcastCancelled(filename);

                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename =
                        intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FILENAME");

                // check and grab only the intented failed cache
                if (filename != null && filename.equals(loadingFile)) {
                    // A failed load is reported as a generic error with an empty FILE extra; the
                    // previous map and loadedFile stay in use.
                    broadcastError();

                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }
    /**
     * Receives the results of the cache saver service.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Handles the saver's results; each branch also starts a load that requestLoad queued
            // while the save ran.
            final String action = intent.getAction();

            if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename =
                        intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FILENAME");

                // check and grab only the intented saved cache
                if (filename != null && filename.equals(savingFile)) {
                    // SAVED is re-announced only for the save this service started, as recorded in
                    // savingFile by startSave.
                    final Intent notIntent = new Intent();
                    notIntent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.broadcast.SAVED");
                    notIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FILENAME", filename);
                    sendBroadcast(notIntent);

                    // Saving state is cleared before the queued load starts.
                    saving = false;
                    savingFile = "";

                    // This is where a file switch completes. Example: loadedFile is "a.dat";
                    // requestLoad("b.dat") sets pendingLoad to "b.dat" and calls
                    // startSave("a.dat"); when SAVED for "a.dat" arrives, startLoad("b.dat") runs
                    // here.
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoad(pendingLoad);
                        // startLoad clears pendingLoad itself only when it actually starts a load;
                        // this assignment also clears it when startLoad skipped the request, for
                        // example because "b.dat" was already loading.
                        pendingLoad = "";
                    }
                }
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename =
                        intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FILENAME");

                // check and grab only the intented cancelled cache
                if (filename != null && filename.equals(savingFile)) {
                    // A cancelled save is announced with the filename, and saving state is cleared
                    // as after success.
                    broadcastCancelled(filename);

                    saving = false;
                    savingFile = "";

                    // The queued load still starts after a cancelled save, so a file switch never
                    // waits for a successful save.
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoad(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename =
                        intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FILENAME");

                // check and grab only the intented failed cache
                if (filename != null && filename.equals(savingFile)) {
                    // A failed save raises the generic error broadcast with an empty FILE extra.
                    broadcastError();

                    saving = false;
                    savingFile = "";

                    // As with cancellation, the queued load proceeds even though the save failed.
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoad(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }
    /**
     * Class FileDownloaderReceiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Inherited on cache changes
         *
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Mirrors the downloader's progress into the map and re-broadcasts it under AudioCache
            // actions.
            final String action = intent.getAction();

            // DOWNLOADING is tested in its own if statement, and DOWNLOADED starts a separate
            // if/else chain below; since the action strings differ, at most one branch runs per
            // intent.
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String source =
                        intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI");

                // Only sources already present in the map are tracked; broadcasts for any other
                // URI, or with a missing or empty FROM_URI, are ignored.
                if (source != null && source.length() > 0 && cache.containsItem(source)) {
                    final String target =
                            intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.TO_PATH");

                    /** Mark as downloading */
                    cache.setStatus(source, CacheState.DOWNLOADING);

                    // Carries source and target path so receivers can tell which item is
                    // downloading and where it will land.
                    final Intent notIntent = new Intent();
                    notIntent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.broadcast.DOWNLOADING");
                    notIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI", source);
                    notIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.TO_PATH", target);
                    sendBroadcast(notIntent);
                }
            }

            // DOWNLOADED opens a new chain together with CANCELLED and ERROR.
            if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String source =
                        intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI");

                // Same guard as for DOWNLOADING: only known, non-empty sources are updated.
                if (source != null && source.length() > 0 && cache.containsItem(source)) {
                    final String target =
                            intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.TO_PATH");

                    /** Mark as downloaded */
                    cache.setFlag(source, true);
                    // The cached flag set just above is what startDownload and deleteFile later
                    // read through isCached.
                    cache.setStatus(source, CacheState.DOWNLOADED);

                    // check if the autoplay flag is on
                    final boolean AutoPlay = intent.getBooleanExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.AUTOPLAY", false);

                    // The autoplay value makes a round trip: startDownload put it into the
                    // downloader intent, and it is passed on here so a receiver can start playback
                    // when the download completes.
                    final Intent notIntent = new Intent();
                    notIntent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.broadcast.DOWNLOADED");
                    notIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI", source);
                    notIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.TO_PATH", target);
                    notIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.AUTOPLAY", AutoPlay);
                    sendBroadcast(notIntent);
                }
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // For a cancelled download only the item status is changed; no dedicated
                // AudioCache broadcast is sent from here.
                final String source =
                        intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI");

                // Guarded like the other branches, so cancellations for unknown sources are
                // dropped.
                if (source != null && source.length() > 0 && cache.containsItem(source)) {
                    /** Mark as cancelled */
                    cache.setStatus(source, CacheState.CANCELLED);
                }
            } else if ("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.FileDownloader.broadcast.ERROR".equals(action)) {
                // A download error marks the item as ERROR before any broadcast is sent.
                final String source =
                        intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI");

                // Only known, non-empty sources are updated.
                if (source != null && source.length() > 0 && cache.containsItem(source)) {
                    /** Mark as error */
                    cache.setStatus(source, CacheState.ERROR);

                    // The downloader may supply a human-readable reason.
                    final String message =
                            intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.ERROR_MESSAGE");

                    // A non-empty message is sent as AudioCache ERROR with the message text placed
                    // in the FILE extra; without one the generic error with an empty FILE is sent.
                    if (message != null && message.length() > 0) {
                        final Intent notIntent = new Intent();
                        notIntent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.broadcast.ERROR");
                        notIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FILE", message);
                        sendBroadcast(notIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /** The audio cache map */
    private CacheHelper cache = new AudioCacheMap();
    /** The loader receiver */
    private AudioCacheLoaderReceiver loaderReceiver;
    /** Loading file path */
    private String loadingFile;

    /** Loaded file path */
    private String loadedFile = "";
    /** The file downloader receiver */
    private FileDownloaderReceiver downloaderReceiver;
    /** Main thread handler */
    private final Handler handler = new Handler();
    /** The saver receiver */
    private AudioCacheSaverReceiver saverReceiver;
    /** Is loading? */
    private boolean loading;
    /** Is saving? */
    private boolean saving;

    /** Saving file path */
    private String savingFile;
    /** Pending load file */
    private String pendingLoad = "";

    /** Listens to cache changes and forward them to the service environment */
    private CacheListener listener;

    /**
     * Save the cache to a binary file
     *
     * @param filename the cache filename
     */
    private void startSave(final String filename) {
        // ignore null requests
        if (filename != null && filename.length() > 0 &&
                cache != null && !filename.equals(savingFile)) {
            // The whole map travels to the saver as a parcelable extra; the cast is needed because
            // the field is typed as the interface. The guard above ignores empty names, a missing
            // map and a repeat request for the file that is already being saved until the saver
            // receiver resets savingFile.
            final Intent intent =
                    new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FILENAME", filename);
            // saving and savingFile are set before the service starts so that the saver's result
            // broadcast can be matched by filename.
            saving = true;
            savingFile = filename;
            startService(intent);
        }
    }

    /**
     * Get the item
     *
     * @param uri the key
     */
    @Override
    public final CacheItem getItem(final String uri) {
        // getItem and the other getters forward to the map while it exists.
        if (cache != null) {
            return cache.getItem(uri);
        }

        // After onDestroy sets cache to null, callers get CacheItem.empty() instead of a null.
        return CacheItem.empty();
    }

    /**
     * Get the cache folder
     *
     * @return the cache folder
     */
    @Override
    public final String getCacheFolder() {
        // The folder comes from the map; startDownload creates it on demand.
        if (cache != null) {
            return cache.getCacheFolder();
        }

        // An empty string means no map is attached.
        return "";
    }

    /**
     * Set the listener
     *
     * @param listener The CacheListener listener
     */
    @Override
    public final void setListener(final CacheListener listener) {
        // The listener is kept on the service, not on the map; the forwarding listeners installed
        // in onCreate and in the loader receiver call it after broadcasting.
        this.listener = listener;
    }

    /**
     * Set the progress
     *
     * @param uri the key
     * @param progress the progress
     */
    @Override
    public final void setProgress(final String uri, final int progress) {
        // Like the other setters, this silently does nothing once the map is gone.
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    /**
     * Set the progress status
     *
     * @param uri the key
     * @param progress the progress
     * @param status the status
     */
    @Override
    public final void setProgressStatus(final String uri, final int progress,
            final CacheState status) {
        // Progress and status are passed to the map together in one call.
        if (cache != null) {
            cache.setProgressStatus(uri, progress, status);
        }
    }

    /**
     * Set the status
     *
     * @param uri the key
     * @param status the status
     */
    @Override
    public final void setStatus(final String uri, final CacheState status) {
        // Status changes made here reach clients only through whatever listener is attached to the
        // map.
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    /**
     * Set the path
     *
     * @param uri the key
     * @param path the path
     */
    @Override
    public final void setPath(final String uri, final String path) {
        // No check is made that the path exists; startDownload normally sets it from createPath.
        if (cache != null) {
            cache.setPath(uri, path);
        }
    }

    /**
     * Mark as cached
     *
     * @param uri the key
     * @param flag the flag
     */
    @Override
    public final void setFlag(final String uri, final boolean flag) {
        // The flag is what isCached reports; the FileDownloaderReceiver sets it on DOWNLOADED and
        // deleteFile clears it.
        if (cache != null) {
            cache.setFlag(uri, flag);
        }
    }

    /**
     * Start the download to fill the cache
     *
     * @param uri the key
     * @param force force to download it again
     * @param autoplay if true, then after completion of the download, the audio track is to be played.
     */
    public final boolean startDownload(final String uri, final boolean force,
            final boolean autoplay) {
        // forbid bad requests
        if (cache == null || uri == null || uri.length() <= 0) {
            // Returns false without touching the map for a null or empty uri, or when no map
            // exists.
            return false;
        }
        
        // Without force, an item already flagged as cached can be served from disk instead of
        // downloaded again.
        if (!force) {
            // check if you already cached
            if (cache.isCached(uri)) {
                // get the stored file
                String file = cache.getPath(uri);
                
                // check for the file
                File testFile = new File(file);
                
                // The flag alone is not enough: if the stored file no longer exists, control falls
                // through to a fresh download.
                if (testFile.exists()) {
                    /** Mark as cached */
                    cache.setStatus(uri, CacheState.READY);
                    
                    // broadcast the info
                    final Intent intent = new Intent();
                    // Instead of starting the downloader, ALREADY_IN_CACHE is broadcast with the
                    // uri, the existing path and the autoplay value.
                    intent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI", uri);
                    intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.TO_PATH", file);
                    intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    
                    // true here means the item is available now, with no download started.
                    return true;
                }
            }
        }

        // check if the caching is possible
        if (!CachePreferences.isCacheAvailable()) {
            // When caching is unavailable the request fails before the item is marked QUEUED, so
            // its status is left unchanged.
            return false;
        }

        /** Mark as queued */
        cache.setStatus(uri, CacheState.QUEUED);

        /** Create the cache folder if not already done */
        final File folder = new File(cache.getCacheFolder());

        // mkdirs returns false both when the folder already exists and when it cannot be created;
        // the result is not checked.
        folder.mkdirs();

        // The target path is computed by the map, stored on the item, and then read back through
        // getPath for the downloader intent.
        final String path = cache.createPath(uri);

        /** Store the target path */
        cache.setPath(uri, path);

        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI", uri);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.TO_PATH", cache.getPath(uri));
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.AUTOPLAY", autoplay);
        // The downloader is told to overwrite only when force is set.
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.OVERWRITE", force);

        final ArrayList<String> mimes =
                new ArrayList<String>();

        mimes.add("text/html");

        intent.putStringArrayListExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.UNACCEPTABLE_MIME_TYPES",
                mimes);

        // The item stays QUEUED until the downloader broadcasts DOWNLOADING.
        startService(intent);

        // true only means the download was requested; the outcome arrives later through
        // FileDownloaderReceiver.
        return true;
    }

    /**
     * Broadcast a generic error without a file
     */
    final void broadcastError() {
        // Generic error used by the receivers when no specific message or file is known.
        final Intent intent = new Intent();
        intent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The empty FILE extra is what marks this as a generic error.
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FILE", "");
        sendBroadcast(intent);
        
    }
    /**
     * Broadcast a status change of an item
     *
     * @param uri the key
     * @param status the new status
     */
    final void broadcastStatus(final String uri,
            final CacheState status) {
        /** Prepare the state change notification */
        final Intent notIntent = new Intent();
        // status.name() sends the enum constant's name as text, so a receiver can map it back with
        // CacheState.valueOf; a null status would throw here.
        notIntent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.broadcast.STATUS_CHANGE");
        notIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.STATUS", status.name());
        // The item's URI travels in the FILE extra.
        notIntent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FILE", uri);

        /** Send the event */
        sendBroadcast(notIntent);
    }

    /**
     * Checks if an item based on its uri exists
     *
     * @param uri the key
     *
     * @return true, if successful
     */
    @Override
    public final boolean containsItem(final String uri) {
        // Returns false once the map is gone.
        if (cache != null) {
            return cache.containsItem(uri);
        }

        // Returns false for every uri once the map is gone.
        return false;
    }

    /**
     * Check for a cached uri
     *
     * @param uri the uri
     *
     * @return true, if cached
     */
    @Override
    public final boolean isCached(final String uri) {
        // Reports only the cached flag and does not look at the disk; startDownload checks the
        // file itself.
        if (cache != null) {
            return cache.isCached(uri);
        }

        // Returns false once the map is gone.
        return false;
    }

    /**
     * Get the cache state
     *
     * @param uri the uri
     */
    @Override
    public final CacheState getStatus(final String uri) {
        // Forwards to the map while it exists.
        if (cache != null) {
            return cache.getStatus(uri);
        }

        // CacheState.NONE stands for an unknown state when no map exists.
        return CacheState.NONE;
    }

    /**
     * Gets the path
     *
     * @param uri the uri
     *
     * @return the path
     */
    @Override
    public final String getPath(final String uri) {
        // Forwards to the map while it exists.
        if (cache != null) {
            return cache.getPath(uri);
        }

        // An empty string means no path is known; deleteFile treats an empty path as nothing to
        // delete.
        return "";
    }

    /**
     * Get the filename only
     *
     * @param uri the uri
     *
     * @return the filename
     */
    @Override
    public final String getFileName(final String uri) {
        // Forwards to the map while it exists.
        if (cache != null) {
            return cache.getFileName(uri);
        }

        // An empty string is returned once the map is gone.
        return "";
    }

    /**
     * Create the file path fot the uri
     *
     * @param uri the uri
     *
     * @return the file path to be stored.
     */
    @Override
    public final String createPath(final String uri) {
        // Only computes a path; setPath must be called to store it, as startDownload does.
        if (cache != null) {
            return cache.createPath(uri);
        }

        // An empty string is returned once the map is gone.
        return "";
    }

    /**
     * Load the cache from a binary file
     *
     * @param filename the cache filename
     */
    final void startLoad(final String filename) {
        // ignore null, non new requests
        if (filename != null && filename.length() > 0 &&
                cache != null && !filename.equals(loadingFile)) {
            // Only the filename is sent; the loaded map comes back inside the loader's LOADED
            // broadcast. The guard above skips empty names, a missing map and a repeat of the load
            // already in progress.
            final Intent intent =
                    new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FILENAME", filename);
            // loadingFile is recorded before the service starts so the loader receiver can match
            // the result.
            loading = true;
            loadingFile = filename;
            startService(intent);

            // Clearing pendingLoad only when it names this file keeps any other queued file
            // intact.
            if (filename.equals(pendingLoad)) {
                pendingLoad = "";
            }
        }
    }

    /**
     * Load the cache from a binary file
     *
     * @param filename the cache filename
     */
    public final void requestLoad(final String filename) {
        // ignore empty requests
        if (filename.length() <= 0) {
            // Empty names are ignored.
            return;
        }

        // check the currently loaded map.
        if (loadedFile == null || loadedFile.length() == 0) {
            // ok directly load the requested
            startLoad(filename);
        } else if (!filename.equals(loadedFile)) {
            // queue the request until the loaded cache is saved
            pendingLoad = filename;

            // save the loaded cahce
            startSave(loadedFile);
        } else {
            // Requesting the file that is already loaded cancels a queued switch. Example: loaded
            // "a.dat", requestLoad("b.dat") queues "b.dat", then requestLoad("a.dat") clears it,
            // so when the save of "a.dat" finishes nothing new is loaded.
            pendingLoad = "";
        }
    }

    /**
     * Cancel the download of a file
     *
     * @param uri the uri
     */
    public final void cancelDownload(final String uri) {
        // ignore bad files
        if (cache == null || uri == null || uri.length() <= 0) {
            // Invalid requests and a missing map are ignored.
            return;
        }

        // get the current state
        final CacheState state = cache.getStatus(uri);

        /** Ignore queued downloads */
        if (state == CacheState.QUEUED) {
            // A QUEUED item has not reached the DOWNLOADING broadcast yet, so no cancel is sent
            // for it; its status stays QUEUED.
            return;
        }

        // start the Service to cancel downloads if downloading
        if (state == CacheState.DOWNLOADING) {
            // The cancel goes to FileDownloader as an explicit action; its later CANCELLED
            // broadcast sets the item to CANCELLED in FileDownloaderReceiver. States other than
            // QUEUED and DOWNLOADING fall through with no effect.
            final Intent intent = new Intent("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI", uri);
            // The uri in FROM_URI tells the downloader which transfer to stop.
            startService(intent);
        }
    }

    /**
     * Delete a file
     *
     * @param uri the uri
     */
    public final boolean deleteFile(final String uri) {
        // ignore requests when we have no cache
        if (cache == null || uri == null || uri.length() <= 0 ||
                !CachePreferences.isCacheAvailable()) {
            // Returns false when there is no map, no uri, or caching is unavailable.
            return false;
        }

        // get the current item
        if (!cache.isCached(uri)) {
            // Only items flagged as cached can be deleted; others return false with no change.
            return false;
        }

        // get the stored file
        final String path = cache.getPath(uri);

        // An item flagged as cached but with no stored path counts as success, and its flag is
        // left as it is.
        if (path == null || path.length() <= 0) {
            return true;
        }

        // check for the file
        final File file = new File(path);

        // An existing file is deleted on a background task, and the map is updated in its
        // callback.
        if (file.exists()) {
            // delete the file asynchronously and remove the mark
            new AsyncDeleter(new AsyncDeleter.DeleteCallback() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final void onResult(final boolean result) {
                    // remove the flag if we can actually delete
                    if (result) {
                        // The callback can run after onDestroy has set cache to null, so the map
                        // update is skipped then, while the broadcast is still sent.
                        if (cache != null) {
                            cache.setFlag(uri, false);

                            /** Mark as ready for download */
                            cache.setStatus(uri, CacheState.READY);
                        }

                        // broadcast the info
                        final Intent intent = new Intent();
                        // DELETED carries the uri and the removed path.
                        intent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.broadcast.DELETED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI", uri);
                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.TO_PATH", path);
                        sendBroadcast(intent);
                    } else {
                        // broadcast the alert
                        final String message = getString(R.string.unable_to_delete_file, path);

                        // A failed delete sends ERROR with a formatted message in ERROR_MESSAGE
                        // and the uri in FILE; the item keeps its cached flag.
                        final Intent intent = new Intent();
                        intent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.broadcast.ERROR");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.ERROR_MESSAGE", message);
                        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FILE", uri);
                        sendBroadcast(intent);
                    }
                }
            }).execute(path);

            // true here means the deletion was started, not that it succeeded.
            return true;
        } else {
            // remove the flag just in case
            cache.setFlag(uri, false);

            /** Mark as ready for download */
            cache.setStatus(uri, CacheState.READY);
        }

        // When the file was already missing, the flag is cleared and the status set to READY at
        // once, and the result is true.
        return true;
    }

    /**
     * Broadcast that a cache operation was cancelled
     *
     * @param filename the cache filename
     */
    final void broadcastCancelled(final String filename) {
        // Shared by both the loader and saver receivers for cancelled cache-file operations.
        final Intent intent = new Intent();
        intent.setAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(final Intent intent) {
        // Bound clients receive this service instance through the ServiceBinder.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        // get the audio cache instance
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // AudioCacheMap.EMPTY is treated like null and replaced with a fresh map.
            cache = new AudioCacheMap();
        }

        /** Change the listener to broadcast request to the environment */
        cache.setListener(new CacheListener() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onStatusChanged(String uri, CacheState status) {
                // The same forwarding the loader receiver installs: broadcast first, then the
                // client listener.
                broadcastStatus(uri, status);

                if (listener != null) {
                    listener.onStatusChanged(uri, status);
                }
            }
        });

        // register the receiver for file downloader status
        if (downloaderReceiver == null) {
            // create the filter
            final IntentFilter filter =
                    new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.FileDownloader.broadcast.DOWNLOADED");
            // One receiver covers all four downloader actions; DEFAULT category matches the
            // category the senders add.
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Each receiver is created and registered only once while its field is null; onDestroy
            // sets it back to null.
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                // Registered through the helper that limits delivery to this app's broadcasts on
                // newer Android versions.
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        // register the receiver for cache saver status
        if (saverReceiver == null) {
            // create the filter
            final IntentFilter filter =
                    new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
            }

            // Saving state starts clean whenever the saver receiver is registered.
            saving = false;
            savingFile = "";
        }

        // register the receiver for cache loader status
        if (loaderReceiver == null) {
            // create the filter
            final IntentFilter filter =
                    new IntentFilter("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
            }

            // loadingFile starts as "", so the first startLoad passes its duplicate check;
            // loadedFile keeps its initial value and is not reset here.
            loading = false;
            loadingFile = "";
        }
    }

    /**
     * Register a receiver for broadcasts of this application only
     *
     * @param receiver the receiver
     * @param filter the filter
     */
    private void registerAppReceiver(final BroadcastReceiver receiver,
            final IntentFilter filter) {
        // On API 33 and above, the flag form of registerReceiver is used and RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps out; older versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // The plain form applies below API 33.
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Gets called when Service is destroyed
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save below, so that save's result broadcast
        // is never seen by this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);

            saverReceiver = null;

            // Resetting savingFile also lets the final save of loadedFile pass startSave's
            // duplicate check.
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);

            loaderReceiver = null;

            // An unfinished load is abandoned; its LOADED broadcast has no receiver left.
            loading = false;
            loadingFile = "";
        }

        // flush the cache file
        startSave(loadedFile);

        /** Detach the listener */
        if (cache != null) {
            // The listener is detached so later status changes in the map no longer call back into
            // this destroyed service.
            cache.setListener((CacheListener) null);
        }

        // The final save has already put the map into the saver intent, so clearing the field does
        // not affect it; from here every CacheHelper method returns its default.
        cache = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId)
    {
        // The action selects one of six commands; an action matching none of them does nothing.
        final String action = intent.getAction();

        // START and SET_ITEM only make sure the service is running.
        if (action.equals("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.SAVE_CACHE")) {
            String FileName =
                    intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FILENAME");

            // A missing or empty FILENAME falls back to the fixed default cache file name;
            // LOAD_CACHE uses the same default.
            if (FileName == null || FileName.length() == 0) {
                FileName = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3_cache.dat";
            }

            // Saving goes through startSave directly and does not change loadedFile.
            startSave(FileName);
        } else if (action.equals("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.LOAD_CACHE")) {
            // load from the cache file
            String FileName =
                    intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FILENAME");

            // Same default file name as SAVE_CACHE.
            if (FileName == null || FileName.length() == 0) {
                FileName = "com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3_cache.dat";
            }

            // This calls startLoad directly, bypassing requestLoad's save-first queueing.
            startLoad(FileName);
        } else if (action.equals("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DOWNLOAD")) {
            // DOWNLOAD reads the uri, the overwrite flag used as force, and autoplay, each
            // defaulting to false when missing.
            final String key =
                    intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI");

            final boolean force =
                    intent.getBooleanExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.OVERWRITE", false);

            final boolean autoplay = intent.getBooleanExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.AUTOPLAY", false);

            // The boolean result is dropped; outcomes are reported only through broadcasts.
            startDownload(key, force, autoplay);
        } else if (action.equals("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.AudioCache.action.DELETE")) {
            // delete the cached file
            final String key =
                    intent.getStringExtra("com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3.extra.FROM_URI");

            // DELETE forwards the uri to deleteFile, which reports its result by broadcast.
            deleteFile(key);
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again later.
        return true;
    }
}
