/*
 * Picks how this device darkens WebView pages and applies that to each WebView. mode chooses
 * algorithmic darkening, force dark or JS_ONLY, where apply changes no settings. apply acts only
 * when the requested value differs from the last one recorded for that WebView. When the WebView's
 * context is a Ctx, apply also sets its dark flag so that getTheme returns a Material-styled copy.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.content.res.Resources;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import java.util.WeakHashMap;

final class Dark451{
static final int JS_ONLY=0,ALGO=1,FORCE=2;
/**
 * Weak keys let WebViews that are no longer used drop out of the map.
 */
static final WeakHashMap<WebView,Boolean>state=new WeakHashMap<>();
private static Integer cached;
private Dark451(){}
/**
 * Below API 29 the result is always JS_ONLY; from API 29, algorithmic darkening wins over force
 * dark.
 */
static int mode(int api,boolean algo,boolean force){return api<29?JS_ONLY:algo?ALGO:force?FORCE:JS_ONLY;}
static boolean themeDark(int mode,boolean requested){return requested&&mode==ALGO;}
// WebSettings force-dark value: 2 turns forced darkening on, 0 turns it off.
static int forceValue(boolean dark){return dark?2:0;}
static Ctx ctx(Context c){return new Ctx(c);}
/**
 * Probes once and caches the result in a plain field, so two first calls may both probe but store
 * the same value.
 */
static int mode(){Integer value=cached;if(value!=null)return value;boolean algo=false,force=false;try{algo=WebViewFeature.isFeatureSupported("ALGORITHMIC_DARKENING");}catch(Throwable ignored){}try{force=WebViewFeature.isFeatureSupported("FORCE_DARK");}catch(Throwable ignored){}return cached=mode(Build.VERSION.SDK_INT,algo,force);}
/**
 * On the first algorithmic call the opposite value is written before the wanted one. If anything
 * throws before put, the map is unchanged and the next call tries again.
 */
static void apply(WebView wv,boolean dark){if(wv==null)return;try{Boolean previous=state.get(wv);if(previous==null||previous!=dark){int mode=mode();Context host=wv.getContext();if(host instanceof Ctx)((Ctx)host).dark=themeDark(mode,dark);WebSettings settings=wv.getSettings();if(mode==ALGO){if(previous==null)WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings,!dark);WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings,dark);}else if(mode==FORCE){try{if(WebViewFeature.isFeatureSupported("FORCE_DARK_STRATEGY"))WebSettingsCompat.setForceDarkStrategy(settings,2);}catch(Throwable ignored){}WebSettingsCompat.setForceDark(settings,forceValue(dark));}state.put(wv,dark);}}catch(Throwable ignored){}}
/**
 * The theme is cached together with the base it was built from; if building fails, getTheme
 * returns the unmodified theme.
 */
static final class Ctx extends MutableContextWrapper{volatile boolean dark;private Context themeBase;private Resources.Theme theme;Ctx(Context c){super(c);}
/**
 * Clearing the cache makes getTheme rebuild from the new base.
 */
@Override public void setBaseContext(Context base){super.setBaseContext(base);synchronized(this){theme=null;themeBase=null;}}
// While dark, hands out a cached copy of the base theme with Theme_Material_NoActionBar applied on top.
@Override public Resources.Theme getTheme(){Resources.Theme native_theme=super.getTheme();if(!dark||native_theme==null)return native_theme;synchronized(this){Context base=getBaseContext();if(theme==null||themeBase!=base){try{Resources.Theme updated=getResources().newTheme();updated.setTo(native_theme);updated.applyStyle(android.R.style.Theme_Material_NoActionBar,true);theme=updated;themeBase=base;}catch(Throwable ignored){return native_theme;}}return theme;}}
}
}
