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

    /** Types into the topmost window's only text field and taps button. */
    static void enter(String text, String button) {
        PdfPhone.shown(EditText.class, null).setText(text);
        tap(button);
    }

    @Test public void vaultKeepsNotesFilesAndFoldersBehindItsPin() throws Exception {
        PrivateSpaceTest.phone();
        byte[] photo = PrivateSpaceTest.png(0xFF336699);
        android.net.Uri picked = PrivateSpaceTest.Phone.add("images", "photo.png", "image/png", photo);
        a = StartTest.start();
        menu(a, "Settings");
        tap("Privacy tools");
        tap("Rabex Vault");
        enter("135790", "Continue");
        enter("135790", "Continue");
        until(() -> seen("Offline recovery key - shown once") != null);
        String key = PdfPhone.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).replaceAll("(?s).*?(([0-9a-f]{8}-){7}[0-9a-f]{8}).*", "$1");
        tap("I saved it");
        tap("Not now");
        tap("Add private note");
        PdfPhone.shown(EditText.class, "Title").setText("Bank");
        PdfPhone.shown(EditText.class, "Private note").setText("pin 4711");
        tap("Save");
        until(() -> seen("Bank") != null);
        tap("New folder");
        enter("Trips", "Save");
        until(() -> seen("Folder: Trips") != null);
        tap("Import file");
        org.robolectric.shadows.ShadowActivity shadow = Shadows.shadowOf(a);
        android.content.Intent pick = shadow.getNextStartedActivityForResult().intent;
        PrivateSpaceTest.answer(a, pick, android.app.Activity.RESULT_OK, new android.content.Intent().setData(picked));
        tap("Unlock with PIN");
        enter("999999", "Continue");
        until(() -> seen("Authentication failed or data unavailable; encrypted data kept.") != null);
        tap("Rabex Vault");
        assertNotNull(seen("Unlock to finish the file import/export you selected. Close or Cancel to stop it."));
        tap("Unlock with PIN");
        enter("135790", "Continue");
        until(() -> seen("photo.png") != null);
        tap("photo.png");
        tap("Preview securely");
        until(() -> seen("Close") != null);
        assertEquals(64, ((android.graphics.drawable.BitmapDrawable) PdfPhone.shown(android.widget.ImageView.class, null).getDrawable()).getBitmap().getWidth());
        tap("Close");

        android.net.Uri copy = PrivateSpaceTest.Phone.add("file", "copy.png", "image/png", new byte[0]);
        tap("photo.png");
        tap("Export cleartext copy");
        tap("Choose destination");
        PrivateSpaceTest.answer(a, shadow.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(copy));
        tap("Unlock with PIN");
        enter("135790", "Continue");
        until(() -> seen("Cleartext copy exported to the destination you chose") != null);
        assertArrayEquals(photo, Files.readAllBytes(PrivateSpaceTest.Phone.file(PrivateSpaceTest.Phone.id(copy)).toPath()));

        // The offline recovery key opens the Vault and a new PIN must be set; then the Vault is erased.
        tap("Lock now");
        tap("Rabex Vault");
        tap("Forgot PIN?");
        tap("Use offline recovery key");
        enter(key, "Unlock");
        until(() -> seen("New Vault PIN") != null);
        enter("246802", "Continue");
        enter("246802", "Continue");
        until(() -> seen("Bank") != null);
        tap("Lock now");
        tap("Rabex Vault");
        tap("Forgot PIN?");
        tap("Erase Vault and start over");
        enter("ERASE VAULT", "Erase Vault");
        until(() -> seen("Vault erased. Old notes are kept separately.") != null);
        assertFalse(new RabexVaultStore(a).exists());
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
