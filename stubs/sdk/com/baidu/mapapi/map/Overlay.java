/*
 * Stand-in for the Baidu map SDK's overlay base (com.baidu.mapapi.map.Overlay): what a MapView
 * stand-in holds in getOverlays().
 */
package com.baidu.mapapi.map;

public abstract class Overlay {
}
