/*
 * Plays a queue of VoiceClips from app assets one after another through a process-wide singleton.
 * init must supply a Context before playing, because assets come from it. play stops any current
 * speech and fills the queue, and playCurrent opens the asset for clips[index] and prepares it
 * asynchronously. onPrepared starts playback and records its start and length, and onCompletion
 * schedules the next clip through the handler or stops after the last. The announce methods build
 * fixed clip lists, and announceSummary builds a spoken summary with numbers.
 */
package com.cymetro.wankasportwristlet.voice;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class VoicePlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener{

private List<VoiceClip> clips=new ArrayList<VoiceClip>();
private MediaPlayer player=null;
private int index=0;
private AssetManager assets=null;
private int duration=0;
private long startTime=0;

private Context context;
/**
 * Created with the looper of the thread that first builds the instance, and callbacks run there.
 */
private Handler handler=new Handler();
private Runnable callNextIfSet=new Runnable() {
	@Override
	public void run() {
		playCurrent();
	}
};
private static VoicePlayer instance=null;

public static VoicePlayer getInstance() {
	if(instance==null) {
		instance=new VoicePlayer();
	}
	return instance;
}

public void init(Context context) {
	this.context=context;
	this.assets=context.getAssets();
}


@Override
public void onCompletion(MediaPlayer mp) {
	// If completion arrives before the clip's reported length has elapsed, the next clip waits for
	// the remainder: for a length of 800 and completion at 650 it waits 150. The index is raised
	// before the posted call runs.
	if(index<clips.size()-1) {
		long nextInterval;
		{
			long curTime=System.currentTimeMillis();
			long durationPossible=curTime-startTime;
			if(durationPossible<duration) {
				nextInterval=duration-durationPossible;
			} else {
				nextInterval=0;
			}
			if(nextInterval<0) {
				nextInterval=0;
			}
		}
		handler.postDelayed(callNextIfSet, nextInterval);
		index++;
	} else {
		stop();
	}
}

@Override
public void onPrepared(MediaPlayer mp) {
	// A player that has already been replaced does not start.
	if(mp==player) {
		startTime=System.currentTimeMillis();
		duration=player.getDuration();
		player.start();
	}
}

private void playCurrent() {
	// Cancels any pending advance and frees the previous player before the next one is built; an
	// index past the end plays nothing.
	handler.removeCallbacks(callNextIfSet);
	if(player!=null) {
		player.reset();
		player.release();
		player=null;
		duration=0;
		startTime=0;
	}

	VoiceClip clip=null;
	if(index<clips.size()) {
		clip=clips.get(index);
	}
	
	if(clip!=null) {
		player=new MediaPlayer();
		
		player.setOnCompletionListener(this);
		player.setOnPreparedListener(this);
		
		String path=clip.getPath();
		try {
			AssetFileDescriptor assetFileDescriptor = assets.openFd(path);
			try {
				player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getDeclaredLength());
			} finally {
				// The descriptor is closed in finally once the data source is set, even if setting
				// it fails.
				assetFileDescriptor.close();
			}
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

public void play(List<VoiceClip> clips) {
	//用户立刻要播放,上一次的播放即使没播完也要立刻停下
	stop();
	//开始新的播放
	this.clips.addAll(clips);
	playCurrent();
}

public void stop() {
	if(this.player!=null) {
		this.player.reset();
		this.player.release();
		this.player=null;
	}
	handler.removeCallbacks(callNextIfSet);
	duration=0;
	startTime=0;
	this.clips.clear();
	index=0;
}

public void announceStart(int gender,int language) {
	List<VoiceClip> clips=new ArrayList<VoiceClip>();
	clips.add(VoiceClip.create("activity_started", gender, language));
	play(clips);
}


public void announcePause(int gender,int language) {
	List<VoiceClip> clips=new ArrayList<VoiceClip>();
	clips.add(VoiceClip.create("activity_paused", gender, language));
	play(clips);
}

public void announceResume(int gender,int language) {
	List<VoiceClip> clips=new ArrayList<VoiceClip>();
	clips.add(VoiceClip.create("activity_resumed", gender, language));
	play(clips);
}

public void announceSummary(int gender, int language, double distance, int durationSeconds,
		double avgSpeed, double calories) {
	List<VoiceClip> clips=new ArrayList<VoiceClip>();
	clips.add(VoiceClip.create("you_have_completed", gender, language));
	clips.addAll(VoiceClip.numberToClips(distance, gender, language));
	clips.add(VoiceClip.create("kilometer", gender, language));
	clips.add(VoiceClip.create("total_time", gender, language));
	// Splits seconds into parts, e.g. 3725 gives 1 hour, 2 minutes and 5 seconds; hours and
	// minutes are spoken only when non-zero, while seconds are always spoken.
	int hour=durationSeconds/60/60;
	int minute=(durationSeconds-hour*60*60)/60;
	int second=durationSeconds-minute*60-hour*60*60;
	if(hour>0) {
		clips.addAll(VoiceClip.numberToClips(hour, gender, language));
		clips.add(VoiceClip.create("hour", gender, language));
	}
	if(minute>0) {
		clips.addAll(VoiceClip.numberToClips(minute, gender, language));
		clips.add(VoiceClip.create("minute", gender, language));
	}
	clips.addAll(VoiceClip.numberToClips(second, gender, language));
	clips.add(VoiceClip.create("second", gender, language));
	
	clips.add(VoiceClip.create("average_speed", gender, language));
	clips.addAll(VoiceClip.numberToClips(avgSpeed, gender, language));
	clips.add(VoiceClip.create("kilometers_per_hour", gender, language));

	clips.add(VoiceClip.create("calories_burned", gender, language));
	clips.addAll(VoiceClip.numberToClips(calories, gender, language));
	clips.add(VoiceClip.create("kcal", gender, language));
	play(clips);
}
}
