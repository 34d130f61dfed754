/*
 * Drives the upload screens end to end against an UploadServer on a free local port, whose address
 * reaches the phone as the Upload-URL property of a temporary JAD file. Test methods run in name
 * order and share one server and one canvas, so b_ and c_ depend on what earlier tests left. c_
 * expects the number 13800138000 and the name BD that b_ uploaded.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import cylalio.mobile.Util;
import cylalio.mobile.nokia.n60m2.GameScreen;

/** The upload screens, opened from high scores with no score, against the stand-in server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UploadTest {
    private static UploadServer server;
    private static MainCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 makes the server pick a free port, which port() reports.
        server = new UploadServer(0);
        File jad = File.createTempFile("upload", ".jad");
        jad.deleteOnExit();
        Files.writeString(jad.toPath(), "Upload-URL: http://127.0.0.1:" + server.port() + "\n");
        canvas = Phone.start("--propertiesjad", jad.getPath()).canvas;
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Opens the upload screen from the high-score menu and checks that it arrived at slot 8 with
     * screenSprite[4] at 4, where a_ and c_ end up again.
     */
    private static void openUpload() {
        Phone.choose(canvas, "高分榜");
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(8, GameScreen.lastSlot);
        assertEquals(4, canvas.screenSprite[4]);
    }

    private static void type(String keys) {
        for (char key : keys.toCharArray())
            Phone.press(key);
    }

    @Test
    public void a_aLeadingZeroAndAShortNumberAreRefused() {
        openUpload();
        assertEquals("1", canvas.phoneNumber);
        // '#' deletes the preset "1", and a leading 0 is refused with a message, so pendingMenu
        // becomes 1.
        type("#0");
        assertEquals("", canvas.phoneNumber);
        assertEquals(1, canvas.pendingMenu);

        type("13");
        // the message fades out after a second or so
        Phone.waitFor(() -> canvas.pendingMenu == -1, 3000);
        // Confirming the two-digit number is refused: the screen stays at 4 and pendingMenu
        // becomes 0.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("13", canvas.phoneNumber);
        assertEquals(0, canvas.pendingMenu);
        assertEquals(4, canvas.screenSprite[4]);

        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, GameScreen.lastSlot);
    }

    @Test
    public void b_aWholeUploadIsShownStoredAndOfferedInTheMenu() throws Exception {
        openUpload();
        type("3800138000");
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, canvas.screenSprite[4]);

        // Multi-tap: two presses of 2 give B, and 3 commits it and starts on 'd', which the
        // confirm below adds.
        type("223");
        assertEquals("B", canvas.nameBuffer);
        assertEquals('d', canvas.currentKeyChar);
        Phone.press(Phone.LEFT_SOFT);
        // The upload is sent in the background, so the test waits up to five seconds for the
        // result screen, 3.
        Phone.waitFor(() -> canvas.screenSprite[4] == 3, 5000);
        assertEquals("BD", canvas.nameBuffer);
        assertEquals("0", canvas.messageText);
        assertEquals("1", canvas.rankText);
        // The server's [11] text: BD is the first and only score it has received, so it ranks 1 of
        // 1.
        String text = "BD (13800138000) scored 0.\nRank 1 of 1 scores received.";
        assertEquals(text, canvas.serverMessage);
        // The message is also stored in the MESG record as one writeUTF string, and that is what
        // the menu entry shows again.
        byte[] record = Util.loadRecord("MESG");
        assertEquals(text, new DataInputStream(new ByteArrayInputStream(record)).readUTF());

        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(canvas, "上传信息");
        assertEquals(8, GameScreen.lastSlot);
        assertEquals(3, canvas.screenSprite[4]);
        assertEquals(text, canvas.serverMessage);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, GameScreen.lastSlot);
    }

    @Test
    public void c_anUploadWithNoNameIsRefused() {
        openUpload();
        assertEquals("13800138000", canvas.phoneNumber);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("BD", canvas.nameBuffer);
        // Each '#' deletes one letter, so the two presses empty the name.
        type("##");
        assertEquals("", canvas.nameBuffer);

        Phone.press(Phone.LEFT_SOFT);
        // The server answers with its plain NO_NAME text, which the game reads as a refusal.
        Phone.waitFor(() -> canvas.scoreIndex == 5, 5000);
        assertEquals(UploadServer.NO_NAME, canvas.messageText);
        assertEquals(2, canvas.screenSprite[4]);

        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, canvas.screenSprite[4]);
    }
}
