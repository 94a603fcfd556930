package info.zalvirex.passport

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps objects, such as the listeners of the screens, in memory under string ids, so that only
 * the id has to travel in an Intent.
 */
object RAMStorage {
    private val objects = ConcurrentHashMap<String, Any>()

    /** Stores the object under a new id and returns the id, to be passed to a screen's show(…). */
    @JvmStatic
    fun put(obj: Any): String = UUID.randomUUID().toString().also { objects[it] = obj }

    @JvmStatic
    fun get(id: String): Any? = objects[id]

    @JvmStatic
    fun remove(id: String) {
        objects.remove(id)
    }
}
