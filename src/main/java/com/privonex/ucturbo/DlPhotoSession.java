package com.privonex.ucturbo;

import java.util.function.BooleanSupplier;

/** Single-use Start session. Validity is checked in the same call that records
 *  acceptance, and the after-callback runs at most once. */
final class DlPhotoSession {
    final BooleanSupplier valid;
    final Runnable after;
    boolean accepted,finished;
    DlPhotoSession(BooleanSupplier valid,Runnable after){
        this.valid=valid;this.after=after;
    }
    boolean confirm(boolean chooserSucceeded,Runnable enqueue){
        // Single use: any later call returns false without enqueueing.
        if(finished||accepted)return false;
        if(!valid.getAsBoolean()||!chooserSucceeded){finish();return false;}
        accepted=true;
        // finish runs even if enqueue throws, so after still runs once.
        try{enqueue.run();}finally{finish();}
        return true;
    }
    void finish(){
        if(finished)return;
        finished=true;if(after!=null)after.run();
    }
}
