/*
 * Turns libVLC player events, read from the message bundle's "event" key, into CamView state
 * changes. playState becomes 1 once playing and 2 once a video output exists; events 265 and
 * 12288, and a lost video output before any output existed, each call showExitError, while other
 * events are only logged or ignored.
 */
package com.elvalio.ipcam;

import android.os.Bundle;
import android.os.Message;

import org.videolan.libvlc.EventHandler;

// 媒体播放事件处理
class MediaPlayerHandler extends WeakHandler<CamView> {
	public MediaPlayerHandler(CamView owner) {
		super(owner);
	}

    @Override
	public void handleMessage(Message message) {
		CamView view = get();
		if(view == null) return;
		Bundle bundle = message.getData();
		int event = bundle.getInt("event");
		
		switch (event) {
			case EventHandler.MediaPlayerPlaying: {
				Logger.debug("CamView", "MediaPlayerPlaying");
				view.playState = 1;
				break;
			}
			
			case 261: {
				Logger.debug("CamView", "MediaPlayerPaused"); 
				break;
			}
			
			case 262: {
				Logger.debug("CamView", "MediaPlayerStopped");
				break;
			}
			
			case 265: {
				Logger.debug("CamView", "MediaPlayerEndReached");
				view.showExitError();
				break;
			}
			
			case 267: {
				break;
			}
			
			case 268: {
				break;
			}
			
			case EventHandler.MediaPlayerVout: {
				Logger.debug("CamView", "MediaPlayerVout");
				int value = bundle.getInt("data");
				
				// 无视频输出
				if (value == 0) {
					// A zero output count before playState reached 2 means video never appeared;
					// after that it is ignored.
					if (view.playState < 2) {
						Logger.debug("CamView", "Video track lost, switching to audio");
						view.showExitError();
					}
				} else {
					view.playState = 2;
				}
				
				break;
			}
			
			case 12288: {
				Logger.debug("VideoPlayerEventHandler", "HardwareAccelerationError");
				view.showExitError();
				break;
			}
				
			default: {
				Logger.debug("VideoPlayerEventHandler", "Event not handled:" + event);
				break;
			}
		}
	}
}
