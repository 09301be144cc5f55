/*
 * Robolectric tests that open the newest conversation from the inbox and check how a message's
 * link is underlined, opened and previewed, along with two view animations. Data setup and polling
 * come from InboxTest's static helpers. Link previews are fetched over the loopback interface,
 * either from a port nothing listens on or from a JDK HttpServer that the test starts and tearDown
 * stops. animate advances the main looper's clock, so animations and posted callbacks finish
 * without real waiting.
 */
package com.selvevik.forphone8.foros11;

import static com.selvevik.forphone8.foros11.InboxTest.NOW;
import static com.selvevik.forphone8.foros11.InboxTest.app;
import static com.selvevik.forphone8.foros11.InboxTest.row;
import static com.selvevik.forphone8.foros11.InboxTest.sms;
import static com.selvevik.forphone8.foros11.InboxTest.start;
import static com.selvevik.forphone8.foros11.InboxTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevik.forphone8.foros11.activity.MainActivity;
import com.selvevik.forphone8.foros11.ultility.Ultility;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Links in a conversation opened from the app's own start: underlined, opened in a browser on a tap,
 * previewed from the linked page; and the views that the toolbar crossfade and the new-message sheet
 * animate.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    /**
     * Set only by the preview test, so tearDown stops it only when it was started.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        DeviceStores.register();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    /**
     * Taps row 0 to open its conversation, then waits for the detail fragment's view and a first
     * laid-out message.
     */
    private static View bubble(final MainActivity activity) throws InterruptedException {
        row(activity, 0).performClick();
        waitUntil(() -> activity.messageDetailFragment != null && activity.messageDetailFragment.getView() != null
                && messages(activity).getChildCount() > 0);
        return messages(activity).findViewHolderForAdapterPosition(0).itemView;
    }

    private static RecyclerView messages(MainActivity activity) {
        return (RecyclerView) activity.messageDetailFragment.getView().findViewById(R.id.rv_message_detail);
    }

    private static void animate(long ms) {
        // Moves the main looper's clock by ms and runs what falls due, so a 600 ms call finishes
        // an animation of that length or shorter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int visibility(View bubble, int id) {
        return bubble.findViewById(id).getVisibility();
    }

    @Test
    public void aLinkIsUnderlinedATapOpensItAndAnUnreachablePageLeavesTheLinkAlone() throws Exception {
        // Binds a free loopback port with a backlog of 1 only to learn its number; closing the
        // socket leaves nothing listening there.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String link = "http://127.0.0.1:" + socket.getLocalPort() + "/page";
        socket.close();
        // Text before and after the link makes the span bounds below meaningful.
        sms("5550001", "look at " + link + " now", NOW, 1, 1);
        MainActivity activity = start(1);
        View bubble = bubble(activity);

        // the toolbars crossfade to the conversation's
        animate(600);
        assertEquals(View.GONE, activity.findViewById(R.id.inbox_toolbar).getVisibility());
        assertEquals(1f, activity.findViewById(R.id.message_detail_toolbar).getAlpha(), 0f);

        TextView content = (TextView) bubble.findViewById(R.id.message_content);
        Spanned text = (Spanned) content.getText();
        int start = text.toString().indexOf(link);
        // The underline must cover exactly the link. Example: with "look at " in front, it runs
        // from index 8 to 8 plus the link's length.
        UnderlineSpan underline = text.getSpans(start, start + 1, UnderlineSpan.class)[0];
        assertEquals(start, text.getSpanStart(underline));
        assertEquals(start + link.length(), text.getSpanEnd(underline));

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // Registers an activity for the VIEW intent, so a tap has a browser to resolve to.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(view, browser);
        // Calls the clickable span's onClick directly, in place of a touch on the text.
        text.getSpans(start, start + 1, ClickableSpan.class)[0].onClick(content);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(link, started.getDataString());

        // nothing listens on that port: the preview keeps just the link
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            animate(20);
        }
        assertEquals(link, ((TextView) bubble.findViewById(R.id.preview_link_url)).getText().toString());
        assertEquals(View.GONE, visibility(bubble, R.id.preview_link_title));
        assertEquals(View.GONE, visibility(bubble, R.id.preview_link_image));
    }

    @Test
    public void thePreviewShowsTheLinkedPagesTitleDescriptionAndImage() throws Exception {
        // Port 0 picks a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The description holds an HTML entity, and the image tag puts content before property and
        // gives a relative path. The expected text and image show that entities are decoded,
        // either attribute order is read, and the path is resolved against the page.
        server.createContext("/", exchange -> reply(exchange, "text/html", ("<html><head><title>Loopback page</title>"
                + "<meta property=\"og:description\" content=\"Served here &amp; now\">"
                + "<meta content='/pic.png' property='og:image'></head><body>hi</body></html>").getBytes(StandardCharsets.UTF_8)));
        // HttpServer sends each request to the context with the longest matching path, so /pic.png
        // is not served by the page handler.
        server.createContext("/pic.png", exchange -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
            reply(exchange, "image/png", png.toByteArray());
        });
        server.start();
        sms("5550001", "http://127.0.0.1:" + server.getAddress().getPort() + "/", NOW, 1, 1);
        final View bubble = bubble(start(1));

        // The test waits on the image becoming visible, then checks title and description.
        waitUntil(() -> visibility(bubble, R.id.preview_link_image) == View.VISIBLE);
        assertEquals("Loopback page", ((TextView) bubble.findViewById(R.id.preview_link_title)).getText().toString());
        assertEquals("Served here & now", ((TextView) bubble.findViewById(R.id.preview_link_description)).getText().toString());
        assertNotNull(((ImageView) bubble.findViewById(R.id.preview_link_image)).getDrawable());
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The exact body length goes out as Content-Length before the body is written; close then
        // ends the exchange.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Test
    public void theNewMessageSheetSlidesUpAndBackDown() throws Exception {
        // No messages are seeded, so start waits for zero rows; the new-message sheet's view
        // exists already.
        MainActivity activity = start(0);
        View sheet = activity.newMessageFragment.getView();
        activity.findViewById(R.id.imv_new_message).performClick();
        animate(500);
        // After 500 ms the sheet and its content container have both slid fully up to a
        // translation of 0.
        assertEquals(0f, sheet.getTranslationY(), 0f);
        assertEquals(0f, sheet.findViewById(R.id.ll_main_content_container).getTranslationY(), 0f);

        sheet.findViewById(R.id.tv_cancel).performClick();
        animate(500);
        // Cancel slides the sheet back down by one screen height.
        assertEquals(Ultility.getScreenHeight(activity), sheet.getTranslationY(), 0f);
    }
}
