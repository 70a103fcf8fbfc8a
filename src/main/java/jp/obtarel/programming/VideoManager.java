/*
 * Shows a floating, draggable panel that plays a list of media paths one at a time: videos through
 * a VideoView and .jpg or .png images through Picasso into an ImageView. start(String[]) shows the
 * panel and builds one numbered button per path via setPaths, then clicks the current button.
 * Every play request goes through a button click: the next and prev buttons, zoom changes and the
 * initial start all click a button, and its handler sets mIndex and calls start(Uri). mIndex,
 * mPaths, mZoomLevel, mIsPaused and the seek-bar refresh task are shared across these calls. A
 * finished video, or an image three seconds after it loads or fails, reaches onComplete.
 */
package jp.obtarel.programming;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Dispatcher;
import com.squareup.picasso.ImageViewAction;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoDrawable;
import com.squareup.picasso.PicassoExecutorService;
import com.squareup.picasso.PicassoProvider;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Stats;
import com.squareup.picasso.Utils;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Registered in initVideoView as the prepared and completion listener of its own VideoView.
 */
public class VideoManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	/**
	 * With the formula in initRootViewLayout, level 4 makes the panel exactly the screen height:
	 * maxHeight * 3 / 3 + origHeight + buttonHeight equals rect.height().
	 */
	private static final int ZOOM_LEVEL_MAX = 4;
	private static final int ZOOM_LEVEL_MIN = 1;

	private int mZoomLevel;
    private VideoView mVideoView;
    private ImageView mVideoImageView;
    /**
     * mIndex indexes both mPaths and the children of mIndexButtons; a button click and setPaths
     * are what change it.
     */
    private String[] mPaths;
    private int mIndex;
    /**
     * Becomes true only in pause(); resume() does nothing unless it is set.
     */
    private boolean mIsPaused;
    private View mController;
    private SeekBar mSeekBar;
    private TextView mTextViewPosition;
    private TextView mTextViewDuration;
    /**
     * The pending 100 ms refresh runnable posted on mController, or null when no refresh loop is
     * scheduled.
     */
    private Runnable mUpdateTimeTask;

    private View mButtonPlay;
    private View mButtonPause;
    private View mButtonZoomIn;
    private View mButtonZoomOut;
    private View mButtonNext;
    private View mButtonPrev;

    /**
     * In dp: 40 on xlarge screens, else 30. It sizes the index buttons, the scroll step and the
     * button band in the panel height.
     */
    private int mButtonSize;

    private LinearLayout mIndexButtons;
    private HorizontalScrollView mIndexScrollView;

    private OnCloseListener mOnCloseListener;
    
    private OnCompleteListener mOnCompleteListener;

    private OnStartListener mOnStartListener;
    private boolean mIsFullScreen;

	private Context mContext;
	private View mRootView;
    
	/**
	 * mButtonSize must be set before initRootView, because the layout uses it. setVisible and
	 * setControllerVisible come last because they use mVideoView and mController.
	 */
	public VideoManager(Context context, View rootView) {
		mContext = context;
		mRootView = rootView;
		mZoomLevel = 1;
		mButtonSize = PEUtils.isScreenLayoutXlarge(context) ? 40 : 30;

		initRootView();
		initVideoView();
		initController();
		setVisible(false);
		setControllerVisible(false);
	}
	
	private View findViewById(int id) {
		return mRootView.findViewById(id);
	}
	
	/**
	 * Besides changing visibility, the view is laid out directly: at the origin when shown, and
	 * shifted up and left by its own size when hidden. Its layout params are left alone.
	 */
	private void setVisible(boolean visible) {
		if(visible) {
			mRootView.setVisibility(View.VISIBLE);
			mRootView.layout(0, 0, mRootView.getWidth(), mRootView.getHeight());
			mVideoView.setVisibility(View.VISIBLE);
		} else {
			mRootView.setVisibility(View.GONE);
			mRootView.layout(-mRootView.getWidth(), -mRootView.getHeight(), 0, 0);
			mVideoView.getHolder().setFormat(PixelFormat.TRANSPARENT);
			mVideoView.getHolder().setFormat(PixelFormat.OPAQUE);
			mVideoView.setVisibility(View.GONE);
		}
	}

	private void initRootView() {
		initRootViewLayout();
		// The drag listener only sees touches that child views do not consume, so taps on the
		// video never move the panel.
		mRootView.setOnTouchListener(mDragListener);
	}

	/**
	 * Worked example, taking one px per dp, a non-xlarge 1280x800 screen and zoom 2: origHeight
	 * 135, origWidth 240, buttonHeight 90, maxHeight 575. Then height = 575/3 + 135 = 326 and
	 * width = 240*326/135 = 579. The panel ends up 589x416 with margins 345 and 192.
	 */
	private void initRootViewLayout() {
		Rect rect = PEUtils.getScreenRect(mContext);
		int height = PEUtils.dp2px(PEUtils.isScreenLayoutXlarge(mContext) ? 180 : 135);
		int origHeight = height;
		int origWidth = 16 * height / 9;
		int buttonHeight = PEUtils.dp2px(mButtonSize * 2 + 30);
		// height the view can grow by over its smallest size
		int maxHeight = rect.height() - buttonHeight - origHeight;
		height = maxHeight * (mZoomLevel - 1) / 3 + origHeight;
		int width = origWidth * height / origHeight;

		height += buttonHeight;
		width += PEUtils.dp2px(10);

		// Only the width is clamped, so on narrow screens the height keeps its zoomed value and
		// the panel is no longer 16:9.
		if(rect.width() < width) width = rect.width();
		
		// The cast requires the root view's parent to be a LinearLayout; any other parent throws
		// ClassCastException.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mRootView.getLayoutParams();
		params.width = width; 
		params.height = height;
		params.setMargins((rect.width() - width) / 2, (rect.height() - height) / 2, 0, 0);
		mRootView.setLayoutParams(params);
	}
	
	/**
	 * Looks every control up by resource name through App, then wires each one to a public method
	 * or to setIndex/setZoomLevel.
	 */
	private void initController() {
		View closeButton = findViewById(App.get().getResourceId("close_button", "id"));
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		mController = findViewById(App.get().getResourceId("video_controller", "id"));

		mButtonPlay = findViewById(App.get().getResourceId("play_button", "id"));
		mButtonPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resume();
			}
		});
		
		mButtonPause = findViewById(App.get().getResourceId("pause_button", "id"));
		mButtonPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pause();
			}
		});
		
		mButtonZoomIn = findViewById(App.get().getResourceId("full_on_button", "id"));
		mButtonZoomOut = findViewById(App.get().getResourceId("full_off_button", "id"));
		mButtonZoomIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setZoomLevel(mZoomLevel + 1);
			}
		});
		mButtonZoomOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setZoomLevel(mZoomLevel - 1);
			}
		});
		
		mIndexScrollView = (HorizontalScrollView) findViewById(App.get().getResourceId("index_scroll", "id"));
		mButtonNext = findViewById(App.get().getResourceId("next_button", "id"));
		mButtonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setIndex ignores an out-of-range index, but the scroll runs anyway. The step of
				// mButtonSize + 10 dp is one index button plus its 5 dp margin on each side.
				setIndex(mIndex + 1);
				mIndexScrollView.smoothScrollBy(PEUtils.dp2px(mButtonSize + 10), 0);
			}
		});
		mButtonPrev = findViewById(App.get().getResourceId("prev_button", "id"));
		mButtonPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setIndex(mIndex - 1);
				mIndexScrollView.smoothScrollBy(-PEUtils.dp2px(mButtonSize + 10), 0);
			}
		});
		mIndexButtons = (LinearLayout) findViewById(App.get().getResourceId("index_buttons", "id"));

		initSeekBar();
	}

	/**
	 * The comparison uses the unclamped value, so a request past either end still relays the
	 * panel. Re-clicking the current index button restarts that item from the start, because
	 * start(Uri) stops playback first.
	 */
	private void setZoomLevel(int zoomLevel) {
		if(mZoomLevel != zoomLevel) {
			mZoomLevel = Math.min(Math.max(ZOOM_LEVEL_MIN, zoomLevel), ZOOM_LEVEL_MAX);

			// Disabling a button at its limit keeps the zoom click handlers from asking for a
			// level outside 1 to 4.
			mButtonZoomIn.setEnabled(mZoomLevel < ZOOM_LEVEL_MAX);
			mButtonZoomOut.setEnabled(ZOOM_LEVEL_MIN < mZoomLevel);

			int index = mIndex;
			
			initRootViewLayout();
			
			View button = mIndexButtons.getChildAt(index);
			if(button != null) {
				button.performClick();
			}
		}
	}

	/**
	 * Progress runs from 0 to 1000, in thousandths of the duration. The refresh loop is stopped
	 * while the thumb is dragged so it cannot move the thumb under the finger; on release the code
	 * seeks and restarts the loop.
	 */
	private void initSeekBar() {
		mTextViewPosition = (TextView) findViewById(App.get().getResourceId("video_position", "id"));
		mTextViewDuration = (TextView) findViewById(App.get().getResourceId("video_duration", "id"));
		
		mSeekBar = (SeekBar) findViewById(App.get().getResourceId("video_seek_bar", "id"));
		mSeekBar.setMax(1000);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				stopSeekBar();
				mVideoView.seekTo(calculatePosition(mSeekBar.getProgress()));
				startSeekBar();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				stopSeekBar();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
	}


	/**
	 * Multiplies in long to avoid int overflow, since 3,000,000 ms * 1000 would exceed the int
	 * range. Example: progress 250 of a 200,000 ms video gives 50,000 ms.
	 */
	private int calculatePosition(int progress) {
		return (int) ((long) mVideoView.getDuration() * progress / mSeekBar.getMax());
	}

	/**
	 * Dividing by a zero duration throws ArithmeticException; the refresh task catches it and
	 * stops rescheduling itself.
	 */
	private int calculateProgress(int position) {
		return (int) ((long) mSeekBar.getMax() * position / mVideoView.getDuration());
	}

	/**
	 * Hours are dropped: 3,725,000 ms is 62 minutes and 3725 seconds, so it prints "02:05".
	 */
	private static String formatMillis(long millis) {
		return String.format(Locale.US, "%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
				TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
	}

	/**
	 * While an image is shown, play, pause, the seek bar and both time labels are hidden.
	 * Otherwise exactly one of play and pause is visible.
	 */
	private void setControllerPlaying(boolean isPlaying) {
		final boolean isImageVisible = mVideoImageView.getVisibility() == View.VISIBLE;
		
		mButtonPause.setVisibility(!isImageVisible && isPlaying ? View.VISIBLE : View.GONE);
		mButtonPlay.setVisibility(!isImageVisible && !isPlaying ? View.VISIBLE : View.GONE);

		mSeekBar.setVisibility(!isImageVisible ? View.VISIBLE : View.GONE);
		mTextViewPosition.setVisibility(!isImageVisible ? View.VISIBLE : View.GONE);
		mTextViewDuration.setVisibility(!isImageVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * The controller is hidden for images and shown for videos; start(Uri) then hides it again
	 * after 1.5 s.
	 */
	private void setVideoImageVisible(boolean visible) {
		mVideoView.setVisibility(visible ? View.GONE : View.VISIBLE);
		mVideoImageView.setVisibility(visible ? View.VISIBLE : View.GONE);
		setControllerVisible(!visible);
	}
	
	private void setControllerVisible(boolean visible) {
		mController.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void initVideoView() {
		mVideoView = (VideoView) findViewById(App.get().getResourceId("video_view", "id"));

		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnPreparedListener(this);
		mVideoView.setZOrderMediaOverlay(true);
		// Returning true consumes the whole gesture, so a tap toggles the controller and never
		// reaches the root view's drag listener.
		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					setControllerVisible(mController.getVisibility() != View.VISIBLE);
				}
				
				return true;
			}
		});
		// Returning true marks the error handled, so MediaPlayer does not go on to call
		// onCompletion; a failed video neither notifies the listener nor animates the next button.
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				PELog.e("what=%d extra=%d", what, extra);
				
				return true;
			}
		});

		
		mVideoImageView = (ImageView) findViewById(App.get().getResourceId("video_image_view", "id"));
	}

	/**
	 * Cancels any previous loop first, so only one refresh runnable is ever queued. If the
	 * runnable throws, the loop ends but the field keeps its reference until stopSeekBar clears
	 * it.
	 */
	private void startSeekBar() {
		stopSeekBar();
		
		mUpdateTimeTask = new Runnable() {
			public void run() {
				try {
					int totalDuration = mVideoView.getDuration();
					int currentDuration = mVideoView.getCurrentPosition();
					
					// Displaying Total Duration time
					mTextViewDuration.setText(formatMillis(totalDuration));
					// Displaying time completed playing
					mTextViewPosition.setText(formatMillis(currentDuration));
					mSeekBar.setProgress(calculateProgress(currentDuration));

					mController.postDelayed(this, 100);
				} catch(Throwable e) {
					mController.removeCallbacks(this);
				}
			}
		};
		
		mController.postDelayed(mUpdateTimeTask, 100);
	}
	
	/**
	 * Safe to call repeatedly; it does nothing when no task is stored.
	 */
	private void stopSeekBar() {
		if(mUpdateTimeTask != null) {
			mController.removeCallbacks(mUpdateTimeTask);
			mUpdateTimeTask = null;
		}
	}

	/**
	 * An out-of-range index is ignored, so prev on the first item and next on the last do nothing.
	 * Otherwise the button's click handler does the selection and playback.
	 */
	private void setIndex(int index) {
		if(mIndexButtons.getChildCount() > index && 0 <= index) {
			mIndexButtons.getChildAt(index).performClick();
		}
	}
	
	/**
	 * The listener gets the finished path even on the last item. The next button pulses only when
	 * a later item exists; it does not advance on its own. Repeat count 2 means three 500 ms runs.
	 */
	private void onComplete() {
		if(mOnCompleteListener != null) {
			mOnCompleteListener.onComplete(mPaths[mIndex]);
		}

		if(mIndex < mIndexButtons.getChildCount() - 1) {
			AnimationSet set = new AnimationSet(true);
			Animation animation = new ScaleAnimation(
					1.0f, 1.5f,
					1.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f) ;
			animation.setRepeatCount(2);
			animation.setDuration(500);
			animation.setInterpolator(new BounceInterpolator());
			set.addAnimation(animation);
			mButtonNext.startAnimation(set);
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		onComplete();
		setControllerPlaying(false);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		View videoContainer = findViewById(App.get().getResourceId("video_container", "id"));
		int containerWidth = videoContainer.getWidth();
		int containerHeight = videoContainer.getHeight();

		// The container reports 0 until it has been laid out, and the media 0 while its video size
		// is unknown; in those cases the video keeps its current size.
		if(containerWidth > 0 && containerHeight > 0 && mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
			int mediaWidth = mp.getVideoWidth();
			int mediaHeight = mp.getVideoHeight();

			ViewGroup.LayoutParams params = mVideoView.getLayoutParams();
			// Compares aspect ratios as integers times 100. Example: a 1000x500 container gives
			// 200 and 1920x1080 media gives 177, so the else branch fits by height, giving
			// 888x500.
			if(containerWidth * 100 / containerHeight < mediaWidth * 100 / mediaHeight) {
				params.width = containerWidth;
				params.height = containerWidth * mediaHeight / mediaWidth;
			} else {
				params.width = containerHeight * mediaWidth / mediaHeight;
				params.height = containerHeight;
			}
			mVideoView.setLayoutParams(params);
		}
		
		// Refresh starts here rather than in start() because getDuration is needed to scale
		// progress.
		startSeekBar();
	}
    
	/**
	 * Each button captures the Uri resolved here, so relative paths are copied to the movie
	 * directory for all items before any of them plays.
	 */
	private void setPaths(String[] paths) {
		mIndex = 0;
		mPaths = paths;

		if(0 < paths.length && paths[0].startsWith("custom/help_")) {
			mZoomLevel = 2;
		} else {
			// Both branches set the same level, so every new list opens at zoom 2.
			mZoomLevel = 2;
		}
		mButtonZoomIn.setEnabled(mZoomLevel < ZOOM_LEVEL_MAX);
		mButtonZoomOut.setEnabled(ZOOM_LEVEL_MIN < mZoomLevel);
		
		mIndexButtons.removeAllViews();

		final int size = PEUtils.dp2px(mButtonSize);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		int margin = PEUtils.dp2px(5);
		params.setMargins(margin, margin, margin, margin);

		final Drawable selectedBG = mContext.getResources().getDrawable(App.get().getResourceId("btn_selected", "drawable"));
		final Drawable unselectedBG = mContext.getResources().getDrawable(App.get().getResourceId("btn_unselected", "drawable"));

		// Label text is half the button's pixel size, converted by PEUtils.px2sp.
		final int textSize = PEUtils.px2sp(size / 2);

		for(int i=0; i<paths.length; i++) {
			final int index = i;
			final Uri uri = parse(paths[i]);
			final Button indexButton = new Button(mContext);
			indexButton.setTag(new Integer(index));
			indexButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unhighlights the previous selection before highlighting this one; the bounds
					// check covers an mIndex that no longer matches a child.
					if(0 < mIndexButtons.getChildCount() && mIndex < mIndexButtons.getChildCount()) {
						PEUtils.setBackground(mIndexButtons.getChildAt(mIndex), unselectedBG);
					}
					PEUtils.setBackground(indexButton, selectedBG);
					mIndex = (Integer) indexButton.getTag();
					start(uri);
				}
				
			});
			indexButton.setLayoutParams(params);
			indexButton.setPadding(0, 0, 0, 0);
			indexButton.setGravity(Gravity.CENTER);
			indexButton.setText(Integer.toString(index + 1));
			indexButton.setTextSize(textSize);

			PEUtils.setBackground(indexButton, unselectedBG);
			mIndexButtons.addView(indexButton);
		}
		
		// Scrolls back to the first button, since the new list starts at index 0.
		mIndexScrollView.fullScroll(View.FOCUS_LEFT);
		
		// Relayout is needed here because mZoomLevel was reset above.
		initRootViewLayout();
	}
	
	/**
	 * A null path gives null. A path starting with "http" is parsed as given and an absolute path
	 * becomes a file Uri directly. Any other path is resolved under the movie directory, and
	 * copyResourceToPath writes it there first.
	 */
	private static Uri parse(String path) {
		Uri uri = null;
		if(path != null) {
			if(path.startsWith("http")) {
				uri = Uri.parse(path);
			} else {
				File file;
				if(!path.startsWith("/")) {
					file = new File(PlatformFunctions.getMovieDirPath() + '/' + path);
					PlatformFunctions.createDirectory(file.getParent());
					PlatformFunctions.copyResourceToPath(path, file.getAbsolutePath(), true);
				} else {
					file = new File(path);
				}
				uri = Uri.fromFile(file);
			}
		}
		return uri;
	}
	
	/**
	 * The listener is told about mPaths[mIndex], so mIndex must already point at this Uri. When
	 * playYoutube returns true nothing else happens, and the panel keeps its previous surface
	 * state.
	 */
	private void start(Uri uri) {
		stop();

		if(mOnStartListener != null) {
			mOnStartListener.onStart(mPaths[mIndex]);
		}

		if(GameActivity.get().playYoutube(uri)) return;

		// The file type is chosen only by the path suffix; anything other than .jpg or .png is
		// treated as a video.
		if(!uri.getPath().endsWith(".jpg") && !uri.getPath().endsWith(".png")) {
			setVideoImageVisible(false);
			mRootView.postDelayed(new Runnable() {
				@Override
				public void run() {
					setControllerVisible(false);
				}
			}, 1500);
			
			try {
				mVideoView.setVideoURI(uri);
				// setVideoURI prepares the video asynchronously, so resizing and the seek bar wait
				// for onPrepared.
				start();
			} catch(Throwable e) {
				PELog.e(e, "uri=%s", uri);
				stop();
			}
		} else {
			setVideoImageVisible(true);

			// The snapshot lets the delayed callbacks skip onComplete when the user has moved to
			// another item during the wait.
			final int index = mIndex;

			// shared image loader instance, created on first use
			if(Picasso.singleton == null) {
				synchronized(Picasso.class) {
					if(Picasso.singleton == null) {
						Context providerContext = PicassoProvider.context;
						// Throws if the provider has not stored an application context yet.
						if(providerContext == null) {
							throw new IllegalStateException("context == null");
						}
						Context applicationContext = providerContext.getApplicationContext();
						OkHttp3Downloader downloader = new OkHttp3Downloader(applicationContext);
						LruCache memoryCache = new LruCache(applicationContext);
						PicassoExecutorService service = new PicassoExecutorService();
						Stats loadStats = new Stats(memoryCache);
						Handler mainHandler = Picasso.HANDLER;
						Dispatcher dispatcher = new Dispatcher(applicationContext, service, mainHandler, downloader, memoryCache, loadStats);
						Picasso.singleton = new Picasso(applicationContext, dispatcher, memoryCache, loadStats);
					}
				}
			}
			Picasso loader = Picasso.singleton;
			RequestCreator creator = new RequestCreator(loader, uri);

			// Success and error act alike: after 3 s, onComplete runs if the item is still
			// selected. An image therefore counts as finished three seconds after loading or
			// failing.
			Callback callback = new Callback() {
				@Override
				public void onSuccess() {
					mRootView.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if(index == mIndex) {
								onComplete();
							}
						}
						
					}, 3000);
				}
				
				@Override
				public void onError(Exception e) {
					mRootView.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if(index == mIndex) {
								onComplete();
							}
						}
						
					}, 3000);
				}
			};

			// Both checks throw before any request state is touched or any counter is advanced.
			if(Looper.getMainLooper().getThread() != Thread.currentThread()) {
				throw new IllegalStateException("Method call should happen from the main thread.");
			}
			if(mVideoImageView == null) {
				throw new IllegalArgumentException("Target must not be null.");
			}
			// Advances the shared request id counter; the new value is not used here.
			RequestCreator.nextId.getAndIncrement();
			Request.Builder data = creator.data;
			// Priority 0 means unset, so it defaults to 2 before the Request is built.
			if(data.priority == 0) {
				data.priority = 2;
			}
			int priority = data.priority;
			Uri requestUri = data.uri;
			Request request = new Request(requestUri, priority);

			// cache key is the uri followed by a line break
			StringBuilder keyBuilder = Utils.MAIN_THREAD_KEY_BUILDER;
			String uriString = requestUri.toString();
			keyBuilder.ensureCapacity(uriString.length() + 50);
			keyBuilder.append(uriString);
			keyBuilder.append('\n');
			String requestKey = keyBuilder.toString();
			keyBuilder.setLength(0);

			LruCache.BitmapAndSize entry = loader.cache.cache.get(requestKey);
			Bitmap cached;
			if(entry != null) {
				cached = entry.bitmap;
			} else {
				cached = null;
			}
			Stats stats = loader.stats;
			// Message 0 records a cache hit and message 1 a miss.
			if(cached != null) {
				stats.handler.sendEmptyMessage(0);
			} else {
				stats.handler.sendEmptyMessage(1);
			}

			// On a cache hit, any pending request for the view is cancelled and its old animation
			// stopped. The cached bitmap is shown over the old drawable, and onSuccess runs at
			// once, which starts the 3 s timer immediately.
			if(cached != null) {
				loader.cancelExistingRequest(mVideoImageView);
				Drawable drawable = mVideoImageView.getDrawable();
				if(drawable instanceof Animatable) {
					((Animatable) drawable).stop();
				}
				mVideoImageView.setImageDrawable(new PicassoDrawable(loader.context, cached, drawable, 1));
				callback.onSuccess();
				return;
			}

			// On a miss the view is cleared and the action is queued; Picasso calls the callback
			// when the load ends.
			mVideoImageView.setImageDrawable(null);
			if(mVideoImageView.getDrawable() instanceof Animatable) {
				((Animatable) mVideoImageView.getDrawable()).start();
			}
			loader.enqueueAndSubmit(new ImageViewAction(loader, mVideoImageView, request, requestKey, callback));
		}
	}
	
	/**
	 * Plays whatever URI setVideoURI last set; pause state is cleared so resume() has no effect.
	 */
	private void start() {
		if(mVideoView != null) {
			mVideoView.start();
			mIsPaused = false;
			setControllerPlaying(true);
		}
	}

	/**
	 * Also cancels the seek-bar refresh, since position reads make no sense after stopPlayback.
	 */
	public void stop() {
		if(mVideoView != null) {
			mVideoView.stopPlayback();
			mIsPaused = false;
			setControllerPlaying(false);
			stopSeekBar();
		}
	}
	
	/**
	 * The close listener is notified only after playback stops and the panel is hidden.
	 */
	public void close() {
		stop();
		setVisible(false);

		if(mOnCloseListener != null) {
			mOnCloseListener.onClose();
		}
	}
	
	/**
	 * Has an effect only after pause(); after a stop or completion, replay goes through an index
	 * button click instead.
	 */
	public void resume() {
		if(mVideoView != null && mIsPaused) {
			mVideoView.start();
			mIsPaused = false;
			setControllerPlaying(true);
		}
	}

	/**
	 * Does nothing when the video is not playing, so mIsPaused stays false for images.
	 */
	public void pause() {
		if(mVideoView != null && mVideoView.isPlaying()) {
			mVideoView.pause();
			mIsPaused = true;
			setControllerPlaying(false);
		}
	}

	/**
	 * Posted so the work runs on the root view's thread after any pending layout. paths must not
	 * be null, because setPaths reads its length; an empty array shows the panel with no items.
	 */
	public void start(final String[] paths) {
		mRootView.post(new Runnable() {
			@Override
			public void run() {
				setVisible(true);
				setPaths(paths);
				if(0 < mIndexButtons.getChildCount() && mIndex < mIndexButtons.getChildCount()) {
					mIndexButtons.getChildAt(mIndex).performClick();
				}
			}
		});
	}

	public interface OnCloseListener {
		void onClose();
	}

	public void setOnCloseListener(OnCloseListener onCloseListener) {
		mOnCloseListener = onCloseListener;
	}
	
	public interface OnCompleteListener {
		void onComplete(String path);
	}
	
	public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
		mOnCompleteListener = onCompleteListener;
	}

	public interface OnStartListener {
		void onStart(String path);
	}

	public void setOnStartListener(OnStartListener onStartListener) {
		mOnStartListener = onStartListener;
	}

	/**
	 * Holds the raw screen coordinates of the previous touch event; each move shifts the panel by
	 * the change since then.
	 */
	private View.OnTouchListener mDragListener = new View.OnTouchListener() {
		private int oldx;
		private int oldy;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			View dragView = mRootView;
			int x = (int) event.getRawX();
			int y = (int) event.getRawY();
			
			if(event.getAction() == MotionEvent.ACTION_MOVE) {
			    int left = dragView.getLeft() + x - oldx;
			    int top = dragView.getTop() + y - oldy;
			    // layout() moves the panel at once, and the margins keep the same spot when the
			    // parent lays it out again.
			    dragView.layout(left, top, left + dragView.getWidth(), top + dragView.getHeight());
			    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dragView.getLayoutParams();
			    params.setMargins(left, top, 0, 0);
			}

			// Recorded for every action, so ACTION_DOWN sets the starting point and the first move
			// has no jump.
			oldx = x;
			oldy = y;
			
			// Returning true keeps the gesture's later move events coming to this listener.
			return true;
		}
		
	};
}
