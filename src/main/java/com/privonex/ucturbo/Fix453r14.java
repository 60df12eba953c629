/*
 * Builds the messages a user sees when files are moved between the phone's Gallery or storage and
 * Private Space, in English or Hindi. Most helpers first call hi() to check whether the UI
 * language code is "hi". They then return either an English sentence that picks singular or plural
 * wording from a count, or a Hindi sentence with the same structure. reason() links the parts: it
 * turns a raw failure text into one of these messages by first looking for known message prefixes
 * and then for an "RS-" step code. When neither matches, it returns Fix453r13.tryAgain(). No state
 * is kept, and the language is read again on every call.
 */
package com.privonex.ucturbo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static text builders and constants, so the class is final and has no instances.
 */
final class Fix453r14 {
    /**
     * The private constructor blocks instantiation, which keeps every member reachable only
     * through the class.
     */
    private Fix453r14() {
    }

    static final String MENU_HI =
            "\u0917\u0948\u0932\u0930\u0940 " +
                    "\u0915\u0949\u092a\u0940 \u0939\u091f\u093e\u090f\u0901";
    /**
     * Returned by nothing() for English, and also appended by reason() after the "no longer in
     * Private Space" message.
     */
    static final String NOTHING_EN =
            "Nothing was deleted.";
    static final String NOTHING_HI =
            "\u0915\u0941\u091b \u092d\u0940 \u0921\u093f\u0932\u0940" +
                    "\u091f \u0928\u0939\u0940\u0902 \u0939\u0941\u0906\u0964";
    /**
     * Returned as is by damaged() for English; the Hindi form is built at call time because it
     * embeds copyLabel().
     */
    static final String DAMAGED_EN =
            "This private file could not be unlocked, so trying again "
                    + "will not help. It was not deleted. Tap Copy details "
                    + "and send it to us.";
    /**
     * English result of mismatch(), chosen in reason() when the step code is exactly "I".
     */
    static final String MISMATCH_EN =
            "This private file does not match the check saved when it "
                    + "was hidden, so it was not restored. It was not deleted. "
                    + "Tap Copy details and send it to us.";

    /**
     * Captures the letters and digits after "RS-", which must start with an upper-case letter; for
     * "failed at RS-D2" group 1 is "D2", not "D".
     */
    private static final Pattern STEP_CODE_PATTERN =
            Pattern.compile("RS-([A-Z][A-Z0-9]*)");
    /**
     * English messages that reason() looks for in raw failure text; the array is scanned in order
     * and the first match wins, so reordering can change which message is returned.
     */
    private static final String[] KNOWN_MESSAGES = {
            "This file is no longer in Private Space. It may have been "
                    + "restored or removed already.",
            "This item in Private Space isn't a file Rabex Browser can "
                    + "restore. Nothing was changed.",
            "Rabex Browser stopped because this file is outside Private "
                    + "Space. Nothing was changed.",
            "Rabex Browser couldn't read this private file. It is still "
                    + "safe in Private Space."
    };

    /**
     * Compares with the constant on the left, so a null language code counts as not Hindi and
     * every English branch is used.
     */
    static boolean hi() {
        return "hi".equals(UiText.code());
    }

    /**
     * Turns a count into decimal text so it can be joined into the Hindi string chains.
     */
    private static String n(int value) {
        return String.valueOf(value);
    }

    /**
     * Pluralises from found alone: 1 gives "1 file was not found in your Gallery, so nothing was
     * deleted for it.", while 0 or 3 give "files were … for them."
     */
    static String notFoundToast(int found) {
        if (!hi()) {
            return found + (found == 1 ? " file was" : " files were")
                    + " not found in your Gallery, so nothing was deleted for "
                    + (found == 1 ? "it." : "them.");
        }
        // In Hindi the singular text has the digit 1 written into the literal, and every other
        // count, zero included, is inserted through n().
        return found == 1
                ? "1 \u092b\u093c\u093e\u0907\u0932 \u0906\u092a\u0915\u0940 "
                + "\u0917\u0948\u0932\u0930\u0940 \u092e\u0947\u0902 \u0928"
                + "\u0939\u0940\u0902 \u092e\u093f\u0932\u0940, \u0907\u0938"
                + "\u0932\u093f\u090f \u0909\u0938\u0915\u0947 \u0932\u093f"
                + "\u090f \u0915\u0941\u091b \u092d\u0940 \u0921\u093f\u0932"
                + "\u0940\u091f \u0928\u0939\u0940\u0902 \u0915\u093f\u092f"
                + "\u093e \u0917\u092f\u093e\u0964"
                : n(found)
                + " \u092b\u093c\u093e\u0907\u0932\u0947\u0902 \u0906\u092a"
                + "\u0915\u0940 \u0917\u0948\u0932\u0930\u0940 \u092e\u0947"
                + "\u0902 \u0928\u0939\u0940\u0902 \u092e\u093f\u0932\u0940"
                + "\u0902, \u0907\u0938\u0932\u093f\u090f \u0909\u0928\u0915"
                + "\u0947 \u0932\u093f\u090f \u0915\u0941\u091b \u092d\u0940 "
                + "\u0921\u093f\u0932\u0940\u091f \u0928\u0939\u0940\u0902 "
                + "\u0915\u093f\u092f\u093e \u0917\u092f\u093e\u0964";
    }

