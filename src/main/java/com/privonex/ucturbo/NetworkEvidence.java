/*
 * Holds session evidence about connectivity and page-load times and decides a slow state with
 * hysteresis. All mutators are synchronized, and each snapshot change resets the slow state and
 * logs an event in a 20-entry ring.
 */
package com.privonex.ucturbo;

import java.util.ArrayDeque;

final class NetworkEvidence{
static final long STALE=5*60_000L;
int loads,failures,transitions,slowRuns,fastRuns;boolean slow;long lastSample=-1,lastPage=-1;
final ArrayDeque<String> events=new ArrayDeque<>();String network="",lastFailure="None";double dns=-1,connect=-1,page=-1,probeMbps=-1;long lastProbe=-1,probeResponse=-1,probeBytes;
synchronized void event(String s){if(events.size()==20)events.removeFirst();events.addLast(s);}
/**
 * The first snapshot replaces the empty string and is not counted as a transition.
 */
synchronized void network(String next,long now){if(!next.equals(network)){if(!network.isEmpty())transitions++;network=next;slow=false;slowRuns=fastRuns=0;lastSample=-1;event("Network snapshot changed at session +"+(now/1000)+"s: "+next);}}
/**
 * Negative durations and those over ten minutes are ignored. Loads of 9000 then 8500 ms set slow,
 * and three loads of 3000 ms or less clear it. A load between the two thresholds, such as 5000 ms,
 * resets both counters.
 */
synchronized void loaded(long duration,long now){if(duration<0||duration>10*60_000L)return;loads++;lastPage=duration;lastSample=now;if(duration>=8000){slowRuns++;fastRuns=0;if(slowRuns>=2)slow=true;}else if(duration<=3000){fastRuns++;slowRuns=0;if(fastRuns>=3)slow=false;}else slowRuns=fastRuns=0;event("Page callbacks: "+duration+" ms (includes content/render/server)");}
/**
 * lastSample is -1 after a reset, which makes the result false until a new load arrives.
 */
synchronized boolean adaptive(long now){return slow&&lastSample>=0&&now>=lastSample&&now-lastSample<=STALE;}
synchronized void failure(int code){failures++;lastFailure="Page didn't load ("+code+")";event(lastFailure);}
synchronized void timing(double domain,double connection,double load){dns=valid(domain);connect=valid(connection);page=valid(load);}
/**
 * Zero, non-finite and above-600000 values become -1, so reused connections that report 0 show as
 * Unavailable.
 */
static double valid(double value){return Double.isFinite(value)&&value>0&&value<=600_000?value:-1;}
/**
 * An invalid result leaves the previous probe values untouched.
 */
synchronized void probe(long response,long bytes,double mbps,long now){if(response<0||bytes<=0||!Double.isFinite(mbps)||mbps<=0)return;probeResponse=response;probeBytes=bytes;probeMbps=mbps;lastProbe=now;}
}
