/*
 * Plays PCM chunks from a blocking AudioDataQueue through a streaming AudioTrack on the thread
 * that calls run(), and reports start, failure, each chunk and the end to an OnTrackListener. An
 * atomic state goes from IDLE to RUNNING when run() claims it. stop() from another thread turns
 * RUNNING into STOPPING, so the loop ends after the current chunk. run() restores IDLE on its
 * failure checks and in its finally block. seekTo() keeps a millisecond target, which run() turns
 * into a byte offset to skip once the byte rate is known.
 */
package jp.obtarel.lib.audio;

import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * PCMデータをAudioTrackに渡して再生する非同期タスク。
 *
 * PCMデータはブロック可能なキューから読み込むため、
 * PCM生成タスクと再生タスクのワークスレッドはそれぞれ独立して疎結合に行える。
 *
 */

public class AudioTrackTask
implements Runnable {
    
     /**
     * 未初期化の時に入る。
     */
    public static final int STATE_IDLE = 0;
    
     /**
     * 再生中の時に入る。
     */
    public static final int STATE_RUNNING = 1;
    
    /**
     * stop()により停止処理の時に入る。
     */
    public static final int STATE_STOPPING = 2;
    
    /**
     * キューが設定されていない場合の理由。
     */
    public static final String REASON_QUEUE_NOT_FOUND = "Queue Not Found";
    
    /**
     * 内部状態が無効な場合の理由。
     */
    public static final String REASON_INVALID_STATE = "Invalid State";
    
    /**
     * AudioTrackの初期化に失敗した場合の理由。
     */
    public static final String REASON_FAILED_INIT_IN_PLATFORM = "Failed Init in Platform";
    
    //リスナ未設定時に使うデフォルトのリスナ
    private static final OnTrackListener DEFAULT_LISTENER = new DefaultOnTrackListener();
    /**
     * compareAndSet lets only one caller win each IDLE-to-RUNNING or RUNNING-to-STOPPING
     * transition, so a second run() on a busy task fails instead of opening another AudioTrack.
     */
    private final AtomicInteger mState = new AtomicInteger(STATE_IDLE);
    /**
     * Also counts chunks skipped for a seek, so it is the byte offset into the stream rather than
     * the number of bytes actually written.
     */
    private int mPosition; //再生済みデータのバイト数
    /**
     * Set by seekTo(). The test is made once per chunk against the chunk's starting offset, so a
     * chunk that begins before this value is dropped whole: with 4096-byte chunks and an offset of
     * 1000, the chunk at 0 is skipped and output resumes at 4096.
     */
    private int mPositionToSeek; //再生中、再生済みバイト数がこの値より小さい場合は読み飛ばす
    private int mMsecToSeek; //シーク先の時刻（ミリ秒）。再生開始前に指定された分も開始時にバイト数に変換する
    /**
     * Stays 0 until run() computes it, which is why getCurrentPosition() returns 0 and seekTo()
     * yields offset 0 before playback. It counts two bytes per channel sample: 44100 Hz stereo
     * gives 44100 * 2 * 2 = 176400.
     */
    private int mBytesPerSecond; //１秒あたりに再生するPCMデータのバイト数
    private AudioTrackConfig mAudioTrackConfig;
    private OnTrackListener mOnTrackListener;
    private AudioDataQueue mAudioDataQueue;
    
    /**
     * AudioTrackの初期化設定値が設定されていない場合に
     * デフォルトの値を設定する。
     * 
     * @return
     * {@link AudioTrackConfig}
     */
    private synchronized AudioTrackConfig getCurrentConfig() {
        if (null == mAudioTrackConfig)
            mAudioTrackConfig = AudioTrackConfig.getDefault();
        
        return mAudioTrackConfig;
    }
    
     /**
     * 現在の初期化設定値を取得する。
     * 未設定の場合はnullが返却される。
     * 
     * @return
     * {@link AudioTrackConfig}
     */
    public synchronized AudioTrackConfig getAudioTrackConfig() {
        return mAudioTrackConfig;
    }
    
     /**
     * 現在の再生位置をミリ秒で取得する。
     * 
     * @return
     * int ミリ秒単位の再生済み時間
     */
    public int getCurrentPosition() {
        //バイト数からミリ秒に変換する（再生開始前は0）
        if (0 == mBytesPerSecond)
            return 0;
        // The product is taken in long because bytes times 1000 leaves the int range early: 20 s
        // at 176400 B/s is 3528000 bytes, 3528000000 as a long, divided back to 20000 ms.
        return (int) ((mPosition * 1000L) / mBytesPerSecond);
    }
    
    /**
     * 現在再生中かを返す。
     * 
     * @return boolean
     */
    public boolean isRunning() {
        return mState.get() == STATE_RUNNING;
    }
    
    /**
     * Blocks until playback ends. The rate and seek offset are derived first, then the state is
     * claimed before any AudioTrack is built. Early exits report only onTrackFailedToStart, while
     * inside the try block the outcome goes to onTrackEnd, 0 with null on a normal end or -1 with
     * the throwable.
     */
    @Override
    public void run() {
        //リスナを設定していないときはデフォルトのリスナを使う
        final OnTrackListener listener =
                (mOnTrackListener == null) ? DEFAULT_LISTENER : mOnTrackListener;
        
        //現在の設定値を取得する
        final AudioTrackConfig config = getCurrentConfig();
        final int sampleRate = config.sampleRateInHz;
        final int channels = config.channelConfig;
        final int bytes = config.audioFormat;
        final int streamType = config.streamType;
        
        //ミリ秒単位の計算用情報
        mBytesPerSecond = sampleRate * AudioTrackConfig.getNumChannelsFromChannelConfig(channels) * 2;
        // Recomputes the byte offset of the stored millisecond target now that the rate is known;
        // a seekTo() made before run() produced 0 because the rate was still 0. Example: 1500 ms
        // at 176400 B/s gives 264600 bytes.
        seekTo(mMsecToSeek);
        
        //状態をチェックする
        //現在実行可能な状態ではない場合は直ちに停止する
        final AudioDataQueue queue = mAudioDataQueue;
        // Only an IDLE task may start; if another run() is in progress or a stop is pending, this
        // reports REASON_INVALID_STATE and leaves the state as it was.
        if (!mState.compareAndSet(STATE_IDLE, STATE_RUNNING)) {
            listener.onTrackFailedToStart(REASON_INVALID_STATE);
            return;
        }
        
        //キューが設定されていない場合は早急に停止する
        if (null == queue) {
            listener.onTrackFailedToStart(REASON_QUEUE_NOT_FOUND);
            // The state was already claimed as RUNNING, so it must go back to IDLE, or every later
            // run() would fail the state check.
            mState.set(STATE_IDLE);
            return;
        }
        
        final int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channels, bytes);
        final AudioTrack track = new AudioTrack(
                streamType, sampleRate, channels, bytes, bufferSize, AudioTrack.MODE_STREAM);
        
        //AudioTrackの初期化に失敗した場合は即座に停止する
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            track.release();
            listener.onTrackFailedToStart(REASON_FAILED_INIT_IN_PLATFORM);
            mState.set(STATE_IDLE);
            return;
        }
        
        try {
            track.play();
            listener.onTrackStart(config);
            
            //次に再生するデータをキューから取り出す
            mPosition = 0;
            // The state is checked once per chunk, and stop() only changes the state, so a thread
            // blocked in take() keeps waiting until the queue yields data or null.
            for (byte[] data = null; STATE_RUNNING == mState.get(); data = null) {
                //ブロック可能なキューから次のデータを取得する
                data = mAudioDataQueue.take();
                if (null == data)
                    break;
                
                //シーク位置 <= 再生済みバイト数 の場合のみ書き込む
                if (!(mPositionToSeek > mPosition)) {
                    int offset = 0;
                    // write() may accept fewer bytes than offered, so the offset advances until
                    // the whole chunk is handed over. A negative return is an error code, and the
                    // exception sends control to the catch block and onTrackEnd(-1, ...).
                    while (offset < data.length) {
                        final int written = track.write(data, offset, data.length - offset);
                        //エラーコード（負の値）が返った場合はエラーで終了する
                        if (written < 0)
                            throw new IllegalStateException("AudioTrack.write: " + written);
                        offset += written;
                    }
                    
                    //再生を済ませたことを通知する
                    listener.onTrackProcess(mPosition, data, 0, data.length);
                }
                
                //現在の再生済みバイト数を加算する
                mPosition += data.length;
            }
            
            //正常に完了した
            listener.onTrackEnd(0, null);
            
        } catch (Throwable th) {
            //エラーが出た場合、ステータスコードと合わせて要因となるエラーを通知する
            listener.onTrackEnd(-1, th);
            
        } finally {
            // Runs after onTrackEnd on both the normal and the error path, so listeners hear the
            // end before the track is stopped and the state returns to IDLE.
            track.stop();
            track.release();
            mState.set(STATE_IDLE);
        }
    }
    
    /**
     * 指定した時点からのデータを再生させる為にシークを行う。
     * 
     * 指定した位置までのデータは再生させずに読み飛ばす。
     * 
     * @param msec 
     * シーク先の時刻（ミリ秒）
     */
    public void seekTo(int msec) {
        //ミリ秒をバイト数に変換する（再生開始前は開始時に変換する）
        mMsecToSeek = msec;
        // The product is widened to long before dividing: 176400 B/s times 60000 ms exceeds the
        // int range, and the division brings it back to 10584000 bytes.
        mPositionToSeek = (int) (((long) mBytesPerSecond * msec) / 1000);
    }
    
     /**
     * PCMデータが格納されたブロックキューを設定する。
     * 
     * 実行時、キューから次に再生するデータを取り出す。
     * 
     * @param queue
     * 実装したキューのオブジェクト。
     * 
     */
    public void setAudioDataQueue(AudioDataQueue queue) {
        mAudioDataQueue = queue;
    }
    
    /**
     * AudioTrackの設定値を指定する。
     * 
     * 未設定の場合はデフォルト値が利用される。
     * {@link AudioTrackConfig#getDefault()}
     * 
     * @param config 設定値を記載したオブジェクト。
     */
    public synchronized void setAudioTrackConfig(AudioTrackConfig config) {
        mAudioTrackConfig = config;
    }
    
     /**
     * AudioTrackの再生状態に関するリスナを設定する。
     * 
     * 設定しない場合はデフォルトのリスナが使われる。
     * 
     * @param listener
     * {@link OnTrackListener}を実装したオブジェクト。
     * 
     */
    public void setOnTrackListener(OnTrackListener listener) {
        // Read once when run() starts, so a listener set during playback only takes effect on the
        // next run().
        mOnTrackListener = listener;
    }
    
    /**
     * 再生中のタスクの停止を指示する。
     * 
     * 状態を停止中にするだけで、処理中のデータの再生が終わった
     * タイミングで停止する。
     * 
     * @return
     * boolean 指示可能なタイミングであった場合はtrue
     */
    public boolean stop() {
        // Succeeds only from RUNNING, so it returns false before run() has claimed the state,
        // after playback has ended, or on a second call; the loop sees the change at its next
        // state check.
        return mState.compareAndSet(STATE_RUNNING, STATE_STOPPING);
    }
    
    /**
     * AudioTrackTaskの状態を通知するリスナ。
     * 
     * 通知は再生を行うスレッドから行われる。
     *
     */
    public interface OnTrackListener {
        
        /**
         * 再生開始時に通知される。
         * 
         * @param config
         * 再生に利用された設定値
         */
        void onTrackStart(AudioTrackConfig config);
        
        /**
         * 再生開始に失敗した時に通知される。
         * 
         * @param cause
         * 再生失敗時の要因
         */
        void onTrackFailedToStart(String cause);
        
        /**
         * 再生が終了した時に通知される。
         * 
         * throwableがnullでない場合はエラーで終了した。
         * 
         * @param result ステータスコード
         * @param throwable 発生したエラー
         */
        void onTrackEnd(int result, Throwable throwable);
        
        /**
         * キューから受け取ったデータの再生が完了した時に通知される。
         * 
         * この通知が完了するまで次のデータは取得されないので
         * なるべく早く抜ける事が必要である。
         * 
         * @param position 現在の再生済みバイト数
         * @param buffer データが格納されたバッファ
         * @param start buffer内の再生開始位置
         * @param length bufferから再生したバイト数
         */
        void onTrackProcess(int position, byte[] buffer, int start, int length);
    }
    
    /**
     * Used when no listener is set: each callback goes to the Android log under the AudioTrackTask
     * tag at debug level, except onTrackEnd with a throwable, which goes to error level with the
     * stack trace.
     */
    public static class DefaultOnTrackListener
    implements OnTrackListener {
        //デフォルトのリスナー
        public void log(String fmt, Object... args) {
            Log.d("AudioTrackTask", String.format(fmt, args));
        }
        
        public void log(String text, Throwable cause) {
            Log.e("AudioTrackTask", text, cause);
        }
        
        @Override
        public void onTrackStart(AudioTrackConfig config) {
            log("onTrackStart: %s", config.toString());
        }
        
        @Override
        public void onTrackFailedToStart(String cause) {
            log("onTrackFailedToStart: %s", cause);
        }
        
        @Override
        public void onTrackEnd(int result, Throwable throwable) {
            if (null != throwable)
                log("code: " + result, throwable);
            else
                log("onTrackEnd: %d", result);
        }
        
        @Override
        public void onTrackProcess(int position, byte[] buffer, int start, int length) {
            log("onTrackProcess: %d + %d", position, length);
        }
    }
    
    /**
     * 通知をハンドラのスレッドで実行するリスナ。
     * onTrackProcessを除いて、{@link Handler#post(Runnable)}で
     * 指定スレッド上で委譲先のリスナを呼ぶ。
     */
    public static class OnTrackHandler
    implements OnTrackListener{
		protected final OnTrackListener mOnTrackListener;
		private final Handler mHandler;
		
		public OnTrackHandler(Handler handler,  OnTrackListener listener){
	        	mHandler = handler;
	        	mOnTrackListener = Objects.requireNonNull(listener);
		}
		
		/*
		 * onTrackProcessを除いてhandlerのスレッドへの委譲処理
		 */
		@Override
		public void onTrackEnd(final int resultCode, final Throwable error) {
			mHandler.post(new Runnable(){
				public void run(){
					//onTrackEndを指定スレッドに委譲
					mOnTrackListener.onTrackEnd(resultCode, error);
				}
			});
		}

		@Override
		public void onTrackFailedToStart(final String reason) {
			//再生失敗時のリスナー
			mHandler.post(new Runnable(){
				@Override
				public void run(){
					//onTrackFailedToStartを指定スレッドに委譲
					mOnTrackListener.onTrackFailedToStart(reason);
				}
			});
		}

		/**
		 * Called directly on the playing thread, which waits for it to return before taking the
		 * next chunk, so a slow delegate here delays playback.
		 */
		@Override //再生中に呼ばれる
				// handlerのスレッドへの委譲処理は行わない
		public void onTrackProcess(int position, byte[] buffer, int off, int len) {
			//再生中の進捗状態を取得するリスナ
			mOnTrackListener.onTrackProcess(position, buffer, off, len);
		}

		@Override
		public void onTrackStart(final AudioTrackConfig config) {
			//再生開始時のリスナー
			mHandler.post(new Runnable(){
				@Override
				public void run(){
					//onTrackStartを指定スレッドに委譲
					mOnTrackListener.onTrackStart(config);
				}
			});
		} 
        
	}
    
    /**
     * Chunk source for run(): take() is expected to block until data is ready and to return null
     * to end playback. An empty array writes nothing but still counts as a chunk and reaches
     * onTrackProcess with length 0.
     */
    public static interface AudioDataQueue {
        /**
         * キューの先頭から要素を取り出す。
         * 
         * 取り出すまで待機する。
         * 
         * @return
         * 取り出したPCMデータ。nullの場合は再生を終了する。
         * 
         */
        byte[] take();
    }
}
