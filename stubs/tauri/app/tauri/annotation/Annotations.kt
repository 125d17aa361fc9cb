// Stand-in for the Tauri runtime's plug-in annotations (a host program that no registry serves).
package app.tauri.annotation

/**
 * Takes no arguments here, unlike Tauri's TauriPlugin, which accepts a permissions list.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class TauriPlugin

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Command

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ActivityCallback
