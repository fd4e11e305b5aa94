package com.community.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.galridex.reader.home.activities.HomeActivity;
import com.spbmacademy.courses.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.StubBackend;
import support.AppTest;

/** Home's Chat tab: joining the community, and the community chat over its REST API and socket. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h4000dp")
public class MessageActivityTest {

    private static final String WELCOME = "Welcome to the community chat!";
    private static final String MOCK = "Who is taking Sunday's mock test?";

    private StubBackend backend;
    private ActivityController<MessageActivity> chat;

    @Before
    public void setUp() throws Exception {
        backend = AppTest.backend();
    }

    @After
    public void tearDown() {
        if (chat != null) chat.destroy();
    }

    private static boolean shows(android.app.Activity activity, String text) {
        return AppTest.findText(activity.getWindow().getDecorView(), text) != null;
    }

    private static HomeActivity chatTab(String email, String password) throws Exception {
        Intent home = AppTest.logInToHome(email, password).putExtra("GO_TO_TAB", "COMMUNITY_CHAT");
        return Robolectric.buildActivity(HomeActivity.class, home).setup().visible().get();
    }

    /** Asha's Chat tab opens the chat; the chat is up once it shows the general channel. */
    private MessageActivity ashasChat() throws Exception {
        chatTab("asha@courses.example", "secret123");
        Intent open = AppTest.nextStartedActivity();
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
        chat = Robolectric.buildActivity(MessageActivity.class, open).setup().visible();
        AppTest.waitUntil(() -> shows(chat.get(), WELCOME));
        return chat.get();
    }

    /** The row of the message that shows text. */
    private static View row(MessageActivity screen, String text) {
        View view = AppTest.findText(screen.getWindow().getDecorView(), text);
        while (view.findViewById(R.id.react_button) == null)
            view = (View) view.getParent();
        return view;
    }

    private static void send(MessageActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.message_input)).setText(text);
        screen.findViewById(R.id.send_button).performClick();
    }

    @Test
    public void aNewMemberIsAskedToJoinAndJoiningOpensTheChatUnlessTheServerIsOutOfReach() throws Exception {
        HomeActivity home = chatTab("dev@courses.example", "dev12345");
        AppTest.waitUntil(() -> shows(home, "Want to participate in this conversation?"));
        // the tab asks the community server whether Dev belongs to a community: he does not, so no chat opens
        for (int i = 0; i < 50; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertNull(shadowOf(home).getNextStartedActivity());

        AppTest.tap(home, "Become a member");
        AppTest.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppTest.findText(dialog.getWindow().getDecorView(), "Join the community") != null);
        String reachable = System.getProperty("community.api.url");
        System.setProperty("community.api.url", "http://127.0.0.1:9/");
        try {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppTest.waitUntil(() -> "Could not join the community. Check your connection and try again.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("community.api.url", reachable);
        }
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent open = AppTest.nextStartedActivity();
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
        chat = Robolectric.buildActivity(MessageActivity.class, open).setup().visible();
        AppTest.waitUntil(() -> shows(chat.get(), WELCOME));
    }

    @Test
    public void aMembersChatTabOpensTheChannelsAndTheirMessages() throws Exception {
        MessageActivity screen = ashasChat();
        assertEquals("SPBM Academy community", screen.getTitle().toString());
        for (String shown : new String[] {"# general", "# doubts", "# practice", "Meera Iyer", MOCK, "Me! See you there.", "👍 1"})
            assertTrue(shown, shows(screen, shown));
        assertEquals(View.GONE, row(screen, MOCK).findViewById(R.id.delete_button).getVisibility());
        assertEquals(View.VISIBLE, row(screen, "Me! See you there.").findViewById(R.id.delete_button).getVisibility());

        AppTest.tap(screen, "# doubts");
        AppTest.waitUntil(() -> shows(screen, "How do I split 120 in the ratio 3:5?"));
        assertFalse(shows(screen, WELCOME));

        String reachable = System.getProperty("community.api.url");
        System.setProperty("community.api.url", "http://127.0.0.1:9/");
        try {
            ActivityController<MessageActivity> offline = Robolectric.buildActivity(MessageActivity.class).setup();
            AppTest.waitUntil(() -> "Could not load the chat. Check your connection and try again.".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(shows(offline.get(), "# general"));
            offline.destroy();
        } finally {
            System.setProperty("community.api.url", reachable);
        }
    }

    @Test
    public void aMessageIsSentReactedToAndDeletedAndAnotherMembersMessageArrivesLive() throws Exception {
        MessageActivity screen = ashasChat();
        send(screen, "   ");
        assertEquals("Type a message", ShadowToast.getTextOfLatestToast());

        send(screen, "I will bring the answer sheets.");
        AppTest.waitUntil(() -> shows(screen, "I will bring the answer sheets."));
        row(screen, "I will bring the answer sheets.").findViewById(R.id.react_button).performClick();
        AppTest.waitUntil(() -> shows(screen, "👍 1") && AppTest.visibleTexts(screen).stream().filter("👍 1"::equals).count() == 2);
        row(screen, WELCOME).findViewById(R.id.react_button).performClick();
        AppTest.waitUntil(() -> shows(screen, "👍 2"));
        row(screen, WELCOME).findViewById(R.id.react_button).performClick();
        AppTest.waitUntil(() -> !shows(screen, "👍 2"));

        row(screen, "I will bring the answer sheets.").findViewById(R.id.delete_button).performClick();
        AppTest.waitUntil(() -> !shows(screen, "I will bring the answer sheets."));

        backend.community().say("user-kiran", "channel-general", "Count me in as well.");
        AppTest.waitUntil(() -> shows(screen, "Count me in as well."));
        assertEquals("Kiran Rao", ((android.widget.TextView) row(screen, "Count me in as well.").findViewById(R.id.message_author)).getText().toString());
    }

    @Test
    public void aChannelShowsItsLatestPageAndEarlierMessagesOnRequest() throws Exception {
        for (int i = 1; i <= 40; i++)
            backend.community().say("user-meera", "channel-practice", "Practice question " + i);
        MessageActivity screen = ashasChat();
        AppTest.tap(screen, "# practice");
        AppTest.waitUntil(() -> shows(screen, "Practice question 40"));
        assertTrue(shows(screen, "Practice question 1"));
        assertFalse(shows(screen, "Post one practice question a day here."));

        AppTest.tap(screen, "Earlier messages");
        AppTest.waitUntil(() -> shows(screen, "Post one practice question a day here."));
        assertFalse(shows(screen, "Earlier messages"));
    }
}
