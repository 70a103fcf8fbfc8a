/*
 * Runs a recording loop on whichever thread calls run. It claims the task through an atomic state
 * and opens an AudioRecord on the microphone with the stored or default config. It then hands each
 * read buffer to the listener until stop changes the state. The config is guarded by the object's
 * lock, while the state is shared lock-free between run and stop, so stop can be called from
 * another thread. Every path out of run returns the state to idle, so the same task can run again.
 */
package jp.obtarel.lib.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * AudioRecordで録音したPCMデータをリスナに渡す非同期タスク。
 *
 * {@link AudioTrackTask}の録音版。
 */
public class AudioRecordTask
implements Runnable {
    
    /**
     * 未初期化の時に入る。
     */
    public static final int STATE_IDLE = 0;
    
    /**
     * 録音中の時に入る。
     */
    public static final int STATE_RUNNING = 1;
    
    /**
     * stop()により停止処理の時に入る。
     */
    public static final int STATE_STOPPING = 2;
    
    /**
     * 内部状態が無効な場合の理由。
     */
    public static final String REASON_INVALID_STATE = "Invalid State";
    
    /**
     * AudioRecordの初期化に失敗した場合の理由。
     */
    public static final String REASON_FAILED_INIT_IN_PLATFORM = "Failed Init in Platform";
    
    //リスナ未設定時に使うデフォルトのリスナ
    private static final OnRecordListener DEFAULT_LISTENER = new DefaultOnRecordListener();
    /**
     * Moves from IDLE to RUNNING in run, from RUNNING to STOPPING in stop, and back to IDLE
     * whenever run exits.
     */
    private final AtomicInteger mState = new AtomicInteger(STATE_IDLE);
    private AudioRecordConfig mAudioRecordConfig;
    private OnRecordListener mOnRecordListener;
    
    /**
     * AudioRecordの初期化設定値が設定されていない場合に
     * デフォルトの値(44.1kHz、モノラル、16bit)を設定する。
     */
    private synchronized AudioRecordConfig getCurrentConfig() {
        // The default is stored in the field, so after the first run getAudioRecordConfig returns
        // it instead of null.
        if (null == mAudioRecordConfig)
            mAudioRecordConfig = new AudioRecordConfig(
                    44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        
        return mAudioRecordConfig;
    }
    
    /**
     * 現在の初期化設定値を取得する。
     * 未設定の場合はnullが返却される。
     */
    public synchronized AudioRecordConfig getAudioRecordConfig() {
        return mAudioRecordConfig;
    }
    
    @Override
    public void run() {
        //リスナを設定していないときはデフォルトのリスナを使う
        final OnRecordListener listener =
                (mOnRecordListener == null) ? DEFAULT_LISTENER : mOnRecordListener;
        
        //現在の設定値を取得する
        final AudioRecordConfig config = getCurrentConfig();
        // Bytes per frame, one sample for every channel: 16-bit stereo gives 2 × 2 = 4.
        final int frameSize = config.bytesPerSample
                * AudioRecordConfig.getNumChannelsFromChannelConfig(config.channelConfig);
        
        //現在実行可能な状態ではない場合は直ちに停止する
        if (!mState.compareAndSet(STATE_IDLE, STATE_RUNNING)) {
            // Reached while another run is recording or still stopping. The state is left
            // untouched so that run keeps its claim.
            listener.onRecordFailedToStart(REASON_INVALID_STATE);
            return;
        }
        
        // The minimum size serves both as the platform buffer and as the size of each read. If
        // this returns an error code, the AudioRecord constructor throws, and the catch below
        // reports it as a platform init failure.
        final int bufferSize = AudioRecord.getMinBufferSize(
                config.sampleRateInHz, config.channelConfig, config.audioFormat);
        final AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    config.sampleRateInHz, config.channelConfig, config.audioFormat, bufferSize);
        } catch (Throwable th) {
            listener.onRecordFailedToStart(REASON_FAILED_INIT_IN_PLATFORM);
            // The state goes back to idle so a later run can try again.
            mState.set(STATE_IDLE);
            return;
        }
        
        //AudioRecordの初期化に失敗した場合は即座に停止する
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            listener.onRecordFailedToStart(REASON_FAILED_INIT_IN_PLATFORM);
            record.release();
            mState.set(STATE_IDLE);
            return;
        }
        
        try {
            // onRecordStart is sent only after recording has begun, so a throw from startRecording
            // ends in onRecordEnd(-1) with no start notice.
            record.startRecording();
            listener.onRecordStart(config);
            
            byte[] buffer = new byte[bufferSize];
            int position = 0; //録音済みのサンプル数
            // stop is noticed only between reads, so the buffer being read is still delivered
            // before the loop ends.
            while (STATE_RUNNING == mState.get()) {
                int read = record.read(buffer, 0, buffer.length);
                // A negative count is an AudioRecord error code; throwing it routes the failure to
                // onRecordEnd with -1.
                if (0 > read)
                    throw new IllegalStateException("AudioRecord.read: " + read);
                
                //録音したデータを通知する
                listener.onRecordProcess(position, buffer, 0, read);
                // position counts frames, not bytes, and the listener has just received the value
                // from before this read: 4096 bytes of 16-bit stereo advance it by 1024.
                position += read / frameSize;
            }
            
            //正常に完了した
            listener.onRecordEnd(0, null);
            
        } catch (Throwable th) {
            //エラーが出た場合、ステータスコードと合わせて要因となるエラーを通知する
            listener.onRecordEnd(-1, th);
            
        } finally {
            // onRecordEnd runs before this block, so the state is not yet IDLE then, and a run
            // started from inside onRecordEnd fails with REASON_INVALID_STATE.
            record.stop();
            record.release();
            mState.set(STATE_IDLE);
        }
    }
    
    /**
     * AudioRecordの設定値を指定する。
     * 
     * 未設定の場合は44.1kHz、モノラル、16bitで録音する。
     */
    public synchronized void setAudioRecordConfig(AudioRecordConfig config) {
        // Takes effect at the next run; a running loop keeps the config it read when it started.
        mAudioRecordConfig = config;
    }
    
    /**
     * AudioRecordの録音状態に関するリスナを設定する。
     * 
     * 設定しない場合はデフォルトのリスナが使われる。
     */
    public void setOnRecordListener(OnRecordListener listener) {
        // Read once when run begins, so a change made during recording applies only to the next
        // run.
        mOnRecordListener = listener;
    }
    
    /**
     * 録音中のタスクの停止を指示する。
     * 
     * 状態を停止中にするだけで、読み込み中のデータを通知した
     * タイミングで停止する。
     * 
     * @return
     * boolean 指示可能なタイミングであった場合はtrue
     */
    public boolean stop() {
        // Fails when idle or already stopping. On success, run leaves its loop after the current
        // read returns and is delivered.
        return mState.compareAndSet(STATE_RUNNING, STATE_STOPPING);
    }
    
    /**
     * AudioRecordTaskの状態を通知するリスナ。
     * 
     * 通知は録音を行うスレッドから行われる。
     */
    public interface OnRecordListener {
        
        /**
         * 録音開始時に通知される。
         * 
         * @param config 録音に利用された設定値
         */
        void onRecordStart(AudioRecordConfig config);
        
        /**
         * 録音開始に失敗した時に通知される。
         * 
         * @param cause 録音失敗時の要因
         */
        void onRecordFailedToStart(String cause);
        
        /**
         * 録音したデータを受け取った時に通知される。
         * 
         * この通知が完了するまで次のデータは読み込まれないので
         * なるべく早く抜ける事が必要である。
         * 
         * @param samplingPos このデータの先頭までに録音済みのサンプル数
         * @param buffer データが格納されたバッファ
         * @param offset buffer内のデータ開始位置
         * @param length bufferに格納されたバイト数
         */
        void onRecordProcess(int samplingPos, byte[] buffer, int offset, int length);
        
        /**
         * 録音が終了した時に通知される。
         * 
         * throwableがnullでない場合はエラーで終了した。
         * 
         * @param result ステータスコード
         * @param throwable 発生したエラー
         */
        void onRecordEnd(int result, Throwable throwable);
    }
    
    /**
     * Only logs each event to the system log; run uses it when no listener has been set.
     */
    public static class DefaultOnRecordListener
    implements OnRecordListener {
        //デフォルトのリスナー
        @Override
        public void onRecordStart(AudioRecordConfig config) {
            Log.d("AudioRecordTask", "onRecordStart: " + config.sampleRateInHz + "Hz");
        }
        
        @Override
        public void onRecordFailedToStart(String cause) {
            Log.d("AudioRecordTask", "onRecordFailedToStart: " + cause);
        }
        
        @Override
        public void onRecordProcess(int samplingPos, byte[] buffer, int offset, int length) {
            Log.d("AudioRecordTask", "onRecordProcess: " + samplingPos + " + " + length);
        }
        
        @Override
        public void onRecordEnd(int result, Throwable throwable) {
            if (null != throwable)
                Log.e("AudioRecordTask", "code: " + result, throwable);
            else
                Log.d("AudioRecordTask", "onRecordEnd: " + result);
        }
    }
}
