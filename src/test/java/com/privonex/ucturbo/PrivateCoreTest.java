/*
 * Drives the browser through Robolectric as a user would, by tapping rows and buttons by their
 * text, typing into fields and answering pickers and biometric prompts, to test Private Mode,
 * Rabex Vault, Rabex Passwords and App Lock from the app's start. Further tests call the stores,
 * readers, rate limiter and CSV parser beneath those screens directly. Every UI helper idles the
 * main looper after acting, so posted work has run before the next lookup by text. Tests start
 * from StartTest.start() or PrivateSpaceTest.enter(), after the per-test setup has installed
 * HostKeyStore and reset the shadow biometric prompt.
 */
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
    /**
     * The activity under test; appLockOpensOnlyWithItsPin reassigns it when the app is started a
     * second time.
     */
    MainActivity a;

    /**
     * Runs before each test, so every test gets HostKeyStore installed and a biometric prompt
     * state reset from whatever the previous test left open.
     */
    @Before public void phone() {
        HostKeyStore.install();
        ShadowBiometricPrompt.reset();
    }

    /** The phone has a screen lock. */
    static void secure(MainActivity a) {
        // Tests that unlock through the phone's own authentication (Passwords, Private Mode) call
        // this before opening those features.
        Shadows.shadowOf(a.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    static void menu(MainActivity a, String row) {
        // Idling between the Menu click and the tap lets the menu appear before its row is looked
        // up by text.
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
        // Opens the Speed Dial dialog and fills the two fields found by the texts "Name" and
        // "Address" before confirming with "Add".
        tap("Add to Speed Dial");
        PdfPhone.shown(EditText.class, "Name").setText(name);
        PdfPhone.shown(EditText.class, "Address").setText(address);
        tap("Add");
    }

    /** Types into the topmost window's only text field and taps button. */
    static void enter(String text, String button) {
        // A null text makes PdfPhone.shown pick the field without filtering by text, so the
        // topmost window must hold exactly one.
        PdfPhone.shown(EditText.class, null).setText(text);
        tap(button);
    }

    /**
     * Goes through the whole Vault life: creating a PIN, saving the recovery key, a note, a
     * folder, an imported file that needs an unlock, a failed and a good PIN, preview, export,
     * recovery and erase.
     */
    @Test public void vaultKeepsNotesFilesAndFoldersBehindItsPin() throws Exception {
        PrivateSpaceTest.phone();
        byte[] photo = PrivateSpaceTest.png(0xFF336699);
        android.net.Uri picked = PrivateSpaceTest.Phone.add("images", "photo.png", "image/png", photo);
        a = StartTest.start();
        menu(a, "Settings");
        tap("Privacy tools");
        tap("Rabex Vault");
        // The PIN is entered twice, once to set it and once to confirm it.
        enter("135790", "Continue");
        enter("135790", "Continue");
        until(() -> seen("Offline recovery key - shown once") != null);
        // Pulls the recovery key out of the dialog's text: eight groups of 8 lowercase hex digits
        // joined by seven hyphens, 71 characters carrying the 64 hex digits that RabexVaultStore
        // requires; (?s) lets .* cross the text's line breaks.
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
        // getNextStartedActivityForResult takes the picker intent off the queue, so the later call
        // for the export destination gets the next one.
        android.content.Intent pick = shadow.getNextStartedActivityForResult().intent;
        PrivateSpaceTest.answer(a, pick, android.app.Activity.RESULT_OK, new android.content.Intent().setData(picked));
        // The import of the picked file waits for an unlock; a wrong PIN here must fail without
        // touching the encrypted data.
        tap("Unlock with PIN");
        enter("999999", "Continue");
        until(() -> seen("Authentication failed or data unavailable; encrypted data kept.") != null);
        tap("Rabex Vault");
        // The pending import survives the failed unlock: reopening the Vault still offers to
        // finish it or cancel it.
        assertNotNull(seen("Unlock to finish the file import/export you selected. Close or Cancel to stop it."));
        tap("Unlock with PIN");
        enter("135790", "Continue");
        until(() -> seen("photo.png") != null);
        tap("photo.png");
        tap("Preview securely");
        until(() -> seen("Close") != null);
        // The preview shows a decoded bitmap, whose width of 64 is checked rather than the raw
        // bytes.
        assertEquals(64, ((android.graphics.drawable.BitmapDrawable) PdfPhone.shown(android.widget.ImageView.class, null).getDrawable()).getBitmap().getWidth());
        tap("Close");

        // An empty destination entry is registered first; after the export its bytes must equal
        // the original photo exactly.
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
        // The recovery key goes through "Forgot PIN?", and a new PIN (246802) must be set twice
        // before the Vault's contents, such as the note "Bank", show again.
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
        // Erasing needs the exact phrase ERASE VAULT typed in; afterwards the store on disk
        // reports no Vault.
        tap("Erase Vault and start over");
        enter("ERASE VAULT", "Erase Vault");
        until(() -> seen("Vault erased. Old notes are kept separately.") != null);
        assertFalse(new RabexVaultStore(a).exists());
    }

    /** The phone's fingerprint or screen lock confirms the prompt that is open. */
    static void authenticate() {
        // Idling after the success lets the prompt's callback run before the test looks at the
        // screen.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
    }

    /** The page's script posting to the app's bridge object, as the WebView's JavaScript bridge calls it. */
    static void post(MainActivity a, String json) throws Exception {
        // Fetches the object the tab's WebView registered under LoginManager.BRIDGE, the same one
        // a page script reaches by that name.
        Object port = Shadows.shadowOf(a.tab().wv).getJavascriptInterface(LoginManager.BRIDGE);
        java.lang.reflect.Method m = port.getClass().getMethod("postMessage", String.class);
        // WebView exposes only methods annotated @JavascriptInterface to page scripts, so without
        // the annotation the page could never call postMessage.
        assertTrue(m.isAnnotationPresent(android.webkit.JavascriptInterface.class));
        // Lets invoke reach the method whatever the access of the bridge object's class.
        m.setAccessible(true);
        m.invoke(port, json);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Covers adding a login with a generated password, exact-origin matching, the save offer and
     * autofill from a page, Chrome CSV import and export, and the vault reset.
     */
    @Test public void passwordsSavedForAnExactOriginImportedExportedAndReset() throws Exception {
        PrivateSpaceTest.phone();
        // Of the two CSV rows only the https one is valid; the http row is the "1 skipped" in the
        // import summary.
        android.net.Uri csv = PrivateSpaceTest.Phone.add("file", "chrome.csv", "text/csv",
                ("name,url,username,password,note\nshop,https://shop.example/login,carl,Xy9!Xy9!Xy9!,\n"
                        + "old,http://plain.example/,bob,pw,\n").getBytes("UTF-8"));
        a = StartTest.start();
        secure(a);
        menu(a, "Settings");
        tap("Privacy tools");
        tap("Rabex Passwords");
        tap("Unlock");
        authenticate();
        until(() -> seen("Add login") != null);
        tap("Add login");
        // The form's fields are taken in order: index 0 the address, 1 the username, 2 the
        // password.
        java.util.List<EditText> fields = PdfPhone.all(EditText.class, null);
        fields.get(0).setText("https://example.com/login");
        fields.get(1).setText("ann");
        tap("Generate 20-character password");
        tap("Generate");
        String password = fields.get(2).getText().toString();
        assertEquals(20, password.length());
        tap("Save");
        // Waits for the background write to finish as well as for the row, so the matches below
        // read the saved record.
        until(() -> !a.loginManager.writing && seen("ann") != null);
        LoginManager m = a.loginManager;
        assertEquals(password, m.matches("https://example.com").get(0).getString("password"));
        assertTrue(m.matches(LoginOrigin.https("https://www.example.com/login")).isEmpty());
        assertTrue(m.matches(LoginOrigin.https("http://example.com/login")).isEmpty());

        // A sign-in page's form is offered and saved; the next visit to its origin is filled, another origin's is not.
        tap("Save and autofill in Rabex Browser");
        tap("Back");
        ShieldTest.visit(a, "https://shop.example/login");
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS); // a phone is up longer than the offers' 1.5 s pause
        // The page's script reports a submitted form as a "save" message; the app then offers to
        // save it.
        post(a, "{\"type\":\"save\",\"username\":\"dora\",\"password\":\"S3cret!pw\"}");
        tap("Save");
        until(() -> seen("Password saved on this phone") != null);
        assertEquals("dora", m.matches("https://shop.example").get(0).getString("username"));
        ShieldTest.visit(a, "https://shop.example/login");
        // A "ready" message from a page on the saved origin makes the app evaluate script carrying
        // the stored credential as JSON.
        post(a, "{\"type\":\"ready\"}");
        assertTrue(Shadows.shadowOf(a.tab().wv).getLastEvaluatedJavascript().contains("{\"username\":\"dora\",\"password\":\"S3cret!pw\"}"));
        ShieldTest.visit(a, "https://other.example/login");
        post(a, "{\"type\":\"ready\"}");
        // On another origin the evaluated script must not carry the saved password.
        assertFalse(Shadows.shadowOf(a.tab().wv).getLastEvaluatedJavascript().contains("S3cret!pw"));
        tap("Rabex Passwords");
        tap("Unlock");
        until(() -> seen("Add login") != null);

        tap("Chrome CSV import");
        org.robolectric.shadows.ShadowActivity shadow = Shadows.shadowOf(a);
        PrivateSpaceTest.answer(a, shadow.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(csv));
        // Reading the picked CSV needs a second authentication after the file is chosen.
        authenticate();
        until(() -> seen("1 valid HTTPS rows; 1 skipped. Exact duplicates are skipped. Different saved passwords are kept, not overwritten."
                + " The plaintext source CSV remains on your device; delete it yourself after checking.") != null);
        tap("Import");
        until(() -> seen("carl") != null);

        android.net.Uri out = PrivateSpaceTest.Phone.add("file", "export.csv", "text/csv", new byte[0]);
        tap("Export CSV");
        tap("Choose location");
        // Export authenticates twice: once before the location picker opens and once before
        // writing to the chosen file.
        authenticate();
        until(() -> shadow.peekNextStartedActivityForResult() != null);
        PrivateSpaceTest.answer(a, shadow.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(out));
        authenticate();
        until(() -> seen("CSV exported. It is plaintext; remove it after transfer.") != null);
        LoginCsv.Result back = LoginCsv.parse(new java.io.FileReader(PrivateSpaceTest.Phone.file(PrivateSpaceTest.Phone.id(out))));
        // Three rows: ann added by hand, dora saved from the page and carl imported from the CSV.
        assertEquals(3, back.rows.size());

        tap("Rabex Passwords");
        tap("Reset vault");
        // Reset needs authentication and then two confirmations before the vault is deleted.
        authenticate();
        tap("Continue");
        tap("Delete vault");
        until(() -> seen("Password vault reset") != null);
        assertFalse(new LoginVault(a).exists());
    }

    /**
     * Turns App Lock on with a PIN, then checks the grace period, the lock on a fresh start, a
     * wrong PIN and the right one.
     */
    @Test public void appLockOpensOnlyWithItsPin() throws Exception {
        a = StartTest.start();
        menu(a, "Settings");
        tap("Privacy tools");
        // The only switch on the Privacy tools screen is App Lock's; the two pin() calls set and
        // confirm 1357.
        PdfPhone.shown(android.widget.Switch.class, null).performClick();
        ShadowLooper.idleMainLooper();
        PrivateSpaceTest.pin("1357");
        PrivateSpaceTest.pin("1357");
        assertNotNull(seen("App lock is on"));
        // A quick return within the minute's grace stays open; the next start of the app is locked.
        PrivateSpaceTest.away(a, 30_000);
        assertFalse(a.lockShowing);
        a = StartTest.start();
        assertTrue(a.lockShowing);
        assertNotNull(seen("Rabex Browser is locked"));
        PrivateSpaceTest.pin("7531");
        assertNotNull(seen("Wrong PIN"));
        // A wrong PIN leaves the lock screen up.
        assertTrue(a.lockShowing);
        PrivateSpaceTest.pin("1357");
        assertFalse(a.lockShowing);
        assertNull(seen("Rabex Browser is locked"));
    }

    /**
     * Checks that Private Mode gets its own tabs and speed dial, keeps no site data, and is stored
     * encrypted while Normal Mode runs.
     */
    @Test public void privateModeKeepsItsTabsAndSpeedDialApartAndSealed() throws Exception {
        a = StartTest.start();
        secure(a);
        dial("Mail", "mail.example");
        type(a, "example.org/normal");
        menu(a, "Private Mode");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        // Entering Private Mode shows only one tab, private and incognito, while the normal tab is
        // kept aside with its URL.
        assertTrue(a.privateWorldActive);
        assertEquals(1, a.tabs.size());
        assertTrue(a.tab().privateWorld && a.tab().incognito);
        assertEquals("https://example.org/normal", a.normalWorldTabs.get(0).url);
        // The normal Speed Dial entry "Mail" is hidden in Private Mode, and "Hidden" added there
        // is shown.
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
        // Back in Normal Mode the private speed dial key is gone from the shared preferences.
        assertFalse(a.sp.contains(PsDial449.KEY));
        File sealed = new File(a.getNoBackupFilesDir(), "rabex-private-world-v1.enc");
        // ISO-8859-1 maps each byte to one character, so the whole sealed file can be searched as
        // text; the private URL must not appear in it in plain form.
        assertFalse(new String(Files.readAllBytes(sealed.toPath()), "ISO-8859-1").contains("secret.example"));

        menu(a, "Private Mode");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        // Reopening Private Mode brings back its tab and its speed dial entry from the sealed
        // file.
        assertEquals("https://secret.example/a", a.tab().url);
        assertEquals("Hidden", a.arr(PsDial449.KEY).getJSONObject(0).getString("title"));
    }

    // The rules these jobs rest on.

    @Test public void pinKeypadRefusesShortMismatchedAndRepeatedWrongPins() throws Exception {
        // PrivateSpaceTest.enter() opens the private space, whose Change PIN screen is used to
        // test the keypad's rules.
        a = PrivateSpaceTest.enter();
        tap("Feature menu");
        tap("Change PIN");
        // Three digits fall short of the 4 to 8 allowed.
        PrivateSpaceTest.pin("246");
        assertNotNull(seen("Use 4 to 8 digits"));
        // Four wrong PINs only show "Wrong PIN"; after the fifth, the next entry gets the cooldown
        // message instead of reaching the Confirm PIN step.
        for (int i = 0; i < 4; i++) PrivateSpaceTest.pin("0000");
        assertNotNull(seen("Wrong PIN"));
        PrivateSpaceTest.pin("0000");
        PrivateSpaceTest.pin("2468");
        String shown = PdfPhone.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Too many wrong PINs. Try again in "));
        assertNull(seen("Confirm PIN"));
    }

    /**
     * Encrypts 150,000 bytes into a .rpf file, then reads a slice at an offset, and checks that a
     * wrong id or an altered file is refused.
     */
    @Test public void rpfFileReadsAnyPartButNotUnderAnotherIdOrWhenChanged() throws Exception {
        a = StartTest.start();
        byte[] key = PrivateSpaceTest.bytes(32, 1), plain = PrivateSpaceTest.bytes(150_000, 2);
        File f = new File(a.privDir(), "0123abcd-photo.jpg.rpf");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            // encrypt returns the number of plaintext bytes it consumed, here all 150,000.
            assertEquals(plain.length, PrivateFileCrypto.encrypt(key, "0123abcd", new java.io.ByteArrayInputStream(plain), out, null, () -> {}, PrivateFileCrypto.MAX));
        }
        // The plaintext size is derived only from the file's length and the chunk size, and must
        // come back to 150,000.
        assertEquals(plain.length, PrivateOriginal.rpfPlainSize(f.length(), PrivateFileCrypto.CHUNK));
        try (PrivateRpfReader r = new PrivateRpfReader(f, key, "0123abcd")) {
            byte[] part = new byte[10];
            // Reads 10 bytes at offset 70,000 and compares them with plain[70,000..70,010).
            assertEquals(10, r.readAt(70_000, part, 0, 10));
            assertArrayEquals(java.util.Arrays.copyOfRange(plain, 70_000, 70_010), part);
        }
        // The file id is bound to the data, so opening it under "another-id" must throw.
        try { new PrivateRpfReader(f, key, "another-id"); fail("read under another file's id"); } catch (Exception expected) {}
        // Writes over a byte near offset 100 in place; reading the chunk holding it must then
        // throw rather than return data.
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "rw")) { raf.seek(100); raf.write(raf.read() ^ 1); }
        try (PrivateRpfReader r = new PrivateRpfReader(f, key, "0123abcd")) {
            r.readAt(0, new byte[8], 0, 8);
            fail("changed chunk was read");
        } catch (Exception expected) {}
    }

    /**
     * A restore whose decrypted bytes miss the recorded hash must stop at the integrity step,
     * discard its destination and publish nothing.
     */
    @Test public void restoreNeverPublishesBytesThatMissTheRecordedHash() throws Exception {
        PrivateSpaceTest.phone();
        a = StartTest.start();
        byte[] plain = PrivateSpaceTest.bytes(100_000, 4);
        RestoreFlow438.Plain decrypt = (out, md) -> Ps450Restore.pump(new java.io.ByteArrayInputStream(plain), out, md);
        android.net.Uri bad = a.restoreInsert438("images", GalleryCopies.defaultPath("images") + "RABEX/", "b.jpg", "image/jpeg", null);
        // The recorded hash is the SHA of a single byte {1}, which the 100,000 plain bytes cannot
        // match.
        RestoreFlow438.Result no = RestoreFlow438.run(a.restoreStore438(bad), decrypt, PrivateSpaceTest.sha(new byte[]{1}), null, true);
        assertFalse(no.published);
        assertEquals(RestoreFlow438.STEP_INTEGRITY, no.step);
        assertEquals(Ps450Restore.I, Ps450Restore.codeFor(no.step, no.error));
        assertTrue(no.discarded);
        // ROWS being empty shows that the inserted Gallery entry was removed, not merely left
        // unpublished.
        assertTrue(PrivateSpaceTest.Phone.ROWS.isEmpty());

        // Android blanking location bytes in the Gallery copy still matches; any other change does not.
        byte[] blanked = plain.clone();
        // Zeroes 60 bytes, offsets 200 to 259, as a blanking of location data would.
        for (int i = 200; i < 260; i++) blanked[i] = 0;
        GalleryCopies.RedactedMatch m = new GalleryCopies.RedactedMatch(new java.io.ByteArrayInputStream(blanked), GalleryCopies.cap(plain.length));
        m.write(plain);
        assertTrue(m.matched());
        // Byte 300 lies outside the zeroed range, so this change must raise Mismatch.
        blanked[300] ^= 1;
        try { new GalleryCopies.RedactedMatch(new java.io.ByteArrayInputStream(blanked), 1000).write(plain); fail(); }
        catch (GalleryCopies.Mismatch expected) {}
    }

    /**
     * When the Private Mode key is gone, the sealed file can no longer be opened; resetting
     * deletes it and the next start is empty.
     */
    @Test public void privateModeWhoseKeyAndroidRemovedIsResetToStartFresh() throws Exception {
        a = StartTest.start();
        secure(a);
        menu(a, "Private Mode");
        authenticate();
        type(a, "secret.example/a");
        menu(a, "Normal Mode");
        HostKeyStore.KEYS.clear(); // a fingerprint was added: Android dropped the key
        menu(a, "Private Mode");
        assertNotNull(seen("Android removed the Private Mode key"));
        tap("Reset Private Mode");
        assertFalse(new File(a.getNoBackupFilesDir(), "rabex-private-world-v1.enc").exists());
        menu(a, "Private Mode");
        authenticate();
        assertTrue(a.privateWorldActive);
        // The fresh private world opens one tab with an empty URL instead of the old
        // secret.example page.
        assertEquals("", a.tab().url);
    }

    /**
     * Calls RabexVaultStore and RabexVaultRate directly: folder removal, recovery key format and
     * rotation, legacy migration, and the retry cooldown.
     */
    @Test public void vaultStoreRulesForFoldersRecoveryKeysAndTheCooldown() throws Exception {
        a = StartTest.start();
        RabexVaultStore s = new RabexVaultStore(a);
        String recovery = s.create("123456".toCharArray());
        assertTrue(recovery.matches("[0-9a-f]{64}"));
        // The final true adds "Trips" as a folder, whose id then files ticket.pdf inside it.
        s.add("Trips", "", "", new java.io.ByteArrayInputStream(new byte[0]), true);
        String folder = s.snapshot().getJSONObject(0).getString("id");
        s.add("ticket.pdf", "application/pdf", folder, new java.io.ByteArrayInputStream(PrivateSpaceTest.bytes(70_000, 5)), false);
        try { s.remove(folder); fail(); } catch (Exception e) { assertEquals("Folder is not empty. Move or delete its entries first.", e.getMessage()); }
        s.lock();
        // A malformed key is refused by its format before any unlock is tried.
        try { s.recover("12-34".toCharArray()); fail(); } catch (Exception e) { assertEquals("Recovery key must contain 64 hexadecimal characters", e.getMessage()); }
        s.unlock("123456".toCharArray());
        // Rotating needs an unlocked store and returns a new key; after it the old key must fail
        // and the new one open the store.
        String fresh = s.rotateRecovery();
        s.lock();
        try { s.recover(recovery.toCharArray()); fail("replaced recovery key still works"); } catch (Exception expected) {}
        s.recover(fresh.toCharArray());
        // Two entries: the folder and the file.
        assertEquals(2, s.snapshot().length());
        // The migration callback supplies each legacy note's bytes, here "ok"; the note lands at
        // index 2, after the folder and the file.
        s.migrateLegacy(new org.json.JSONArray().put(new org.json.JSONObject().put("title", "Bills 3/4")), n -> new byte[]{'o', 'k'});
        assertEquals("Bills 3 4", s.snapshot().getJSONObject(2).getString("name")); // an old title with a slash still moves over

        // Five wrong PINs wait 30 seconds, the sixth 60; a damaged record counts as five.
        RabexVaultRate rate = new RabexVaultRate(s.dir);
        // Each fresh RabexVaultRate reads retry.state from the directory, so the counts and waits
        // checked below are the persisted ones, not only in-memory.
        for (int i = 0; i < 4; i++) rate.failed();
        assertEquals(0, rate.remaining());
        rate.failed();
        long wait = new RabexVaultRate(s.dir).remaining();
        // The fifth failure starts a wait just under or at 30,000 ms, as a little time passes
        // before the check.
        assertTrue(wait > 29_000 && wait <= 30_000);
        rate.failed();
        assertTrue(new RabexVaultRate(s.dir).remaining() > 59_000);
        rate.success();
        assertEquals(0, new RabexVaultRate(s.dir).remaining());
        // A one-byte retry.state cannot be read as a record, and is treated as five failures with
        // a wait.
        Files.write(new File(s.dir, "retry.state").toPath(), new byte[]{1});
        RabexVaultRate damaged = new RabexVaultRate(s.dir);
        assertEquals(5, damaged.failures);
        assertTrue(damaged.remaining() > 0);
    }

    /**
     * Checks exact https origin matching, CSV parsing and merging through LoginVault, and the
     * lease that gates an authenticated worker.
     */
    @Test public void loginsMatchOnlyTheirExactHttpsOriginAndCsvRowsMerge() throws Exception {
        a = StartTest.start();
        String origin = LoginOrigin.https("https://example.com/login");
        // A query string, an upper-case host and the default port 443 all keep the same origin.
        for (String page : new String[]{"https://example.com/login?next=1", "https://EXAMPLE.com:443/"})
            assertTrue(page, LoginOrigin.same(origin, page));
        // Plain http, a subdomain, another port or user info in the URL each make a different
        // origin.
        for (String page : new String[]{"http://example.com/login", "https://www.example.com/", "https://example.com:8443/", "https://ann@example.com/"})
            assertFalse(page, LoginOrigin.same(origin, page));

        LoginVault v = new LoginVault(a);
        v.prepareKey();
        v.unlock();
        // The CSV mixes CRLF and LF line ends, a quoted field holding a comma and a doubled quote,
        // a quoted line break, a row with no password (the one skipped) and a last row with no
        // newline.
        LoginCsv.Result r = LoginCsv.parse(new java.io.StringReader("name,url,username,password,note\r\n"
                + "ex,https://example.com/login,ann,\"pa,ss\"\"1\",\"two\nlines\"\n"
                + "nopass,https://shop.example/,carl,,\n"
                + "shop,https://shop.example/,carl,Xy9!Xy9!Xy9!,"));
        assertEquals(1, r.skipped);
        assertEquals("pa,ss\"1", r.rows.get(0).password);
        assertEquals("two\nlines", r.rows.get(0).note);
        // importRows returns three counts: the first import adds 2; importing the exported copy
        // counts both as duplicates.
        assertArrayEquals(new int[]{2, 0, 0}, v.importRows(r.rows, false));
        LoginCsv.Result back = LoginCsv.parse(new java.io.StringReader(new String(v.csvBytes(), "UTF-8")));
        assertArrayEquals(new int[]{0, 2, 0}, v.importRows(back.rows, false));
        back.rows.set(1, new LoginCsv.Row("https://shop.example/", "https://shop.example", "carl", "changed", ""));
        // With carl's password changed, one row is a duplicate and the changed one lands in the
        // third count, while records() still lists 2 entries.
        assertArrayEquals(new int[]{0, 1, 1}, v.importRows(back.rows, false));
        assertEquals(2, v.records().length());
        // The metadata view leaves the password out.
        assertFalse(v.metadata().getJSONObject(0).has("password"));

        // The phone authentication's lease: only its own token, in front and within its window, goes on.
        long[] clock = {1000};
        // The clock is an array so the lambda can read a time the test moves forward.
        LoginAttempt lease = new LoginAttempt(() -> clock[0]);
        long t = lease.begin(false);
        lease.pause();
        assertTrue(lease.pending());
        // success accepts only the token that begin returned; t + 1 is refused.
        assertFalse(lease.success(t + 1));
        assertTrue(lease.success(t));
        lease.resume(false);
        // The clock moves from 1000 to 32,000 ms, past the lease's window, so startWorker refuses
        // the same token.
        clock[0] += 31_000;
        assertFalse(lease.startWorker(t));
    }
}