    /**
     * Picks the explanation shown after a private copy is made, from sourceKind, the file count
     * and the album name.
     */
    static String originText(
            int sourceKind,
            int count,
            String album
    ) {
        // Only the exact album values "images" and "video" count as Gallery; null or any other
        // value leads to the phone-storage wording.
        boolean gallery =
                "images".equals(album)
                        || "video".equals(album);
        // Kind 1 is checked before the language test and returns UiText.t of a single English
        // sentence, so its language depends only on that translator.
        if (sourceKind == 1) {
            return UiText.t(
                    "The private copy could not be verified, so the original was not touched."
            );
        }
        if (!hi()) {
            String place = gallery ? "Gallery" : "phone storage";
            // For count 2 this reads "these 2 files", and the copy line reads "2 private copies
            // are saved and verified. "; count 0 also takes the plural wording.
            String oneOrMany = count == 1
                    ? "this file"
                    : "these " + count + " files";
            String privateCopy = count == 1
                    ? "The private copy is saved and verified. "
                    : count + " private copies are saved and verified. ";
            // Kind 4 gives the text about a same-named file that could not be read, plus steps to
            // grant photo and video access and then use Remove gallery copies.
            if (sourceKind
                    == 4) {
                return privateCopy
                        + "Rabex Browser found a file with the same name in "
                        + "your " + place + " but could not read it to "
                        + "prove it is the same file, so nothing was deleted.\n\n"
                        + "Allow photo & video access, then use Private Space "
                        + "\u2630 \u203a Remove gallery copies.";
            }
            // Kind 3 gives the text about a same-named file with different content.
            if (sourceKind
                    == 3) {
                return privateCopy
                        + "A file with the same name in your " + place
                        + " has different content, so it was not "
                        + "deleted.";
            }
            // Every sourceKind other than 1, 3 and 4 ends here with the not-found wording.
            return privateCopy
                    + "Rabex Browser could not find " + oneOrMany
                    + " in your " + place + " (it may come from another "
                    + "app or a cloud folder), so nothing was deleted. "
                    + "If it still shows in your " + place + ", delete "
                    + "it there.";
        }

        // The Hindi place phrase is built once and used up to twice in the final not-found
        // sentences.
        String hindiPlace = gallery
                ? "\u0906\u092a\u0915\u0940 \u0917\u0948\u0932\u0930\u0940"
                : "\u0906\u092a\u0915\u0947 \u092b\u093c\u094b\u0928 "
                + "\u0938\u094d\u091f\u094b\u0930\u0947\u091c";
        // The Hindi copy line holds the singular or plural choice, so the kind 4 and kind 3
        // branches below need no count test of their own.
        String hindiCopy = count == 1
                ? "\u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f "
                + "\u0915\u0949\u092a\u0940 \u0938\u0947\u0935 \u0914\u0930 "
                + "\u0935\u0947\u0930\u093f\u092b\u093c\u093e\u0908 \u0939\u094b "
                + "\u0917\u0908 \u0939\u0948\u0964 "
                : n(count) + " \u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f "
                + "\u0915\u0949\u092a\u093f\u092f\u093e\u0901 \u0938\u0947\u0935 "
                + "\u0914\u0930 \u0935\u0947\u0930\u093f\u092b\u093c\u093e\u0908 "
                + "\u0939\u094b \u0917\u0908 \u0939\u0948\u0902\u0964 ";
        if (sourceKind
                == 4) {
            return hindiCopy
                    + "Rabex Browser \u0915\u094b "
                    + hindiPlace + " \u092e\u0947\u0902 \u0907\u0938\u0940 "
                    + "\u0928\u093e\u092e \u0915\u0940 \u090f\u0915 "
                    + "\u092b\u093c\u093e\u0907\u0932 \u092e\u093f\u0932\u0940, "
                    + "\u092a\u0930 \u0935\u0939 \u0909\u0938\u0947 \u092a\u0922"
                    + "\u093c\u0915\u0930 \u092f\u0939 \u092a\u0915\u094d\u0915"
                    + "\u093e \u0928\u0939\u0940\u0902 \u0915\u0930 \u092a\u093e"
                    + "\u092f\u093e \u0915\u093f \u092f\u0939 \u0935\u0939\u0940 "
                    + "\u092b\u093c\u093e\u0907\u0932 \u0939\u0948, \u0907\u0938"
                    + "\u0932\u093f\u090f \u0915\u0941\u091b \u092d\u0940 "
                    + "\u0921\u093f\u0932\u0940\u091f \u0928\u0939\u0940\u0902 "
                    + "\u0915\u093f\u092f\u093e \u0917\u092f\u093e\u0964\n\n"
                    + "\u092b\u093c\u094b\u091f\u094b \u0914\u0930 \u0935\u0940"
                    + "\u0921\u093f\u092f\u094b \u0915\u0940 \u0905\u0928\u0941"
                    + "\u092e\u0924\u093f \u0926\u0947\u0902, \u092b\u093f\u0930 "
                    + "\u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f \u0938\u094d"
                    + "\u092a\u0947\u0938 \u2630 \u203a \u0917\u0948\u0932\u0930"
                    + "\u0940 \u0915\u0949\u092a\u0940 \u0939\u091f\u093e\u090f"
                    + "\u0901 \u0907\u0938\u094d\u0924\u0947\u092e\u093e\u0932 "
                    + "\u0915\u0930\u0947\u0902\u0964";
        }
        if (sourceKind
                == 3) {
            return hindiCopy + hindiPlace
                    + " \u092e\u0947\u0902 \u0907\u0938\u0940 \u0928\u093e\u092e "
                    + "\u0915\u0940 \u092b\u093c\u093e\u0907\u0932 \u0915\u093e "
                    + "\u0915\u0902\u091f\u0947\u0902\u091f \u0905\u0932\u0917 "
                    + "\u0939\u0948, \u0907\u0938\u0932\u093f\u090f \u0909\u0938"
                    + "\u0947 \u0921\u093f\u0932\u0940\u091f \u0928\u0939\u0940"
                    + "\u0902 \u0915\u093f\u092f\u093e \u0917\u092f\u093e\u0964";
        }
        // Only the Hindi not-found text splits on count == 1 again, because its pronouns and verb
        // endings change with number.
        if (count == 1) {
            return hindiCopy
                    + "Rabex Browser \u092f\u0939 \u092b\u093c\u093e\u0907\u0932 "
                    + hindiPlace
                    + " \u092e\u0947\u0902 \u0928\u0939\u0940\u0902 \u0922\u0942\u0901\u0922 "
                    + "\u092a\u093e\u092f\u093e (\u0936\u093e\u092f\u0926 "
                    + "\u092f\u0939 \u0915\u093f\u0938\u0940 \u0926\u0942\u0938\u0930\u0947 "
                    + "\u0910\u092a \u092f\u093e \u0915\u094d\u0932\u093e\u0909\u0921 "
                    + "\u092b\u093c\u094b\u0932\u094d\u0921\u0930 \u0938\u0947 \u0906\u0908 "
                    + "\u0939\u0948), \u0907\u0938\u0932\u093f\u090f \u0915\u0941\u091b "
                    + "\u092d\u0940 \u0921\u093f\u0932\u0940\u091f \u0928\u0939\u0940\u0902 "
                    + "\u0915\u093f\u092f\u093e \u0917\u092f\u093e\u0964 "
                    + "\u0905\u0917\u0930 \u092f\u0939 \u0905\u092c \u092d\u0940 "
                    + hindiPlace
                    + " \u092e\u0947\u0902 \u0926\u093f\u0916\u0947, "
                    + "\u0924\u094b \u0907\u0938\u0947 "
                    + "\u0935\u0939\u0940\u0902 \u0938\u0947 \u0921\u093f"
                    + "\u0932\u0940\u091f \u0915\u0930\u0947\u0902\u0964";
        }
        return hindiCopy
                + "Rabex Browser \u092f\u0947 " + n(count)
                + " \u092b\u093c\u093e\u0907\u0932\u0947\u0902 "
                + hindiPlace
                + " \u092e\u0947\u0902 \u0928\u0939\u0940\u0902 \u0922\u0942\u0901\u0922 "
                + "\u092a\u093e\u092f\u093e (\u0936\u093e\u092f\u0926 "
                + "\u092f\u0947 \u0915\u093f\u0938\u0940 \u0926\u0942\u0938\u0930\u0947 "
                + "\u0910\u092a \u092f\u093e \u0915\u094d\u0932\u093e\u0909\u0921 "
                + "\u092b\u093c\u094b\u0932\u094d\u0921\u0930 \u0938\u0947 \u0906\u0908 "
                + "\u0939\u0948\u0902), \u0907\u0938\u0932\u093f\u090f \u0915\u0941\u091b "
                + "\u092d\u0940 \u0921\u093f\u0932\u0940\u091f \u0928\u0939\u0940\u0902 "
                + "\u0915\u093f\u092f\u093e \u0917\u092f\u093e\u0964 "
                + "\u0905\u0917\u0930 \u092f\u0947 \u0905\u092c \u092d\u0940 "
                + hindiPlace
                + " \u092e\u0947\u0902 \u0926\u093f\u0916\u0947\u0902, "
                + "\u0924\u094b \u0907\u0928\u094d\u0939\u0947\u0902 "
                + "\u0935\u0939\u0940\u0902 \u0938\u0947 \u0921\u093f"
                + "\u0932\u0940\u091f \u0915\u0930\u0947\u0902\u0964";
    }

