/*
 * Shows and auto-hides the camera screen's hint overlays, and picks a landscape or portrait view
 * from the rotation the caller passes. Seven one-time hints are Tooltip objects, each pairing two
 * views with a stored enabled flag. A show waits 240 ms, displays one view for 5 s, then hides
 * both views and clears the flag, so the hint stays away until enableTooltipsIfNecessary sets the
 * flag again. Before showing a hint the manager hides the hints that compete with it, and the
 * three photo hints share one pair of views whose text it rewrites first. The snackbar, storage
 * and 3D preview overlays are plain views driven directly, with no enabled flag, and every view
 * change runs in a coroutine on the main dispatcher.
 */
package com.selvaria.multicamerabasics.ui.main

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.selvaria.multicamerabasics.BuildConfig
import com.selvaria.multicamerabasics.R
import com.selvaria.multicamerabasics.util.OrientationManager
import com.selvaria.multicamerabasics.util.getBuildVersionName
import com.selvaria.multicamerabasics.util.isThumbnailTooltipEnabled
import com.selvaria.multicamerabasics.util.is2DPhotoTooltipEnabled
import com.selvaria.multicamerabasics.util.is2DSelfiePhotoTooltipEnabled
import com.selvaria.multicamerabasics.util.is2DSelfieVideoTooltipEnabled
import com.selvaria.multicamerabasics.util.is2DVideoTooltipEnabled
import com.selvaria.multicamerabasics.util.is3DPhotoTooltipEnabled
import com.selvaria.multicamerabasics.util.is3DVideoTooltipEnabled
import com.selvaria.multicamerabasics.util.set2DPhotoTooltipEnabled
import com.selvaria.multicamerabasics.util.set2DSelfiePhotoTooltipEnabled
import com.selvaria.multicamerabasics.util.set2DSelfieVideoTooltipEnabled
import com.selvaria.multicamerabasics.util.set2DVideoTooltipEnabled
import com.selvaria.multicamerabasics.util.set3DPhotoTooltipEnabled
import com.selvaria.multicamerabasics.util.set3DVideoTooltipEnabled
import com.selvaria.multicamerabasics.util.setBuildVersionName
import com.selvaria.multicamerabasics.util.setThumbnailTooltipEnabled
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TooltipManager(private val context: Context, rootView: View) {

    /**
     * Owns one hint's landscape and portrait views, plus the read and write functions of its
     * stored enabled flag. The flag is read when a show starts and is cleared only by the
     * auto-hide timer.
     */
    class Tooltip(
        private val context: Context,
        private val landscape: View,
        private val portrait: View,
        private val checkEnabled: (Context) -> Boolean,
        private val setEnabled: (Context, Boolean) -> Unit
    ) {
        /**
         * Set only after the delayed show and cleared by the auto-hide timer or hideImmediately.
         */
        private var visibleState = AtomicBoolean(false)

        /** The auto-hide timer of the last show; hideImmediately cancels it. */
        private var hideTimer: Job? = null

        /**
         * Example: a call at t=0 with the flag set makes one view visible near t=240 ms, then
         * hides both views and clears the flag near t=5240 ms. The flag is read before the delay,
         * so clearing it during those 240 ms does not stop this show.
         */
        fun showIfEnabled(rotation: OrientationManager.Rotation) {
            if (checkEnabled(context)) {
                GlobalScope.launch(Dispatchers.Main) {
                    // avoid showing consecutive tooltips, so delay briefly
                    delay(240)
                    // Only LANDSCAPE and REVERSE_LANDSCAPE pick the landscape view. Every other
                    // rotation value uses the portrait view.
                    if (rotation == OrientationManager.Rotation.LANDSCAPE ||
                        rotation == OrientationManager.Rotation.REVERSE_LANDSCAPE) {
                        landscape.visibility = View.VISIBLE
                    } else {
                        portrait.visibility = View.VISIBLE
                    }
                    // This is set only after the view is shown, so isVisible is false during the
                    // 240 ms wait, and the conditional hides in the video methods skip a hint that
                    // is still waiting.
                    visibleState.set(true)
                    // Only this inner job is stored. Cancelling it stops both the hide and the
                    // clearing of the enabled flag.
                    hideTimer = GlobalScope.launch(Dispatchers.Main) {
                        delay(5000)
                        landscape.visibility = View.GONE
                        portrait.visibility = View.GONE
                        visibleState.set(false)
                        // Clearing the stored flag is what makes each hint one-time: later
                        // showIfEnabled calls do nothing until enabled(true) runs.
                        setEnabled(context, false)
                    }
                }
            }
        }

        /**
         * Writes the stored flag directly. Within this class only enableTooltipsIfNecessary calls
         * it, and always with true.
         */
        fun enabled(enabled: Boolean) {
            setEnabled(context, enabled)
        }

        /**
         * Hides both orientation views but keeps the enabled flag. A tooltip hidden this way can
         * be shown again. Its timer is cancelled, so it can't hide the views that a tooltip shown
         * after it shares.
         */
        fun hideImmediately() {
            hideTimer?.cancel()
            visibleState.set(false)
            landscape.visibility = View.GONE
            portrait.visibility = View.GONE
        }

        /**
         * Reflects only this Tooltip's own state, not the views. For the shared photo views,
         * another photo Tooltip may have shown or hidden the same views while this value stays
         * unchanged.
         */
        fun isVisible(): Boolean {
            return visibleState.get()
        }
    }

    private val video2DTooltip: Tooltip
    private val videoSelfie2DTooltip: Tooltip
    private val video3DTooltip: Tooltip

    /**
     * These three share the same photo tooltip views but keep separate flags and timers. Only the
     * text set by the photo show methods tells them apart on screen.
     */
    private val photo2DTooltip: Tooltip
    private val selfiePhoto2DTooltip: Tooltip
    private val photo3DTooltip: Tooltip

    /**
     * The thumbnail hint has views of its own. The two snackbar methods hide it, and no other show
     * method does.
     */
    private val thumbnailTooltip: Tooltip

    /**
     * Shared by show2DSnackbarTooltip and show3DSnackbarTooltip, which rewrite both text lines on
     * every show.
     */
    private val landscapeSnackbarTooltip = rootView.findViewById<View>(R.id.landscape_snackBar)
    private val landscapeSnackbarTooltipText1: TextView = rootView.findViewById(R.id.landscape_snackBar_text1)
    private val landscapeSnackbarTooltipText2: TextView = rootView.findViewById(R.id.landscape_snackBar_text2)

    /**
     * This text view belongs to the views shared by the three photo tooltips. Each photo show
     * method overwrites it, and its portrait twin, before showing.
     */
    private val landscapePhotoTooltipText: TextView = rootView.findViewById(R.id.landscape_photo_tooltip_text)

    /**
     * showUnSuffucientStorageSnackbar shows this without changing any text. The storage tooltip
     * below, by contrast, has its text set on each call.
     */
    private val landscapeStorageSnackbarTooltip = rootView.findViewById<View>(R.id.landscape_unsuffucient_storage_snackbar)
    private val landscapeUnsufficientStorageTooltipText: TextView = rootView.findViewById(R.id.landscape_storage_unsufficient_tooltip_text)

    private val portraitSnackbarTooltip = rootView.findViewById<View>(R.id.portrait_snackBar)
    private val portraitSnackbarTooltipText1: TextView = rootView.findViewById(R.id.portrait_snackBar_text1)
    private val portraitSnackbarTooltipText2: TextView = rootView.findViewById(R.id.portrait_snackBar_text2)

    private val portraitPhotoTooltipText: TextView = rootView.findViewById(R.id.portrait_photo_tooltip_text)

    private val portraitStorageSnackbarTooltip = rootView.findViewById<View>(R.id.portrait_unsuffucient_storage_snackbar)
    private val portraitUnsufficientStorageTooltipText: TextView = rootView.findViewById(R.id.portrait_storage_unsufficient_tooltip_text)
    /**
     * Containers that showUnSuffucientStorageToolTip makes visible, after it fills their text
     * views.
     */
    private val portraitUnsufficientStorageTooltip = rootView.findViewById<LinearLayout>(R.id.portrait_storage_unsufficient_tooltip)
    private val landscapeUnsufficientStorageTooltip = rootView.findViewById<LinearLayout>(R.id.landscape_storage_unsufficient_tooltip)

    /**
     * Shown only for portrait rotations, and there is no landscape counterpart.
     */
    private val portrait3DPreviewTooltip = rootView.findViewById<LinearLayout>(R.id.portrait_3d_preview_tooltip)

    /**
     * Hides the view at once. A 5 s timer already started by showPortrait3DPreviewSnackbar keeps
     * running and sets GONE again when it ends.
     */
    fun hidePortrait3DPreviewSnackbar() {
        portrait3DPreviewTooltip.visibility = View.GONE
    }

    /**
     * Every lookup runs once against rootView at construction, so all these ids must already be in
     * its layout.
     */
    init {
        video2DTooltip = Tooltip(
            context,
            rootView.findViewById<View>(R.id.landscape_video_2D_tooltip),
            rootView.findViewById<View>(R.id.portrait_video_2D_tooltip),
            ::is2DVideoTooltipEnabled,
            ::set2DVideoTooltipEnabled
        )
        videoSelfie2DTooltip = Tooltip(
            context,
            rootView.findViewById<View>(R.id.landscape_video_selfie_2D_tooltip),
            rootView.findViewById<View>(R.id.portrait_video_selfie_2D_tooltip),
            ::is2DSelfieVideoTooltipEnabled,
            ::set2DSelfieVideoTooltipEnabled
        )
        video3DTooltip = Tooltip(
            context,
            rootView.findViewById<View>(R.id.landscape_video_3D_tooltip),
            rootView.findViewById<View>(R.id.portrait_video_3D_tooltip),
            ::is3DVideoTooltipEnabled,
            ::set3DVideoTooltipEnabled
        )
        // The three photo tooltips receive the same two views but separate flag functions, so each
        // photo mode's hint is shown once on its own.
        photo2DTooltip = Tooltip(
            context,
            rootView.findViewById<View>(R.id.landscape_photo_tooltip),
            rootView.findViewById<View>(R.id.portrait_photo_tooltip),
            ::is2DPhotoTooltipEnabled,
            ::set2DPhotoTooltipEnabled
        )
        selfiePhoto2DTooltip = Tooltip(
            context,
            rootView.findViewById<View>(R.id.landscape_photo_tooltip),
            rootView.findViewById<View>(R.id.portrait_photo_tooltip),
            ::is2DSelfiePhotoTooltipEnabled,
            ::set2DSelfiePhotoTooltipEnabled
        )
        photo3DTooltip = Tooltip(
            context,
            rootView.findViewById<View>(R.id.landscape_photo_tooltip),
            rootView.findViewById<View>(R.id.portrait_photo_tooltip),
            ::is3DPhotoTooltipEnabled,
            ::set3DPhotoTooltipEnabled
        )
        thumbnailTooltip = Tooltip(
            context,
            rootView.findViewById<View>(R.id.landscape_thumbnail_tooltip),
            rootView.findViewById<View>(R.id.portrait_thumbnail_tooltip),
            ::isThumbnailTooltipEnabled,
            ::setThumbnailTooltipEnabled
        )
    }

    /**
     * Re-enables all seven tooltips whenever the stored build version name differs from the
     * app's version name, then stores that name. Later calls do nothing until the stored name
     * changes. The !! throws if no name is stored.
     */
    fun enableTooltipsIfNecessary() {
        // only enable on the first run of this version
        if (getBuildVersionName(context)!! != BuildConfig.VERSION_NAME) {
            // Each call writes one stored flag through the setter passed to that Tooltip.
            video2DTooltip.enabled(true)
            videoSelfie2DTooltip.enabled(true)
            video3DTooltip.enabled(true)
            photo2DTooltip.enabled(true)
            photo3DTooltip.enabled(true)
            selfiePhoto2DTooltip.enabled(true)
            thumbnailTooltip.enabled(true)
            setBuildVersionName(context, BuildConfig.VERSION_NAME)
        }
    }

    /**
     * Example: if the 3D video hint is on screen, this hides it at once and cancels its timer. Its
     * flag stays set, so it appears again on the next show3DVideoTooltip call. The photo and
     * thumbnail hints are left as they are.
     */
    fun show2DVideoTooltip(orientation: OrientationManager.Rotation) {
        // ensure the other video tooltips are hidden if they're open
        if (video3DTooltip.isVisible()) {
            video3DTooltip.hideImmediately()
        }
        if (videoSelfie2DTooltip.isVisible()) {
            videoSelfie2DTooltip.hideImmediately()
        }
        video2DTooltip.showIfEnabled(orientation)
    }

    /**
     * Mirrors show2DVideoTooltip, with the selfie video hint as the one shown.
     */
    fun showSelfie2DVideoTooltip(orientation: OrientationManager.Rotation) {
        // ensure the other video tooltips are hidden if they're open
        if (video3DTooltip.isVisible()) {
            video3DTooltip.hideImmediately()
        }
        if (video2DTooltip.isVisible()) {
            video2DTooltip.hideImmediately()
        }
        videoSelfie2DTooltip.showIfEnabled(orientation)
    }

    /**
     * Mirrors show2DVideoTooltip, with the 3D video hint as the one shown.
     */
    fun show3DVideoTooltip(orientation: OrientationManager.Rotation) {
        // ensure the 2D video tooltips are hidden if they're open
        if (video2DTooltip.isVisible()) {
            video2DTooltip.hideImmediately()
        }
        if (videoSelfie2DTooltip.isVisible()) {
            videoSelfie2DTooltip.hideImmediately()
        }
        video3DTooltip.showIfEnabled(orientation)
    }

    /**
     * The photo views are shared, so the other photo tooltips are hidden before the text is
     * replaced.
     */
    fun show2DPhotoTooltip(orientation: OrientationManager.Rotation) {
        // ensure the video tooltip and other photo tooltips are hidden if they're open
        video2DTooltip.hideImmediately()
        video3DTooltip.hideImmediately()
        // videoSelfie2DTooltip and thumbnailTooltip are not hidden here. Each hide is
        // unconditional, unlike the isVisible checks in the video methods.
        selfiePhoto2DTooltip.hideImmediately()
        photo3DTooltip.hideImmediately()
        // Both orientation views get the text because showIfEnabled picks which one to show. The
        // text changes even when the flag is clear and nothing ends up shown.
        landscapePhotoTooltipText.text = context.getString(R.string.photo_2D_tooltip_text)
        portraitPhotoTooltipText.text = context.getString(R.string.photo_2D_tooltip_text)
        photo2DTooltip.showIfEnabled(orientation)
    }

    /**
     * The photo views are shared, so the other photo tooltips are hidden before the text is
     * replaced.
     */
    fun show2DSelfiePhotoTooltip(orientation: OrientationManager.Rotation) {
        // ensure the video tooltip and other photo tooltips are hidden if they're open
        video2DTooltip.hideImmediately()
        video3DTooltip.hideImmediately()
        photo2DTooltip.hideImmediately()
        photo3DTooltip.hideImmediately()
        // Same order as show2DPhotoTooltip: hide the others, write the selfie text to both views,
        // then show.
        landscapePhotoTooltipText.text = context.getString(R.string.selfie_photo_2D_tooltip_text)
        portraitPhotoTooltipText.text = context.getString(R.string.selfie_photo_2D_tooltip_text)
        selfiePhoto2DTooltip.showIfEnabled(orientation)
    }

    /**
     * The photo views are shared, so the 2D and selfie photo tooltips are hidden before the text
     * is replaced.
     */
    fun show3DPhotoTooltip(orientation: OrientationManager.Rotation) {
        // ensure the video tooltip and other photo tooltips are hidden if they're open
        video2DTooltip.hideImmediately()
        video3DTooltip.hideImmediately()
        photo2DTooltip.hideImmediately()
        selfiePhoto2DTooltip.hideImmediately()
        // The 3D text replaces whatever an earlier photo show wrote into the shared views.
        landscapePhotoTooltipText.text = context.getString(R.string.photo_3D_tooltip_text)
        portraitPhotoTooltipText.text = context.getString(R.string.photo_3D_tooltip_text)
        photo3DTooltip.showIfEnabled(orientation)
    }

    /**
     * Hides nothing first, since the thumbnail hint has its own views and needs no text.
     */
    fun showThumbnailTooltip(orientation: OrientationManager.Rotation) {
        thumbnailTooltip.showIfEnabled(orientation)
    }

    /**
     * Unlike the Tooltip hints, this snackbar has no enabled flag and appears on every call. It
     * hides five hints first. videoSelfie2DTooltip and photo3DTooltip are not hidden, but hiding
     * photo2DTooltip sets the shared photo views to GONE, which also removes a 3D photo hint from
     * the screen.
     */
    fun show2DSnackbarTooltip(orientation: OrientationManager.Rotation) {
        // ensure all the other tooltips are hidden if they're open
        video2DTooltip.hideImmediately()
        video3DTooltip.hideImmediately()
        photo2DTooltip.hideImmediately()
        selfiePhoto2DTooltip.hideImmediately()
        thumbnailTooltip.hideImmediately()
        // Only the two landscape values show the landscape snackbar, and only the two portrait
        // values show the portrait one. Any other value shows neither.
        if (orientation == OrientationManager.Rotation.LANDSCAPE ||
            orientation == OrientationManager.Rotation.REVERSE_LANDSCAPE) {
            // Example: a call at t=0 shows the snackbar near t=240 ms and hides it near t=5240 ms.
            // The text is written in the same main-thread step as the visibility change, so the
            // new lines are drawn with it. The hide job is not stored anywhere.
            GlobalScope.launch(Dispatchers.Main) {
                // avoid showing consecutive tooltips, so delay briefly
                delay(240)
                landscapeSnackbarTooltip.visibility = View.VISIBLE
                landscapeSnackbarTooltipText1.text = context.getString(R.string.snack_bar_2D_text1)
                landscapeSnackbarTooltipText2.text = context.getString(R.string.snack_bar_2D_text2)
                GlobalScope.launch(Dispatchers.Main) {
                    delay(5000)
                    landscapeSnackbarTooltip.visibility = View.GONE
                }
            }
        }
        if (orientation == OrientationManager.Rotation.PORTRAIT ||
            orientation == OrientationManager.Rotation.REVERSE_PORTRAIT) {
            GlobalScope.launch(Dispatchers.Main) {
                // avoid showing consecutive tooltips, so delay briefly
                delay(240)
                portraitSnackbarTooltip.visibility = View.VISIBLE
                portraitSnackbarTooltipText1.text = context.getString(R.string.snack_bar_2D_text1)
                portraitSnackbarTooltipText2.text = context.getString(R.string.snack_bar_2D_text2)
                GlobalScope.launch(Dispatchers.Main) {
                    delay(5000)
                    portraitSnackbarTooltip.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Same steps as show2DSnackbarTooltip, but it writes the 3D text lines into the same shared
     * snackbar views.
     */
    fun show3DSnackbarTooltip(orientation: OrientationManager.Rotation) {
        // ensure all the other tooltips are hidden if they're open
        video2DTooltip.hideImmediately()
        video3DTooltip.hideImmediately()
        photo2DTooltip.hideImmediately()
        selfiePhoto2DTooltip.hideImmediately()
        thumbnailTooltip.hideImmediately()
        if (orientation == OrientationManager.Rotation.LANDSCAPE ||
            orientation == OrientationManager.Rotation.REVERSE_LANDSCAPE) {
            GlobalScope.launch(Dispatchers.Main) {
                // avoid showing consecutive tooltips, so delay briefly
                delay(240)
                landscapeSnackbarTooltip.visibility = View.VISIBLE
                landscapeSnackbarTooltipText1.text = context.getString(R.string.snack_bar_3D_text1)
                landscapeSnackbarTooltipText2.text = context.getString(R.string.snack_bar_3D_text2)
                GlobalScope.launch(Dispatchers.Main) {
                    delay(5000)
                    landscapeSnackbarTooltip.visibility = View.GONE
                }
            }
        }
        if (orientation == OrientationManager.Rotation.PORTRAIT ||
            orientation == OrientationManager.Rotation.REVERSE_PORTRAIT) {
            GlobalScope.launch(Dispatchers.Main) {
                // avoid showing consecutive tooltips, so delay briefly
                delay(240)
                portraitSnackbarTooltip.visibility = View.VISIBLE
                portraitSnackbarTooltipText1.text = context.getString(R.string.snack_bar_3D_text1)
                portraitSnackbarTooltipText2.text = context.getString(R.string.snack_bar_3D_text2)
                GlobalScope.launch(Dispatchers.Main) {
                    delay(5000)
                    portraitSnackbarTooltip.visibility = View.GONE
                }
            }
        }
    }

    /**
     * text is a string resource id, resolved with getString for the chosen orientation. The
     * tooltip appears at once, without the 240 ms delay the hints use, and hides after 5 s. No
     * enabled flag gates it.
     */
    fun showUnSuffucientStorageToolTip(orientation: OrientationManager.Rotation, text: Int) {
        if (orientation == OrientationManager.Rotation.LANDSCAPE ||
            orientation == OrientationManager.Rotation.REVERSE_LANDSCAPE) {
            landscapeUnsufficientStorageTooltipText.text = context.getString(text)
            landscapeUnsufficientStorageTooltip.visibility = View.VISIBLE
            GlobalScope.launch(Dispatchers.Main) {
                delay(5000)
                landscapeUnsufficientStorageTooltip.visibility = View.GONE
            }
        }
        if (orientation == OrientationManager.Rotation.PORTRAIT ||
            orientation == OrientationManager.Rotation.REVERSE_PORTRAIT) {
            portraitUnsufficientStorageTooltipText.text = context.getString(text)
            portraitUnsufficientStorageTooltip.visibility = View.VISIBLE
            GlobalScope.launch(Dispatchers.Main) {
                delay(5000)
                portraitUnsufficientStorageTooltip.visibility = View.GONE
            }
        }
    }

    /**
     * Shows the storage snackbar at once for 5 s. No text is set here, so its views keep whatever
     * text they already hold.
     */
    fun showUnSuffucientStorageSnackbar(orientation: OrientationManager.Rotation) {
        if (orientation == OrientationManager.Rotation.LANDSCAPE ||
            orientation == OrientationManager.Rotation.REVERSE_LANDSCAPE) {
            landscapeStorageSnackbarTooltip.visibility = View.VISIBLE
            GlobalScope.launch(Dispatchers.Main) {
                delay(5000)
                landscapeStorageSnackbarTooltip.visibility = View.GONE
            }
        }
        if (orientation == OrientationManager.Rotation.PORTRAIT ||
            orientation == OrientationManager.Rotation.REVERSE_PORTRAIT) {
            portraitStorageSnackbarTooltip.visibility = View.VISIBLE
            GlobalScope.launch(Dispatchers.Main) {
                delay(5000)
                portraitStorageSnackbarTooltip.visibility = View.GONE
            }
        }
    }

    /**
     * Landscape rotations do nothing here.
     */
    fun showPortrait3DPreviewSnackbar(orientation: OrientationManager.Rotation) {
        if (orientation == OrientationManager.Rotation.PORTRAIT ||
            orientation == OrientationManager.Rotation.REVERSE_PORTRAIT) {
            portrait3DPreviewTooltip.visibility = View.VISIBLE
            GlobalScope.launch(Dispatchers.Main) {
                delay(5000)
                portrait3DPreviewTooltip.visibility = View.GONE
            }
        }
    }

    /**
     * Hides both snackbar views at once. The 5 s hide jobs started by the snackbar show methods
     * keep running and set GONE again when they end.
     */
    fun hideSnackbarTooltip() {
        portraitSnackbarTooltip.visibility = View.GONE
        landscapeSnackbarTooltip.visibility = View.GONE
    }

    /**
     * Hides five hints at once and keeps their flags, so each can be shown again.
     * videoSelfie2DTooltip and thumbnailTooltip are left as they are.
     */
    fun hideTooltipOnFrontCamera() {
        photo3DTooltip.hideImmediately()
        photo2DTooltip.hideImmediately()
        selfiePhoto2DTooltip.hideImmediately()
        video2DTooltip.hideImmediately()
        video3DTooltip.hideImmediately()
    }
}
