/*
 * Drives the DVR library screen under Robolectric for a logged-in user: it opens an item's
 * details, checks the title and buttons for each status, plays a recording, and removes
 * recordings. setUp runs the guide updater service once so the local DVR cache holds four
 * recordings, then opens the library and waits for its tabs. Each removal is checked three ways:
 * the server's list through the Api, the cached rows through the content provider, and the
 * empty-view text the library falls back to. The helpers block in Wait.until, so each assertion
 * runs only after the asynchronous answer it depends on has landed.
 */
package com.raltatia.ui.dvr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.raltatia.ui.R;
import com.raltatia.ui.Wait;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.guide.ChannelGuideContentProvider;
import com.raltatia.ui.guide.ChannelGuideUpdaterService;
import com.raltatia.ui.model.Dvr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A recording's details, its playback, and its removal on the server and in the guide cache. */
@RunWith(RobolectricTestRunner.class)
public class DvrItemDetailsFragmentTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Kept beside the activity so the last test can drive the lifecycle (pause, stop, restart) of
     * the same instance.
     */
    private ActivityController<DvrLibraryActivity> mController;
    private DvrLibraryActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // The counts asserted below start at four recordings, which relies on the backend and
        // login prepared here before anything is cached.
        Wait.freshBackend();
        Wait.login("alice");
        // The guide cache as the updater service fills it after a login
        Robolectric.buildService(ChannelGuideUpdaterService.class).create().startCommand(0, 1);
        // Waits until all four recordings are cached before the library opens, so the cached(null)
        // counts asserted after a removal start from a full table.
        Wait.until(() -> cached(null) == 4);
        // setup() takes the activity through create, start, resume and visible, so its views can
        // be found and clicked.
        mController = Robolectric.buildActivity(DvrLibraryActivity.class, new Intent(mApp, DvrLibraryActivity.class)).setup();
        mActivity = mController.get();
        // The tabs are looked up only after the library's list has loaded, so they mark the point
        // where the screen can be used.
        Wait.until(() -> mActivity.findViewById(R.id.tab_recorded) != null);
    }

    /**
     * With null it counts the whole DVR table; with an event id it appends the id to the DVR URI
     * and counts that one recording, so the result is 1 before its deletion and 0 after.
     */
    private int cached(Integer eventId) {
        try (Cursor cursor = mApp.getContentResolver().query(eventId == null ? ChannelGuideContentProvider.CONTENT_URI_DVRS
                : ContentUris.withAppendedId(ChannelGuideContentProvider.CONTENT_URI_DVRS, eventId), null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Blocks through DvrLibraryActivityTest.call until the server answers, then counts the
     * "results" array of the user's recordings.
     */
    private int onServer() throws Exception {
        return DvrLibraryActivityTest.call(l -> Api.getInstance(mApp).getDvrFiles(l, null)).getJSONArray("results").length();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return mActivity.findViewById(id).getVisibility();
    }

    /** Opens the first item of a tab and waits for its details. */
    private void openItem(int tab) {
        mActivity.findViewById(tab).performClick();
        RecyclerView grid = mActivity.findViewById(R.id.recyclerview_dvr_library);
        // The grid is filled asynchronously, so the click waits for at least one child; child 0 is
        // the first item of the chosen tab.
        Wait.until(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        // Checks for the view first because findViewById returns null until the details are
        // attached, and visibility() would then throw.
        Wait.until(() -> mActivity.findViewById(R.id.selected_dvr_item_details) != null
                && visibility(R.id.selected_dvr_item_details) == View.VISIBLE);
    }

    /** Starts the player screen, waits for the stream to be prepared and gives the title shown. */
    private static String play(Intent intent) {
        // The playback activity is built directly from the intent, because Robolectric records a
        // started activity instead of launching it.
        DvrPlaybackActivity playback = Robolectric.buildActivity(DvrPlaybackActivity.class, intent).setup().get();
        PlayerView view = playback.findViewById(R.id.dvr_player);
        // getPlayer() stays null until the activity creates its player, so both conditions are
        // needed before the state is read.
        Wait.until(() -> view.getPlayer() != null && view.getPlayer().getPlaybackState() == Player.STATE_READY);
        return ((TextView) playback.findViewById(R.id.dvr_item_title)).getText().toString();
    }

    @Test
    public void recordedItemPlaysAndIsDeleted() throws Exception {
        openItem(R.id.tab_recorded);
        assertEquals("Recorded", text(R.id.page_title));
        assertEquals(View.VISIBLE, visibility(R.id.selected_dvr_item_watch_button));
        assertEquals("Delete", text(R.id.selected_dvr_item_delete_button));

        // The watch button's intent is captured from the shadow activity and replayed through
        // play() below.
        mActivity.findViewById(R.id.selected_dvr_item_watch_button).performClick();
        Intent watch = shadowOf(mActivity).getNextStartedActivity();
        // The Dvr extra supplies the event id used both for the id-only player intent and for the
        // cache lookup after deletion.
        Dvr dvr = (Dvr) watch.getSerializableExtra("dvr_item");
        int id = dvr.getEvent().getId();
        String title = text(R.id.selected_dvr_item_title);
        // The full Dvr object in the intent must give the same title as the details screen.
        assertEquals(title, play(watch));
        // As History reopens the player at the next start
        assertEquals(title, play(new Intent(mApp, DvrPlaybackActivity.class).putExtra("dvr_item_id", id)));

        // Recorded items ask for confirmation; the positive button of the latest dialog confirms
        // the deletion.
        mActivity.findViewById(R.id.selected_dvr_item_delete_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion is asynchronous, so the toast is awaited before any count is read.
        Wait.until(() -> "Recording deleted.".equals(ShadowToast.getTextOfLatestToast()));
        // Four recordings become three on the server; the deleted event's cached row is gone,
        // leaving three; and the single recorded item's removal empties the tab.
        assertEquals(3, onServer());
        assertEquals(0, cached(id));
        assertEquals(3, cached(null));
        assertEquals(mApp.getString(R.string.dvr_empty_view_recorded), text(R.id.empty_view));
    }

    @Test
    public void detailsFollowTheStatusAndScheduledIsCancelled() throws Exception {
        // A recording in progress shows progress and neither a watch nor a delete button.
        openItem(R.id.tab_recording);
        assertEquals("Recording Now", text(R.id.page_title));
        assertEquals(View.VISIBLE, visibility(R.id.selected_dvr_item_progress));
        assertEquals(View.GONE, visibility(R.id.selected_dvr_item_watch_button));
        assertEquals(View.GONE, visibility(R.id.selected_dvr_item_delete_button));
        // Back returns from the details to the grid, so the next tab can be clicked.
        mActivity.onBackPressed();

        openItem(R.id.tab_scheduled);
        assertEquals("Scheduled", text(R.id.page_title));
        assertEquals(View.GONE, visibility(R.id.selected_dvr_item_watch_button));
        assertEquals("Cancel Recording", text(R.id.selected_dvr_item_delete_button));
        mActivity.findViewById(R.id.selected_dvr_item_delete_button).performClick();
        // Confirms the cancellation through the dialog's positive button, as for a recorded item.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> "Recording cancelled.".equals(ShadowToast.getTextOfLatestToast()));
        // The cancellation removes the scheduled recording: four become three both on the server
        // and in the cache.
        assertEquals(3, onServer());
        assertEquals(3, cached(null));
        assertEquals(mApp.getString(R.string.dvr_empty_view_pending), text(R.id.empty_view));

        // A failed one goes without asking
        openItem(R.id.tab_failed);
        assertEquals("Failed", text(R.id.page_title));
        assertEquals("Remove", text(R.id.selected_dvr_item_delete_button));
        // No dialog is confirmed here: the click alone sends the removal.
        mActivity.findViewById(R.id.selected_dvr_item_delete_button).performClick();
        Wait.until(() -> "Recording deleted.".equals(ShadowToast.getTextOfLatestToast()));
        // A second removal in the same test: three become two.
        assertEquals(2, onServer());
        assertEquals(2, cached(null));
        assertEquals(mApp.getString(R.string.dvr_empty_view_failed), text(R.id.empty_view));
    }

    @Test
    public void answersAfterTheUserLeftTheDetailsStillRemoveTheRecording() throws Exception {
        // Back before the details arrive
        mActivity.findViewById(R.id.tab_recorded).performClick();
        RecyclerView grid = mActivity.findViewById(R.id.recyclerview_dvr_library);
        Wait.until(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        // Commits the details fragment at once, so back pops it while its details request is still
        // unanswered.
        mActivity.getSupportFragmentManager().executePendingTransactions();
        mActivity.onBackPressed();
        // Leaving before the details arrive must remove nothing, so the server still holds all
        // four.
        assertEquals(4, onServer());

        // Back before the removal of a failed one is answered
        openItem(R.id.tab_failed);
        mActivity.findViewById(R.id.selected_dvr_item_delete_button).performClick();
        // Back comes straight after the removal click, before the toast.
        mActivity.onBackPressed();
        // The cache still drops to three even though the details are gone by the time the server
        // answers.
        Wait.until(() -> cached(null) == 3);
        assertEquals(3, onServer());
    }

    @Test
    public void aDeletionAnsweredWhileTheAppIsAwayShowsTheLibraryOnReturn() throws Exception {
        openItem(R.id.tab_failed);
        mActivity.findViewById(R.id.selected_dvr_item_delete_button).performClick();
        // The activity is stopped before the removal is answered; saveInstanceState comes before
        // stop, as Android orders it.
        mController.pause().saveInstanceState(new Bundle()).stop();
        // The answer arrives while the activity is stopped.
        Wait.until(() -> cached(null) == 3);
        // After restart and resume the library shows the failed tab, now empty.
        mController.restart().resume();
        assertEquals(3, onServer());
        assertEquals(mApp.getString(R.string.dvr_empty_view_failed), text(R.id.empty_view));
    }
}
