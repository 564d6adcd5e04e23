/*
 * A compound view that shows system RAM usage as a ring arc plus a percentage label. It updates
 * whenever an ACTION broadcast arrives carrying the "available" byte count, which ClearService
 * sends every two seconds and the view's own animations also send. A static instance count makes
 * the first instance start ClearService and register a screen on/off receiver, and
 * unRegisterReceiver undoes this once the count drops to zero. starClear runs two chained 800 ms
 * animations: the arc sweeps to empty while background processes are killed, then sweeps back to
 * the new usage, shows the freed megabytes and closes the hosting ClearActivity 1.5 s later.
 */
package com.melrarex.lavaclear;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ClearButton extends FrameLayout {
	private static final String TAG = "ClearButton";
	private LavaProgressView mProgress;
	private TextView mText;
	private TextView mReleaseSize;
	private TextView mReleaseLabel;
	private ImageView mImage;
	private Context mContext;
	public static final String ACTION = "com.melrarex.clear.receiver";
	private OnLongClickListener listener;
	/**
	 * Shared by every instance in the process: the constructor increments it and
	 * unRegisterReceiver decrements it, so the service and screen receiver exist only while at
	 * least one instance is alive.
	 */
	private static int WIDGET_COUNT = 0;
	
	private BroadcastReceiver onClearRecevier = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION.equals(intent.getAction())) {
				// If the extra is missing, the last value sampled by initMemorySize is used
				// instead.
				long available = intent.getLongExtra("available", mAvaiMemorySize);
				mProgress.setProgress(mTotalMemorySize - available);
				// Multiplying before dividing keeps the long arithmetic precise, e.g. total 2048
				// MB and available 512 MB gives 1536*100/2048 = 75, shown as "75%"; any fraction
				// is truncated.
				mText.setText(((mTotalMemorySize - available  )*100 / mTotalMemorySize) + "%");
			}
			System.out.println("receive");
		}
	};
	private ActivityManager mActivityManager;
	private long mAvaiMemorySize = 0;
	private long mTotalMemorySize = 0;
	private long startAvailable;
	private long endAvailable;

	private static BroadcastReceiver screenStatusReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				System.out.println("screenon");
				// Polling restarts on screen-on only if the service was stopped and some instance
				// still exists.
				if (ClearService.isStop() && WIDGET_COUNT > 0) {
					Intent i  = new Intent();
					i.setClass(context, ClearService.class);
					context.startService(i);
				}
			}else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				System.out.println("off:"+(!ClearService.isStop()));
				// Stopping the service ends its polling thread, because onDestroy sets the stop
				// flag the loop checks.
				if ( !ClearService.isStop()) {
					Intent i  = new Intent();
					i.setClass(context, ClearService.class);
					context.stopService(i);
				}
			}
		}
	};

	public ClearButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		mContext = context;
		mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		LayoutInflater.from(context).inflate(R.layout.clear_button, this, true);
		// The constructor always finishes before onFinishInflate, so both memory fields are filled
		// before it reads them.
		initMemorySize();
		
		WIDGET_COUNT ++;
		// Only the first instance starts the service and registers the screen receiver, so several
		// buttons do not register it more than once.
		if (WIDGET_COUNT == 1) {
			Intent intent  = new Intent();
			intent.setClass(mContext, ClearService.class);
			mContext.startService(intent);
			//screen status receiver
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			mContext.getApplicationContext().registerReceiver(screenStatusReceiver, filter);
		}
		
	}
	
	public ClearButton(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}
	
	public ClearButton(Context context) {
		this(context,null);
	}
	
	protected void onFinishInflate() {
		super.onFinishInflate();

		mProgress = findViewById(R.id.progressBar);
		mText = findViewById(R.id.label);
		mReleaseSize = findViewById(R.id.release_size);
		mReleaseLabel = findViewById(R.id.release_label);
		mImage = findViewById(R.id.brush);
		
		// Max is total memory and progress is used memory, so the arc sweep is the used fraction
		// of 360 degrees.
		mProgress.setMax(mTotalMemorySize);
		mProgress.setProgress(mTotalMemorySize - mAvaiMemorySize);
		mText.setText(((mTotalMemorySize - mAvaiMemorySize)*100 / mTotalMemorySize) + "%");
		
		mImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				System.out.println("listener:"+listener);
			}
		});
		
		mImage.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Long presses on the brush image go to the listener stored by
				// setOnLongClickListener, with this ClearButton passed as the source; returning
				// false leaves the event unconsumed.
				if (null != listener) {
					listener.onLongClick(ClearButton.this);
				}
				
				return false;
			}
		});
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION);
		
		// Registered once per instance and removed only in unRegisterReceiver, so each instance
		// must call it once.
		mContext.registerReceiver(onClearRecevier, filter);
		
	}
	

	
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		Log.d(TAG, "  onDetachedFromWindow  !!");
		
		
	}
	


	public void starClear() {
		startAnimation();
		
	}
	
	private void startAnimation() {
		// Re-sampling here makes startAvailable the memory figure from before any process is
		// killed.
		initMemorySize();
		startAvailable = mAvaiMemorySize;
		// Sweeps from the current used bytes down to 0, emptying the ring; the long values become
		// floats.
		ValueAnimator v = ValueAnimator.ofFloat(mTotalMemorySize - mAvaiMemorySize, 0f);
		v.setDuration(800);
		v.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mProgress.setProgress(((Float)animation.getAnimatedValue()));
		
			}
		});
		
		v.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				// The pre-clear figure is broadcast first so every instance shows the same
				// starting value, and processes are killed while the arc drains.
				Intent intent = new Intent(ACTION);
				intent.putExtra("available", startAvailable);
				mContext.sendBroadcast(intent);
				removeTask();
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {

				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// The refill phase starts only after the drain finishes, so its memory sample is
				// taken after the kill.
				doDecreateAnimation();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {

				
			}
		});
		
		v.start();
		
	}
	
	private void doDecreateAnimation() {
		initMemorySize();
		// Available memory after the kill; the difference from startAvailable gives the released
		// amount.
		endAvailable = mAvaiMemorySize;
		ValueAnimator v = ValueAnimator.ofFloat(0f, mTotalMemorySize - mAvaiMemorySize);
		v.setDuration(800);
		v.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mProgress.setProgress(((Float)animation.getAnimatedValue()));
				
			}
		});
		
		v.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {

				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {

				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				Intent intent = new Intent(ACTION);
				intent.putExtra("available", endAvailable);
				mContext.sendBroadcast(intent);
				
				// Bytes are converted to whole MB by integer division, e.g. 300 MiB available
				// before and 500 MiB after shows "200M"; a drop in available memory shows "0M"
				// instead of a negative value.
				if ((endAvailable-startAvailable)/(1024*1024)<0) {
					mReleaseSize.setText("0M");
				}else{
					mReleaseSize.setText(String.valueOf((endAvailable-startAvailable)/(1024*1024))+"M");
				}
				mReleaseLabel.setVisibility(View.VISIBLE);
				mReleaseSize.setVisibility(View.VISIBLE);
				
				final Timer timer = new Timer();
				TimerTask task = new TimerTask() {
					
					@Override
					public void run() {
						timer.cancel();
						// The context must be a ClearActivity or this cast throws; the task runs
						// on the Timer's own thread 1500 ms after the result appears.
						((ClearActivity) mContext).finish();
					}
				};
				
				timer.schedule(task, 1500);
				
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {

				
			}
		});
		
		v.start();
		
		
	}
	
	/**
	 * Both values are in bytes and overwrite the previous sample; every reader calls this first to
	 * get fresh figures.
	 */
	private void initMemorySize(){
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		mActivityManager.getMemoryInfo(memoryInfo);
		mAvaiMemorySize = memoryInfo.availMem;
		mTotalMemorySize = memoryInfo.totalMem;
	}
	
	private void removeTask(){
		
		List<ActivityManager.RunningAppProcessInfo> list = mActivityManager.getRunningAppProcesses();
		if (null != list) {
			
			for (int i = 0; i < list.size(); i++) {
				ActivityManager.RunningAppProcessInfo apinfo = list.get(i);
				
				String[] pkgList = apinfo.pkgList; 
				// An importance greater than IMPORTANCE_SERVICE marks a process that is less
				// important than a service process, and every package in such a process is passed
				// to killBackgroundProcesses.
				if (apinfo.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
					for (int j = 0; j < pkgList.length; j++) {
						mActivityManager.killBackgroundProcesses(pkgList[j]);
					}
				}
			}
		}
		
		

	}

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		listener = l;
		// The listener fires both for long presses on the whole frame and for those forwarded from
		// the brush image.
		super.setOnLongClickListener(l);
	}
	
	public void unRegisterReceiver() {
		mContext.unregisterReceiver(onClearRecevier);
		WIDGET_COUNT --;
		// Reaching zero clamps the count, then removes the shared screen receiver and stops
		// polling, undoing what the first constructor set up.
		if (WIDGET_COUNT <=0 ) {
			WIDGET_COUNT = 0;
			mContext.getApplicationContext().unregisterReceiver(screenStatusReceiver);
			Intent intent  = new Intent();
			intent.setClass(mContext, ClearService.class);
			mContext.stopService(intent);
		}
			
	}

}
