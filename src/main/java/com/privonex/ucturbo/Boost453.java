/*
 * Parks a single audio effect together with its owning player and session in static state, so a
 * later player on the same session can adopt it. keep stores the effect, take hands it over and
 * clears the state, and drop detaches it. All state is guarded by the class lock.
 */
package com.privonex.ucturbo;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.LoudnessEnhancer;

import androidx.media3.exoplayer.ExoPlayer;

/** One-owner loudness effect handoff between players. */
final class Boost453 {
    private static Object effect; private static Object owner; private static int session, gainDb;
    private Boost453(){}
    /**
     * Stores only for the current player with a positive gain, and releases a different effect
     * that was parked before.
     */
    static synchronized boolean keep(Object fx, Object player, Object current, int playerSession, int gain){
        if(fx==null||player==null||player!=current||gain<=0)return false;
        if(effect!=null&&effect!=fx)release(effect);
        effect=fx; owner=player; session=playerSession; gainDb=gain; return true;}
    static synchronized Object[] take(Object player,int playerSession){
        if(effect==null||player==null||player!=owner)return null;
        // A changed session means the effect cannot be reused, so it is released and null is
        // returned.
        if(playerSession!=session){release(drop(player));return null;}
        // Returns the effect and its gain in dB, and clears ownership.
        Object[] parked={effect,gainDb}; effect=null; owner=null; session=0; gainDb=0; return parked;}
    static synchronized Object drop(Object player){
        // A null player drops the effect whatever its owner is.
        if(effect==null||(player!=null&&player!=owner))return null;
        Object old=effect; effect=null; owner=null; session=0; gainDb=0; return old;}
    static synchronized boolean parked(){return effect!=null;}
    static void release(Object fx){if(fx instanceof AudioEffect)try{((AudioEffect)fx).release();}catch(RuntimeException ignored){}}
    static boolean adopt(PlayerActivity activity,Object player,int playerSession){
        Object[] p=take(player,playerSession);
        if(p==null)return false;
        // Anything that is not a LoudnessEnhancer is released instead of adopted.
        if(!(p[0] instanceof LoudnessEnhancer)){release(p[0]);return false;}
        activity.boost=(LoudnessEnhancer)p[0];
        activity.boostDb=(Integer)p[1]; activity.boostSession=playerSession; activity.boostOwner=(ExoPlayer)player;
        return true;
    }
}