    /**
     * Text for when Android's delete confirmation is cancelled; every branch states that the
     * private copy or copies are saved and points to Remove gallery copies.
     */
    static String cancelled(int count) {
        if (!hi()) {
            String head = count == 1
                    ? "Android's delete question was cancelled, so the "
                    + "original is still in your Gallery. The private "
                    + "copy is saved."
                    : "Android's delete question was cancelled, so " + count
                    + " originals are still in your Gallery. The private "
                    + "copies are saved.";
            // Adds a blank line before the hint and switches "it" and "them" on count == 1.
            return head + "\n\nTo hide " + (count == 1 ? "it" : "them")
                    + " later: Private Space \u2630 \u203a Remove gallery copies.";
        }
        if (count == 1) {
            return "\u090f\u0902\u0921\u094d\u0930\u0949\u092f\u0921 \u0915\u093e "
                    + "\u0921\u093f\u0932\u0940\u091f \u0935\u093e\u0932\u093e \u0938\u0935\u093e\u0932 "
                    + "\u0930\u0926\u094d\u0926 \u0939\u094b \u0917\u092f\u093e, "
                    + "\u0907\u0938\u0932\u093f\u090f \u0913\u0930\u093f\u091c\u093f"
                    + "\u0928\u0932 \u0905\u092c \u092d\u0940 \u0906\u092a\u0915\u0940 "
                    + "\u0917\u0948\u0932\u0930\u0940 \u092e\u0947\u0902 \u0939\u0948"
                    + "\u0964 \u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f \u0915\u0949"
                    + "\u092a\u0940 \u0938\u0947\u0935 \u0939\u094b \u0917\u0908 \u0939"
                    + "\u0948\u0964\n\n\u0907\u0938\u0947 \u092c\u093e\u0926 \u092e\u0947"
                    + "\u0902 \u091b\u093f\u092a\u093e\u0928\u0947 \u0915\u0947 \u0932\u093f"
                    + "\u090f: \u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f \u0938\u094d"
                    + "\u092a\u0947\u0938 \u2630 \u203a \u0917\u0948\u0932\u0930\u0940 \u0915"
                    + "\u0949\u092a\u0940 \u0939\u091f\u093e\u090f\u0901\u0964";
        }
        return "\u090f\u0902\u0921\u094d\u0930\u0949\u092f\u0921 \u0915\u093e "
                + "\u0921\u093f\u0932\u0940\u091f \u0935\u093e\u0932\u093e \u0938\u0935\u093e\u0932 "
                + "\u0930\u0926\u094d\u0926 \u0939\u094b \u0917\u092f\u093e, \u0907\u0938"
                + "\u0932\u093f\u090f " + n(count)
                + " \u0913\u0930\u093f\u091c\u093f\u0928\u0932 \u0905\u092c \u092d\u0940 "
                + "\u0906\u092a\u0915\u0940 \u0917\u0948\u0932\u0930\u0940 \u092e\u0947"
                + "\u0902 \u0939\u0948\u0902\u0964 \u092a\u094d\u0930\u093e\u0907\u0935\u0947"
                + "\u091f \u0915\u0949\u092a\u093f\u092f\u093e\u0901 \u0938\u0947\u0935 "
                + "\u0939\u094b \u0917\u0908 \u0939\u0948\u0902\u0964\n\n\u0907\u0928\u094d"
                + "\u0939\u0947\u0902 \u092c\u093e\u0926 \u092e\u0947\u0902 \u091b\u093f\u092a"
                + "\u093e\u0928\u0947 \u0915\u0947 \u0932\u093f\u090f: \u092a\u094d\u0930\u093e"
                + "\u0907\u0935\u0947\u091f \u0938\u094d\u092a\u0947\u0938 \u2630 \u203a "
                + "\u0917\u0948\u0932\u0930\u0940 \u0915\u0949\u092a\u0940 \u0939\u091f\u093e"
                + "\u090f\u0901\u0964";
    }

