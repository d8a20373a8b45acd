/*
 * Relays commands from Messenger clients to one VEGAEye instance and sends every library callback
 * back to all registered clients. Client messages are handled on mHandler, and each report is
 * posted to mHandler. The init-done listener also posts to mHandler before it flips mInitDone and
 * replays the queued starts and stops. Init has to come before start and stop, so starts and stops
 * that arrive earlier wait in mPending and replay in arrival order once the library reports init
 * done. Only the first init message reaches the library.
 */
package com.almero.vegaeyeservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.almero.vegaeye.VEGAEye;
import com.almero.vegaeye.VEGAEyeInterface;

import java.util.ArrayList;

/**
 * Bound service that runs one VEGAEye for its clients over Messengers. Incoming what: 1 registers
 * replyTo, 2 unregisters it, 4 initialises the engine, 3 starts and 5 stops algorithm arg1, 6 sets
 * parameter arg1 to arg2. Every result the library reports goes to every client with that code as
 * its what; a scroll change goes as ACTION_CHANGE_SCROLL (14) carrying the library's Bundle.
 */
public class VEGAEyeService extends Service {
	private static final int MSG_REGISTER_CLIENT = 1;
	private static final int MSG_UNREGISTER_CLIENT = 2;
	private static final int MSG_START = 3;
	private static final int MSG_INIT = 4;
	private static final int MSG_STOP = 5;
	private static final int MSG_SET_PARAMETER = 6;

	/**
	 * A Messenger registered twice gets every report twice, and one unregister removes only its
	 * first occurrence.
	 */
	private final ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	/** Starts and stops that arrived before init done; the engine takes none before then. */
	private final ArrayList<Message> mPending = new ArrayList<Message>();
	/**
	 * mInitRequested is never reset, so every init message after the first is ignored whatever its
	 * result. mInitDone is set only by the init-done listener.
	 */
	private boolean mInitRequested = false;
	private boolean mInitDone = false;
	private VEGAEyeInterface mVEGAEye;

	/**
	 * The no-argument Handler uses the looper of the thread that constructs the service.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				mClients.add(msg.replyTo);
				break;
			case MSG_UNREGISTER_CLIENT:
				mClients.remove(msg.replyTo);
				break;
			case MSG_INIT:
				if (!mInitRequested) {
					mInitRequested = true;
					mVEGAEye.init(VEGAEyeService.this);
				}
				break;
			case MSG_START:
			case MSG_STOP:
				if (!mInitDone) {
					// The Looper recycles msg after handleMessage returns, so the message is
					// copied to keep its what and arg1 until the replay.
					mPending.add(Message.obtain(msg));
				} else if (msg.what == MSG_START) {
					mVEGAEye.start(msg.arg1);
				} else {
					mVEGAEye.stop(msg.arg1);
				}
				break;
			case MSG_SET_PARAMETER:
				// Parameters are not queued; they go straight to the library even before init is
				// done.
				mVEGAEye.setParameter(msg.arg1, msg.arg2);
				break;
			}
		}
	};

	private final Messenger mMessenger = new Messenger(mHandler);

	@Override
	public void onCreate() {
		super.onCreate();
		mVEGAEye = VEGAEye.newInstance();
		// The listeners run on the library's own thread; the clients are served on this one.
		mVEGAEye.setOnInitDoneListener(result -> mHandler.post(() -> {
			mInitDone = true;
			for (Message msg : mPending) {
				mHandler.handleMessage(msg);
			}
			mPending.clear();
			report(result, null);
		}));
		mVEGAEye.setOnDetectionStartListener(result -> report(result, null));
		mVEGAEye.setOnDetectionStopListener(result -> report(result, null));
		mVEGAEye.setOnErrorDetectedListener(error -> report(error, null));
		mVEGAEye.setOnStatusChangeDetectedListener(msg -> report(msg.arg1, null));
		// The library's scroll Bundle is forwarded unchanged under ACTION_CHANGE_SCROLL.
		mVEGAEye.setOnScrollChangeDetectedListener(msg -> report(VEGAEye.ACTION_CHANGE_SCROLL, msg.getData()));
	}

	/** Sends what, with data, to every registered client; a client that is gone is dropped. */
	private void report(final int what, final Bundle data) {
		mHandler.post(() -> {
			// Walking backwards lets mClients.remove(i) drop a dead client without skipping the
			// one after it.
			for (int i = mClients.size() - 1; i >= 0; i--) {
				// Every client gets a fresh Message, since one Message cannot be sent twice.
				Message msg = Message.obtain(null, what);
				// All clients share the same Bundle instance, and data is null for every report
				// except scroll.
				msg.setData(data);
				try {
					mClients.get(i).send(msg);
				} catch (RemoteException e) {
					mClients.remove(i);
				}
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets the same binder, so all clients talk to one handler and one engine.
		return mMessenger.getBinder();
	}

	@Override
	public void onDestroy() {
		// The library is released before the framework's own teardown runs.
		mVEGAEye.release();
		super.onDestroy();
	}
}
