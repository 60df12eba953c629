/*
 * Builds the QR scanner entry row and the bottom sheet that previews a parsed scan, then launches
 * the matching system app when the user taps. scanRow adds a tappable row whose tap calls
 * launchScanner, which starts ScanActivity for a result. handle takes the scanned text, lets
 * Vpn439Ui.takeScan claim it first, and parses it with SmartQr435. Kind 0 is offered to Dec451 and
 * otherwise passed to a.go; kinds 1 to 8 open the sheet. sheet fills rows, notes and warnings for
 * the kind and picks a primary and an alternate action, and an invalid result swaps the primary
 * for a.go on the raw text. The action helpers launch intents through start or their own
 * try/catch, so a missing app ends in a toast or a fallback rather than a crash.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.PersistableBundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/** The UI side of the QR handling: the scanner entry row and the result sheet,
 *  which previews what a scanned code will do, notes what Android can and cannot
 *  do automatically, warns about broken payloads, and only acts on a user tap. */
final class SmartQrUi435 {
    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private SmartQrUi435(){}

    /**
     * Builds a chip row with an icon, a title, a subtitle and an arrow. The grid is only touched
     * by the final addView, so a throw anywhere earlier is swallowed and leaves the grid
     * unchanged.
     */
    static void scanRow(final MainActivity a, final LinearLayout grid, final Dialog sheet){
        try{
            final LinearLayout b=new LinearLayout(a); b.setGravity(Gravity.CENTER_VERTICAL);
            b.setBackground(a.round(a.cChip(),14)); b.setPadding(a.dp(14),a.dp(12),a.dp(14),a.dp(12));
            b.addView(new IconView(a,"scan",FeatureTheme.readableAccent(a,6)).stroke(1.7f),new LinearLayout.LayoutParams(a.dp(22),a.dp(22)));
            LinearLayout txt=new LinearLayout(a); txt.setOrientation(LinearLayout.VERTICAL); txt.setPadding(a.dp(12),0,0,0);
            TextView t1=a.tv("Scan a QR code",14.5f,a.cText()); t1.setTypeface(Typeface.create("sans-serif-medium",0)); txt.addView(t1);
            TextView t2=a.tv("UPI pay, Wi-Fi, contacts, phone, WhatsApp and links",12f,a.cSub()); t2.setMaxLines(2); txt.addView(t2);
            // Width 0 with weight 1 gives the text column whatever width is left between the two
            // fixed-size icons.
            b.addView(txt,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f));
            b.addView(new IconView(a,"fwd",a.cSub()),new LinearLayout.LayoutParams(a.dp(18),a.dp(18)));
            b.setContentDescription(UiText.t("Scan a QR code"));
            // The sheet is dismissed before the scanner opens, so it is not left open underneath;
            // a null sheet is allowed.
            b.setOnClickListener(new View.OnClickListener(){public void onClick(View x){ if(sheet!=null)sheet.dismiss(); launchScanner(a);}});
            RabexMotion.press(b);
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin=a.dp(10);
            // Inserts at index min(1, childCount): a grid with 3 children gets the row at index 1,
            // right after the first child, and an empty grid gets it at index 0.
            grid.addView(b,Math.min(1,grid.getChildCount()),lp);
        }catch(Throwable ignored){}
    }

    static void launchScanner(MainActivity a){
        // The scan comes back to the activity under request code 13. A launch failure shows a
        // toast instead of throwing.
        try{ a.startActivityForResult(new Intent(a,ScanActivity.class),13); }
        catch(Throwable t){ RabexToast.show(a,"Scanner could not open",0); }
    }

    /**
     * Results reach the VPN screen first. If it claims one, we stop immediately.
     */
    static void handle(final MainActivity a,final String raw){
        // A true return means the VPN screen consumed the text, so no parsing or sheet follows.
        if(Vpn439Ui.takeScan(a,raw)) return;
        SmartQr435.Result r=null;
        // If parsing throws, the raw text goes to a.go unchanged and no sheet is built.
        try{ r=SmartQr435.parse(raw); }catch(Throwable t){ a.go(raw); return; }
        // Kind 0 never reaches sheet. A true return from Dec451.qrText ends handling, and an
        // exception there is ignored so a.go still runs.
        if(r.kind==0){
            // Kind 0: offer it to Dec451 first, otherwise open it in the browser.
            try{ if(Dec451.qrText(a,raw)) return; }catch(Throwable ignored){}
            a.go(raw); return;
        }
        // A failure while building the sheet also falls back to a.go. d.show is the last step of
        // sheet, so a throw means nothing was shown.
        try{ sheet(a,r); }catch(Throwable t){ a.go(raw); }
    }

    /**
     * Each case adds its rows to v and sets the header fields, the two button labels and the two
     * actions; a shared footer then adds warnings, the header and the buttons. The primary action
     * lives in a one-element final array, so the click listener reads whatever act[0] holds at the
     * end. The alternate action defaults to copying the raw text.
     */
    static void sheet(final MainActivity a,final SmartQr435.Result r){
        final LinearLayout v=new LinearLayout(a); v.setOrientation(LinearLayout.VERTICAL);
        String head=null; String icon="edit"; String sub=null;
        String pri=null; final Runnable act[]=new Runnable[1]; Runnable alt=new Runnable(){public void run(){copy(a,"QR",r.raw,false);}}; String altLabel=null;
        switch(r.kind){
        case 1:{ // UPI - present it honestly; the user's own UPI app (and its own PIN) makes the payment
            icon="qr"; head="UPI payment";
            // When the payee name pn is empty, the subtitle becomes a prompt to check the details
            // instead of a blank line.
            sub=r.get("pn").isEmpty()? "Check the details before you pay":SmartQr435.clean(r.get("pn"));
            row(a,v,"Paying to",r.get("pn").isEmpty()?"(name not in the code)":SmartQr435.clean(r.get("pn")));
            row(a,v,"UPI ID",SmartQr435.clean(r.get("pa")));
            final String am=r.get("am");
            // An empty am shows a placeholder. Otherwise the rupee sign is used when cu is empty
            // or INR in any case, and other currency codes are shown as text. For example, am
            // "250" with cu "" gives "₹ 250", and with cu "USD" gives "USD 250".
            row(a,v,"Amount", am.isEmpty()? UiText.t("Not set (you enter it in your UPI app)") : ((r.get("cu").isEmpty()||r.get("cu").equalsIgnoreCase("INR"))?"\u20b9 ":r.get("cu")+" ")+SmartQr435.clean(am));
            if(!r.get("tn").isEmpty()) row(a,v,"Note",SmartQr435.clean(r.get("tn")));
            note(a,v,"Rabex Browser never pays and never changes the amount. Your UPI app shows these details again and asks for your UPI PIN.");
            // The chooser gets the raw scanned URI unchanged, not the cleaned display values.
            pri="Pay with UPI app"; act[0]=new Runnable(){public void run(){upiChooser(a,r.raw);}};
            alt=new Runnable(){public void run(){copy(a,"UPI ID",r.get("pa"),false);}}; altLabel="Copy UPI ID";
            break;
        }
        case 2:{ // Wi-Fi
            icon="wifi"; head="Wi-Fi network";
            sub=SmartQr435.clean(r.get("ssid"));
            row(a,v,"Network", SmartQr435.clean(r.get("ssid"))+(("true".equals(r.get("hidden")))?UiText.t("  (hidden)"):""));
            // Maps OPEN, SAE and EAP to friendlier labels; any other value, such as WPA, is shown
            // as-is.
            String sec=r.get("security"); String secL=sec.equals("OPEN")?"Open (no password)":sec.equals("SAE")?"WPA3":sec.equals("EAP")?"Enterprise (EAP)":sec;
            row(a,v,"Security",secL);
            if(!r.get("password").isEmpty()) row(a,v,"Password",SmartQr435.clean(r.get("password")));
            // This matches the condition in wifi(), so the note and the button label describe the
            // path that wifi() will actually take.
            final boolean canConnect=(Build.VERSION.SDK_INT>=30)&&(sec.equals("WPA")||sec.equals("SAE")||sec.equals("OPEN"));
            note(a,v, canConnect
                ? "Android will ask you to save this network."
                : "Your phone can't add this network directly. Rabex Browser copies the password and opens Wi-Fi settings; tap the network and paste.");
            pri=canConnect?"Connect":"Open Wi-Fi settings";
            act[0]=new Runnable(){public void run(){wifi(a,r);}};
            // The password copy passes sensitive=true; without a password the alternate keeps the
            // default copy of the raw text.
            if(!r.get("password").isEmpty()){
                altLabel="Copy password";
                alt=new Runnable(){public void run(){copy(a,"Wi-Fi password",r.get("password"),true);}};
            } else altLabel="Copy";
            break;
        }
        case 3:{ // phone - the dialler opens with the number filled; nothing dials until the user presses call
            icon="info"; head="Phone number";
            sub=r.get("number");
            row(a,v,"Number",SmartQr435.clean(r.get("number")));
            note(a,v,"Opens your phone app with the number filled in. Nothing is dialled until you press call.");
            // ACTION_DIAL only fills in the dialer. Uri.fromParts encodes the number as the tel
            // URI's scheme-specific part.
            pri="Open dialer"; act[0]=new Runnable(){public void run(){start(a,new Intent(Intent.ACTION_DIAL,Uri.fromParts("tel",r.get("number"),null)),"No phone app found");}};
            altLabel="Copy number"; alt=new Runnable(){public void run(){copy(a,"Phone number",r.get("number"),false);}};
            break;
        }
        case 4:{ // sms
            icon="edit"; head="Text message";
            sub=r.get("number");
            row(a,v,"To",SmartQr435.clean(r.get("number")));
            if(!r.get("body").isEmpty()) row(a,v,"Message",SmartQr435.clean(r.get("body")));
            note(a,v,"Opens your messages app with this filled in. Nothing is sent until you press send.");
            pri="Open messages"; act[0]=new Runnable(){public void run(){
                // The smsto URI carries the recipient, and the body is added as sms_body only when
                // it is non-empty.
                Intent it=new Intent(Intent.ACTION_SENDTO,Uri.fromParts("smsto",r.get("number"),null));
                if(!r.get("body").isEmpty()) it.putExtra("sms_body",r.get("body"));
                start(a,it,"No messages app found"); }};
            altLabel="Copy"; alt=new Runnable(){public void run(){SmartQrUi435.copy(a,"QR",r.raw,false);}};
            break;
        }
        case 5:{ // email
            icon="edit"; head="Email";
            sub=r.get("to");
            row(a,v,"To",SmartQr435.clean(r.get("to")));
            if(!r.get("subject").isEmpty()) row(a,v,"Subject",SmartQr435.clean(r.get("subject")));
            if(!r.get("body").isEmpty()) row(a,v,"Message",SmartQr435.clean(r.get("body")));
            note(a,v,"Opens your email app as a draft. Nothing is sent until you press send.");
            pri="Write email"; act[0]=new Runnable(){public void run(){
                // The mailto URI has no address; recipients come from the r.emails list through
                // EXTRA_EMAIL.
                Intent it=new Intent(Intent.ACTION_SENDTO,Uri.parse("mailto:"));
                it.putExtra(Intent.EXTRA_EMAIL,r.emails.toArray(new String[0]));
                if(!r.get("subject").isEmpty()) it.putExtra(Intent.EXTRA_SUBJECT,r.get("subject"));
                if(!r.get("body").isEmpty()) it.putExtra(Intent.EXTRA_TEXT,r.get("body"));
                start(a,it,"No email app found"); }};
            altLabel="Copy"; alt=new Runnable(){public void run(){SmartQrUi435.copy(a,"QR",r.raw,false);}};
            break;
        }
        case 6:{ // contact card
            icon="book"; head="Contact";
            sub=r.get("name").isEmpty()?null:SmartQr435.clean(r.get("name"));
            if(!r.get("name").isEmpty()) row(a,v,"Name",SmartQr435.clean(r.get("name")));
            // The title is appended with a middle dot only when it is present, so org X with title
            // Y shows "X · Y".
            if(!r.get("org").isEmpty()) row(a,v,"Company",SmartQr435.clean(r.get("org")+(r.get("title").isEmpty()?"":" \u00b7 "+r.get("title"))));
            // Each phone, email and URL gets its own row with no cap, which is one reason the
            // content is wrapped in a ScrollView.
            for(String p:r.phones) row(a,v,"Phone",SmartQr435.clean(p));
            for(String m:r.emails) row(a,v,"Email",SmartQr435.clean(m));
            for(String u:r.urls) row(a,v,"Website",SmartQr435.clean(u));
            if(!r.get("address").isEmpty()) row(a,v,"Address",SmartQr435.clean(r.get("address")));
            if(!r.get("note").isEmpty()) row(a,v,"Note",SmartQr435.clean(r.get("note")));
            note(a,v,"Opens your contacts app with these details. It is saved only when you tap Save there.");
            pri="Add to contacts"; act[0]=new Runnable(){public void run(){addContact(a,r);}};
            altLabel="Copy"; alt=new Runnable(){public void run(){SmartQrUi435.copy(a,"QR",r.raw,false);}};
            break;
        }
        case 7:{ // geo
            icon="web"; head="Location";
            if(!r.get("query").isEmpty()) row(a,v,"Place",SmartQr435.clean(r.get("query")));
            // Only lat is checked here; lng is appended as it stands.
            if(!r.get("lat").isEmpty()) row(a,v,"Coordinates",r.get("lat")+", "+r.get("lng"));
            // Geo is the only case that adds no note.
            pri="Open in maps"; act[0]=new Runnable(){public void run(){geo(a,r);}};
            altLabel="Copy"; alt=new Runnable(){public void run(){SmartQrUi435.copy(a,"QR",r.raw,false);}};
            break;
        }
        case 8:{ // whatsapp - nothing is sent without the user tapping send there
            icon="wa"; head="WhatsApp chat";
            String to=null;
            // prettyPhone is used only for display; waUrl builds the link from the unformatted
            // phone value.
            if(!r.get("phone").isEmpty()){ to=SmartQr435.prettyPhone(r.get("phone")); row(a,v,"Number",to); }
            else if("short".equals(r.get("link"))) row(a,v,"Link","WhatsApp business / short link");
            // With no phone, sub stays null, including for the short-link case.
            sub=to;
            if(!r.get("text").isEmpty()) row(a,v,"Message",SmartQr435.clean(r.get("text")));
            note(a,v,"Opens the chat in WhatsApp. Nothing is sent until you press send there.");
            // The URL is computed once when the sheet is built, and both buttons use the same
            // value.
            final String url=waUrl(r);
            pri="Open WhatsApp"; act[0]=new Runnable(){public void run(){whatsapp(a,url);}};
            // The alternate passes the same URL to a.go instead of going through the WhatsApp
            // packages.
            altLabel="Open in browser"; alt=new Runnable(){public void run(){a.go(url);}};
            break;
        }
        // Kinds outside 1 to 8 skip the sheet and pass the raw text to a.go.
        default: a.go(r.raw); return;
        }

        // For an invalid result, the parser warnings come first, followed by a generic warning.
        // Both buttons are then replaced, so the kind's own action cannot be reached from this
        // sheet.
        if(!r.valid){ // warnings travel with their payload; a broken code never turns into an action by itself
            for(String w:r.warnings) warn(a,v,w);
            warn(a,v,"This code looks broken, so Rabex Browser won't act on it. You can copy it or search it.");
            pri="Search this text"; act[0]=new Runnable(){public void run(){a.go(r.raw);}};
            altLabel="Copy"; alt=new Runnable(){public void run(){SmartQrUi435.copy(a,"QR",r.raw,false);}};
        } else for(String w:r.warnings) warn(a,v,w);

        // The header is inserted at index 0 so that it sits above the rows that were added
        // earlier.
        v.addView(a.sheetHead(icon, 0xFF0878FF, head, sub),0);
        LinearLayout inner=new LinearLayout(a); inner.setPadding(0,a.dp(12),0,0);
        // Alternate on the left with weight 1 and primary on the right with weight 1.4, so the
        // primary gets about 58% of the row. Both labels are single-line and ellipsized.
        final TextView aBtn=a.sbtn(altLabel), pBtn=a.pbtn(pri);
        aBtn.setMaxLines(1); aBtn.setEllipsize(TextUtils.TruncateAt.END);
        pBtn.setMaxLines(1); pBtn.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams la=new LinearLayout.LayoutParams(0,-2,1f); la.rightMargin=a.dp(6);
        LinearLayout.LayoutParams lpp=new LinearLayout.LayoutParams(0,-2,1.4f);
        inner.addView(aBtn,la); inner.addView(pBtn,lpp); v.addView(inner);
        ScrollView sc=new ScrollView(a); sc.setVerticalScrollBarEnabled(false); sc.addView(v);
        final Dialog d=a.bsheet(sc);
        // alt is reassigned in the switch, so it is copied into a final local that the anonymous
        // listener can capture.
        final Runnable altA=alt;
        // The alternate does not dismiss the sheet, so the user can copy and then still tap the
        // primary. The primary dismisses first and then runs act[0].
        aBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View x){ altA.run(); }});
        pBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View x){ d.dismiss(); act[0].run(); }});
        d.show();
    }

    // ---- shared row / note / warning views -----------------------------------
    static void row(MainActivity a,LinearLayout v,String label,String value){
        // A label above a selectable value limited to 6 lines. The accessibility description
        // combines the translated label with the untranslated value.
        LinearLayout r=new LinearLayout(a); r.setOrientation(LinearLayout.VERTICAL);
        r.setBackground(a.round(a.cChip(),14)); r.setPadding(a.dp(14),a.dp(9),a.dp(14),a.dp(10));
        r.addView(a.tv(label,11.5f,a.cSub()));
        // The value also goes through UiText.t, so scanned text such as a payee name passes
        // through it as well.
        TextView tv=new TextView(a); tv.setText(UiText.t(value)); tv.setTextSize(15); tv.setTextColor(a.cText());
        tv.setTypeface(Typeface.create("sans-serif-medium",0)); tv.setTextIsSelectable(true);
        tv.setMaxLines(6); tv.setEllipsize(TextUtils.TruncateAt.END);
        r.addView(tv); r.setContentDescription(UiText.t(label)+": "+value);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.topMargin=a.dp(8); v.addView(r,lp);
    }
    static void note(MainActivity a,LinearLayout v,String s){
        // A plain secondary-colour text line, added without layout params.
        TextView t=a.tv(s,12f,a.cSub()); t.setPadding(a.dp(4),a.dp(10),a.dp(4),0); v.addView(t);
    }
    static void warn(MainActivity a,LinearLayout v,String s){
        LinearLayout b=new LinearLayout(a); b.setGravity(Gravity.CENTER_VERTICAL);
        // Background, icon and text colours each switch on a.dark(), giving separate palettes for
        // dark and light themes.
        b.setBackground(a.round(a.dark()?0xFF3A2E17:0xFFFFF4DC,12)); b.setPadding(a.dp(12),a.dp(8),a.dp(12),a.dp(8));
        b.addView(new IconView(a,"info",a.dark()?0xFFFFC86B:0xFF9A6200),new LinearLayout.LayoutParams(a.dp(18),a.dp(18)));
        TextView t=a.tv(s,12.5f,a.dark()?0xFFFFE2AE:0xFF6B4500); t.setPadding(a.dp(10),0,0,0);
        b.addView(t,new LinearLayout.LayoutParams(0,-2,1f)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.topMargin=a.dp(8); v.addView(b,lp);
    }

    // ---- capability actions (each is a single user-driven launch) ------------
    static boolean start(Context c,Intent it,String missing){
        try{
            // Below API 30 a null resolveActivity result gives an early toast. From API 30,
            // package-visibility rules can hide installed apps from that lookup, so the code
            // relies on catching the launch failure instead. Returns true only when startActivity
            // did not throw.
            if(Build.VERSION.SDK_INT<30 && it.resolveActivity(c.getPackageManager())==null){ RabexToast.show(c,missing,0); return false; }
            c.startActivity(it); return true;
        }catch(ActivityNotFoundException e){ RabexToast.show(c,missing,0); }
        catch(Throwable t){ RabexToast.show(c,missing,0); } return false;
    }

    static void upiChooser(MainActivity a, final String raw){
        try{
            Intent it=new Intent(Intent.ACTION_VIEW, Uri.parse(raw));
            // This toast passes 1 as its last argument where start passes 0, in both the early
            // exit and the catch.
            if(Build.VERSION.SDK_INT<30 && it.resolveActivity(a.getPackageManager())==null){ RabexToast.show(a,"No UPI app found on this phone",1); return; }
            // Wrapping the intent in createChooser makes the app picker appear on every payment,
            // even when a default handler exists.
            a.startActivity(Intent.createChooser(it,UiText.t("Pay with"))); // the user chooses the app every time
        }catch(Throwable t){ RabexToast.show(a,"No UPI app found on this phone",1); }
    }

    static void wifi(MainActivity a,SmartQr435.Result r){
        final String ssid=r.get("ssid"), pass=r.get("password"), sec=r.get("security");
        boolean hidden="true".equals(r.get("hidden"));
        // On Android 11+ WPA/SAE/OPEN go through the system add-network sheet;
        // anything else gets Wi-Fi settings plus a copied password.
        if(Build.VERSION.SDK_INT>=30 && (sec.equals("WPA")||sec.equals("SAE")||sec.equals("OPEN"))){
            try{
                // OPEN sets no passphrase, so the suggestion describes an open network.
                WifiNetworkSuggestion.Builder b=new WifiNetworkSuggestion.Builder()
                    .setSsid(ssid);
                if(sec.equals("WPA")) b.setWpa2Passphrase(pass);
                else if(sec.equals("SAE")) b.setWpa3Passphrase(pass);
                if(hidden) b.setIsHiddenSsid(true);
                ArrayList<WifiNetworkSuggestion> list=new ArrayList<WifiNetworkSuggestion>();
                list.add(b.build());
                Intent it=new Intent(Settings.ACTION_WIFI_ADD_NETWORKS);
                it.putParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST,list);
                // The return keeps the fallback from also running. Any exception from building or
                // launching the suggestion drops to the clipboard-and-settings path.
                a.startActivity(it); return;
            }catch(Throwable ignored){} // fall through to settings + copy
        }
        // fallback: put the password on the clipboard, then open Wi-Fi settings
        // so the user can join and paste.
        if(!pass.isEmpty()) copy(a,"Wi-Fi password",pass,true);
        // API 29 and above open the Wi-Fi settings panel; older versions open the full Wi-Fi
        // settings screen. If the launch fails, the paste hint is skipped.
        if(!start(a,Build.VERSION.SDK_INT>=29?new Intent(Settings.Panel.ACTION_WIFI):new Intent(Settings.ACTION_WIFI_SETTINGS),"Wi-Fi settings could not open")) return;
        // The hint is shown only when something was copied; the SSID is inserted untranslated
        // between the translated parts.
        if(!pass.isEmpty()) RabexToast.show(a, UiText.t("Password copied. Tap \"")+ssid+UiText.t("\" and paste it."),1);
    }

    static void addContact(MainActivity a,SmartQr435.Result r){
        // Opens the contacts insert screen for a new raw contact; nothing is written by this code.
        Intent it=new Intent(ContactsContract.Intents.Insert.ACTION);
        it.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        if(!r.get("name").isEmpty()) it.putExtra(ContactsContract.Intents.Insert.NAME, r.get("name"));
        // first three go on the short extras, the rest (and websites) as data rows - every value
        // lands in the insert screen; Rabex only opens it, it never saves anything itself
        String[] phoneExtras={ContactsContract.Intents.Insert.PHONE,ContactsContract.Intents.Insert.SECONDARY_PHONE,ContactsContract.Intents.Insert.TERTIARY_PHONE};
        String[] emailExtras={ContactsContract.Intents.Insert.EMAIL,ContactsContract.Intents.Insert.SECONDARY_EMAIL,ContactsContract.Intents.Insert.TERTIARY_EMAIL};
        java.util.ArrayList<ContentValues> extra=new java.util.ArrayList<ContentValues>();
        // The first three phones map to PHONE, SECONDARY_PHONE and TERTIARY_PHONE, and any further
        // ones become data rows. For example, 5 phones give 3 extras and 2 ContentValues.
        for(int i=0;i<r.phones.size();i++){
            if(i<3) it.putExtra(phoneExtras[i], r.phones.get(i));
            else { ContentValues cv=new ContentValues(); cv.put(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE); cv.put(ContactsContract.CommonDataKinds.Phone.NUMBER, r.phones.get(i)); extra.add(cv); }
        }
        for(int i=0;i<r.emails.size();i++){
            if(i<3) it.putExtra(emailExtras[i], r.emails.get(i));
            else { ContentValues cv=new ContentValues(); cv.put(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE); cv.put(ContactsContract.CommonDataKinds.Email.ADDRESS, r.emails.get(i)); extra.add(cv); }
        }
        // Every URL becomes a website data row, using the website item MIME type and the data1
        // column.
        for(String u:r.urls){ ContentValues cv=new ContentValues(); cv.put(ContactsContract.Data.MIMETYPE,"vnd.android.cursor.item/website"); cv.put("data1",u); extra.add(cv); }
        // The DATA extra is attached only when at least one extra row exists.
        if(!extra.isEmpty()) it.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, extra);
        if(!r.get("org").isEmpty()) it.putExtra(ContactsContract.Intents.Insert.COMPANY,r.get("org"));
        if(!r.get("title").isEmpty()) it.putExtra(ContactsContract.Intents.Insert.JOB_TITLE,r.get("title"));
        if(!r.get("address").isEmpty()) it.putExtra(ContactsContract.Intents.Insert.POSTAL,r.get("address"));
        if(!r.get("note").isEmpty()) it.putExtra(ContactsContract.Intents.Insert.NOTES,r.get("note"));
        // Asks the contacts app to finish after saving, so the user returns here.
        it.putExtra("finishActivityOnSaveCompleted",true);
        // The boolean from start is ignored because nothing follows it.
        start(a,it,"No contacts app found");
    }

    static void geo(MainActivity a,SmartQr435.Result r){
        String q=r.get("query"); Uri uri;
        // With coordinates, lat 12.9, lng 77.6 and query "Cafe" give "geo:12.9,77.6?q=Cafe".
        // Without coordinates, the query goes after geo:0,0.
        if(!r.get("lat").isEmpty()) uri=Uri.parse("geo:"+r.get("lat")+","+r.get("lng")+(q.isEmpty()?"":"?q="+Uri.encode(q)));
        else uri=Uri.parse("geo:0,0?q="+Uri.encode(q));
        // There is no resolve check here; any launch failure falls back to the web maps search.
        try{ a.startActivity(new Intent(Intent.ACTION_VIEW,uri)); }
        catch(Throwable t){
            // The search term is "lat,lng" when coordinates exist and the query otherwise, encoded
            // into the URL.
            String place=!r.get("lat").isEmpty()? r.get("lat")+","+r.get("lng") : q;
            a.go("https://www.google.com/maps/search/?api=1&query="+Uri.encode(place));
        }
    }

    /**
     * Builds an https link in a fixed order: a phone-based wa.me link first, then rewrites of the
     * raw text.
     */
    static String waUrl(SmartQr435.Result r){
        String txt=r.get("text");
        if(!r.get("phone").isEmpty())
            return "https://wa.me/"+r.get("phone")+(txt.isEmpty()?"":"?text="+Uri.encode(txt));
        // Prefix checks use a Locale.ROOT lowercase copy, but substrings are cut from the original
        // so the case of the path is kept.
        String raw=r.raw.trim(), low=raw.toLowerCase(Locale.ROOT);
        if(low.startsWith("wa.me/")) return "https://"+raw;
        if(low.startsWith("http://")) return "https://"+raw.substring(7);
        if(low.startsWith("whatsapp://")) return "https://wa.me/"+(txt.isEmpty()?"":"?text="+Uri.encode(txt));
        // Anything else, including https links, is returned trimmed.
        return raw;
    }

    static void whatsapp(MainActivity a,String url){
        // Try the consumer app, then WhatsApp Business.
        for(String pkg:new String[]{"com.whatsapp","com.whatsapp.w4b"}){
            try{
                Intent it=new Intent(Intent.ACTION_VIEW,Uri.parse(url)); it.setPackage(pkg);
                a.startActivity(it); return;
            }catch(Throwable ignored){}
        }
        // Reached only after both packages have failed to launch.
        RabexToast.show(a,"WhatsApp is not installed. Opening in Rabex Browser.",0);
        a.go(url);
    }

    static void copy(Context c,String label,String value,boolean sensitive){
        try{
            ClipData cd=ClipData.newPlainText(label,value);
            // Android 13+ hides the clipboard preview for anything marked sensitive
            if(sensitive){ PersistableBundle e=new PersistableBundle(); e.putBoolean("android.content.extra.IS_SENSITIVE",true); cd.getDescription().setExtras(e); }
            ((ClipboardManager)c.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(cd);
            // Android 13 and later show their own clipboard confirmation, so the toast is shown
            // only on older versions to avoid a duplicate.
            if(Build.VERSION.SDK_INT<33) RabexToast.show(c,UiText.t(label)+UiText.t(" copied"),0);
        }catch(Throwable t){ RabexToast.show(c,"Could not copy",0); }
    }
}