    /**
     * Text for when Android reported the delete but the file or files remain in the Gallery; names
     * lists them.
     */
    static String stillThere(int count, CharSequence names) {
        // A null names becomes an empty label; the label is joined right after the colon with no
        // space, so any separator must come from the caller's text.
        String label = names == null ? "" : names.toString();
        if (!hi()) {
            return "Android reported the delete, but "
                    + (count == 1 ? "this file is" : count + " files are")
                    + " still in your phone's Gallery:"
                    + label
                    + "\n\nYour private " + (count == 1 ? "copy is" : "copies are")
                    + " safe. Open the Gallery app and delete "
                    + (count == 1 ? "it" : "them")
                    + " there, or try Private Space \u2630 \u203a Remove "
                    + "gallery copies.";
        }
        return count == 1
                ? "एंड्रॉयड ने बताया कि फ़ाइल डिलीट हो गई, पर यह फ़ाइल "
                + "अब भी आपके फ़ोन की गैलरी में है:" + label + "\n\n"
                + "आपकी प्राइवेट कॉपी सुरक्षित है। गैलरी ऐप खोलें और "
                + "इसे वहाँ से डिलीट करें, या प्राइवेट स्पेस ☰ › गैलरी "
                + "कॉपी हटाएँ आज़माएँ।"
                : "एंड्रॉयड ने बताया कि फ़ाइलें डिलीट हो गईं, पर "
                + n(count) + " फ़ाइलें अब भी आपके फ़ोन की गैलरी में हैं:"
                + label + "\n\nआपकी प्राइवेट कॉपियाँ सुरक्षित हैं। गैलरी "
                + "ऐप खोलें और इन्हें वहाँ से डिलीट करें, या प्राइवेट स्पेस "
                + "☰ › गैलरी कॉपी हटाएँ आज़माएँ।";
    }

