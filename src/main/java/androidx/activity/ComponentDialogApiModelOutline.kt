/*
 * Groups static helpers that each make one direct call to a platform or library constructor,
 * property or method and hand back its result. The object holds no state, so calls share nothing
 * and may come in any order. @JvmStatic lets Java callers invoke each helper as a plain static
 * method.
 */
package androidx.activity

import android.app.NotificationChannel
import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.res.Configuration
import android.content.res.TypedArray
import android.media.session.MediaSession
import android.os.Bundle
import android.util.AttributeSet
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedDispatcher

import androidx.coordinatorlayout.widget.CoordinatorLayout

object ComponentDialogApiModelOutline {
    @JvmStatic
    fun newNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun newJobWorkItem(intent: Intent): JobWorkItem {
        return JobWorkItem(intent)
    }

    @JvmStatic
    fun newShortcutInfoBuilder(context: Context, id: String): ShortcutInfo.Builder {
        return ShortcutInfo.Builder(context, id)
    }

    @JvmStatic
    fun newMediaSession(context: Context, tag: String, bundle: Bundle?): MediaSession {
        return MediaSession(context, tag, bundle)
    }

    @JvmStatic
    fun newUninitializedPropertyMapException(): InspectionCompanion.UninitializedPropertyMapException {
        return InspectionCompanion.UninitializedPropertyMapException()
    }

    @JvmStatic
    fun getOnBackInvokedDispatcher(dialog: ComponentDialog): OnBackInvokedDispatcher {
        // Returns whatever dispatcher the dialog's own onBackInvokedDispatcher getter supplies.
        return dialog.onBackInvokedDispatcher
    }

    @JvmStatic
    fun noOp() {
        // Has no effect and returns Unit.
        return
    }

    @JvmStatic
    fun setColorMode(configuration: Configuration, colorMode: Int) {
        // Changes the caller's Configuration in place rather than returning a modified copy.
        configuration.colorMode = colorMode
        return
    }

    @JvmStatic
    fun saveAttributeDataForStyleable(
        layout: CoordinatorLayout,
        context: Context,
        attrs: IntArray,
        set: AttributeSet?,
        array: TypedArray?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) {
        // Passes all six arguments through unchanged, including a null AttributeSet or TypedArray.
        layout.saveAttributeDataForStyleable(context, attrs, set, array, defStyleAttr, defStyleRes)
        return
    }
}
