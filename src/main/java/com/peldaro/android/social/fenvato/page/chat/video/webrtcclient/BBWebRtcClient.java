/*
 * Sets up one side of a video call: the constructor reads the ICE servers, builds the peer
 * connection constraints and factory, and subscribes to this client's PubNub channel, whose first
 * connect reports the call id. Incoming signalling goes through handleMessage, which creates a
 * Peer for an unknown sender only on init or offer, at most two at once, each holding one of two
 * end point slots. Each Peer observes its own PeerConnection, so the offers, answers and ICE
 * candidates it produces go straight back to that sender. start() may run before or after peers
 * appear, because the local stream is attached in both places under the client's lock, which also
 * guards mPeers, mEndPoints and mReady.
 */
package com.peldaro.android.social.fenvato.page.chat.video.webrtcclient;

import com.peldaro.android.social.fenvato.common.BBConst;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

import javax.microedition.khronos.egl.EGLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoSource;

/**
 * WebRTC client of a video call. Each client has a call id and listens on the PubNub channel
 * "webrtc_<id>"; the two sides learn each other's id from chat messages (the access code), then
 * exchange signalling messages {"from", "type", "payload"} on those channels:
 * "init" (asks the receiver to make an offer), "offer", "answer" and "candidate".
 */
public class BBWebRtcClient {
    private static final String TAG = BBWebRtcClient.class.getSimpleName();

    private static final String CHANNEL_PREFIX = "webrtc_";
    private static final int MAX_PEERS = 2;

    /**
     * Events of the call, reported on signalling threads.
     */
    public interface RtcListener {
        /** The client is reachable under callId. */
        void onCallReady(String callId);

        void onStatusChanged(PeerConnection.IceConnectionState iceConnectionState, String newStatus);

        void onLocalStream(MediaStream localStream);

        void onAddRemoteStream(MediaStream remoteStream, int endPoint);

        void onRemoveRemoteStream(int endPoint);
    }

    /**
     * 32 hex characters (a UUID without dashes), so the channel name is "webrtc_" followed by
     * them; the other side must learn this id before it can send anything here.
     */
    private final String mId = UUID.randomUUID().toString().replace("-", "");
    private final RtcListener mListener;
    private final BBPeerConnectionParameters mParams;
    private final LinkedList<PeerConnection.IceServer> mIceServers = new LinkedList<PeerConnection.IceServer>();
    private final MediaConstraints mPcConstraints = new MediaConstraints();
    private final PeerConnectionFactory mFactory;
    private final Pubnub mPubnub;
    private final HashMap<String, Peer> mPeers = new HashMap<String, Peer>();
    /**
     * Slot i is true while a peer holds end point i; that index is what the listener gets to tell
     * the two remote streams apart.
     */
    private final boolean[] mEndPoints = new boolean[MAX_PEERS];
    private MediaStream mLocalStream;
    private VideoSource mVideoSource;
    /**
     * Makes onCallReady fire only on the first connect, even if PubNub connects again.
     */
    private boolean mReady = false;

