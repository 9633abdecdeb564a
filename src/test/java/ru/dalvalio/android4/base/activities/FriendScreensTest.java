/*
 * Opens the screens reached from the friends tab against the test server: the invitation form, a
 * friend's chat, the guild chat, and the blocked list in ScreenMain's friends tab. Each test
 * clicks, polls with TestServer.await until the screen or the server shows the result, and then
 * checks both the recorded request body and the rows shown. texts flattens cell maps into lines,
 * sent waits for a request on a path and returns its JSON body, and row lays a RecyclerView out so
 * that a position has a view.
 */
package ru.dalvalio.android4.base.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.EditTextWithComment;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.friends.App;
import app.friends.CellAdapter;
import app.friends.ServerTestBase;
import app.friends.TestServer;
import ru.dalvalio.android4.base.R;
import ru.dalvalio.android4.base.fragments.DalvalioFragment;
import ru.dalvalio.android4.base.fragments.ScreenMain;

/** The screens the friends tab opens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FriendScreensTest extends ServerTestBase {
    /**
     * Gives "title: value", or only the value when the title is null; for example {title=Tarragon,
     * value=Hi} gives "Tarragon: Hi", and {value=Loading…} gives "Loading…". A null value becomes
     * the text null.
     */
    static List<String> texts(List<Map> cells) {
        List<String> t = new ArrayList<String>();
        for (Map c : cells) t.add((c.get("title") == null ? "" : c.get("title") + ": ") + c.get("value"));
        return t;
    }

    /**
     * Polls until the server has recorded a request on path, then parses the body of
     * server.last(path).
     */
    JSONObject sent(String path) throws Exception {
        TestServer.await(() -> server.last(path) != null);
        return (JSONObject) server.last(path).json();
    }

    /** An invitation is sent; a wrong address shows the server's objection. */
    @Test
    public void invitationIsSent() throws Exception {
        // An address the server rejects shows its reason in the email field's comment view, and
        // the activity stays open.
        InviteFriendActivity a = Robolectric.buildActivity(InviteFriendActivity.class).setup().get();
        a.email.setText("nobody");
        a.findViewById(R.id.submit_button).performClick();
        TextView comment = a.email.findViewById(R.id.comment);
        TestServer.await(() -> comment.getText().toString().equals("That is not an e-mail address."));
        assertFalse(a.isFinishing());
        // A valid address with a note finishes the activity; the request carries both, a toast
        // confirms, and the server's invites_left is then 1.
        a.email.setText("quill@example.org");
        a.comment.setText("Come and play!");
        a.findViewById(R.id.submit_button).performClick();
        TestServer.await(a::isFinishing);
        JSONObject sent = sent("/mob/invite_friend");
        assertEquals("quill@example.org", sent.getString("email"));
        assertEquals("Come and play!", sent.getString("msg"));
        assertEquals("The invitation has been sent to quill@example.org.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.state.getJSONObject("hero").getInt("invites_left"));
    }

    /** A friend's chat shows the messages and sends one. */
    @Test
    public void chatLoadsAndSends() throws Exception {
        Intent open = new Intent(App.getContext(), FriendMessageActivity.class).putExtra("friend_name", "Tarragon");
        FriendMessageActivity a = Robolectric.buildActivity(FriendMessageActivity.class, open).setup().get();
        // loaded is polled because the messages come from a background request.
        TestServer.await(() -> a.loaded);
        assertEquals(List.of("Tarragon: Your hero owes mine a sandwich.", "Aurelia: Paid in full this morning!"), texts(a.cells));
        assertEquals(1, sent("/mob/get_msg_for_friend").getInt("r"));
        a.input.setText("Lunch tomorrow?");
        a.findViewById(R.id.send_button).performClick();
        // Sending appends the player's own message as a third cell and empties the input.
        TestServer.await(() -> a.cells.size() == 3);
        JSONObject sent = sent("/mob/send_msg");
        assertEquals("Tarragon", sent.getString("to"));
        assertEquals("Lunch tomorrow?", sent.getString("msg"));
        assertEquals("Aurelia: Lunch tomorrow?", texts(a.cells).get(2));
        assertEquals("", a.input.getText().toString());
    }

    /** The guild chat loads, marks the posts seen, and posts. */
    @Test
    public void guildChatLoadsAndPosts() throws Exception {
        Intent open = new Intent(App.getContext(), GuildCouncilActivity.class).putExtra("guild_name", "Order of the Lamp");
        GuildCouncilActivity a = Robolectric.buildActivity(GuildCouncilActivity.class, open).setup().get();
        // Waiting for three posts lets the load finish; the title comes from the guild_name extra,
        // and the seen count of 3 is kept both on App.hero and in prefs under gc_seen.
        TestServer.await(() -> a.posts.size() == 3);
        assertEquals("Tarragon (Wickerby): Council meets at dawn.", texts(a.cells).get(0));
        assertEquals("Order of the Lamp", a.getTitle().toString());
        assertEquals(Integer.valueOf(3), App.hero.councilPostsSeen);
        assertEquals(Integer.valueOf(3), App.prefs.getInteger("gc_seen"));
        a.input.setText("I bring the oil.");
        a.findViewById(R.id.send_button).performClick();
        // Posting adds a fourth post and raises the seen count to 4; the latest fetch of messages
        // sends sid 303.
        TestServer.await(() -> a.posts.size() == 4);
        assertEquals("I bring the oil.", sent("/mob/gc_post").getString("msg"));
        assertEquals(303, sent("/mob/gc_get_messages").getInt("sid"));
        assertEquals("Aurelia (Brightwick): I bring the oil.", texts(a.cells).get(3));
        assertEquals(Integer.valueOf(4), App.hero.councilPostsSeen);
    }

    /**
     * Measuring at exactly 480 by 4000 pixels and laying out binds the visible rows, so the
     * position has a view holder; a row beyond that height would have none and the call would
     * throw a NullPointerException.
     */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The friends tab's blocked-gods row opens the blocked list, which unblocks one. */
    @Test
    public void blockedListUnblocks() throws Exception {
        ActivityController<ScreenMain> controller = Robolectric.buildActivity(ScreenMain.class).setup();
        ScreenMain main = controller.get();
        main.findViewById(R.id.tab_friends).performClick();
        DalvalioFragment tab = (DalvalioFragment) main.getSupportFragmentManager().findFragmentByTag("tab3");
        // The blocked-gods row is found by its show_blocked type rather than by a fixed index.
        int blocked = tab.cells.indexOf(tab.cells.stream().filter(c -> "show_blocked".equals(c.get("type"))).findFirst().get());
        assertEquals("Blocked gods", ((TextView) row(tab.listView, blocked).findViewById(R.id.cell_value)).getText().toString());
        row(tab.listView, blocked).performClick();
        ShadowLooper.idleMainLooper();
        // The blocked list opens in a dialog; findList locates its RecyclerView in the dialog's
        // window, and the adapter's items list is read live while the load fills it.
        RecyclerView list = DalvalioFragment.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        List<Map> cells = ((CellAdapter) list.getAdapter()).items;
        TestServer.await(() -> texts(cells).equals(List.of("Grimble (Soot)")));
        row(list, 0).performClick();
        // The list turns to the loading line on this thread, before the task runs.
        List<Runnable> held = new ArrayList<Runnable>();
        // AsyncTasks started by the positive button are collected in held instead of run, so the
        // loading line can be checked before any reply comes in. The executor is reset to null,
        // and the held tasks then run on the real pool.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertEquals(List.of("Loading…"), texts(cells));
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        assertEquals("Grimble", sent("/mob/del_blocked_friend").getString("friend_name"));
        // After the unblock the list reloads to its empty line, and a toast names the friend.
        TestServer.await(() -> texts(cells).equals(List.of("You have blocked no one.")));
        assertEquals("Grimble is your friend again.", ShadowToast.getTextOfLatestToast());
        // Destroying the screen keeps its receivers from reaching the next test.
        controller.pause().stop().destroy();
    }
}
