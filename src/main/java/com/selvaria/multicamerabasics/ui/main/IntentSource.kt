package com.selvaria.multicamerabasics.ui.main

/** To determine the source of the camera **/
enum class IntentSource{
    /**
     * Each constant names how the camera was launched. The voice variants are kept apart from
     * plain photo and video.
     */
    HOME_SOURCE, VIDEO_SOURCE, PHOTO_SOURCE, PHOTO_VOICE_SOURCE, VIDEO_VOICE_SOURCE, SECURE_SOURCE
}