    /**
     * @param iceServersJson the Xirsys answer {"d":{"iceServers":[{"url","username","credential"}]}}
     *                       (or just {"iceServers":[...]}); unreadable JSON means no ICE servers
     * @param host           the caller's signalling server address; only logged, as signalling goes over PubNub
     */
    public BBWebRtcClient(String iceServersJson, RtcListener listener, String host,
            BBPeerConnectionParameters params, EGLContext eglContext) {
        mListener = listener;
        mParams = params;
        // Filled before the factory and any Peer exist, since every PeerConnection is created with
        // this list.
        readIceServers(iceServersJson);

        mPcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        // Mirrors videoCallEnabled: an audio-only call still asks for remote audio but not for
        // video.
        mPcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                String.valueOf(params.videoCallEnabled)));
        // Loopback calls send "false" here, every other call "true".
        mPcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement",
                String.valueOf(!params.loopback)));

        // Must run before the PeerConnectionFactory below is constructed.
        PeerConnectionFactory.initializeAndroidGlobals(listener, true, params.videoCallEnabled,
                params.videoCodecHwAcceleration, eglContext);
        mFactory = new PeerConnectionFactory();

        RemoteLogger.d(TAG, "Call id " + mId + ", signalling over PubNub instead of " + host);
        mPubnub = new Pubnub(BBConst.PUB_ID, BBConst.SUB_ID, BBConst.PUB_SSL.booleanValue());
        mPubnub.setOrigin(BBConst.PUB_ORIGIN);
        mPubnub.setDomain(BBConst.PUB_DOMAIN);
        mPubnub.setCacheBusting(false);
        try {
            // If this throws, connectCallback never runs, so onCallReady is never reported and no
            // peer can reach this client.
            mPubnub.subscribe(CHANNEL_PREFIX + mId, mSignalCallback);
        } catch (PubnubException e) {
            RemoteLogger.e(TAG, "Cannot listen for signalling: " + e.getPubnubError());
        }
    }

    // ==============================================================================
    // Calls from the activity
    // ==============================================================================

    /**
     * Starts the camera and microphone; the local stream goes to onLocalStream.
     *
     * @param name label of the local stream
     */
    public void start(String name) {
        MediaStream stream = mFactory.createLocalMediaStream(name);
        if (mParams.videoCallEnabled) {
            MediaConstraints videoConstraints = new MediaConstraints();
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", String.valueOf(mParams.videoWidth)));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", String.valueOf(mParams.videoHeight)));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", String.valueOf(mParams.videoFps)));
            videoConstraints.optional.add(new MediaConstraints.KeyValuePair("googCpuOveruseDetection",
                    String.valueOf(mParams.cpuOveruseDetection)));
            // Always the front camera.
            VideoCapturer capturer = VideoCapturer.create(VideoCapturerAndroid.getNameOfFrontFacingDevice());
            mVideoSource = mFactory.createVideoSource(capturer, videoConstraints);
            // Track ids come from the stream name: start("local") gives "localv0" and "locala0".
            stream.addTrack(mFactory.createVideoTrack(name + "v0", mVideoSource));
        }
        stream.addTrack(mFactory.createAudioTrack(name + "a0", mFactory.createAudioSource(new MediaConstraints())));

        // Peers that already exist get the stream here; ones created later get it in the Peer
        // constructor, which runs under this same lock, so no peer misses it.
        synchronized (this) {
            mLocalStream = stream;
            for (Peer peer : mPeers.values()) {
                peer.pc.addStream(stream);
            }
        }
        // Reported outside the lock, on the caller's thread.
        mListener.onLocalStream(stream);
    }

    /**
     * Sends one signalling message to the client with call id to.
     *
     * @param payload null for "init"
     */
    public void sendMessage(String to, String type, JSONObject payload) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("from", mId);
        message.put("type", type);
        // Left out when null; on receipt optJSONObject then gives null, and only the init branch
        // reads no payload.
        if (payload != null) {
            message.put("payload", payload);
        }
        // Publishing is asynchronous, and failures are only logged, not retried.
        mPubnub.publish(CHANNEL_PREFIX + to, message, new Callback() {
            @Override
            public void errorCallback(String channel, PubnubError error) {
                RemoteLogger.e(TAG, "Signalling message not sent to " + channel + ": " + error);
            }
        });
    }

    /**
     * Only the camera is paused; audio tracks keep running.
     */
    public void onPause() {
        if (mVideoSource != null) {
            mVideoSource.stop();
        }
    }

    public void onResume() {
        if (mVideoSource != null) {
            mVideoSource.restart();
        }
    }

    /**
     * Ends every peer connection and stops listening.
     *
     * @param callReadyCount how many sides got ready; above 0 this side's camera and microphone
     *                       were started and are released too
     */
    public synchronized void onDestroy(int callReadyCount) {
        // Synchronized like the peer creation in handleMessage, so no peer is added during
        // teardown.
        for (Peer peer : mPeers.values()) {
            peer.pc.dispose();
        }
        mPeers.clear();
        if (callReadyCount > 0 && mVideoSource != null) {
            mVideoSource.dispose();
        }
        mVideoSource = null;
        mLocalStream = null;
        // The factory goes after the peer connections it made have been disposed.
        mFactory.dispose();
        // Unsubscribing stops further signalling callbacks before the PubNub instance shuts down.
        mPubnub.unsubscribeAllChannels();
        mPubnub.shutdown();
    }

    // ==============================================================================
    // Signalling
    // ==============================================================================

    private Callback mSignalCallback = new Callback() {
        @Override
        public void connectCallback(String channel, Object message) {
            boolean first;
            synchronized (BBWebRtcClient.this) {
                // Read and set together under the lock, so two connect callbacks cannot both see
                // first.
                first = !mReady;
                mReady = true;
            }
            if (first) {
                mListener.onCallReady(mId);
            }
        }

        @Override
        public void successCallback(String channel, Object message) {
            // PubNub hands JSON objects over as JSONObject; any other message shape is ignored.
            if (!(message instanceof JSONObject)) {
                return;
            }
            try {
                JSONObject obj = (JSONObject) message;
                // from and type are required, and a missing one lands in the catch; payload is
                // optional.
                handleMessage(obj.getString("from"), obj.getString("type"), obj.optJSONObject("payload"));
            } catch (JSONException e) {
                RemoteLogger.e(TAG, "Bad signalling message: " + message);
            }
        }

        @Override
        public void errorCallback(String channel, PubnubError error) {
            RemoteLogger.e(TAG, "Signalling error: " + error);
        }
    };

    private void handleMessage(String from, String type, JSONObject payload) throws JSONException {
        Peer peer;
        synchronized (this) {
            peer = mPeers.get(from);
            // Only init or offer may open a peer; answer and candidate from an unknown sender are
            // dropped. addPeer returns null once both end points are taken, so a third caller is
            // dropped too.
            if (peer == null && (type.equals("init") || type.equals("offer"))) {
                peer = addPeer(from);
            }
        }
        if (peer == null) {
            RemoteLogger.w(TAG, "Signalling " + type + " from unknown peer " + from);
            return;
        }

        if (type.equals("init")) {
            // The side that receives init becomes the offerer; the offer reaches the sender
            // through onCreateSuccess.
            peer.pc.createOffer(peer, mPcConstraints);
        } else if (type.equals("offer") || type.equals("answer")) {
            // payload carries the SDP as {"type","sdp"}, with the type in canonical form such as
            // "offer" or "answer", as written by onCreateSuccess.
            SessionDescription sdp = new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(payload.getString("type")),
                    payload.getString("sdp"));
            peer.pc.setRemoteDescription(peer, sdp);
            // The remote offer is set first so that createAnswer has something to answer; the
            // answer goes back through onCreateSuccess.
            if (type.equals("offer")) {
                peer.pc.createAnswer(peer, mPcConstraints);
            }
        } else if (type.equals("candidate")) {
            // Field names mirror onIceCandidate: id is sdpMid, label is sdpMLineIndex, candidate
            // is the SDP line.
            peer.pc.addIceCandidate(new IceCandidate(payload.getString("id"), payload.getInt("label"),
                    payload.getString("candidate")));
        }
    }

    /**
     * Null when all end points are taken.
     */
    private Peer addPeer(String id) {
        // Takes the lowest free slot: with slot 0 held, the next peer gets end point 1, and a
        // third gets null.
        for (int i = 0; i < MAX_PEERS; i++) {
            if (!mEndPoints[i]) {
                mEndPoints[i] = true;
                Peer peer = new Peer(id, i);
                mPeers.put(id, peer);
                return peer;
            }
        }
        return null;
    }

    private synchronized void removePeer(Peer peer) {
        // Only the first removal frees the slot and disposes the connection, so a DISCONNECTED
        // state followed by onRemoveStream for the same peer disposes it once.
        if (mPeers.remove(peer.id) != null) {
            mEndPoints[peer.endPoint] = false;
            peer.pc.dispose();
        }
    }

    private void readIceServers(String iceServersJson) {
        try {
            JSONObject root = new JSONObject(iceServersJson);
            // A missing key at either level throws and leaves the list empty.
            JSONArray servers = root.has("d") ? root.getJSONObject("d").getJSONArray("iceServers")
                    : root.getJSONArray("iceServers");
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                // "url" wins over "urls", and username and credential default to empty. An entry
                // with neither url key throws, ending the loop but keeping the servers added
                // before it.
                mIceServers.add(new PeerConnection.IceServer(server.has("url") ? server.getString("url") : server.getString("urls"),
                        server.optString("username", ""), server.optString("credential", "")));
            }
        } catch (JSONException e) {
            RemoteLogger.e(TAG, "No ICE servers in: " + iceServersJson);
        }
    }

    // ==============================================================================
    // Peer
    // ==============================================================================

    private class Peer implements SdpObserver, PeerConnection.Observer {
        final String id;
        final int endPoint;
        final PeerConnection pc;

        /**
         * Only built from addPeer while the client's lock is held, so mLocalStream is read
         * consistently with start().
         */
        Peer(String id, int endPoint) {
            this.id = id;
            this.endPoint = endPoint;
            pc = mFactory.createPeerConnection(mIceServers, mPcConstraints, this);
            if (mLocalStream != null) {
                pc.addStream(mLocalStream);
            }
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // The message type is the SDP's canonical type, so an offer goes out as "offer" and an
            // answer as "answer", the two types handleMessage expects.
            pc.setLocalDescription(this, sdp);
            try {
                JSONObject payload = new JSONObject();
                payload.put("type", sdp.type.canonicalForm());
                payload.put("sdp", sdp.description);
                sendMessage(id, sdp.type.canonicalForm(), payload);
            } catch (JSONException e) {
                RemoteLogger.e(TAG, "Cannot send " + sdp.type.canonicalForm());
            }
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            RemoteLogger.e(TAG, "Create description failed: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            RemoteLogger.e(TAG, "Set description failed: " + error);
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            try {
                JSONObject payload = new JSONObject();
                // Keys match what handleMessage reads for "candidate".
                payload.put("label", candidate.sdpMLineIndex);
                payload.put("id", candidate.sdpMid);
                payload.put("candidate", candidate.sdp);
                sendMessage(id, "candidate", payload);
            } catch (JSONException e) {
                RemoteLogger.e(TAG, "Cannot send candidate");
            }
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            // The state's enum name doubles as the status text.
            mListener.onStatusChanged(newState, newState.name());
            // Only DISCONNECTED frees the end point; FAILED or CLOSED leave the peer in place
            // until onRemoveStream or onDestroy.
            if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                removePeer(this);
            }
        }

        @Override
        public void onAddStream(MediaStream stream) {
            // endPoint tells the UI which of the two remote slots shows this stream.
            mListener.onAddRemoteStream(stream, endPoint);
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
            // The slot is freed before the listener hears of it, so a new peer may already reuse
            // this end point.
            removePeer(this);
            mListener.onRemoveRemoteStream(endPoint);
        }
    }
}
