/*
 * Loads a bank app dictionary from a bundled raw JSON resource, merges it with packages registered
 * at runtime, and can compare it with a copy fetched remotely. Parsing runs through the fromJson
 * overloads down to Pkg.create, which drops entries that fail. The custom list and the remote
 * cache live in the companion, so every Packages instance shares them. The bundled list is parsed
 * once per instance, on first use. Remote results are posted through a main-thread Handler, except
 * on a cache hit, where the callback runs at once on the caller's thread.
 */
package soft.eac.fastpay

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.InputStream
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class Packages(val context: Context) {
    class Pkg(val bankName: String, val logoURL: String, val schema: String, val packageName: String) {

        /**
         * Identity is by package name only, so two entries with different schemas still count as
         * equal.
         */
        fun eq(pkg: Pkg) = packageName == pkg.packageName

        companion object {
            private fun string(json: JSONObject, name: String): String {
                // An absent key yields an empty string instead of an exception, so a partial entry
                // still builds.
                return if (json.has(name)) json.getString(name).trim() else ""
            }

            fun create(json: JSONObject): Pkg? {
                return try {
                    Pkg(string(json, "bankName"), string(json, "logoURL"), string(json, "schema"), string(json, "package_name"))
                } catch (e: Throwable) {
                    System.err.println(json)
                    e.printStackTrace()
                    null
                }

            }
        }
    }

    companion object {
        private fun fromJson(json: String): List<Pkg> {
            val result = mutableListOf<Pkg>()
            // Expects a top-level object whose "dictionary" array holds the entries; if the array
            // is missing, every overload throws.
            val jsonDictionary = JSONObject(json).getJSONArray("dictionary")
            for (i in 0 until jsonDictionary.length()) {
                val jsonObject = jsonDictionary.getJSONObject(i)
                Pkg.create(jsonObject)?.let { result += it }
            }
            return result
        }

        private fun fromJson(bytes: ByteArray) = fromJson(String(bytes))

        /**
         * The stream is read fully and then closed.
         */
        fun fromJson(stream: InputStream) = stream.use { fromJson(it.readBytes()) }

        private val customPackages = mutableListOf<Pkg>()

        private var nspkCache: List<Pkg>? = null

        private val handler by lazy { Handler(Looper.getMainLooper()) }

        @JvmStatic
        fun customPackages(): List<Pkg> = customPackages.toList()

        @JvmStatic
        fun addCustomPackage(pkg: Pkg) {
            // Entries that repeat a package name are ignored, so the first registration wins.
            if (!customPackages.any { it.eq(pkg) }) customPackages += pkg
        }

        @JvmStatic
        @JvmOverloads
        fun isAvailable(context: Context, isAnyApps: Boolean = FastPayActivity.isAnyApps): Boolean {
            val packages = Packages(context)
            val availableBanks = FastPayDialogFragment.getAppsAvailable(packages, isAnyApps)

            val availablePackageNames = availableBanks.map { it.packageName }
            val launchableBanks = FastPayDialogFragment.getAppsLauncher(packages, availablePackageNames)

            // The result is true if either the available list or the launchable list has any
            // entry.
            availableBanks.addAll(launchableBanks)

            return availableBanks.isNotEmpty()
        }

        /**
         * Only a successful download fills the cache, so after a failure the next call downloads
         * again.
         */
        private fun getNspkPackages(call: (List<Pkg>?, Throwable?) -> Unit) = nspkCache?.also { call(it, null) } ?:
        thread {
            try {
                URL("https://qr.nspk.ru/proxyapp/c2bmembers.json")
                        .readText()
                        .let { fromJson(it) }
                        .also { nspkCache = it }
                        .let { result -> handler.post { call(result, null) } }
            } catch (e: Throwable) {
                e.printStackTrace()
                handler.post { call(null, e) }
            }
        }
    }

    fun allPackages(): List<Pkg> {
        val result = packages.toMutableList()
        // Bundled entries take precedence, so a custom package with the same name as a bundled one
        // is left out.
        customPackages.filter { cpkg -> !packages.any { it.eq(cpkg) } }.forEach { result += it }
        return result
    }

    val packages by lazy { fromJson(context.resources.openRawResource(R.raw.c2bmembers)) }

    // Reports whether the remote list differs from the bundled one: added, removed, or a changed schema.
    fun hasChanges(call: (Boolean, Throwable?) -> Unit) {
        getNspkPackages { remotePkgs, err ->
            if (remotePkgs != null) {
                call(when {
                    // Example: if the remote list has A and B and the bundled list has A and C,
                    // then B is new and this first branch returns true.
                    remotePkgs.any { rpkg ->
                        !packages.any {
                            it.packageName == rpkg.packageName
                        }
                    } -> true
                    packages.any { lpkg ->
                        !remotePkgs.any {
                            it.packageName == lpkg.packageName
                        }
                    } -> true
                    else -> packages.any { lpkg ->
                        remotePkgs.any { rpkg ->
                            lpkg.packageName == rpkg.packageName && lpkg.schema != rpkg.schema
                        }
                    }
                }, null)
            } else if (err != null) {
                err.printStackTrace()
                // A failed download reports false together with the error.
                call(false, err)
            }
        }
    }

    fun has(pkg: String): Boolean {
        // Custom packages count here as well, though hasChanges compares only the bundled list.
        return packages.any { it.packageName == pkg } ||
                customPackages.any { it.packageName == pkg }
    }
}
