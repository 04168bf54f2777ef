/*
 * Orders advertised peers by name through compareValues, giving the same alphabetical order as the
 * join-room comparator.
 */
package com.evdatra.app

import java.util.Comparator

internal class ListRoomsPeerComparator : Comparator<YorenWifiLanSyncTransportR617Build55.AdvertisedPeer> {
    override fun compare(
        a: YorenWifiLanSyncTransportR617Build55.AdvertisedPeer,
        b: YorenWifiLanSyncTransportR617Build55.AdvertisedPeer
    ) = compareValues(a.name, b.name)
}
