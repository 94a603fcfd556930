/*
 * Shows a bottom-sheet list of installed apps that can take a payment link, and opens the one the
 * user taps. The companion asks the package manager which activities handle the link and which
 * known packages can be launched. Its open() starts the chosen app with the link and falls back to
 * store pages. onViewCreated merges those lists, can move the last-used app to the end, and in
 * all-banks mode adds headers and banks that are not installed. It then hands the rows to Adapter,
 * which filters them by the search text. Builder packs the settings into the arguments bundle and
 * keeps the listeners in static maps under random keys; onDestroy removes them, and Storage
 * remembers the last app chosen.
 */
package soft.eac.fastpay

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.graphics.drawable.toBitmap
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import java.io.InputStream
import java.net.URL
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.concurrent.thread

import soft.eac.fastpay.databinding.FragmentFastPayDialogBinding
import soft.eac.fastpay.databinding.ViewDividerItemBinding
import soft.eac.fastpay.databinding.ViewSpbBankItemBinding

/**
 * The fragment reads every setting from its arguments bundle, so a recreated instance sees the
 * same flags; it reaches the callbacks only through the Builder map keys stored there.
 */
internal class FastPayDialogFragment : BottomSheetDialogFragment() {

    companion object {
        const val ARG_TITLE = "ARG_TITLE"
        const val ARG_HIDE_ICON = "ARG_HIDE_ICON"
        const val ARG_ALL_BANKS = "ARG_ALL_BANKS"
        const val ARG_ANY_APPS = "ARG_ANY_APPS"
        const val ARG_LINK = "ARG_LINK"
        private const val ARG_VIEW_CLASS = "ARG_VIEW_CLASS"
        private const val ARG_SELECT_LISTENER = "ARG_SELECT_LISTENER"
        private const val ARG_NEED_UPDATE_LISTENER = "ARG_NEED_UPDATE_LISTENER"
        private const val ARG_CLOSE_LISTENER = "ARG_CLOSE_LISTENER"

        /**
         * Preference key under which the package of the last app that handled a link is saved.
         */
        private const val KEY_LAST_PAY_APP = "KEY_LAST_PAY_APP"

        /**
         * From API 33 the flags must be wrapped in ResolveInfoFlags, and MATCH_ALL is passed
         * there; older versions get flags 0, so the result set can differ between versions.
         */
        private fun getPackages(context: Context, intent: Intent): List<ResolveInfo> {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                context.packageManager.queryIntentActivities(intent,
                        PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL.toLong()))
            else
                context.packageManager.queryIntentActivities(intent, 0)
        }

        /**
         * getPackageInfo throws NameNotFoundException for a package that is not installed; callers
         * catch it with their own Throwable handler.
         */
        private fun getInfo(context: Context, packageName: String): PackageInfo {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                context.packageManager.getPackageInfo(packageName,
                        PackageManager.PackageInfoFlags.of(
                                PackageManager.MATCH_ALL.toLong()
                        ))
            else
                context.packageManager.getPackageInfo(packageName, 0)
        }

        /**
         * Builds one entry per activity that can VIEW the link, not one per app. An entry is kept
         * when Packages.has knows the package, when isAnyApps is set, or when its label contains
         * the bank word in Russian or English, ignoring case. For example, the label "City BANK"
         * matches "bank". Kept entries have isAvailable = true, so open() later sends them the
         * link unchanged. Any exception discards the entries already collected and returns an
         * empty list.
         */
        @JvmStatic
        fun getAppsAvailable(packages: Packages, isAnyApps: Boolean, link: String? = null): MutableList<SbpBank> {
            return try {
                val packageManager = packages.context.packageManager
                val banks = mutableListOf<SbpBank>()
                // Without a link, a fixed https test link is resolved, so the list shows the apps
                // that accept such payment links.
                val uri = Uri.parse(link ?: "https://qr.nspk.ru/test")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                val list = getPackages(packages.context, intent)
                list.forEach { info ->
                    val activityInfo = info.activityInfo
                    val packageName = activityInfo.applicationInfo.packageName
                    val appName = activityInfo.loadLabel(packageManager).toString()
                    if (packages.has(packageName) || isAnyApps || appName.contains("банк", true) || appName.contains("bank", true)) {
                        banks += SbpBank(
                                title = appName,
                                icon = packageManager.getApplicationIcon(packageName).toBitmap(),
                                packageName = packageName,
                                isAvailable = true
                        )
                    }
                }
                banks
            } catch (th: Throwable) {
                th.printStackTrace()
                mutableListOf()
            }
        }

