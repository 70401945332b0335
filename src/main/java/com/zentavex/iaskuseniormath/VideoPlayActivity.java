/*
 * Plays a video from a path passed in the intent on a SurfaceView, with a play/pause button, a
 * 0–100 seek bar and a time label, and saves the playback position for the question when the
 * screen pauses. init shows a loading dialog, takes a dim-screen wake lock and starts a background
 * thread that sets the data source and calls the blocking prepare(). On success that thread posts
 * message 2 to the main-thread handler, which closes the dialog, seeks to the saved position and
 * starts the updatesb refresh loop. Each pass of updatesb posts message 1, which redraws the label
 * and bar and schedules updatesb again 100 ms later, until onDestroy clears cansendmessage.
 */
package com.zentavex.iaskuseniormath;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zentavex.constant.Constants;
import com.zentavex.database.QuestionPlayRecordDao;
import com.zentavex.entity.QuestionPlayRecord;
import com.zentavex.fragment.anothor.FragmentExeUserPlayrecord;

import java.io.IOException;
import java.util.List;

public class VideoPlayActivity extends Activity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
	MediaPlayer mediaPlayer;
	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;
	int videoWidth = 0;
	int videoHeight = 0;
	int progress = 0;
	LinearLayout L_play;
	Dialog mDialog;
	/**
	 * Cleared in onDestroy; updatesb stops posting and message 2 is ignored once it is false, so
	 * neither touches the released player.
	 */
	Boolean cansendmessage;
	int screenHeight;
	int screenWidth;
	Display currentDisplay;
	/**
	 * Set only when message 2 is handled; until then the player may still be preparing on the
	 * other thread, so onPause and onDestroy do not read or stop it.
	 */
	boolean readyToPlayer = false;
	public static final String LOGCAT = "CUSTOM_VIDEO_PLAYER";
	/**
	 * Static and overwritten in init from the "video_path" extra; onPause stores it when it
	 * creates a new play record.
	 */
	public static String filePath = "此处存放播放地址";
	/**
	 * Runs updatesb once to start the refresh loop; later passes run on the main thread through
	 * mHandler.postDelayed.
	 */
	Thread thread = null;
	PowerManager powerManager = null;
	PowerManager.WakeLock wakeLock = null;
	ImageButton start_btn;
	private String questionno;
	/**
	 * Start position in milliseconds from the "question_playtime" extra; 0 means play from the
	 * beginning, and onPause saves this value if the player never became ready.
	 */
	private int playtime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 无标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels-50;
		setContentView(R.layout.videoplay);
		init();
	}

	/** 进行控件的初始化 */
	private void init() {
		recordDao = new QuestionPlayRecordDao(this);
		
		// show() comes before setContentView because an AlertDialog installs its own layout when
		// first shown, which would replace content set earlier.
		mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		mDialog.setContentView(R.layout.loading_process_dialog_color);
		surfaceView = (SurfaceView) this.findViewById(R.id.SurfaceView);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Push buffers are required for MediaPlayer video output on older platform versions and
		// ignored on newer ones.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		cansendmessage = true;

		filePath = getIntent().getStringExtra("video_path");
		questionno = getIntent().getStringExtra("questionid");
		playtime = getIntent().getIntExtra("question_playtime", 0);

		L_play = (LinearLayout) this.findViewById(R.id.L_play);

		// 实例化组件
		start_btn = (ImageButton) this.findViewById(R.id.start_btn);
		// 设置监听器
		start_btn.setOnClickListener(new myOnClickListener());
		timetextview = (TextView) findViewById(R.id.time_textview);
		seekBar = (SeekBar) findViewById(R.id.seekBarId);
		// With a maximum of 100 the bar position is a percentage; SetSeekBar and onProgressChanged
		// both scale by getMax().
		seekBar.setMax(100);
		seekBar.setOnSeekBarChangeListener(new MyOnseekBarChangeListener());

		thread = new Thread(null, updatesb, "updatesb");

		powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"My Lock");
		// Not reference counted, so the single release in onDestroy frees the lock however many
		// times it was acquired.
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();

		// prepare() blocks, so it runs here rather than on the main thread, and onCreate returns
		// while the loading dialog is up.
		doThread = new Thread(setmediaplay);
		doThread.start();
	}

	private Runnable setmediaplay = new Runnable() {

		@Override
		public void run() {
			try {
				mediaPlayer.setDataSource(filePath);
				mediaPlayer.prepare();
				Message msgMessage = new Message();
				msgMessage.what = 2;
				mHandler.sendMessage(msgMessage);
			} catch (IllegalArgumentException e) {
				// Any failure to open or prepare the source closes the screen; onDestroy then
				// releases the player.
				finish();
			} catch (IllegalStateException e) {
				finish();
			} catch (IOException e) {
				finish();
			}
		}
	};
	/**
	 * Message 1 is handled on the main thread, so the UI updates in SetSongTime and SetSeekBar
	 * never run on this thread.
	 */
	private Runnable updatesb = new Runnable() {
		@Override
		public void run() {
			if(cansendmessage){
				Message msgMessage = new Message();
				progress = (int) (((float) mediaPlayer.getCurrentPosition() / (float) mediaPlayer
						.getDuration()) * 100);
				progress++;

				msgMessage.what = 1;
				mHandler.sendMessage(msgMessage);
			}
		}
	};

	/** 设置时间显示 */
	public void SetSongTime() {
		String Curren_time;
		String Duration_time;

		// Example: a position of 125000 ms gives 2 minutes and 5 seconds, shown as "02:05"; a
		// single digit gets a leading zero, and 100 minutes or more print unpadded.
		int Curren_fen = mediaPlayer.getCurrentPosition() / 1000 / 60;
		int Curren_miao = mediaPlayer.getCurrentPosition() / 1000 % 60;
		if ((Curren_fen / 10) == 0) {
			Curren_time = "0" + Curren_fen;
		} else {
			Curren_time = "" + Curren_fen;
		}

		if ((Curren_miao / 10) == 0) {
			Curren_time = Curren_time + ":" + "0" + Curren_miao;
		} else {
			Curren_time = Curren_time + ":" + Curren_miao;
		}

		int Duration_fen = mediaPlayer.getDuration() / 1000 / 60;
		int Duration_miao = mediaPlayer.getDuration() / 1000 % 60;
		if ((Duration_fen / 10) == 0) {
			Duration_time = "0" + Duration_fen;
		} else {
			Duration_time = "" + Duration_fen;
		}

		if ((Duration_miao / 10) == 0) {
			Duration_time = Duration_time + ":" + "0" + Duration_miao;
		} else {
			Duration_time = Duration_time + ":" + Duration_miao;
		}

		// The label only changes while playing, so it stays frozen during a pause.
		if (mediaPlayer.isPlaying()) {
			timetextview.setText(Curren_time + "             "
					+ "               " + Duration_time);
		}
	}

	class MyOnseekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Playback resumes after every drag, even if it was paused before the drag began.
			mediaPlayer.start();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// isPressed() separates a user drag from the setProgress calls in SetSeekBar, which
			// also fire this callback.
			if (seekBar.isPressed()) {
				// Example: progress 25, a duration of 200000 ms and max 100 seek to 25 × 200000 /
				// 100 = 50000 ms; multiplying first keeps integer precision.
				mediaPlayer.seekTo(seekBar.getProgress()
						* mediaPlayer.getDuration() / seekBar.getMax());
				}
		}
	}

	/** 按播放进度更新进度条 */
	public void SetSeekBar() {
		int pos = mediaPlayer.getCurrentPosition();
		int max = mediaPlayer.getDuration();
		int max_1 = seekBar.getMax();
		// Example: position 50000 ms of 200000 ms with max 100 gives 50000 × 100 / 200000 = 25.
		seekBar.setProgress(pos * max_1 / max);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mediaPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.v(LOGCAT, "surfaceDestroyed Called");

	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v(LOGCAT, "onVideoSizeChanged Called");
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Log.v(LOGCAT, "onSeekComplete Called");
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int whatInfo, int extra) {
		if (whatInfo == MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING) {
			Log.v(LOGCAT, "Media Info, Media Info Bad Interleaving " + extra);
		} else if (whatInfo == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
			Log.v(LOGCAT, "Media Info, Media Info Not Seekable " + extra);
		} else if (whatInfo == MediaPlayer.MEDIA_INFO_UNKNOWN) {
			Log.v(LOGCAT, "Media Info, Media Info Unknown " + extra);
		} else if (whatInfo == MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING) {
			Log.v(LOGCAT, "MediaInfo, Media Info Video Track Lagging " + extra);
		} else if (whatInfo == MediaPlayer.MEDIA_INFO_METADATA_UPDATE) {
			Log.v(LOGCAT, "MediaInfo, Media Info Metadata Update " + extra);
		}
		return false;
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.v(LOGCAT, "onError Called");
		if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
			Log.v(LOGCAT, "Media Error, Server Died " + extra);
		}
		// Returning false means the error is not handled, so MediaPlayer goes on to call
		// onCompletion, which closes the screen.
		return false;
	}
	
	@Override
	public void onDestroy() {
		wakeLock.release();
		// Cleared first so the updatesb loop and any queued message 2 stop using the player before
		// it is released below.
		cansendmessage=false;
		mDialog.dismiss();
		if (doThread != null && doThread.isAlive()) {
			doThread.interrupt();
		}
		super.onDestroy();
		// stop() is called only after preparation finished; release() runs in every case.
		if (readyToPlayer && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		mediaPlayer.release();
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (thread != null) {
			thread.interrupt();
		}
		// finish() leads to onPause, which saves the position, and then to onDestroy, which
		// releases the player.
		finish();
	}
	
	// 按钮的监听器
	class myOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.start_btn:
				Drawable mDrawable;
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					// The button image shows the action the next tap will perform.
					mDrawable = getResources().getDrawable(R.drawable.start);
				} else {
					mediaPlayer.start();
					mDrawable = getResources().getDrawable(R.drawable.pause1);
				}
				start_btn.setBackgroundDrawable(mDrawable);
				break;
			}
		}
	}
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Exceptions from reading the player are discarded; if one occurs, updatesb is not
				// reposted and the refresh loop ends.
				try {
					SetSongTime();
					SetSeekBar();
					mHandler.postDelayed(updatesb, 100);
				} catch (Exception e) {
				}
				break;
			case 2:
				if (!cansendmessage) {
					break; // 已经退出，播放器已释放
				}
				readyToPlayer = true;
				mDialog.cancel();
				if(playtime!=0){
					mediaPlayer.seekTo(playtime);
				}
				// The guard keeps start() from being called again while the thread is still
				// running.
				if(!thread.isAlive()){
					thread.start();
				}
				break;
			}
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		// 播放器还在准备时（另一线程中）不读它，记录保持开始播放的位置
		int playtime = readyToPlayer ? mediaPlayer.getCurrentPosition() : this.playtime;
		// Updates the saved time if the question already has a record, otherwise adds one with the
		// video path.
		boolean isexist = recordDao.isExistRecord(questionno);
		if(isexist){
			recordDao.updatetime(questionno,playtime);
		}else{
			recordDao.addPlayRecord(questionno,filePath,playtime);
		}
		//是否更新已经点击播放过的视频
		if(Constants.IS_PLAYRECORD){
			List<QuestionPlayRecord> records = FragmentExeUserPlayrecord.records;
			for(int i=0;i<records.size();i++){
				QuestionPlayRecord qpr = records.get(i);
				if(questionno.equals(qpr.getQuestionno())){
					qpr.setPlaytime(playtime);
					break;
				}
			}
			//更新list
			FragmentExeUserPlayrecord.adapter.notifyDataSetChanged();
			Constants.IS_PLAYRECORD = false;
		}
	}

	private Thread doThread;
	public TextView timetextview = null;
	public SeekBar seekBar = null;
	
	private QuestionPlayRecordDao recordDao;

}