    /**
     * Text for when Android refused to remove the originals; count == 1 picks the singular
     * wording, and any other count is written out.
     */
    static String notAllowed(int count) {
        if (!hi()) {
            return "Android did not allow removing "
                    + (count == 1 ? "the original" : count + " originals")
                    + ". Your private "
                    + (count == 1 ? "copy is saved; delete the original"
                    : "copies are saved; delete the originals")
                    + " in the Gallery app.";
        }
        return count == 1
                ? "एंड्रॉयड ने ओरिजिनल हटाने नहीं दिया। आपकी प्राइवेट कॉपी "
                + "सेव हो गई है; ओरिजिनल को गैलरी ऐप में डिलीट करें।"
                : "एंड्रॉयड ने " + n(count) + " ओरिजिनल हटाने नहीं दिए। "
                + "आपकी प्राइवेट कॉपियाँ सेव हो गई हैं; ओरिजिनल फ़ाइलें "
                + "गैलरी ऐप में डिलीट करें।";
    }

    /**
     * listed sets the count in the first sentence and needDelete only picks "copy" or "copies";
     * for example listed 3 and needDelete 1 gives "3 private files are … delete the gallery copy."
     */
    static String askDelete(int listed, int needDelete) {
        if (!hi()) {
            return listed + (listed == 1 ? " private file is" : " private files are")
                    + " still in your Gallery. Android will ask to delete the "
                    + "gallery " + (needDelete == 1 ? "copy." : "copies.");
        }
        return (listed == 1 ? "1 प्राइवेट फ़ाइल अब भी आपकी गैलरी में है।"
                : n(listed) + " प्राइवेट फ़ाइलें अब भी आपकी गैलरी में हैं।")
                + " एंड्रॉयड गैलरी " + (needDelete == 1 ? "कॉपी" : "कॉपियाँ")
                + " डिलीट करने के लिए पूछेगा।";
    }

