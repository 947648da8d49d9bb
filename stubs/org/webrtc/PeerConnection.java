/*
 * Stand-in for org.webrtc (libjingle PeerConnection API; native, not runnable on the JVM): only the
 * members the app calls.
 *
 * No media flows. Descriptions are made and taken at once (callbacks run on the caller's thread).
 * Each description names its connection ("o=- <id> ..."), so two connections of this process
 * that took each other's descriptions count as connected: both observers hear CONNECTED and get
 * the other side's first local stream; when one is disposed the other hears DISCONNECTED.
 */
package org.webrtc;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class PeerConnection {

	public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

	public static class IceServer {
		public final String uri;
		public final String username;
		public final String password;

		public IceServer(String uri, String username, String password) {
			this.uri = uri;
			this.username = username;
			this.password = password;
		}
	}

	public static interface Observer {
		void onIceConnectionChange(IceConnectionState newState);

		void onIceCandidate(IceCandidate candidate);

		void onAddStream(MediaStream stream);

		void onRemoveStream(MediaStream stream);
	}

	private static final AtomicLong sNextId = new AtomicLong(1000);
	private static final Map<Long, PeerConnection> sConnections = new HashMap<Long, PeerConnection>();

	private final long mId = sNextId.incrementAndGet();
	private final Observer mObserver;
	private final List<MediaStream> mLocalStreams = new LinkedList<MediaStream>();
	private final List<IceCandidate> mRemoteCandidates = new LinkedList<IceCandidate>();
	private SessionDescription mLocalDescription;
	private SessionDescription mRemoteDescription;
	private long mRemoteId = -1;
	private IceConnectionState mState = IceConnectionState.NEW;

	PeerConnection(Observer observer) {
		mObserver = observer;
		synchronized (sConnections) {
			sConnections.put(mId, this);
		}
	}

	public boolean addStream(MediaStream stream) {
		return mLocalStreams.add(stream);
	}

	public void createOffer(SdpObserver observer, MediaConstraints constraints) {
		observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, makeSdp()));
	}

	/**
	 * An answer needs the remote offer first.
	 */
	public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
		if (mRemoteDescription == null || mRemoteDescription.type != SessionDescription.Type.OFFER) {
			observer.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
			return;
		}
		observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, makeSdp()));
	}

	public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
		mLocalDescription = sdp;
		observer.onSetSuccess();
		connectIfReady();
	}

	public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
		String[] origin = sdp.description.split("\r\n")[1].split(" ");
		if (!origin[0].equals("o=-")) {
			observer.onSetFailure("Failed to parse SessionDescription.");
			return;
		}
		mRemoteId = Long.parseLong(origin[1]);
		mRemoteDescription = sdp;
		observer.onSetSuccess();
		connectIfReady();
	}

	/**
	 * Refused (false) before the remote description is set.
	 */
	public boolean addIceCandidate(IceCandidate candidate) {
		if (mRemoteDescription == null) {
			return false;
		}
		return mRemoteCandidates.add(candidate);
	}

	public void dispose() {
		PeerConnection remote;
		synchronized (sConnections) {
			sConnections.remove(mId);
			remote = sConnections.get(mRemoteId);
		}
		mState = IceConnectionState.CLOSED;
		if (remote != null && remote.mRemoteId == mId && remote.mState == IceConnectionState.CONNECTED) {
			remote.setState(IceConnectionState.DISCONNECTED);
		}
	}

	private void connectIfReady() {
		PeerConnection remote;
		synchronized (sConnections) {
			remote = sConnections.get(mRemoteId);
		}
		if (mLocalDescription == null || mRemoteDescription == null || remote == null
				|| remote.mRemoteId != mId || mState == IceConnectionState.CONNECTED) {
			return;
		}
		setState(IceConnectionState.CHECKING);
		setState(IceConnectionState.CONNECTED);
		if (!remote.mLocalStreams.isEmpty()) {
			mObserver.onAddStream(remote.mLocalStreams.get(0));
		}
		remote.connectIfReady();
	}

	private void setState(IceConnectionState state) {
		mState = state;
		mObserver.onIceConnectionChange(state);
	}

	private String makeSdp() {
		return "v=0\r\no=- " + mId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
				+ "m=audio 9 UDP/TLS/RTP/SAVPF 111 103\r\na=rtpmap:111 opus/48000/2\r\na=rtpmap:103 ISAC/16000\r\n"
				+ "m=video 9 UDP/TLS/RTP/SAVPF 100 101\r\na=rtpmap:100 VP8/90000\r\na=rtpmap:101 VP9/90000\r\n";
	}
}
