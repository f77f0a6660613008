// Stand-in for the AMap search SDK: a place's details (named by listeners only; no search runs).
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
