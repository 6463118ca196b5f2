package com.teamcenter.net.tcserverproxy;

/**
 * Marker interface.
 * No methods of its own.
 */
public interface TSPProcessor {
}
