/*
 * Gives the native game engine one static entry point to Android services: files, media, sharing,
 * recording, camera, fonts and display metrics. Most calls either act at once or forward to the
 * current GameActivity. Results that arrive later come back as named commands through
 * queueCommandJNI, with values laid out as alternating key and value strings. Files handed to
 * other apps are first copied into the external-cache "fileprovider" directory and exposed as
 * content URIs. init must run first, because it empties the caches and recreates that directory. A
 * one-entry trim cache in static state is shared by voice playback and trimSound.
 */
package jp.obtarel.programming;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.MediaStore;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowInsets;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.obtarel.lib.audio.AudioAnalyzer;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class PlatformFunctions {
    /**
     * clearCache deletes the fileprovider directory along with the other cached files, so it is
     * recreated here. Without that, the first getFileProviderUri copy would fail. Always returns
     * true.
     */
    public static boolean init() {
        clearCache();
        createDirectory(getFileProviderDirPath());
        return true;
    }
    
    /**
     * Deletes recursively, depth first, because a directory can only be removed once it is empty.
     * A missing path is a no-op. Being static synchronized, it shares one class-wide lock with
     * chmod, so concurrent deletes and permission walks run one at a time.
     */
    private static synchronized void delete(File file) {
        if (!file.exists()) return;
        if (file.isFile()) file.delete();
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) delete(files[i]);
            file.delete();
        }
    }
    
    /**
     * Removes a file or a whole directory tree and always returns true, whether or not anything
     * was deleted.
     */
    public static boolean unlinkFile(String filepath) {
        delete(new File(filepath));
        return true;
    }

    /**
     * Returns false only when the source is missing. Any existing destination, file or tree, is
     * deleted first so that renameTo can take its place. The result is then whatever the rename
     * reports.
     */
    public static boolean moveFile(String srcpath, String dstpath) {
        if (!fileExistsAtPath(srcpath)) return false;
        if (fileExistsAtPath(dstpath)) unlinkFile(dstpath);
        if (new File(srcpath).renameTo(new File(dstpath))) return true;
        return false;
    }
    
    /**
     * Applies the same read, write and execute flags to the file and, for a directory, to
     * everything below it. ownerOnly is passed straight to the java.io.File setters.
     */
    public static synchronized void chmod(File file, boolean r, boolean w, boolean x, boolean ownerOnly) {
        if (!file.exists()) return;
        file.setReadable(r, ownerOnly);
        file.setWritable(w, ownerOnly);
        file.setExecutable(x, ownerOnly);
        if (file.isDirectory())
            for (File f: file.listFiles()) chmod(f, r, w, x, ownerOnly);
    }
    
    public static boolean fileExistsAtPath(String filepath) {
        return new File(filepath).exists();
    }
    
    public static boolean isDirectory(String filepath) {
        return new File(filepath).isDirectory();
    }
    
    /**
     * mkdirs returns false when the directory already exists, so the isDirectory check makes an
     * existing directory count as success. A path that exists as a plain file still yields false.
     */
    public static boolean createDirectory(String filepath) {
        File file = new File(filepath);
        return file.mkdirs() || file.isDirectory();
    }
    
    public static float getBatteryLevel() {
        return PEUtils.getBatteryLevel(App.get());
    }
    
    /**
     * Compares the four ratios exactly. Before API 31, or with no view, every ratio is 0, so the
     * result is true.
     */
    public static boolean hasUniformDisplayCornerRadius() {
        float leftTop = getDisplayCornerRadiusRatio(true, false), rightTop = getDisplayCornerRadiusRatio(false, false);
        float leftBottom = getDisplayCornerRadiusRatio(true, true), rightBottom = getDisplayCornerRadiusRatio(false, true);
        return leftTop == rightTop && leftTop == leftBottom && leftTop == rightBottom;
    }
    
    /**
     * Measures how far a display corner's rounding cuts into the game view, as a fraction of the
     * view's shorter side. It finds the view's corner in window coordinates and the matching outer
     * corner of the rounding circle's bounding square. Only the smaller of the two axis offsets is
     * subtracted from the radius. Worked example: a 1080x2400 view at (0,0), with a top-left
     * radius of 100 centred at (100,100), gives offsets 0 and 0, so 100/1080 ≈ 0.093. Moved to
     * (40,40), it gives 60/1080.
     */
    public static float getDisplayCornerRadiusRatio(boolean left, boolean bottom) {
        if (31 <= Build.VERSION.SDK_INT) {
            View view = Cocos2dxGLSurfaceView.getInstance();
            if (view != null) {
                final WindowInsets insets = view.getRootWindowInsets();
                final int viewW = view.getWidth(), viewH = view.getHeight();
                final int viewSize = Math.min(viewW, viewH);
                if (insets != null && 0 < viewSize) {
                    final int corner = bottom ? (left ? RoundedCorner.POSITION_BOTTOM_LEFT : RoundedCorner.POSITION_BOTTOM_RIGHT)
                                              : (left ? RoundedCorner.POSITION_TOP_LEFT : RoundedCorner.POSITION_TOP_RIGHT);
                    RoundedCorner roundedCorner = insets.getRoundedCorner(corner);
                    if (roundedCorner != null) {
                        int radius = roundedCorner.getRadius();
                        if (0 < radius) {
                            int[] location = new int[2];
                            view.getLocationInWindow(location);
                            // The right and bottom edges are found by adding the view size to its
                            // window position.
                            int viewX = left ? location[0] : (location[0] + viewW);
                            int viewY = bottom ? (location[1] + viewH) : location[1];
                            // The bounding-square corner lies one radius out from the circle
                            // centre, toward the screen edge of the requested corner.
                            int circleX = left ? (roundedCorner.getCenter().x - radius) : (roundedCorner.getCenter().x + radius);
                            int circleY = bottom ? (roundedCorner.getCenter().y + radius) : (roundedCorner.getCenter().y - radius);
                            float dX = Math.abs(viewX - circleX), dY = Math.abs(viewY - circleY);
                            // max with 0 keeps a view that lies fully inside the curve at 0, not a
                            // negative ratio. The division is in float, since dX and dY are
                            // floats.
                            return Math.max(radius - Math.min(dX, dY), 0) / viewSize;
                        }
                    }
                }
            }
        }
        return 0;
    }
    
    /**
     * Below API 29 no system families are probed, so only the bundled font file is listed.
     */
    public static String[] getFontNames() {
        ArrayList<String> fontNames = new ArrayList<String>();

        if (29 <= Build.VERSION.SDK_INT) {
            for (String fontName: KNOWN_FONT_FAMILIES) {
                Typeface tf = Typeface.create(fontName, Typeface.NORMAL);
                // An unknown family comes back as the default typeface, which is sans-serif's.
                if (tf == null || (tf.equals(Typeface.DEFAULT) && !fontName.equals("sans-serif"))) continue;

                fontNames.add(fontName);
            }
        }

        // The bundled asset font is always listed last, even when no system family resolves.
        fontNames.add("font/rounded-x-mplus-1p-bold.ttf");
        
        return fontNames.toArray(new String[fontNames.size()]);
    }
    
    /**
     * A missing directory gives an empty array. The names are plain entry names, in whatever order
     * listFiles returns them.
     */
    public static String[] getFileNames(String dirpath) {
        File dir = new File(dirpath);
        if (!dir.exists()) return new String[] {};
        File[] files = dir.listFiles();
        String[] fileNames = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            fileNames[i] = files[i].getName();
        }
        return fileNames;
    }
    
    public static String getAppId() {
        return PEUtils.getAppId();
    }
    
    public static String getDeviceId() {
        return PEUtils.getDeviceId();
    }
    
    public static String getAppVersion() {
        return PEUtils.getAppVersion(App.getAppContext());
    }
    
    public static String getAppBuildVersion() {
        return PEUtils.getAppBuildVersion();
    }
    
    /**
     * Reports the API level rather than a release name, for example "33".
     */
    public static String getOsVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    /**
     * Gives the model, then the first four slash-separated fields of the build fingerprint. If the
     * fingerprint has fewer than four fields, only "Model, " is returned. For example, a
     * fingerprint "a/b/c/d/e" gives "Model, a/b/c/d".
     */
    public static String getDeviceName() {
        StringBuilder sb = new StringBuilder();
        sb.append(Build.MODEL);
        sb.append(", ");
        String[] info = Build.FINGERPRINT.split("/");
        if (4 <= info.length) sb.append(info[0]).append("/").append(info[1]).append("/").append(info[2]).append("/").append(info[3]);
        return sb.toString();
    }

    /**
     * This method and the two brightness getters below quietly do nothing, or return false or 0,
     * when no GameActivity exists.
     */
    public static void setBrightness(float brightness) {
        GameActivity activity = GameActivity.get();
        if (activity == null) return;
        activity.setBrightness(brightness);
    }
        
    public static boolean canSetBrightness() {
        GameActivity activity = GameActivity.get();
        if (activity == null) return false;
        return activity.canSetBrightness();
    }
    
    public static float getBrightness() {
        GameActivity activity = GameActivity.get();
        if (activity == null) return 0;
        return activity.getBrightness();
    }
    
    /**
     * Hands the file to a separate bootloader app through a custom action, with a content URI and
     * a one-time read grant. Any failure, such as no matching activity, a failed copy or no
     * GameActivity, opens that app's store page instead. If that fails too, the error is dropped.
     */
    public static void bootload(String hexFilepath) {
        if (hexFilepath == null || hexFilepath.length() == 0) return;
        try {
            Intent intent = new Intent("com.dena.app.bootloadhid.UPLOAD");
            Uri fileUri = PlatformFunctions.getFileProviderUri(App.getAppContext(), new File(hexFilepath));
            intent.setData(fileUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            GameActivity.get().startActivity(intent);
        } catch (Throwable e) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=com.dena.app.bootloadhid"));
                GameActivity.get().startActivity(i);
            } catch (Throwable e2) {}
        }
    }
    
    public static boolean canUseAudioEngine() {
        return 26 <= Build.VERSION.SDK_INT;
    }
    
    /**
     * Reading samples needs MediaCodec, so readSoundSamples below runs the same check.
     */
    public static boolean canReadSoundSamples() {
        return PEUtils.isMediaCodecAvailable();
    }
    
    /**
     * Returns null when MediaCodec is unavailable or when the analyzer throws. Callers must treat
     * null as "no samples".
     */
    public static float[] readSoundSamples(String filepath, float startTime, float endTime, int channel) {
        float[] out = null;
        try {
            if (PEUtils.isMediaCodecAvailable()) out = AudioAnalyzer.getSamples(filepath, startTime, endTime, channel);
        } catch (Throwable e) {}
        return out;
    }
    
    /**
     * Returns the text from the last dot onward, dot included. For example, "dir/clip.mp4" gives
     * ".mp4".
     */
    public static String getExtension(String filepath) {
        return filepath.substring(filepath.lastIndexOf("."));
    }
    
    /**
     * On ChromeOS the activity shows a save dialog instead of a share sheet. Elsewhere an
     * ACTION_SEND intent carries a content URI to a copy in the fileprovider directory.
     */
    public static void sendFile(String filepath) {
        if (filepath == null || filepath.length() == 0) return;
        
        if (PEUtils.isChromeOS()) {
            GameActivity.get().showSaveFileDialog(filepath);
            return;
        }
        
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            String ext = getExtension(filepath);
            // Only two extensions get a MIME type. For any other file the intent is sent with no
            // type set.
            if (ext.equals(".prozemiproj")) {
                intent.setType("application/x-prozemi");
            } else if (ext.equals(".mp4")) {
                intent.setType("video/mp4");
            }
            File file = new File(filepath);
            Uri fileUri = PlatformFunctions.getFileProviderUri(App.getAppContext(), file);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            GameActivity.get().startActivity(intent);
        } catch (Throwable e) {
            PELog.e(e, e.getMessage());
        }
    }

    /**
     * Joins the addresses with commas into one mailto URI. For example, {"a@x", "b@y"} gives
     * "mailto:a@x,b@y", and an empty array gives just "mailto:".
     */
    public static void sendMail(String[] toList, String subject, String draft) {
        StringBuilder toString = new StringBuilder();
        toString.append("mailto:");
        for (int i = 0; i < toList.length; i++) {
            if (0 < i) toString.append(",");
            toString.append(toList[i]);
        }
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(toString.toString())).putExtra(Intent.EXTRA_TEXT, draft)
                                  .putExtra(Intent.EXTRA_SUBJECT, subject);
            GameActivity.get().startActivity(intent);
        } catch (Exception e) {
            PELog.e(e, e.getMessage());
        }
    }

    /**
     * Passes a command name and a flat array of alternating keys and values to the native side.
     * Callers here pass null or an empty array when there is nothing to send.
     */
    public static native void queueCommandJNI(String command, String[] values);

    public static void onMovieStart(String filepath) {
        queueCommandJNI("onMovieStart", new String[]{ "path", filepath });
    }
    
    public static void onMovieComplete(String filepath) {
        queueCommandJNI("onMovieComplete", new String[]{ "path", filepath });
    }
    
    public static void onMovieClose() {
        queueCommandJNI("onMovieClose", new String[]{});
    }
    
    public static void playMovies(String[] filepaths) {
        GameActivity activity = GameActivity.get();
        if (activity == null) return;
        activity.playMovies(filepaths);
    }

    public static void closeMovies() {
        GameActivity activity = GameActivity.get();
        if (activity == null) return;
        activity.closeMovies();
    }

    public static void startScreenRecording() {
        GameActivity activity = GameActivity.get();
        if (activity == null) return;
        activity.startScreenRecorder();
    }

    /**
     * The success flag goes across as the string "1" or "0", the same form
     * onScreenRecordingStopped uses.
     */
    public static void onScreenRecordingStarted(boolean success) {
        queueCommandJNI("onScreenRecordingStarted", new String[]{ "success", success ? "1" : "0" });
    }

    public static void stopScreenRecording() {
        GameActivity activity = GameActivity.get();
        if (activity == null) return;
        activity.stopScreenRecorderAndShare();
    }

    public static void onScreenRecordingStopped(boolean success) {
        queueCommandJNI("onScreenRecordingStopped", new String[]{ "success", success ? "1" : "0" });
    }

    public static boolean isNetworkConnected() {
        return PEUtils.isNetworkConnected(false);
    }
    
    /**
     * Only opens the given URL, and always returns true whether or not any app handled it.
     */
    public static boolean updateApp(String url) {
        openURL(url);
        return true;
    }
    
    /**
     * The answer ignores fileType. It depends only on the PEUtils.isAmazonFTU check.
     */
    public static boolean canPick(int fileType) {
        return !PEUtils.isAmazonFTU();
    }
    
    public static void pickFile(int fileType) {
        GameActivity activity = GameActivity.get();
        if (activity == null) return;
        activity.launchFilePicker(fileType);
    }

    /**
     * A null or missing path is dropped silently, so the native side only hears about files that
     * exist.
     */
    public static void onPickFile(String filepath) {
        if (filepath == null || !fileExistsAtPath(filepath)) return;
        queueCommandJNI("onPickFile", new String[]{ "filepath", filepath });
    }

    public static boolean canCapture(int fileType) {
        GameActivity activity = GameActivity.get();
        if (activity == null) return false;
        return activity.canCapture(fileType);
    }
    
    public static void captureCamera(int captureType, int width, int height) {
        GameActivity activity = GameActivity.get();
        if (activity == null) return;
        activity.launchImagePicker(captureType, width, height);
    }

    /**
     * A null path is sent as an empty string. The autocontrast flag comes from PEUtils.isKeian.
     */
    public static void onCameraImage(String filepath) {
        queueCommandJNI("onCameraImage", new String[]{ "filepath", filepath == null ? "" : filepath,
                                                       "autocontrast", PEUtils.isKeian() ? "1" : "0" });
    }

    public static void scanBarcode() {
        GameActivity activity = GameActivity.get();
        if (activity == null) return;
        activity.scanBarcode();
    }

    /**
     * A null barcode is sent as an empty string, so the native side always receives a value.
     */
    public static void onScanBarcode(String barcode) {
        queueCommandJNI("onScanBarcode", new String[]{ "barcode", barcode == null ? "" : barcode });
    }
    
    /**
     * The trim, when needed, runs before the activity and recorder checks. If it fails, the
     * original path is played.
     */
    public static void startVoicePlayback(String filepath, float interval, float startTime, float endTime) {
        String resolvedPath = filepath;
        // without seek support, play a trimmed copy of the range instead
        if (!PEUtils.isMediaPlayerSeekAvailable() && 0 < startTime) {
            TrimCacheEntry entry = getTrimCacheEntry(filepath, startTime, endTime);
            if (entry != null && entry.mCachePath != null) {
                resolvedPath = entry.mCachePath;
            }
        }
        
        GameActivity activity = GameActivity.get();
        if (activity == null) return;
        PEVoiceRecorder recorder = activity.getRecorder();
        if (recorder == null) return;
        recorder.startVoicePlayback(resolvedPath, interval, startTime, endTime, new PEVoiceRecorder.PlaybackListener() {
            // One array is reused for every interval callback: only the value slot is rewritten
            // before each queued command.
            private String[] params = new String[]{
                "currentTime", null
            };
            @Override
            public void onComplete() {
                // Completion is queued with a null value array.
                queueCommandJNI("onPlaybackComplete", null);
            }
            @Override
            public void onInterval(float secs) {
                params[1] = Float.toString(secs);
                queueCommandJNI("onPlaybackInterval", params);
            }
        });
    }
    
    public static void stopVoicePlayback() {
        GameActivity activity = GameActivity.get();
        if (activity == null) return;
        PEVoiceRecorder recorder = activity.getRecorder();
        if (recorder == null) return;
        recorder.stopVoicePlayback();
    }
    
    public static int getVoicePlaybackPosition() {
        GameActivity activity = GameActivity.get();
        if (activity == null) return 0;
        PEVoiceRecorder recorder = activity.getRecorder();
        if (recorder == null) return 0;
        return recorder.getVoicePlaybackPosition();
    }
    
    /**
     * If the microphone permission check fails, the method returns without recording. The same
     * path and duration are handed to the permission check.
     */
    public static void startVoiceRecording(String filepath, float secs) {
        GameActivity activity = GameActivity.get();
        if (activity == null) return;
        if (!activity.checkPermissionMicrophone(filepath, secs)) return;
        PEVoiceRecorder recorder = activity.getRecorder();
        if (recorder == null) return;
        recorder.startVoiceRecording(filepath, secs, new PEVoiceRecorder.RecordListener() {
            // Reused across callbacks. Slots 1 and 3 receive the level and sample count on each
            // tick.
            private String[] params = new String[]{
                "dBFS", null,
                "sample", null
            };
            @Override
            public void onComplete() {
                // Completion reports the path that was requested for recording.
                onRecordComplete(filepath);
            }
            @Override
            public void onInterval(float dBFS, int sample) {
                params[1] = Float.toString(dBFS);
                params[3] = Integer.toString(sample);
                queueCommandJNI("onRecordInterval", params);
            }
        });
    }
    
    public static void stopVoiceRecording() {
        GameActivity activity = GameActivity.get();
        if (activity == null) return;
        PEVoiceRecorder recorder = activity.getRecorder();
        if (recorder == null) return;
        recorder.stopVoiceRecording();
    }

    public static void onRecordComplete(String path) {
        queueCommandJNI("onRecordComplete", new String[]{ "filepath", path == null ? "" : path });
    }

    /**
     * Strings starting with "http" are opened as URLs. Ones starting with "/" are treated as
     * absolute files. Anything else is an asset path, copied into the pdf cache directory before
     * it is shared through a content URI.
     */
    public static void openPdf(String filepathOrUrl) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            if (filepathOrUrl.startsWith("http")) {
                uri = Uri.parse(filepathOrUrl);
            } else {
                File file;
                if (filepathOrUrl.startsWith("/")) {
                    file = new File(filepathOrUrl);
                } else {
                    file = new File(getPdfDirPath() + "/" + filepathOrUrl);
                    createDirectory(file.getParent());
                    // Passing overwrite as true lets an existing copy of the same size be reused
                    // instead of copied again.
                    copyResourceToPath(filepathOrUrl, file.getAbsolutePath(), true);
                }
                uri = PlatformFunctions.getFileProviderUri(App.getAppContext(), file);
            }
            i.setDataAndType(uri, "application/pdf");
            GameActivity.get().startActivity(i);
        } catch (Throwable e) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=com.adobe.reader"));
                GameActivity.get().startActivity(i);
            } catch (Throwable e2) {}
        }
    }
    
    /**
     * A file URI that points at a directory is given to the first installed app that handles one
     * of two file-explorer actions. Otherwise the plain ACTION_VIEW intent is used.
     */
    public static void openURL(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (uri.getScheme().equals("file") && isDirectory(uri.getPath())) {
            String[] actions = new String[] {
                "jp.co.yahoo.android.yfiler.action.OPEN_EXPLORER",
                "org.openintents.action.VIEW_DIRECTORY"
            };
            PackageManager manager = App.getAppContext().getPackageManager();
            for (String action: actions) {
                Intent newIntent = new Intent(action, uri);
                if (newIntent.resolveActivity(manager) != null) {
                    intent = newIntent;
                    break;
                }
            }
        }
        try {
            GameActivity.get().startActivity(intent);
        } catch (Exception e) {
            PELog.e(e, e.getMessage());
        }
    }

    /**
     * Returns the duration MediaPlayer reports, in milliseconds, or 0 on any failure. The player
     * is released on both paths.
     */
    public static int getDuration(String path) {
        MediaPlayer player = null;
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.prepare();
            int duration = player.getDuration();
            player.release();
            return duration;
        } catch (Exception e) {
            PELog.e(e, "");
            if (player != null) player.release();
            return 0;
        }
    }

    /**
     * Copies an asset file or asset directory tree out of the APK. Data goes into "<dst>.tmp" and
     * is then renamed, so a reader never sees a half-written destination. With overwrite set and a
     * destination present, a size match with the asset counts as up to date and skips the copy.
     * The return value says whether the top level succeeded.
     */
    public static boolean copyResourceToPath(String resFilepath, String dstFilepath, boolean overwrite) {
        if (overwrite && fileExistsAtPath(dstFilepath)) {
            AssetFileDescriptor afd = null;
            try {
                AssetManager am = App.get().getAssets();
                afd = am.openFd(resFilepath);
                // Any failure of openFd, or a length mismatch, falls through to a full copy.
                if (afd != null && afd.getLength() == new File(dstFilepath).length()) return true;
            } catch (Throwable e) {
            } finally {
                try { if (afd != null) afd.close(); } catch (Exception e) {}
            }
        }
        // A leftover temp file from an earlier copy is cleared so the new copy starts from an
        // empty file.
        if (fileExistsAtPath(dstFilepath + ".tmp")) unlinkFile(dstFilepath + ".tmp");
        InputStream input = null;
        OutputStream output = null;
        boolean failed = false;
        try {
            input = App.get().getAssets().open(resFilepath);
            output = new FileOutputStream(dstFilepath + ".tmp");
            // A 64 KiB buffer (64 << 10 bytes).
            byte[] buffer = new byte[64 << 10];
            int read;
            while (0 <= (read = input.read(buffer))) output.write(buffer, 0, read);
        } catch (FileNotFoundException e1) {
            failed = true;
        } catch (Throwable e2) {
            PELog.e(e2, "copyResource1");
            // The partial copy is dropped, and the destination is left as it was.
            unlinkFile(dstFilepath + ".tmp");
            return false;
        } finally {
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (Exception e3) {
                PELog.e(e3, "copyResource2");
            }
        }
        // not an asset file: copy it as an asset directory
        if (failed) {
            try {
                input = null;
                output = null;
                // An empty listing means the name is neither an asset file nor a non-empty asset
                // directory, so it returns false.
                String[] list = App.get().getAssets().list(resFilepath);
                if (list.length <= 0) return false;
                createDirectory(dstFilepath);
                for (int i = 0; i < list.length; i++) {
                    // Each entry is copied recursively with the same overwrite flag. The results
                    // of these nested copies are not checked, so the directory case returns true
                    // once the listing succeeds.
                    copyResourceToPath(resFilepath + "/" + list[i], dstFilepath + "/" + list[i], overwrite);
                }
            } catch (Throwable e2) {
                PELog.e(e2, "copyResource0");
                return false;
            } finally {
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (Exception e3) {
                    PELog.e(e3, "copyResource2");
                }
            }
            return true;
        }
        return moveFile(dstFilepath + ".tmp", dstFilepath);
    }

    /**
     * Returns false if the source is missing. The old destination is deleted before copying, so on
     * failure neither the old nor the new file remains there. Content goes into "<dst>.tmp" in a
     * single transferTo call and is then renamed into place.
     */
    public static boolean copyFile(String srcFilepath, String dstFilepath) {
        if (!fileExistsAtPath(srcFilepath)) return false;
        if (fileExistsAtPath(dstFilepath)) unlinkFile(dstFilepath);

        if (fileExistsAtPath(dstFilepath + ".tmp")) unlinkFile(dstFilepath + ".tmp");

        File srcFile = new File(srcFilepath);
        File dstFile = new File(dstFilepath + ".tmp");
        
        FileChannel src = null;
        FileChannel dst = null;
        try {
            src = new FileInputStream(srcFile).getChannel();
            dst = new FileOutputStream(dstFile).getChannel();
            src.transferTo(0, src.size(), dst);
        } catch (Exception e) {
            PELog.e(e, "copy1");
            return false;
        } finally {
            try {
                if (src != null) src.close();
                if (dst != null) dst.close();
            } catch (Exception e) {
                PELog.e(e, "copy2");
            }
        }

        return moveFile(dstFilepath + ".tmp", dstFilepath);
    }
    
    /**
     * Copies a file or directory tree and reports problems by throwing IOException. Missing parent
     * directories are created for files. For directories, each child name is copied recursively
     * into the matching path.
     */
    public static void copy(File srcFile, File dstFile) throws IOException {
        if (!srcFile.isDirectory()) {
            File parent = dstFile.getParentFile();
            if (parent != null && !parent.exists()) {
                if (!parent.mkdirs()) throw new IOException("Cannot create dir " + parent.getAbsolutePath());
            }

            FileChannel src = null;
            FileChannel dst = null;
            try {
                src = new FileInputStream(srcFile).getChannel();
                dst = new FileOutputStream(dstFile).getChannel();
                long count = 0, size = src.size();
                // transferTo may move fewer bytes than asked, so it loops until the whole size is
                // copied. A transfer of zero bytes throws, which keeps the loop from spinning
                // forever.
                while (count < size) {
                    long transferred = src.transferTo(count, size, dst);
                    if (transferred == 0) throw new IOException();
                    count += transferred;
                }
            } finally {
                try {
                    if (src != null) src.close();
                    if (dst != null) dst.close();
                } catch (Throwable e) {}
            }
        } else {
            if (!dstFile.exists()) {
                if (!dstFile.mkdirs()) throw new IOException("Cannot create dir " + dstFile.getAbsolutePath());
            }
            String[] list = srcFile.list();
            for (int i = 0; i < list.length; i++) {
                copy(new File(srcFile, list[i]), new File(dstFile, list[i]));
            }
        }
    }

    /**
     * Replaces the destination tree. The old tree is deleted, a new one is built in "<dst>.tmp",
     * and then it is renamed. Any exception yields false.
     */
    public static boolean copyDirectory(String srcDir, String dstDir) {
        try {
            if (fileExistsAtPath(dstDir)) unlinkFile(dstDir);
            File srcFile = new File(srcDir);
            File dstFile = new File(dstDir + ".tmp");
            copy(srcFile, dstFile);
            return moveFile(dstDir + ".tmp", dstDir);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * When suppressBackup is true, data is synced to "<path>.tmp" and then renamed over the
     * target, so the old file survives a failed write. When it is false, the target itself is
     * deleted and rewritten, so a failed write leaves no file there.
     */
    public static boolean writeToFile(String filepath, byte[] data, boolean suppressBackup) {
        String tmpFilepath = suppressBackup ? filepath + ".tmp" : filepath;
        if (fileExistsAtPath(tmpFilepath)) unlinkFile(tmpFilepath);

        boolean written = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmpFilepath);
            fos.write(data);
            fos.flush();
            // Syncing the descriptor pushes the bytes to storage before the rename, not just into
            // OS buffers.
            fos.getFD().sync();
            written = true;
        } catch (Exception e) {
            PELog.e(e, "write1");
        } finally {
            try { if (fos != null) fos.close(); } catch (Exception e) { PELog.e(e, "write2"); }
        }
        if (!suppressBackup) return written;
        return moveFile(tmpFilepath, filepath);
    }

    public static void onSelectUser(String id) {
        queueCommandJNI("onSelectUser", new String[]{ "name", id == null ? "" : id });
    }

    /**
     * Inserts the image into the shared Images collection under the given name, always as PNG, and
     * streams the file's bytes into it. Errors are logged, not returned.
     */
    public static void saveToAlbum(String filepath, String filename) {
        ContentResolver resolver = App.get().getContentResolver();
        InputStream is = null;
        OutputStream os = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.MediaColumns.TITLE, filename);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            // On API 29 and later the entry is marked pending while it is written, and is then
            // published by clearing the flag.
            if (29 <= Build.VERSION.SDK_INT) values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri item = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            is = new FileInputStream(filepath);
            os = resolver.openOutputStream(item);
            byte[] buffer = new byte[64 << 10];
            int read;
            while (0 <= (read = is.read(buffer))) os.write(buffer, 0, read);
            if (29 <= Build.VERSION.SDK_INT) {
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(item, values, null, null);
            }
            PELog.d("done");
        } catch (Exception e) {
            PELog.e(e, "failed to save " + filepath);
        } finally {
            try { if (is != null) is.close(); } catch (Throwable e) {}
            try { if (os != null) os.close(); } catch (Throwable e) {}
        }
    }

    public static void copyToClipboard(String str) {
        Context context = App.get().getApplicationContext();
        ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        // The clip carries an empty label and only the plain text.
        ClipData cd = ClipData.newPlainText("", str);
        cm.setPrimaryClip(cd);
    }
    
    /**
     * Returns the digest as lowercase hex, two digits per byte, 64 characters in all. Any failure
     * returns an empty string.
     */
    public static String getSHA256Hash(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();
            byte[] hash = md.digest(data);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // Adding 0x100 forces a three-digit hex string, and dropping the first digit keeps
                // leading zeros. For example, 0x0A becomes 0x10A, giving "10a" and then "0a".
                int b = (hash[i] & 0xFF) + 0x100;
                sb.append(Integer.toString(b, 16).substring(1));
            }
            return sb.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Lives in the external cache directory. The getFileProviderUri root search must find this
     * path under one of the provider's configured roots.
     */
    public static String getFileProviderDirPath() {
        return makePath(App.get().getExternalCacheDir(), "/fileprovider");
    }
    
    public static String getMovieDirPath() {
        return makeCachePath("/movies");
    }

    public static String getPdfDirPath() {
        return makeCachePath("/pdfs");
    }
    
    /**
     * On this platform, a relative part with a leading slash, such as "/movies", still resolves
     * under base.
     */
    private static String makePath(File base, String relative) {
        if (relative == "") return base.getAbsolutePath();
        return new File(base.getAbsolutePath(), relative).getAbsolutePath();
    }
    
    /**
     * makeCachePath("") gives the cache directory itself, which clearCache uses to list its
     * entries.
     */
    public static String makeCachePath(String relative) {
        return makePath(App.get().getAppCacheDir(), relative);
    }

    public static String makeDocumentPath(String relative) {
        return makePath(App.get().getAppDocumentDir(), relative);
    }

    public static String makeExportPath(String relative) {
        return makePath(new File(getFileProviderDirPath()), relative);
    }
    
    public static void clearCache() {
        // clear tmp pdfs and movies
        unlinkFile(getPdfDirPath());
        unlinkFile(getMovieDirPath());
        
        // clear files in FileProvider
        unlinkFile(getFileProviderDirPath());
        
        // clear app cache files except newly created ones
        String cachePath = makeCachePath("");
        // Cache entries whose names begin with the first 12 characters of the current readable
        // timestamp are the ones kept.
        String suffix = PEUtils.getReadableTimestamp().substring(0, 12);
        
        String[] fileNames = getFileNames(cachePath);
        for (String fileName: fileNames) {
            // Empty names are skipped as well. Every other entry, file or directory, is deleted
            // recursively.
            if (fileName.length() == 0 || fileName.startsWith(suffix)) continue;
            String filepath = cachePath + "/" + fileName;
            unlinkFile(filepath);
        }
    }
    
    /**
     * Builds a content URI for sharing. The file is first copied under its own name into the
     * fileprovider directory, which replaces any earlier file of that name there. The URI is then
     * formed the way FileProvider maps paths. Below API 24 a plain file URI is returned and no
     * copy is made. Returns null if the copy fails, and throws IllegalArgumentException if no
     * provider root contains the copy.
     */
    public static Uri getFileProviderUri(Context context, File file) {
        if (Build.VERSION.SDK_INT < 24) return Uri.fromFile(file);

        File location = new File(getFileProviderDirPath(), file.getName());
        // No copy is needed when the file already sits at its fileprovider location.
        if (!file.equals(location)) {
            if (!copyFile(file.getAbsolutePath(), location.getAbsolutePath())) return null;
        }

        FileProvider.SimplePathStrategy strategy = FileProvider.getPathStrategy(context, context.getPackageName() + ".fileprovider");
        final Map<String, File> roots = strategy.mRoots;
        
        String resolvedPath;
        try {
            // Uses the canonical path so that symbolic links or ".." parts cannot defeat the
            // prefix match with the roots.
            resolvedPath = location.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + location);
        }

        // Find the most-specific root path
        Map.Entry<String, File> mostSpecific = null;
        // Keeps the longest matching root path. When two roots have equal length, the first one
        // met is kept.
        for (Map.Entry<String, File> root : roots.entrySet()) {
            final String rootPath = root.getValue().getPath();
            if (resolvedPath.startsWith(rootPath)
                    && (mostSpecific == null
                            || rootPath.length() > mostSpecific.getValue().getPath().length())) {
                mostSpecific = root;
            }
        }
        if (mostSpecific == null) {
            throw new IllegalArgumentException("Failed to find configured root that contains "
                    + resolvedPath);
        }
        
        // Start at first char of path under root
        final String mostSpecificPath = mostSpecific.getValue().getPath();
        final String subPath;
        // Skips the root path and, unless the root ends with a slash, the separator after it.
        if (mostSpecificPath.endsWith("/")) {
            subPath = resolvedPath.substring(mostSpecificPath.length());
        } else {
            subPath = resolvedPath.substring(mostSpecificPath.length() + 1);
        }
        
        // The root name is fully encoded, while the sub-path keeps its slashes. For example, root
        // "cache" with sub-path "fileprovider/a b.pdf" gives "cache/fileprovider/a%20b.pdf".
        String path = Uri.encode(mostSpecific.getKey()) + '/' + Uri.encode(subPath, "/");
        return new Uri.Builder()
                .scheme("content")
                .authority(strategy.mAuthority)
                .encodedPath(path)
                .build();
    }
    
    /**
     * Reuses or refreshes the single cached trim, then copies it to the destination. Returns false
     * if trimming or copying fails.
     */
    public static boolean trimSound(String filepath, String dstFilepath, float startTime, float endTime) {
        try {
            TrimCacheEntry entry = getTrimCacheEntry(filepath, startTime, endTime);
            if (entry != null && entry.mCachePath != null) return copyFile(entry.mCachePath, dstFilepath);
        } catch (Throwable e) {
            PELog.e(e, "filepath=%s startTime=%.2f endTime=%.2f", filepath, startTime, endTime);
        }
        return false;
    }
    
    /**
     * This is a one-entry cache. It re-trims into the single file trim.m4a only when the path,
     * modification time or range differ from the last success. A failed trim empties the cache
     * and returns null.
     */
    private static TrimCacheEntry getTrimCacheEntry(String filepath, float startTime, float endTime) {
        // Making the entry reads the file's current modification time, so editing the source file
        // forces a new trim.
        TrimCacheEntry entry = new TrimCacheEntry(filepath, startTime, endTime);
        if (mTrimCacheEntry == null || !mTrimCacheEntry.equals(entry)) {
            try {
                String cachePath = makeCachePath("trim.m4a");
                MediaTrimmer mt = new MediaTrimmer();
                // Every trim writes to the same file, so a new trim replaces the content that any
                // earlier entry's mCachePath pointed to.
                mt.trim(filepath, cachePath, startTime, endTime);
                entry.mCachePath = cachePath;
                mTrimCacheEntry = entry;
            } catch (Throwable e) {
                PELog.e(e, "filepath=%s startTime=%.2f endTime=%.2f", filepath, startTime, endTime);
                mTrimCacheEntry = null;
            }
        }
        return mTrimCacheEntry;
    }

    /**
     * Finishes the activity first, then kills the process one second later on a Timer thread.
     * Without an activity it does nothing.
     */
    public static void quit() {
        Activity activity = GameActivity.get();
        if (activity == null) return;
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                Process.killProcess(Process.myPid());
            }
        }, 1000);
        activity.finish();
    }
    
    public static int getOrientation() {
        GameActivity activity = GameActivity.get();
        if (activity == null) return 0;
        return activity.getOrientation();
    }

    public static void onCustomUrlScheme(String url) {
        queueCommandJNI("onCustomUrlScheme", new String[]{ "url", url });
    }

    /**
     * Identifies one trim request by source path, the file's modification time at creation (0 if
     * the file is missing) and the exact start and end times. mCachePath is set only after a
     * successful trim.
     */
    public static class TrimCacheEntry {
        public TrimCacheEntry(String path, float startTime, float endTime) {
            mPath = path;
            mLastModified = new File(path).lastModified();
            mStartTime = startTime;
            mEndTime = endTime;
        }
        @Override
        public boolean equals(Object o) {
            // mCachePath is left out of the comparison, so a fresh request matches the cached
            // entry. Times must be exactly equal as floats.
            if (!(o instanceof TrimCacheEntry)) return false;
            TrimCacheEntry other = (TrimCacheEntry)o;
            return mPath.equals(other.mPath) && mLastModified == other.mLastModified && mStartTime == other.mStartTime && mEndTime == other.mEndTime;
        }
        String mPath;
        long mLastModified;
        float mStartTime;
        float mEndTime;
        String mCachePath;
    }

    /**
     * Holds the last successful trim, or null if there has been none or the latest attempt failed.
     */
    private static TrimCacheEntry mTrimCacheEntry;
    
    /**
     * Family names probed by getFontNames on API 29 and later. Only those that resolve to
     * something other than the default typeface are reported, apart from "sans-serif" itself.
     */
    private static final String KNOWN_FONT_FAMILIES[] = {
    "noto-sans-jp",
    "noto-serif-jp",
    "notosans-jp",
    "notoserif-jp",
    "notosans-cjk-jp",
    "notoserif-cjk-jp",
    "noto-sans-cjk-jp",
    "noto-serif-cjk-jp",
    "sans-serif", "sans-serif-light", "sans-serif-thin", "sans-serif-condensed",
    "sans-serif-medium", "sans-serif-black", "sans-serif-smallcaps", "monospace",
    "serif-monospace", "droid-mono", "roboto-mono", "serif", "notoserif", "droid-serif",
    "source-serif-pro", "source-sans-pro", "google-sans", "google-sans-text", "google-sans-display",
    "roboto", "roboto-condensed", "roboto-slab",
    "roboto-light", "roboto-thin", "roboto-medium", "roboto-bold", "roboto-black", "roboto-flex",
    "casual", "cursive",
    "sans-serif-serif",

    "mplus-1p-regular", "mplus-2p-regular", "mplus-rounded-1c", "rounded-mplus-1c",

    "ud-gothic", "ud-mincho", "ipa-gothic", "ipa-pgothic", "ipa-mincho", "ipa-pmincho",
    "hiragino-kaku-gothic-pro", "hiragino-mincho-pro", "hiragino-maru-gothic",

    "yu-gothic",
    "yu-mincho",
    "meiryo",
    "meiryo-ui",
    "ms-gothic", "ms-pgothic", "ms-mincho", "ms-pmincho",
    "kozuka-gothic-pr6n", "kozuka-mincho-pr6n",

    "noto-sans-cjk", "noto-serif-cjk",
    "noto-sans-cjk-sc", "noto-serif-cjk-sc",
    "noto-sans-cjk-tc", "noto-serif-cjk-tc",
    "noto-sans-cjk-kr", "noto-serif-cjk-kr",

    "opensans", "opensans-condensed", "lato", "montserrat", "ubuntu", "inconsolata",
    "merriweather", "titillium-web",
    "pt-sans", "pt-serif",
    "zen-kaku-gothic-new", "zen-maru-gothic", "zen-old-mincho",
    "sawarabi-mincho", "sawarabi-gothic", "noto-sans-display", "noto-serif-display",
    };
}
