package com.veldelix

import android.app.ActivityManager
import android.app.Application
import android.app.Service
import android.content.ComponentName
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Plays the phone's part for services, which Robolectric does not run by itself: starts the
 * services the app asked to start, gives a running one each new start command, destroys those
 * the app or the service itself stopped, and lists the running ones in ActivityManager.
 */
object ServiceHost {
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private var application: Application? = null
    private var startId = 0
    private var listed = emptySet<String>()

    /** The running instance of a service, if the app started it and it has not stopped. */
    fun <T : Service> running(type: Class<T>): T? = services[type.name]?.get()?.let { type.cast(it) }

    /** Ends every running service, as the phone does when the app's process goes; for a test's end. */
    fun stopAll() {
        services.values.reversed().forEach { it.destroy() }
        services.clear()
    }

    /** Called by Phone whenever it lets the main thread run. */
    @Suppress("UNCHECKED_CAST")
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        if (application !== app) {
            // Services a former test left running: end them as far as its gone app allows.
            services.values.forEach { runCatching { it.destroy() } }
            services.clear()
            listed = emptySet()
            application = app
        }
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            services.remove(intent.component?.className)?.destroy()
        }
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            // Only the app's own services run here; an intent for another app's service finds none.
            val name = intent.component?.className ?: continue
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach {
            services.remove(it.key)
            it.value.destroy()
        }
        // Lists them only when they change, so a list a test wrote itself stands until then.
        if (services.keys == listed) return
        listed = services.keys.toSet()
        val manager = app.getSystemService(ActivityManager::class.java)
        shadowOf(manager).setServices(services.keys.map { name ->
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, name); started = true }
        })
    }
}
