/*
 * Connects two SessionNotifiers directly to each other within the process. Each Side serves as its
 * notifier's callback, and its sendCommand checks the target uid, then feeds the command to the
 * other side's notifier together with the sender's uid. One sync call therefore runs the whole
 * send-and-receive path, and every callback the receiver makes lands in its heard list. The tests
 * check which fields each sync type carries, that unchanged values are not reported again until
 * the receiver forgets the sender, and that nothing arrives while either notifier is stopped.
 */
package com.netease.nrtc.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionNotifierTest {
    private static final long ALICE = 11;
    private static final long BOB = 22;

    /** Sends to the peer notifier under its own uid and records what it is told. */
    private static final class Side implements SessionNotifier.Callback {
        final long uid;
        final List<String> heard = new ArrayList<>();
        /**
         * The notifier is built in a field initializer with this as its callback, so it exists
         * before peer is set.
         */
        SessionNotifier notifier = new SessionNotifier(this);
        Side peer;

        Side(long uid) {
            this.uid = uid;
        }

        @Override
        public void sendCommand(String command, long target) {
            // Each command must be addressed to the linked side, since sync always targets that
            // single uid.
            assertEquals(peer.uid, target);
            // Handing over under this side's own uid is what makes the heard strings name the
            // sender.
            peer.notifier.onCommand(command, uid);
        }

        @Override
        public void onMuteStatusChange(long from, boolean muted) {
            heard.add("mute " + from + " " + muted);
        }

        @Override
        public void onCameraStatusChange(long from, boolean closed) {
            heard.add("camera closed " + from + " " + closed);
        }

        @Override
        public void onRtcModeChange(long from, int mode) {
            heard.add("mode " + from + " " + mode);
        }

        @Override
        public void onRecordStatusChange(long from, boolean recording) {
            heard.add("record " + from + " " + recording);
        }

        @Override
        public void onRequestKeyFrame(long from) {
            heard.add("key frame " + from);
        }
    }

    private final Side alice = new Side(ALICE);
    private final Side bob = new Side(BOB);

    {
        alice.peer = bob;
        bob.peer = alice;
        alice.notifier.start();
        bob.notifier.start();
    }

    /**
     * Every call builds a full LocalStatus, but the sync type decides which of its fields are
     * sent, and only the peer's uid is targeted.
     */
    private static void sync(Side from, SessionNotifier.SyncType type, boolean muted, boolean cameraOn, int mode,
                             boolean recording) {
        from.notifier.sync(type, new SessionNotifier.LocalStatus(muted, cameraOn, mode, recording),
                Collections.singletonList(from.peer.uid));
    }

    @Test
    public void eachSyncTypeArrivesAsItsCallbackWithTheSenderUid() {
        // Trace: SYNC_ALL_STATUS yields all four status callbacks. Each single-field type then
        // yields only its own field, and the key-frame request carries no status. cameraOn is
        // reported inverted as "camera closed", so true becomes false. Bob's sync reaches only
        // Alice.
        sync(alice, SessionNotifier.SyncType.SYNC_ALL_STATUS, false, true, 2, false);
        sync(alice, SessionNotifier.SyncType.SYNC_AUDIO_MUTE, true, true, 2, false);
        sync(alice, SessionNotifier.SyncType.SYNC_VIDEO_CAMERA, true, false, 2, false);
        sync(alice, SessionNotifier.SyncType.SYNC_MODE, true, false, 1, false);
        sync(alice, SessionNotifier.SyncType.SYNC_RECORD, true, false, 1, true);
        sync(alice, SessionNotifier.SyncType.REQ_VIDEO_KEY_FRAME, true, false, 1, true);
        sync(bob, SessionNotifier.SyncType.SYNC_MODE, false, false, 2, false);
        assertEquals(Arrays.asList("mute 11 false", "camera closed 11 false", "mode 11 2", "record 11 false",
                "mute 11 true", "camera closed 11 true", "mode 11 1", "record 11 true", "key frame 11"), bob.heard);
        assertEquals(Arrays.asList("mode 22 2"), alice.heard);
    }

    @Test
    public void onlyChangesAreReportedUntilTheUserIsForgottenAndNothingWhileStopped() {
        // Trace: the mute sent first is not repeated by SYNC_ALL_STATUS because it is unchanged,
        // and only the three other fields appear. Both identical key-frame requests still arrive.
        sync(alice, SessionNotifier.SyncType.SYNC_AUDIO_MUTE, true, true, 2, false);
        sync(alice, SessionNotifier.SyncType.SYNC_ALL_STATUS, true, true, 2, false);
        sync(alice, SessionNotifier.SyncType.REQ_VIDEO_KEY_FRAME, true, true, 2, false);
        sync(alice, SessionNotifier.SyncType.REQ_VIDEO_KEY_FRAME, true, true, 2, false);
        assertEquals(Arrays.asList("mute 11 true", "camera closed 11 false", "mode 11 2", "record 11 false",
                "key frame 11", "key frame 11"), bob.heard);

        bob.heard.clear();
        // Once Bob forgets Alice, the same muted status counts as new and is heard again.
        bob.notifier.removeUser(ALICE);
        sync(alice, SessionNotifier.SyncType.SYNC_AUDIO_MUTE, true, true, 2, false);
        assertEquals(Arrays.asList("mute 11 true"), bob.heard);

        // A stopped Bob hears nothing. After Alice stops and Bob restarts, Alice's changed mute is
        // still not heard, so the list stays at one entry.
        bob.notifier.stop();
        sync(alice, SessionNotifier.SyncType.SYNC_AUDIO_MUTE, false, true, 2, false);
        alice.notifier.stop();
        bob.notifier.start();
        sync(alice, SessionNotifier.SyncType.SYNC_AUDIO_MUTE, false, true, 2, false);
        assertEquals(Arrays.asList("mute 11 true"), bob.heard);
    }
}