    /**
     * Dialog title, for example count 2 gives "Remove 2 gallery copies?" and count 1 gives "Remove
     * 1 gallery copy?".
     */
    static String removeTitle(int count) {
        if (!hi()) {
            return "Remove " + count + " gallery "
                    + (count == 1 ? "copy" : "copies") + "?";
        }
        return count == 1 ? "1 गैलरी कॉपी हटाएँ?"
                : n(count) + " गैलरी कॉपियाँ हटाएँ?";
    }

    /**
     * Uses the translated button label when UiText.t returns one, and falls back to the English
     * "Copy details" when it returns null.
     */
    private static String copyLabel() {
        String direct = UiText.t("Copy details");
        return direct != null ? direct : "Copy details";
    }

    /**
     * The Hindi text quotes copyLabel(), so it names the same label the user sees on the button.
     */
    static String damaged() {
        return hi()
                ? "यह प्राइवेट फ़ाइल खुल नहीं पाई, इसलिए फिर से कोशिश "
                + "करने से फ़ायदा नहीं होगा। इसे डिलीट नहीं किया गया। “"
                + copyLabel() + "” दबाकर हमें भेजें।"
                : DAMAGED_EN;
    }

    /**
     * Same pattern as damaged(): the Hindi text is built with the current button label, and the
     * English one is the fixed constant.
     */
    static String mismatch() {
        return hi()
                ? "यह प्राइवेट फ़ाइल छिपाते समय सेव की गई जाँच से मेल नहीं "
                + "खाती, इसलिए इसे वापस नहीं लाया गया। इसे डिलीट नहीं किया "
                + "गया। “" + copyLabel() + "” दबाकर हमें भेजें।"
                : MISMATCH_EN;
    }

    /**
     * Chooses between the two constant forms of "Nothing was deleted."
     */
    static String nothing() {
        return hi() ? NOTHING_HI : NOTHING_EN;
    }

    // First 32 characters, used to recognise a known message inside a longer text.
    static String lead(String fragment) {
        // Strings of 32 characters or fewer come back whole; a null fragment throws, which
        // reason() catches.
        return fragment.length() > 32 ? fragment.substring(0, 32) : fragment;
    }

    // Maps a raw failure text to a user message: known path messages first, then the RS-step code.
    static String reason(String raw) {
        // The whole body sits in a try block, so any exception, such as one from the lookups,
        // gives the general try-again text instead of propagating.
        try {
            if (raw == null) {
                return Fix453r13.tryAgain();
            }
            // Each known message is tested in three forms: the English text, its entry in
            // PrivatePath440.HI, and the current UiText translation. A form that is missing (null)
            // is skipped.
            for (String english : KNOWN_MESSAGES) {
                String hindi = PrivatePath440.HI.get(english);
                String translation = UiText.t(english);
                if (!raw.contains(lead(english))
                        && (hindi == null || !raw.contains(lead(hindi)))
                        && (translation == null
                        || !raw.contains(lead(translation)))) {
                    continue;
                }
                // The shown text comes from PrivatePath440.t for the matched English key,
                // whichever form was found in raw.
                String text = PrivatePath440.t(english);
                // The "no longer in Private Space" message gets the localised "Nothing was
                // deleted." appended.
                if (english.equals("This file is no longer in Private Space. It "
                        + "may have been restored or removed already.")) {
                    return text + " " + nothing();
                }
                // The "couldn't read" message gets the try-again text appended.
                if (english.equals("Rabex Browser couldn't read this private "
                        + "file. It is still safe in Private Space.")) {
                    return text + " " + Fix453r13.tryAgain();
                }
                return text;
            }
            // Only the first "RS-" match counts; raw with no match yields an empty code, which
            // leads to the try-again text.
            Matcher step = STEP_CODE_PATTERN.matcher(raw);
            String code = step.find() ? step.group(1) : "";
            // Only the exact code "D" selects damaged(); "D2" or "DX" does not.
            if ("D".equals(code)) {
                return damaged();
            }
            // Only the exact code "I" selects mismatch().
            if ("I".equals(code)) {
                return mismatch();
            }
            return Fix453r13.tryAgain();
        } catch (Throwable ignored) {
            return Fix453r13.tryAgain();
        }
    }
}
