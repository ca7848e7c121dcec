/*
 * Tests the messages screen, a NotificationsFragment, read by asha. A tap on a plain message marks
 * it read and reloads the list; a tap on a task message opens a details dialog whose close reloads
 * it too. It also tests paging: the list first holds fifty messages, and a drag past the last row
 * appends the next page. messages opens the screen and waits for rows, and dragToTheEnd brings the
 * last row into view and sends a short upward drag to trigger the next fetch. Extra messages are
 * added with reseed before login so the server has them.
 */
package app.approval.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import support.AppHarness;

public class NotificationsFragmentTest extends AppHarness {

    private static ListView messages(ClientMainPage main) {
        ListView list = openItem(main, R.id.nav_messages, NotificationsFragment.class).getView().findViewById(R.id.message_list);
        // The wait ends at the first filled list, whatever its size.
        assertTrue(waitFor(() -> list.getCount() > 0));
        return list;
    }

    @Test
    public void aTapMarksAMessageReadAndATaskMessageShowsItsDetails() {
        ClientMainPage main = mainPage("asha", "Asha@1234");
        ListView list = messages(main);
        assertTrue(texts(list).startsWith("Your password expires soon\n"));
        // The starting count is kept so each read message can be checked as one row fewer.
        int count = list.getCount();

        list.performItemClick(list.getChildAt(0), 0, 0); // no task behind it: marked read, the list reloads
        assertTrue(waitFor(() -> list.getCount() == count - 1));
        assertTrue(texts(list).startsWith("Labour Welfare Fund Contribution is overdue\n"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.close) != null));
        Dialog details = ShadowDialog.getLatestDialog();
        String shown = texts(details.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Labour Welfare Fund Contribution") && shown.contains("Asha Rao"));
        details.findViewById(R.id.close).performClick();
        assertTrue(waitFor(() -> list.getCount() == count - 2));
        assertFalse(details.isShowing());
    }

    @Test
    public void scrollingToTheEndFetchesTheNextPageOfFifty() throws Exception {
        // Adds 60 plain messages for user 1 and legal entity 1: ids 100 to 159, texts "Reminder 0"
        // to "Reminder 59", day -100 to -159, no task.
        reseed(data -> {
            for (int i = 0; i < 60; i++)
                data.getJSONArray("messages").put(new JSONObject().put("id", 100 + i).put("user_id", 1).put("le_id", 1)
                        .put("text", "Reminder " + i).put("day", -100 - i).put("task", JSONObject.NULL));
        });
        ClientMainPage main = mainPage("asha", "Asha@1234");
        ListView list = messages(main);
        // Only the first page of fifty is loaded at first, though 63 exist.
        assertEquals(50, list.getCount());
        dragToTheEnd(list);
        assertTrue(waitFor(() -> list.getCount() == 63)); // the 60 added and the seed's 3, the new page kept in view
        assertEquals(50, list.getFirstVisiblePosition());
        dragToTheEnd(list); // the next page is empty: the list stays, and a pull to refresh shows the first page alone
        // The empty fetch is over once the latest dialog is no longer showing; the refresh waits
        // for that.
        assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        ((NotificationsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).onRefresh();
        // The wait is for any change from 63; the next assert then shows the refresh replaced the
        // list with the first page instead of appending.
        assertTrue(waitFor(() -> list.getCount() != 63));
        assertEquals(50, list.getCount());
        // A null view is enough for performItemClick; position 1 is a task message, so its details
        // open.
        list.performItemClick(null, 1, 0); // a task message's details, closed by the close button: the list reloads from the top
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.close) != null));
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        // Closing the details reloads from the top, so the list is back to fifty rows.
        assertTrue(waitFor(() -> list.getCount() == 50));
    }

    /** Puts the last row in view, then a short drag that comes to rest there. */
    private static void dragToTheEnd(ListView list) {
        // setSelection alone doesn't lay the list out, hence the wait until the last row is really
        // visible.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        long t = SystemClock.uptimeMillis();
        // The drag starts mid-list and moves 200 px up, the direction that scrolls toward the end.
        // The up event comes long after the move, so the gesture ends without fling speed.
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y - 200, 0));
    }
}
