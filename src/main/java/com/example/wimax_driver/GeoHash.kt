package com.example.wimax_driver

/**
 * The base-32 geohash of a position, with precision characters.
 */
class GeoHash(private val latitude: Double, private val longitude: Double, private val precision: Int) {
    override fun toString(): String =
        ch.hsr.geohash.GeoHash.withCharacterPrecision(latitude, longitude, precision).toBase32()
}
