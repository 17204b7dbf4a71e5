/*
 * Tests how the ServiceProvider that MainActivity got at start-up handles the game's messages.
 * Each test sends a code and a slash-separated data string through handleGameMessage and idles the
 * main looper, so posted dialogs and replies happen. It then checks the replies NativeGameSide
 * collected, the latest alert or toast, and the provider's fields. Replies are strings of the form
 * code, colon, payload, kept in the order they arrived.
 */
package com.lanrinex.tdzmclient.sp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.lanrinex.sg2d.android.NativeGameSide;
import com.lanrinex.tdzmclient.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The game's messages, through the provider that a started MainActivity got from SPConfig. What
 * the game hears back is kept by NativeGameSide, the stand-in for the engine's native side.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceProviderTest {
    private MainActivity main;
    private ServiceProvider provider;

    @Before
    public void startGame() {
        // received is static, so it is cleared before each test to keep earlier replies out of the
        // index-based asserts.
        NativeGameSide.received.clear();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The provider is read right after setup(), so these tests rely on startGame having run by
        // then.
        provider = main.m_ServiceProvider;
    }

    private void gameSends(int code, String data) {
        provider.handleGameMessage(code, data);
        // Idling lets the UI work the handler posted run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void loginAndLogoutAreReportedToTheGame() {
        gameSends(ServiceProvider.CM_LOGIN, "");
        // Login replies with JM_LOGIN and a payload beginning with mmmy_; logout replies with an
        // empty payload.
        assertTrue(NativeGameSide.received.get(0).startsWith(ServiceProvider.JM_LOGIN + ":mmmy_"));
        gameSends(ServiceProvider.CM_LOGOUT, "");
        assertEquals(ServiceProvider.JM_LOGOUT + ":", NativeGameSide.received.get(1));
    }

    @Test
    public void rechargeKeepsItsFieldsAndShowsTheUnpaidDialogAlsoWithAnEmptyAccount() {
        // Fields are separated by '/'; here the fifth, sixth and seventh give rechargeType 1,
        // serverName S1 and sAccount acc.
        gameSends(ServiceProvider.CM_RECHARGE, "101/6/Gold/Hero/1/S1/acc");
        assertEquals(1, provider.rechargeType);
        assertEquals("S1", provider.serverName);
        assertEquals("acc", provider.sAccount);
        // With no payment made, the recharge ends at once with the fail dialog and one
        // JM_RECHARGE_RESULT reply.
        assertEquals("元宝充值失败", title());
        assertTrue(NativeGameSide.received.get(0).startsWith(ServiceProvider.JM_RECHARGE_RESULT + ":"));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();

        // A trailing slash with nothing after it gives an empty account rather than an error; this
        // recharge shows a new dialog and sends a second reply.
        gameSends(ServiceProvider.CM_RECHARGE, "102/30/Gold/Hero/2/S2/");
        assertEquals(2, provider.rechargeType);
        assertEquals("S2", provider.serverName);
        assertEquals("", provider.sAccount);
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, NativeGameSide.received.size());
    }

    @Test
    public void theGamesLanguageChangesTheRechargeDialogs() {
        // One language for each text; zh_HK shares zh_TW's, vn_VN falls back like en_AS.
        MainActivity.GidType[] types = {MainActivity.GidType.zh_CN, MainActivity.GidType.zh_TW,
                MainActivity.GidType.ko_KR, MainActivity.GidType.en_AS};
        String[] success = {"元宝充值完毕", "元寶充值完畢", "원보 충전 완료", "recharge success"};
        String[] fail = {"元宝充值失败", "元寶充值失敗", "원보 충전 실패", "recharge fail"};
        for (int i = 0; i < types.length; i++) {
            // CM_INIT_GID_TYPE takes the enum ordinal as text, for example "3" for ko_KR, and sets
            // MainActivity.m_GidType.
            gameSends(ServiceProvider.CM_INIT_GID_TYPE, String.valueOf(types[i].ordinal()));
            assertEquals(types[i], main.m_GidType);
            // The static result callbacks take their dialog title from the language just set.
            ServiceProvider.onRechargeSuccess("6");
            assertEquals(success[i], title());
            ServiceProvider.onRechargeFail("unpaid");
            assertEquals(fail[i], title());
        }
    }

    @Test
    public void anUnknownCodeDoesNothing() {
        // An unknown code with well-formed data sends no reply and shows no dialog.
        gameSends(9999, "1/2/3");
        assertTrue(NativeGameSide.received.isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void helpersTellTheGameAndTheUser() {
        // The reply is posted, so the looper is idled before it is checked.
        provider.setupCustomExit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ServiceProvider.JM_SET_CUSTOM_EXIT + ":true", NativeGameSide.received.get(0));

        // The tip appears as a toast; the box appears as an alert with the given title and
        // message.
        provider.showMessage_Tip("tip");
        assertEquals("tip", ShadowToast.getTextOfLatestToast());
        provider.showMessage_Box("box", "message");
        assertEquals("box", title());
        assertEquals("message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void genUUIDGives33CharactersAndItsCounterWrapsAfter9() {
        // Each id is 32 lowercase hex digits plus one counter digit that rises by one per call and
        // wraps from 9 to 0. Ten calls after the first are certain to pass a wrap, for example
        // ...9 followed by ...0.
        String previous = provider.genUUID();
        for (int i = 0; i < 10; i++) {
            String uuid = provider.genUUID();
            assertEquals(33, uuid.length());
            assertTrue(uuid.matches("[0-9a-f]{32}[0-9]"));
            int last = previous.charAt(32) - '0';
            assertEquals((last + 1) % 10, uuid.charAt(32) - '0');
            previous = uuid;
        }
    }
}
