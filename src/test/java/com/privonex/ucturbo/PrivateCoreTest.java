package com.privonex.ucturbo;

import static com.privonex.ucturbo.PdfPhone.seen;
import static com.privonex.ucturbo.PdfPhone.tap;
import static com.privonex.ucturbo.PdfPhone.until;
import static com.privonex.ucturbo.StartTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.KeyguardManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

/** Private Mode, Rabex Vault, Rabex Passwords and App Lock from the app's start, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PrivateCoreTest {
    MainActivity a;

    @Before public void phone() {
        HostKeyStore.install();
        ShadowBiometricPrompt.reset();
    }

    /** The phone has a screen lock. */
    static void secure(MainActivity a) {
        Shadows.shadowOf(a.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    static void menu(MainActivity a, String row) {
        find(a.rabexNav, "Menu").performClick();
        ShadowLooper.idleMainLooper();
        tap(row);
    }

    static void type(MainActivity a, String address) {
        a.urlEdit.setText(address);
        a.urlEdit.onEditorAction(EditorInfo.IME_ACTION_GO);
        ShadowLooper.idleMainLooper();
    }

    static void dial(String name, String address) {
        tap("Add to Speed Dial");
        PdfPhone.shown(EditText.class, "Name").setText(name);
        PdfPhone.shown(EditText.class, "Address").setText(address);
        tap("Add");
    }

    @Test public void privateModeKeepsItsTabsAndSpeedDialApartAndSealed() throws Exception {
        a = StartTest.start();
        secure(a);
        dial("Mail", "mail.example");
        type(a, "example.org/normal");
        menu(a, "Private Mode");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        assertTrue(a.privateWorldActive);
        assertEquals(1, a.tabs.size());
        assertTrue(a.tab().privateWorld && a.tab().incognito);
        assertEquals("https://example.org/normal", a.normalWorldTabs.get(0).url);
        assertNull(seen("Mail"));
        dial("Hidden", "hidden.example");
        assertNotNull(seen("Hidden"));
        type(a, "secret.example/a");
        // This WebView has no separate profiles, so the world's pages keep no site data at all.
        assertTrue(a.privateSession.blocked(a.tab().wv));
        assertFalse(a.tab().wv.getSettings().getDomStorageEnabled());

        menu(a, "Normal Mode");
        assertFalse(a.privateWorldActive);
        assertEquals("https://example.org/normal", a.tab().url);
        assertFalse(a.sp.contains(PsDial449.KEY));
        File sealed = new File(a.getNoBackupFilesDir(), "rabex-private-world-v1.enc");
        assertFalse(new String(Files.readAllBytes(sealed.toPath()), "ISO-8859-1").contains("secret.example"));

        menu(a, "Private Mode");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        assertEquals("https://secret.example/a", a.tab().url);
        assertEquals("Hidden", a.arr(PsDial449.KEY).getJSONObject(0).getString("title"));
    }
}
