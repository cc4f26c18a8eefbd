/*
 * Pins down the rules Chat's jobs rest on: the attachment panel's height derived from the saved
 * keyboard height and clamped at Chat.MIN_KEYBOARD_HEIGHT, auto-scrolling only near the list's
 * end, and the request and result codes for permissions, the video recorder, the confirm screen
 * and the location picker. frames steps the main looper by 100 ms so layout and scroll work can
 * run. stored(type) narrows the peer's items to one type, and cameraOption picks an entry in the
 * camera chooser. UploadHold blocks an upload on the event bus so the upload can be cancelled
 * while it is in flight.
 */
package com.quadera.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.quadera.android.App;
import com.quadera.android.AppConstants.ItemType;
import com.quadera.android.activity.Chat;
import com.quadera.android.activity.ChatImageConfirm;
import com.quadera.android.activity.LocationPicker;
import com.quadera.android.activity.MovieRecorder;
import com.quadera.android.dao.ChatItem;
import com.quadera.android.event.ChatItemProgressEvent;
import com.quadera.android.lite.R;
import com.quadera.android.util.PreferenceUtils;

import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Rules Chat's jobs rest on: panel height, scroll threshold, permission request and result codes.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest extends ChatTestBase {

    /** Holds an upload's first progress event until the latch opens; the bus calls only public classes. */
    public static class UploadHold {
        /**
         * Counting down once releases the handler blocked below.
         */
        final CountDownLatch cancelled = new CountDownLatch(1);

        public void onEvent(ChatItemProgressEvent event) throws InterruptedException {
            // Only events with a null transferState block, and for at most 30 seconds, so a failed
            // test cannot hang the run.
            if (event.transferState == null) {
                cancelled.await(30, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Both storage permissions are denied and granted together in the permission test.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static void frames() {
        // Advances the main looper's clock by 100 ms and runs the tasks that fall due, giving
        // posted layout and scroll steps time to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static List<ChatItem> stored(ItemType type) {
        List<ChatItem> items = stored(PEER);
        // removeIf changes the list that stored(PEER) returned, keeping only items of the given
        // type.
        items.removeIf(item -> item.getItemType() != type);
        return items;
    }

    @Test
    public void panelTakesSavedKeyboardHeightWithMinimum() {
        // Saved before the chat opens, since the panel height is taken from it.
        PreferenceUtils.putInt("chat_keyboard_height", 400);
        open(PEER);
        frames();
        View root = chat.findViewById(R.id.root);
        View input = chat.findViewById(R.id.inputPanel);
        // Baseline is the window's height minus the root's height; the media panel gets
        // max(MIN_KEYBOARD_HEIGHT, 400 - baseline - input height). With a baseline of 100 and an
        // input row of 50, for example, that is 250 unless the minimum is larger.
        int baseline = root.getRootView().getHeight() - root.getHeight();
        chat.findViewById(R.id.chatBtnMedia).performClick();
        View media = chat.findViewById(R.id.btnMediaCamera);
        assertEquals(Math.max(Chat.MIN_KEYBOARD_HEIGHT, 400 - baseline - input.getHeight()),
                ((View) media.getParent()).getLayoutParams().height);

        // the recorder hides the input row, so its height is not subtracted
        chat.findViewById(R.id.chatBtnSend).performLongClick();
        View recorder = (View) chat.findViewById(R.id.tvRecordTime).getParent();
        assertEquals(Math.max(Chat.MIN_KEYBOARD_HEIGHT, 400 - baseline), recorder.getLayoutParams().height);
        assertEquals(View.GONE, input.getVisibility());
        // Sending the recording brings the input row back and stores one audio item.
        chat.findViewById(R.id.btnRecordSend).performClick();
        assertEquals(View.VISIBLE, input.getVisibility());
        await(() -> stored(ItemType.ITEM_AUDIO).size() == 1);

        controller.pause().stop().destroy();
        // At 10, the saved height minus the baseline is below the minimum, so the emoticon panel
        // gets exactly MIN_KEYBOARD_HEIGHT.
        PreferenceUtils.putInt("chat_keyboard_height", 10);
        open(PEER);
        chat.findViewById(R.id.chatBtnEmoticons).performClick();
        View grid = chat.findViewById(R.id.chatEmoticonsGridView);
        assertEquals(Chat.MIN_KEYBOARD_HEIGHT, ((View) grid.getParent()).getLayoutParams().height);
    }

    @Test
    public void newMessageScrollsToEndOnlyNearTheEnd() throws Exception {
        connect();
        // a burst from the peer is stored and shown in the order sent
        for (int i = 0; i < 30; i++) {
            // All 30 arrive before the chat opens, so they are stored unread.
            fromPeer("message " + i, new ChatStateExtension(ChatState.active));
        }
        await(() -> stored(peer).size() == 30);
        open(peer);
        await(() -> adapter().getItemCount() == 30);
        for (int i = 0; i < 30; i++) {
            assertEquals("message " + i, adapter().getItem(i).body);
        }
        frames();
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.chatPane);
        LinearLayoutManager manager = (LinearLayoutManager) list.getLayoutManager();
        // the first load shows the unread bar at the first new message
        assertTrue(manager.findLastVisibleItemPosition() < 20);
        receive(ItemType.ITEM_TEXT, "new");
        await(() -> adapter().getItemCount() == 31);
        frames();
        // A new message that arrives while the list is far from its end leaves the scroll position
        // alone.
        assertTrue(manager.findLastVisibleItemPosition() < 29);

        // Row 30 was the last row, so the list now sits at its end and the next message scrolls
        // into view at 31.
        list.scrollToPosition(30);
        frames();
        receive(ItemType.ITEM_TEXT, "last");
        await(() -> adapter().getItemCount() == 32);
        frames();
        assertEquals(31, manager.findLastVisibleItemPosition());
    }

    @Test
    public void permissionRequestCodesResumeTheAction() {
        open(PEER);
        // With everything denied, each action asks for permission instead: recording uses request
        // 1, the gallery 2 and camera option 0 uses 3.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                STORAGE[0], STORAGE[1]);
        chat.findViewById(R.id.chatBtnSend).performLongClick();
        assertEquals(1, shadowOf(chat).getLastRequestedPermission().requestCode);
        chat.findViewById(R.id.chatBtnMedia).performClick();
        chat.findViewById(R.id.btnMediaGallery).performClick();
        assertEquals(2, shadowOf(chat).getLastRequestedPermission().requestCode);
        chat.findViewById(R.id.btnMediaCamera).performClick();
        cameraOption(0);
        assertEquals(3, shadowOf(chat).getLastRequestedPermission().requestCode);

        // Drains the started-for-result queue so that the assertions below see only activities
        // started after this point.
        while (shadowOf(chat).getNextStartedActivityForResult() != null) {
        }
        shadowOf(app).grantPermissions(STORAGE);
        chat.onRequestPermissionsResult(2, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Once request 2 is granted for both permissions, the gallery action resumes as a started
        // activity with request code 675.
        assertEquals(675, shadowOf(chat).getNextStartedActivityForResult().requestCode);
        chat.onRequestPermissionsResult(3, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // One denied permission in the result for request 3 starts nothing.
        assertNull(shadowOf(chat).getNextStartedActivityForResult());
    }

    @Test
    public void activityResultCodes() {
        open(PEER);
        // recorder failure (777) deletes the file and tells the user, discard (778) only deletes
        for (int code : new int[]{777, 778}) {
            // Each pass starts a new recording whose output file already exists before the result
            // arrives.
            Intent recorder = recordVideo();
            File file = new File(((Uri) recorder.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
            assertTrue(file.exists());
            // Cleared so that the latest toast can only come from this result.
            ShadowToast.reset();
            shadowOf(chat).receiveResult(recorder, code, null);
            assertFalse(file.exists());
            // Both codes delete the file, but only 777 shows the record_video_failed toast.
            assertEquals(code == 777, chat.getString(R.string.record_video_failed).equals(ShadowToast.getTextOfLatestToast()));
        }
        // a cancelled recording still goes on to the confirm screen, whose OK sends the video
        Intent recorder = recordVideo();
        shadowOf(chat).receiveResult(recorder, Activity.RESULT_CANCELED, null);
        Intent confirm = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(ChatImageConfirm.class.getName(), confirm.getComponent().getClassName());
        // the upload waits here, on its own thread, until its row is shown and cancelled; a text
        // does not wait for it (not connected, it fails at once)
        UploadHold hold = new UploadHold();
        // Registered before the confirm result, so the upload's first progress event blocks in
        // UploadHold.
        App.getEventBus().register(hold, 1);
        shadowOf(chat).receiveResult(confirm, Activity.RESULT_OK,
                new Intent().putExtra("video_uri", confirm.getStringExtra("video_uri")));
        await(() -> adapter().getItemCount() == 1);
        ((EditText) chat.findViewById(R.id.chatEditTextSend)).setText("meanwhile");
        chat.findViewById(R.id.chatBtnSend).performClick();
        // The text is stored with transferState 3 while the upload is still blocked, which shows
        // the text is not queued behind the upload.
        await(() -> stored(ItemType.ITEM_TEXT).size() == 1 && stored(ItemType.ITEM_TEXT).get(0).transferState == 3);
        row(0).findViewById(R.id.ivChatCancel).performClick();
        hold.cancelled.countDown();
        // The cancel is clicked before the latch opens, and the video then ends with transferState
        // 2.
        await(() -> stored(ItemType.ITEM_VIDEO).get(0).transferState == 2);

        // the location button starts the picker as 674; its answer is sent as a location
        chat.findViewById(R.id.btnMediaLocation).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(674, picker.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.1);
        here.setLongitude(4.3);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The picker finds this GPS fix when it is built, and its result is passed back to the
        // chat as it stands.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Activity pick = Robolectric.buildActivity(LocationPicker.class, picker.intent).setup().get();
        shadowOf(chat).receiveResult(picker.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        await(() -> stored(ItemType.ITEM_LOCATION).size() == 1);
        assertEquals("52.1", stored(ItemType.ITEM_LOCATION).get(0).latitude);
        // Latitude is stored as the string "52.1", and the address holds latitude and longitude
        // joined by a comma.
        assertEquals("52.1,4.3", stored(ItemType.ITEM_LOCATION).get(0).address);

        chat.hideAttachPanel();
        // With the panel hidden, back finishes the chat and leaves result code 672.
        chat.onBackPressed();
        assertEquals(672, shadowOf(chat).getResultCode());
    }

    /**
     * Clicks an entry by position in the latest dialog's list; in these tests 0 leads to request 3
     * and 1 to the video recorder.
     */
    static void cameraOption(int position) {
        ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, position, 0);
    }

    /** Camera chooser, second option: the recorder is started for request 677. */
    Intent recordVideo() {
        chat.findViewById(R.id.chatBtnMedia).performClick();
        chat.findViewById(R.id.btnMediaCamera).performClick();
        cameraOption(1);
        ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(677, started.requestCode);
        assertEquals(MovieRecorder.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }
}
