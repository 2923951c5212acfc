package com.obnerel.app.vpn

/**
 * peers maps a store key to a peer id; save returns false when the record could not be written.
 */
interface PendingPeerStore { fun peers(pubkey:String): Map<String,Int>; fun save(pubkey:String, serverId:Int, peerId:Int): Boolean; fun remove(key:String) }
