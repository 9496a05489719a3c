/*
 * Single callback signalling that a video file reached its size limit.
 */
package com.selvaria.multicamerabasics.ui.main.camera

interface MaxVideoFileSizeReachedListener {
    fun onVideoFileReachedLimitSize()
}