        /**
         * Returns the Packages entries that are not in `without` and have a launch intent, marked
         * isAvailable = false so that open() rewrites the link scheme for them. Titles come from
         * getInfo. A failure on any package empties the whole result.
         */
        @JvmStatic
        fun getAppsLauncher(packages: Packages, without: List<String> = listOf()): List<SbpBank> {
            return try {
                val packageManager = packages.context.packageManager
                val banks = mutableListOf<SbpBank>()
                packages.allPackages().forEach { pkg ->
                    val packageName = pkg.packageName
                    // A null launch intent means the package is not installed or has no launcher
                    // activity, so it is skipped.
                    if (!without.contains(packageName) && packageManager.getLaunchIntentForPackage(packageName) != null) {
                        banks += SbpBank(
                                title = getInfo(packages.context, packageName).applicationInfo.loadLabel(packageManager).toString(),
                                icon = packageManager.getApplicationIcon(packageName).toBitmap(),
                                packageName = packageName,
                                isAvailable = false
                        )
                    }
                }
                banks
            } catch (th: Throwable) {
                th.printStackTrace()
                listOf()
            }
        }

        /**
         * Returns true when some activity was started, whether the bank app or, after any failure,
         * a store page. A missing package, a bad URI or no matching activity all end in
         * openMarket.
         */
        @JvmStatic
        fun open(packages: Packages, bank: SbpBank, link: String): Boolean {
            return try {
                val context = packages.context
                var targetLink = link
                if (!bank.isAvailable) {
                    // Throwing here routes a package that Packages does not know into the catch,
                    // and so to the store fallback.
                    val pkg = packages.allPackages().firstOrNull { it.packageName == bank.packageName }
                            ?: throw IllegalStateException("Package \"${bank.packageName}\" not found")
                    targetLink = targetLink.replace("http:", "${pkg.schema}:")
                            .replace("https:", "${pkg.schema}:")
                }
                val uri = Uri.parse(targetLink)
                // setPackage limits the match to the chosen app. NEW_TASK allows starting from a
                // context that is not an Activity, and NO_HISTORY keeps the target activity off
                // the back stack once the user leaves it.
                val intent = Intent(Intent.ACTION_VIEW, uri)
                        .setPackage(bank.packageName)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)
                // With BROWSABLE added, only activities that declare that category can match the
                // rewritten scheme link.
                if (!bank.isAvailable)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                context.startActivity(intent)
                true
            } catch (th: Throwable) {
                th.printStackTrace()
                openMarket(packages.context, bank)
            }
        }

        /**
         * The || chain tries four store links in order and stops at the first one that starts; it
         * returns false only if none of them can be opened.
         */
        private fun openMarket(context: Context, bank: SbpBank): Boolean {
            return open(context, "market://details?id=${bank.packageName}")
                    || open(context, "https://www.rustore.ru/catalog/app/${bank.packageName}")
                    || open(context, "https://appgallery.cloud.huawei.com/appDetail?pkgName=${bank.packageName}")
                    || open(context, "https://play.google.com/store/apps/details?id=${bank.packageName}&hl=ru")
        }

        /**
         * This overload sets no package, so any app or browser that handles the link may open it.
         * Failures return false instead of throwing.
         */
        private fun open(context: Context, link: String): Boolean {
            return try {
                context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(link))
                                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                )
                true
            } catch (th: Throwable) {
                th.printStackTrace()
                false
            }
        }
    }

    /**
     * Set as soon as a row is tapped, even if no app opens, and passed to the close listener.
     */
    private var isSelected = false
    /**
     * Belongs to this fragment instance; a newly created fragment starts at false.
     */
    private val isCallDismiss = AtomicBoolean()
    /**
     * Assigned in onCreateView, which the framework calls before onViewCreated reads it.
     */
    private lateinit var binding: FragmentFastPayDialogBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        binding = FragmentFastPayDialogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun getTheme() = R.style.MyTransparentBottomSheetDialogTheme

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = view.context

        // The icon is hidden only when the argument is true; with no arguments bundle it stays
        // visible.
        binding.ivIcon.visibility = if (isHideIcon()) View.GONE else View.VISIBLE

        // Builder always stores a title, "" when none was set, so an unset title hides the text
        // view.
        getTitle()?.let { title ->
            binding.tvTitle.text = title
            if (title.isEmpty()) binding.tvTitle.visibility = View.GONE
        }
        binding.rvList.layoutManager = LinearLayoutManager(context)

        val link = getLink()
        var isScroll = false

        // A flag set on FastPayActivity turns the mode on even when the arguments leave it off.
        val isAllBanks = FastPayActivity.isAllBanks || isAllBanks()
        val isAnyApps = FastPayActivity.isAnyApps || isAnyApps()

        val storage = Storage(context)
        val packages = Packages(context)
        // Launchable packages that are not already link handlers go in at index 0, before the link
        // handlers. Example: handlers [A, B] and launchable [C, A] give without = [A, B],
        // launchers [C], and a final list [C, A, B].
        var apps = getAppsAvailable(packages, isAnyApps, link).apply {
            val launchers = getAppsLauncher(packages, map { it.packageName })
            addAll(0, launchers)
        }

        // With no saved package, or in either special mode, the order stays as built.
        val lastPayAppPackage = storage.getString(KEY_LAST_PAY_APP)
        if (lastPayAppPackage != null) {
            // Each entry maps to 1 if it is the last-used package and to -1 otherwise. Because
            // sortedWith is stable, only that entry moves to the end: [C, A, B] with last-used A
            // becomes [C, B, A].
            apps = when {
                isAllBanks || isAnyApps -> apps
                // The last used app goes to the end of the list
                else -> apps.sortedWith(Comparator<SbpBank> { o1, o2 ->
                    compareValues(
                            if (o1.packageName == lastPayAppPackage) {
                                // isScroll turns true only when the sort compares the last-used
                                // entry. A list with fewer than two items is never compared, so it
                                // never scrolls.
                                isScroll = true
                                1
                            } else -1,
                            if (o2.packageName == lastPayAppPackage) {
                                isScroll = true
                                1
                            } else -1
                    )
                }).toMutableList()
            }
        }
        // Index of the last app row, where the sort above puts the last-used app; the scroll below
        // targets it.
        var position = apps.size - 1
        if (isAllBanks) {
            // Known bank packages that do not already appear among the installed-app rows.
            val sbpBanks = packages.packages.filter { pkg ->
                apps.none { it.packageName == pkg.packageName }
            }
            // Generics are erased at runtime, so this cast lets Divider rows go into the same
            // list; from here on apps holds mixed items, which Adapter takes as List<Any>.
            @Suppress("UNCHECKED_CAST")
            val items = apps as MutableList<Any>
            // Headers are added only when extra banks exist: one at the top, and one after the
            // installed apps followed by each missing bank. Those banks have no bitmap, so their
            // rows load iconUrl, and isAvailable = false sends them through the scheme rewrite in
            // open().
            if (sbpBanks.isNotEmpty()) {
                position++
                items.add(0, Divider(
                        title = "Установленные приложения",
                        hasDivider = true
                ))
                items.add(Divider(
                        title = "Остальные банки",
                        hasDivider = true
                ))
                sbpBanks.forEach {
                    items.add(SbpBank(
                            title = it.bankName,
                            icon = null,
                            packageName = it.packageName,
                            isAvailable = false,
                            iconUrl = it.logoURL
                    ))
                }
            }
        }
        // The search field is shown only in all-banks mode.
        binding.flSearch.visibility = if (isAllBanks) View.VISIBLE else View.GONE

        // Tapping a row with a link tries open() first and asks the select listener only if that
        // fails. If either returns true, the package is saved and the sheet is dismissed. Because
        // a store fallback also returns true, its package is saved as well. With no link, only the
        // listener runs; its result is ignored and the sheet stays open.
        val adapter = Adapter(apps, getViewClazz()) { bank ->
            isSelected = true
            val selectListener = getSelectListener()
            link?.let {
                if (open(packages, bank, it) || selectListener?.invoke(bank) == true) {
                    // apply() on Storage writes the staged value asynchronously.
                    storage.put(KEY_LAST_PAY_APP, bank.packageName).apply()
                    dialog?.dismiss()
                }
            } ?: selectListener?.invoke(bank)
        }
        // Matches the trimmed text against SbpBank titles, ignoring case; Divider rows are dropped
        // while a filter is active, and empty text brings back the full list.
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val filter = s.toString().trim()
                if (filter.isEmpty()) {
                    adapter.reset()
                } else {
                    adapter.filter {
                        if (it is SbpBank) {
                            return@filter it.title?.contains(filter, true) ?: false
                        }
                        false
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
        binding.rvList.adapter = adapter
        // Visibility is decided once from the unfiltered list, so a search that matches nothing
        // leaves the empty view hidden.
        binding.rvList.visibility = if (apps.isNotEmpty()) View.VISIBLE else View.GONE
        binding.tvEmpty.visibility = if (apps.isEmpty()) View.VISIBLE else View.GONE

        if (isScroll) {
            // Posting delays the scroll until the RecyclerView has laid out its adapter rows.
            view.post {
                binding.rvList.smoothScrollToPosition(position)
            }
        }

        // Only the first value from Packages.hasChanges is passed on; the second is ignored.
        getNeedUpdateListener()?.let { listener -> packages.hasChanges { needUpdate, _ -> listener(needUpdate) } }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A transparent window background leaves only the layout's own background visible.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // The framework follows a cancel with onDismiss, where the close listener is called.
        println("FPD:CANCEL")
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // onDismiss can run more than once for one dialog, so getAndSet lets only the first call
        // reach the close listener. A configuration change also dismisses the dialog; that is no
        // close.
        if (activity?.isChangingConfigurations == true || isCallDismiss.getAndSet(true)) return
        println("FPD:DISMISS")
        // The listener learns whether a row was tapped, not whether an app actually opened.
        getCloseListener()?.invoke(isSelected)
    }

    override fun onDestroy() {
        super.onDestroy()
        // After removal, a fragment recreated from the same arguments gets null from every
        // listener getter.
        arguments?.let { Builder.removeListeners(it) }
    }

    private fun getTitle() = arguments?.getString(ARG_TITLE)
    /**
     * Each flag getter returns false when arguments are missing.
     */
    private fun isHideIcon() = arguments?.getBoolean(ARG_HIDE_ICON, false) ?: false
    private fun isAllBanks() = arguments?.getBoolean(ARG_ALL_BANKS, false) ?: false
    private fun isAnyApps() = arguments?.getBoolean(ARG_ANY_APPS, false) ?: false

    /**
     * Class.forName throws ClassNotFoundException for a name that does not resolve, and that
     * exception escapes onViewCreated.
     */
    private fun getViewClazz(): Class<*>? {
        return arguments?.getString(ARG_VIEW_CLASS)?.let {
            Class.forName(it)
        }
    }

    private fun getLink() = arguments?.getString(ARG_LINK)

    /**
     * Returns null when no listener was set or its entry has already been removed.
     */
    private fun getSelectListener(): ((SbpBank) -> Boolean)? {
        return arguments?.getString(ARG_SELECT_LISTENER)?.let { Builder.selectListener(it) }
    }

    private fun getNeedUpdateListener(): ((Boolean) -> Unit)? {
        return arguments?.getString(ARG_NEED_UPDATE_LISTENER)?.let { Builder.needUpdateListener(it) }
    }

    private fun getCloseListener(): ((Boolean) -> Unit)? {
        return arguments?.getString(ARG_CLOSE_LISTENER)?.let { Builder.closeListener(it) }
    }

    /**
     * Header row: bind shows the divider line only when hasDivider is true and always sets the
     * title.
     */
    private class DividerView @JvmOverloads constructor(
            context: Context,
            attrs: AttributeSet? = null,
            defStyle: Int = 0
    ) : FrameLayout(context, attrs, defStyle) {
        private val binding = ViewDividerItemBinding.inflate(LayoutInflater.from(context), this, true)
        fun bind(data: Divider) {
            binding.flDivider.visibility = if (data.hasDivider) View.VISIBLE else View.GONE
            binding.tvTitle.text = data.title
        }
    }

    /**
     * Custom row classes passed to Builder.setViewClass must implement this, be a View and have a
     * constructor taking a Context. Adapter recognises bank rows only by this interface.
     */
    interface ISbpBankView {
        fun bind(bank: SbpBank)
    }

    private class SbpBankView @JvmOverloads constructor(
            context: Context,
            attrs: AttributeSet? = null,
            defStyle: Int = 0
    ) : FrameLayout(context, attrs, defStyle), ISbpBankView {
        private val binding = ViewSpbBankItemBinding.inflate(LayoutInflater.from(context), this, true)
        private var data: SbpBank? = null

        /**
         * Puts the click listener on the inflated row layout, the child of this wrapper, so taps
         * on it reach the Adapter's handler.
         */
        override fun setOnClickListener(l: OnClickListener?) {
            binding.root.setOnClickListener(l)
        }

        override fun bind(bank: SbpBank) {
            this.data = bank
            when {
                // A bitmap already on the bank is shown at once; only entries without one fall
                // through to iconUrl.
                bank.icon != null -> binding.ivIcon.setImageBitmap(bank.icon)
                else -> {
                    // A recycled row shows no icon of the bank that it was bound to before.
                    binding.ivIcon.setImageDrawable(null)
                    bank.iconUrl?.let { loadImage(bank, it) }
                }
            }
            binding.tvTitle.text = bank.title
        }

        /**
         * Starts a new thread for each bind, with no cache, so a row bound again downloads again.
         * The bitmap is applied on the UI thread through post; the check uses ==, so it depends on
         * SbpBank's equals. If decodeStream returns null, the icon is cleared.
         */
        private fun loadImage(data: SbpBank, link: String) = thread {
            var stream: InputStream? = null
            try {
                stream = URL(link).openConnection().getInputStream()
                val bitmap = BitmapFactory.decodeStream(stream)
                post {
                    // The view may have been rebound to another bank meanwhile
                    if (this.data == data) {
                        binding.ivIcon.setImageBitmap(bitmap)
                    }
                }
            } catch (th: Throwable) {
                th.printStackTrace()
            } finally {
                // Closes the stream on success and on failure.
                stream?.close()
            }
        }
    }

    /**
     * Keeps the full row list and an optional filtered copy; every adapter method reads through
     * data(), so filtering never changes the original list.
     */
    private class Adapter(
            private val data: List<Any>,
            private val clazz: Class<*>?,
            private val onSelected: (SbpBank) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        companion object {
            /**
             * getItemViewType returns 0 for anything that is neither kind, and onCreateViewHolder
             * treats every non-header type as a bank row.
             */
            private const val TYPE_HEADER = 1
            private const val TYPE_BANK = 2
        }

        private var filtered: List<Any>? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = when (viewType) {
                TYPE_HEADER -> DividerView(parent.context)
                else -> {
                    // The custom class is built through reflection using its Context constructor;
                    // a missing constructor throws NoSuchMethodException here.
                    when (clazz) {
                        null -> SbpBankView(parent.context)
                        else -> clazz.getDeclaredConstructor(Context::class.java)
                            .newInstance(parent.context) as View
                    }
                }
            }
            // Rows are created without a parent, so width and height are set explicitly to fill
            // the list width.
            view.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
            return object : RecyclerView.ViewHolder(view) {}
        }

        /**
         * The binding is chosen by the view's class, not by its view type; a custom row that is
         * not an ISbpBankView gets neither binding nor click listener.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val data = data()[position]

            val itemView = holder.itemView
            when (itemView) {
                is ISbpBankView -> {
                    data as SbpBank
                    itemView.bind(data)
                    // The lambda captures this row's item; binding the holder again replaces the
                    // listener with one for the new item.
                    holder.itemView.setOnClickListener { onSelected(data) }
                }
                is DividerView -> {
                    itemView.bind(data as Divider)
                }
            }
        }

        override fun getItemViewType(position: Int) = when (data()[position]) {
            is Divider -> TYPE_HEADER
            is SbpBank -> TYPE_BANK
            else -> 0
        }

        override fun getItemCount(): Int = data().size

        fun data() = filtered ?: data

        /**
         * Always scans the full list, not the previous result, so each keystroke filters from
         * scratch, and then redraws every row.
         */
        fun filter(block: (Any) -> Boolean) {
            val filtered = ArrayList<Any>()
            for (datum in data) {
                if (block(datum))
                    filtered += datum
            }
            this.filtered = filtered
            notifyDataSetChanged()
        }

        /**
         * Clearing the filtered copy makes data() return the full list again.
         */
        fun reset() {
            filtered = null
            notifyDataSetChanged()
        }
    }

    /**
     * Fluent setters collect the settings, and create() copies them into a new fragment's
     * arguments. Each create() call registers the listeners again under fresh keys.
     */
    class Builder {

        private var title: String? = null
        private var hideIcon = false
        private var link: String? = null
        private var clazz: String? = null
        private var allBanks = false
        private var anyApps = false
        private var selectListener: ((SbpBank) -> Boolean)? = null
        private var needUpdateListener: ((Boolean) -> Unit)? = null
        private var closeListener: ((Boolean) -> Unit)? = null

        fun setTitle(title: String?): Builder {
            this.title = title
            return this
        }

        fun setHideIcon(value: Boolean): Builder {
            this.hideIcon = value
            return this
        }

        /**
         * Only the class name is stored; the fragment reloads the class by name when it builds its
         * view.
         */
        fun <T : ISbpBankView> setViewClass(clazz: Class<T>): Builder {
            this.clazz = clazz.name
            return this
        }

        fun setLink(link: String): Builder {
            this.link = link
            return this
        }

        fun setSelectListener(listener: ((SbpBank) -> Boolean)? = null): Builder {
            this.selectListener = listener
            return this
        }

        fun setNeedUpdateListener(listener: ((Boolean) -> Unit)? = null): Builder {
            this.needUpdateListener = listener
            return this
        }

        fun setCloseListener(listener: ((Boolean) -> Unit)? = null): Builder {
            this.closeListener = listener
            return this
        }

        fun setAllBanks(value: Boolean): Builder {
            this.allBanks = value
            return this
        }

        fun setAnyApps(value: Boolean): Builder {
            this.anyApps = value
            return this
        }

        fun create() = FastPayDialogFragment().apply {
            arguments = Bundle().apply {
                // A null title is stored as "", which onViewCreated hides.
                putString(ARG_TITLE, title ?: "")
                putBoolean(ARG_HIDE_ICON, hideIcon)
                putBoolean(ARG_ALL_BANKS, allBanks)
                putBoolean(ARG_ANY_APPS, anyApps)

                this@Builder.clazz?.let { putString(ARG_VIEW_CLASS, it) }
                this@Builder.link?.let { putString(ARG_LINK, it) }
                // Only the key string goes into the bundle; the lambda itself stays in the static
                // map.
                this@Builder.selectListener?.let { putString(ARG_SELECT_LISTENER, addOnSelect(it)) }
                this@Builder.needUpdateListener?.let { putString(ARG_NEED_UPDATE_LISTENER, addNeedUpdate(it)) }
                this@Builder.closeListener?.let { putString(ARG_CLOSE_LISTENER, addOnClose(it)) }
            }
        }

        // Listeners can't be put into the arguments bundle, so they are kept here under a random key
        companion object {

            /**
             * These static maps are shared by every dialog in the process and locked one at a
             * time. Entries stay until removeListeners runs, and they are gone after the process
             * dies, so a restored fragment then finds null listeners.
             */
            private val selectListeners = linkedMapOf<String, ((SbpBank) -> Boolean)>()
            private val needUpdateListeners = linkedMapOf<String, ((Boolean) -> Unit)>()
            private val closeListeners = linkedMapOf<String, ((Boolean) -> Unit)>()

            /**
             * The containsKey check keeps an existing entry if a random UUID ever repeats; the
             * returned key is what create() stores in the arguments.
             */
            private fun addOnSelect(selectListener: ((SbpBank) -> Boolean)): String {
                synchronized(selectListeners) {
                    val key = UUID.randomUUID().toString()
                    if (!selectListeners.containsKey(key)) {
                        selectListeners[key] = selectListener
                    }
                    return key
                }
            }

            private fun addNeedUpdate(needUpdateListener: ((Boolean) -> Unit)): String {
                synchronized(needUpdateListeners) {
                    val key = UUID.randomUUID().toString()
                    if (!needUpdateListeners.containsKey(key)) {
                        needUpdateListeners[key] = needUpdateListener
                    }
                    return key
                }
            }

            private fun addOnClose(closeListener: ((Boolean) -> Unit)): String {
                synchronized(closeListeners) {
                    val key = UUID.randomUUID().toString()
                    if (!closeListeners.containsKey(key)) {
                        closeListeners[key] = closeListener
                    }
                    return key
                }
            }

            /**
             * Each lookup returns null for a key that was never added or has been removed.
             */
            internal fun selectListener(key: String) = synchronized(selectListeners) { selectListeners[key] }
            internal fun needUpdateListener(key: String) = synchronized(needUpdateListeners) { needUpdateListeners[key] }
            internal fun closeListener(key: String) = synchronized(closeListeners) { closeListeners[key] }

            /** Drops the listeners of a dialog that is destroyed; FastPayActivity never restores one. */
            internal fun removeListeners(arguments: Bundle) {
                // getString returns null for a listener that was never set, and removing a null
                // key from a LinkedHashMap simply returns null.
                synchronized(selectListeners) { selectListeners.remove(arguments.getString(ARG_SELECT_LISTENER)) }
                synchronized(needUpdateListeners) { needUpdateListeners.remove(arguments.getString(ARG_NEED_UPDATE_LISTENER)) }
                synchronized(closeListeners) { closeListeners.remove(arguments.getString(ARG_CLOSE_LISTENER)) }
            }
        }
    }

    /**
     * Holds one editor, created at construction: put() only stages a value, and nothing reaches
     * the preferences until apply() is called. getString returns defValue, null by default, when
     * the key is absent.
     */
    class Storage(context: Context) {
        private val pref = context.getSharedPreferences("FAST_PAY_STORAGE", Context.MODE_PRIVATE)
        private val editor = pref.edit()

        fun put(key: String, value: String): Storage {
            editor.putString(key, value)
            return this
        }

        fun getString(key: String, defValue: String? = null) = pref.getString(key, defValue)

        fun apply() = editor.apply()
    }
}
