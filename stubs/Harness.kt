// The host's and the user's hands, no more: the driver that runs the app under Robolectric as a phone
// would. start() starts the replacement team server (TeamServer) in-process, points the app's cloud
// address setting (site_camera_prefs / cloud_url) at it, installs the camera stand-in (CameraStandIn)
// and the media store stand-in (MediaStoreStandIn) and launches the MAIN/LAUNCHER activity resolved
// from the manifest, as the system does. It then keeps
// the activity stack as the system's activity manager would: activities the app starts are launched on
// top (CLEAR_TOP / SINGLE_TOP -> onNewIntent, CLEAR_TASK), results go back to startActivityForResult and
// ActivityResult API callers, finished activities are destroyed and the one below resumes, permission
// requests are answered as a user who allows them, the system file picker (GET_CONTENT) and the gallery
// (PICK) hand back the next file queued in picks, else a picture to pick is picked in GalleryStandIn, and
// other intents for other apps are cancelled (no such app here). The user's part: tap or long-press a view
// by id name or visible text (also in dialogs, bottom sheets and popup lists; lists scrolled to it), type
// into a view by id name or hint (a slider: dragged to a value), swipe a pager, pick a file, back, and
// read the screen.
// CameraX and the app work on their own threads, so the main looper is idled in a loop with short real
// sleeps (the fake clock moves with real time) until the app settles or a condition holds. A long wait
// lets the phone lie: its clock moves on at once and the app's alarms fire as their time comes. The
// phone can be put at a place (its GPS and network providers report the fix, the geocoder answers the
// address given), and its posted notices are read and tapped as in the status bar.
// Used by the project's tests (Harness.start().use { ... }) and by the README start command
// (HarnessRun: typed lines on standard input, the screen printed after each).
package com.zj.sitecamera.stubs

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.AbsListView
import android.widget.AbsSeekBar
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager2.widget.ViewPager2
import com.zj.sitecamera.data.AppDatabase
import com.google.android.material.textfield.TextInputLayout
import java.io.Closeable
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

class Harness private constructor() : Closeable {

    companion object {
        private const val STEP_MS = 10L

        /** Starts the server, sets the cloud address, installs the camera and launches the launcher activity. */
        fun start(): Harness = Harness().apply { launchApp() }
    }

    /** One activity on the stack: the intent that started it, and who waits for its result. */
    private class Record(val controller: ActivityController<out Activity>, val request: Intent, val caller: Activity?, val requestCode: Int) {
        val activity: Activity get() = controller.get()
        var resumed = true
    }

    private val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<Record>()
    private var toastsPrinted = 0

    /** The replacement team server the app talks to (its state can be checked through baseUrl). */
    val server: TeamServer = TeamServer.start()

    /** The activity on top of the stack (the one the user sees). */
    val activity: Activity get() = stack.last().activity

    /** Files the user picks in the system file picker (GET_CONTENT) or gallery (PICK), oldest first; none queued = cancelled. */
    val picks = ArrayDeque<java.io.File>()

    /** Intents the app sent to other apps' screens (none here: each came back cancelled), oldest first. */
    val otherApps = ArrayList<Intent>()

    /** Texts of all toasts shown so far, oldest first. */
    val toasts: List<String> get() = shadowOf(app).shownToasts.map { ReflectionHelpers.getField<String>(Shadow.extract(it), "text") ?: "" }

    private fun launchApp() {
        app.getSharedPreferences("site_camera_prefs", Context.MODE_PRIVATE).edit().putString("cloud_url", server.baseUrl).commit()
        CameraStandIn.install()
        MediaStoreStandIn.install()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = checkNotNull(app.packageManager.resolveActivity(main, 0)) { "no MAIN/LAUNCHER activity in the manifest" }.activityInfo
        launch(main.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), main, null, -1)
        settle()
    }

    // ---- the activity manager's part ----

    private fun launch(intent: Intent, request: Intent, caller: Activity?, requestCode: Int) {
        val below = stack.lastOrNull()?.takeIf { it.resumed }
        below?.controller?.pause()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        stack += Record(Robolectric.buildActivity(type, intent).setup(), request, caller, requestCode)
        below?.controller?.stop()
        below?.resumed = false
    }

    /** Destroys [record]; if it was on top and [resumeBelow], the one below gets its result and resumes. */
    private fun destroy(record: Record, resumeBelow: Boolean) {
        stack.remove(record)
        if (record.resumed) record.controller.pause()
        val below = stack.lastOrNull()
        if (record.resumed && resumeBelow && below != null) {
            below.controller.restart()
            if (record.requestCode >= 0 && record.caller === below.activity) {
                val finished = shadowOf(record.activity)
                shadowOf(below.activity).receiveResult(record.request, finished.resultCode, finished.resultIntent)
            }
            below.controller.resume().topActivityResumed(true)
            below.resumed = true
        }
        if (record.resumed) record.controller.stop()
        record.controller.destroy()
    }

    /** Brings an activity the app started to the screen, as the system would; false if there was none. */
    private fun startNext(): Boolean {
        val caller = stack.lastOrNull()?.activity ?: return false
        val started = shadowOf(caller).nextStartedActivityForResult ?: return false
        val request = started.intent
        if (request.action == PackageManager.ACTION_REQUEST_PERMISSIONS) { // the system's permission dialog: the user allows
            val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES) ?: emptyArray()
            shadowOf(app).grantPermissions(*names)
            shadowOf(caller).receiveResult(request, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_GRANTED }))
            return true
        }
        // The system's "install unknown apps" switch for this app: the user turns it on and comes back.
        if (request.action == android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val info = app.packageManager.resolveActivity(request, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo
        if (info == null || info.packageName != app.packageName) { // another app's screen: none here, so the user comes back
            if (request.action in listOf(Intent.ACTION_GET_CONTENT, Intent.ACTION_PICK) && started.requestCode >= 0 && picks.isNotEmpty()) { // but the pickers
                shadowOf(caller).receiveResult(request, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(picks.removeFirst())))
                return true
            }
            GalleryStandIn.pick(app, request)?.let { shadowOf(caller).receiveResult(request, Activity.RESULT_OK, Intent().setData(it)); return true }
            println("(no app here for $request: cancelled)")
            otherApps += request
            if (started.requestCode >= 0) shadowOf(caller).receiveResult(request, Activity.RESULT_CANCELED, null)
            return true
        }
        val intent = Intent(request).setClassName(info.packageName, info.name)
        val flags = intent.flags
        if (flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) stack.toList().asReversed().forEach { destroy(it, false) }
        val existing = stack.lastOrNull { it.activity.javaClass.name == info.name }
        val clearTop = existing != null && flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0
        val reuse = existing != null && flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 && (clearTop || existing === stack.last())
        if (clearTop) {
            while (stack.last() !== existing) destroy(stack.last(), false)
            if (!reuse) destroy(existing!!, false)
        }
        if (!reuse) {
            launch(intent, request, caller, started.requestCode)
            return true
        }
        val controller = existing!!.controller // onNewIntent, as singleTop / CLEAR_TOP|SINGLE_TOP ask
        if (existing.resumed) controller.pause() else controller.restart()
        controller.newIntent(intent)
        controller.resume().topActivityResumed(true)
        existing.resumed = true
        return true
    }

    /** One round of the system's duties; true if anything was done. */
    private fun manage(): Boolean {
        var acted = false
        while (startNext()) acted = true
        stack.lastOrNull { it.activity.isFinishing }?.let { destroy(it, true); acted = true }
        return acted
    }

    // ---- time ----

    private var lastStep = System.nanoTime()

    /** Runs the main looper up to now (its clock follows real time), then gives the other threads [STEP_MS]. */
    private fun step(): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val busy = !looper.isIdle
        val now = System.nanoTime()
        looper.idleFor(Duration.ofNanos((now - lastStep).coerceAtLeast(1_000_000)))
        lastStep = now
        if (SystemClock.elapsedRealtime() - fixReported >= 1000) report()
        windows().forEach { root -> shown(root).forEach { it.computeScroll() } } // as a drawn frame does: drawers slide
        val acted = manage()
        Thread.sleep(STEP_MS)
        return busy || acted
    }

    /** Lets the app run until its main thread has been quiet for [quietMs], at most [maxMs]. */
    fun settle(quietMs: Long = 300, maxMs: Long = 3000) {
        val end = System.currentTimeMillis() + maxMs
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            if (step()) quietSince = System.currentTimeMillis()
            else if (System.currentTimeMillis() - quietSince >= quietMs) return
        }
    }

    /** Lets the app run until [condition] holds; fails with the screen if it doesn't within [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("not reached in $timeoutMs ms; the screen:\n${screen()}")
            step()
        }
    }

    /** The phone lies for [ms]: its clock moves on at once, and the system fires the app's alarms as they fall due. */
    fun lie(ms: Long) {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val end = SystemClock.elapsedRealtime() + ms
        while (true) { // the app's alarms count in elapsed time (ELAPSED_REALTIME)
            val next = alarms.peekNextScheduledAlarm()?.takeIf { it.triggerAtTime <= end }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(((next?.triggerAtTime ?: end) - SystemClock.elapsedRealtime()).coerceAtLeast(0)))
            alarms.fireAlarm(next ?: break)
        }
    }

    // ---- where the phone is ----

    /** The fix the phone's GPS and network providers report, and when they last did (the phone's clock). */
    private var fix: Location? = null
    private var fixReported = 0L

    /** Puts the phone at [lat], [lng] (at [alt] m): its providers report that fix from now on; the geocoder answers [address] there (null: none found). */
    fun at(lat: Double, lng: Double, alt: Double? = null, address: String? = null) {
        fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; accuracy = 5f; alt?.let { altitude = it } }
        if (address == null) StandInGeocoder.addresses.remove(lat to lng)
        else StandInGeocoder.addresses[lat to lng] = Address(java.util.Locale.CHINA).apply { setAddressLine(0, address) }
        report()
        settle()
    }

    /** The providers report the fix now, as a device's do each second, and the GPS its sky: 8 satellites, 6 used in the fix. */
    private fun report() {
        val place = fix ?: return
        fixReported = SystemClock.elapsedRealtime()
        // one location service, whichever context the app asks it from (a font-scaled screen has its own)
        for (locations in (stack.map { it.activity } + app).map { it.getSystemService(LocationManager::class.java) }.distinct().map { shadowOf(it) }) {
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) locations.simulateLocation(Location(place)
                .apply { this.provider = provider; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
            locations.simulateGnssStatus(GnssStatus.Builder().apply {
                for (svid in 1..8) addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 40f, 45f, svid * 45f, true, true, svid <= 6, false, 0f, false, 0f)
            }.build())
        }
    }

    // ---- the user's part ----

    /** The windows the user sees, bottom first: the top activity and the dialogs and popups over it. */
    private fun windows(): List<View> {
        val top = stack.lastOrNull()?.activity?.window?.decorView ?: return emptyList()
        val roots = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").toList()
        return roots.drop(roots.indexOf(top).coerceAtLeast(0)).filter { it.visibility == View.VISIBLE }
    }

    /** The shown views of [root] in drawing order, leaving out closed drawers. */
    private fun shown(root: View): Sequence<View> = sequence {
        if (!root.isShown) return@sequence
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            val drawer = root is DrawerLayout && (child.layoutParams as DrawerLayout.LayoutParams).gravity != Gravity.NO_GRAVITY
            if (!drawer || (root as DrawerLayout).isDrawerVisible(child)) yieldAll(shown(child))
        }
    }

    /** All shown views, topmost window first. */
    private fun shownViews(): List<View> = windows().asReversed().flatMap { shown(it).toList() }

    private fun idName(view: View): String? =
        if (view.id == View.NO_ID) null else runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull()

    private fun hint(view: View): String? = when (view) {
        is TextInputLayout -> view.hint?.toString()
        is TextView -> view.hint?.toString()
        else -> null
    }

    /** Whether [view]'s hint, or its first line, is [target]. */
    private fun hintIs(view: View, target: String) = hint(view)?.let { it == target || it.substringBefore('\n') == target } == true

    /** A slider's lowest, highest and current value (the app's sliders are SeekBars); null for other views. */
    private fun slider(view: View): List<Float>? = (view as? AbsSeekBar)?.let { listOf(it.min, it.max, it.progress).map { v -> v.toFloat() } }

    /**
     * A shown view by id name, else by its visible text (exact, then contained), hint or class name (`SeekBar`);
     * topmost window first. `X#N` names the Nth of them (1-based, in screen order). One not in sight is looked
     * for in the lists of the topmost window, scrolled step by step as a finger does.
     */
    fun view(target: String): View {
        find(target)?.let { return it }
        for (dir in intArrayOf(-1, 1)) for (i in 1..100) { if (!scrollLists(dir)) break; find(target)?.let { return it } }
        throw AssertionError("nothing shown as \"$target\"; the screen:\n${screen()}")
    }

    private fun find(target: String): View? {
        val (name, nth) = Regex("(.+)#(\\d+)").matchEntire(target)?.destructured?.let { (n, i) -> n to i.toInt() } ?: (target to 1)
        val views = shownViews()
        fun text(v: View) = ((v as? TextView)?.text ?: v.contentDescription)?.toString()?.trim()
        return listOf<(View) -> Boolean>({ idName(it) == name }, { text(it) == name }, { text(it)?.contains(name, ignoreCase = true) == true },
            { hintIs(it, name) }, { it.javaClass.simpleName == name }).firstNotNullOfOrNull { test -> views.filter(test).ifEmpty { null } }?.getOrNull(nth - 1)
    }

    /** Scrolls the lists of the topmost window half a height on ([dir] 1: toward their end, -1: their start); false if none can. */
    private fun scrollLists(dir: Int): Boolean {
        val lists = windows().lastOrNull()?.let { root -> shown(root).filter { it.canScrollVertically(dir) }.toList() }.orEmpty()
        for (v in lists) if (v is AbsListView) v.scrollListBy(dir * v.height / 2) else v.scrollBy(0, dir * v.height / 2)
        step()
        return lists.isNotEmpty()
    }

    private fun press(target: String, long: Boolean) {
        val found = view(target)
        found.requestRectangleOnScreen(android.graphics.Rect(0, 0, found.width, found.height), true) // scrolled into sight
        var v: View? = found
        while (v != null) {
            val parent = v.parent
            if (!v.isEnabled) throw AssertionError("\"$target\" is disabled")
            if (if (long) v.isLongClickable else v.isClickable) {
                if (long) v.performLongClick() else v.performClick()
                break
            }
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(v)
                val id = parent.getItemIdAtPosition(position)
                if (long) parent.onItemLongClickListener?.onItemLongClick(parent, v, position, id)
                else parent.performItemClick(v, position, id)
                break
            }
            v = parent as? View
        }
        if (v == null) throw AssertionError("\"$target\" does not react to a ${if (long) "long press" else "tap"}")
        settle()
    }

    /** Taps the view shown by id name or text (a list item: its row), else the app's notice showing that text. */
    fun tap(target: String) {
        val notice = notices().firstOrNull { noticeText(it).contains(target, ignoreCase = true) }
        if (notice == null || find(target) != null) return press(target, long = false)
        notice.notification.contentIntent?.send() // as the system does: an activity comes through the stack
        if (notice.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) app.getSystemService(NotificationManager::class.java)!!.cancel(notice.tag, notice.id)
        settle()
    }

    /** The app's posted notices, as the status bar shows them. */
    private fun notices(): List<StatusBarNotification> = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.toList()

    private fun noticeText(n: StatusBarNotification) = listOfNotNull(n.notification.extras.getCharSequence(Notification.EXTRA_TITLE),
        n.notification.extras.getCharSequence(Notification.EXTRA_TEXT)).joinToString(" | ")

    /** Long-presses the view shown by id name or text. */
    fun longPress(target: String) = press(target, long = true)

    /** Types [text] into the field shown by id name or hint (replacing what it holds); a field's hint wins over a label of the same text. A slider is dragged to the value [text]. */
    fun type(target: String, text: String) {
        val hinted = shownViews().firstOrNull { it is EditText && hintIs(it, target) }
        val found = hinted ?: view(target)
        if (slider(found) != null) return slide(found, text.toFloatOrNull() ?: throw AssertionError("\"$text\" is not a number"))
        val field = found.let { (it as? TextInputLayout)?.editText ?: it } as? EditText
            ?: throw AssertionError("\"$target\" is not a text field")
        field.requestFocus()
        field.setText(text)
        settle()
    }

    /** Drags the slider [bar] to [value] as a finger does: down on its thumb, moved to the value's place, up there. */
    private fun slide(bar: View, value: Float) {
        val (from, to, now) = slider(bar)!!
        val (left, width) = bar.paddingLeft to bar.width - bar.paddingLeft - bar.paddingRight
        fun x(v: Float) = left + (v - from) / (to - from) * width
        val down = SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to x(now), MotionEvent.ACTION_MOVE to x(value), MotionEvent.ACTION_UP to x(value)))
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, bar.height / 2f, 0).also { bar.dispatchTouchEvent(it) }.recycle()
        settle()
    }

    /** Swipes the shown pager (the app's are ViewPager2) one page, [direction] "left" (to the next) or "right", as a finger does. */
    fun swipe(direction: String) {
        val sign = when (direction) { "left" -> -1; "right" -> 1; else -> throw AssertionError("swipe left or swipe right") }
        val pager = shownViews().filterIsInstance<ViewPager2>().firstOrNull() ?: throw AssertionError("no pager shown")
        pager.beginFakeDrag()
        repeat(10) { pager.fakeDragBy(sign * pager.width * 0.06f); step() } // 60% of its width in 100 ms
        pager.endFakeDrag()
        settle()
    }

    /** The back key, to the topmost window (a dialog or popup, else the activity). */
    fun back() {
        val window = windows().lastOrNull() ?: throw AssertionError("the app is closed")
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        settle()
    }

    /** What the screen shows: the activity, the shown texts (with view id names), dialogs and popups, new toasts. */
    fun screen(): String = buildString {
        if (stack.isEmpty()) appendLine("(the app is closed)")
        for (root in windows()) {
            val dialog = ShadowDialog.getShownDialogs().firstOrNull { it.window?.peekDecorView() === root }
            appendLine(when {
                root === activity.window.decorView -> "== ${activity.javaClass.simpleName}"
                dialog != null -> "-- dialog (${dialog.javaClass.simpleName})"
                else -> "-- popup"
            })
            for (v in shown(root)) {
                val id = idName(v)?.let { "[$it] " } ?: ""
                val state = listOfNotNull(
                    (v as? CompoundButton)?.let { if (it.isChecked) "on" else "off" },
                    "disabled".takeIf { !v.isEnabled && (v.isClickable || v is EditText) },
                    (v as? EditText)?.hint?.let { "hint: $it" }).joinToString(", ").let { if (it.isEmpty()) "" else " ($it)" }
                val text = (v as? TextView)?.text?.toString()?.trim()
                when {
                    v is EditText -> appendLine("  $id\"${text.orEmpty()}\" edit$state")
                    slider(v) != null -> slider(v)!!.map { "$it".removeSuffix(".0") }.let { (from, to, now) -> appendLine("  $id${v.javaClass.simpleName} $now ($from..$to)$state") }
                    !text.isNullOrEmpty() -> appendLine("  $id\"${text.replace("\n", "\\n")}\"$state")
                    (id.isNotEmpty() || v.contentDescription != null) && v !is AdapterView<*> && (v.isClickable || v.contentDescription != null) ->
                        appendLine("  $id${v.contentDescription?.let { "\"$it\" " } ?: ""}(button)$state")
                }
            }
        }
        for (n in notices()) appendLine("notice: \"${noticeText(n)}\"")
        val all = toasts
        for (t in all.drop(toastsPrinted)) appendLine("toast: \"$t\"")
        toastsPrinted = all.size
    }

    /** Closes the app (activities destroyed), shuts CameraX down and stops the server. */
    override fun close() {
        while (stack.isNotEmpty()) destroy(stack.last(), false)
        val shutdown = ProcessCameraProvider.shutdown()
        val end = System.currentTimeMillis() + 5000
        while (!shutdown.isDone && System.currentTimeMillis() < end) step()
        server.stop()
        StandInGeocoder.addresses.clear()
        // the app's database singleton goes with this app, so the next start is a fresh phone
        ReflectionHelpers.getStaticField<AppDatabase?>(AppDatabase::class.java, "INSTANCE")?.close()
        ReflectionHelpers.setStaticField(AppDatabase::class.java, "INSTANCE", null)
    }

    /** The start command's loop: reads typed lines from [input] and prints the screen after each. */
    fun run(input: java.io.InputStream) {
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { input.bufferedReader().forEachLine { lines.put(it) }; lines.put("quit") }
        println("SiteCamera under Robolectric, team server stand-in at ${server.baseUrl}")
        val commands = "tap X | long X | type X TEXT | swipe left|right | pick FILE | at LAT LNG [ALT] [ADDRESS] | back | show | wait SECONDS | quit"
        println("commands: $commands  (X: id name, text or hint, X#N the Nth; \"...\" for spaces)")
        print(screen())
        while (true) {
            val line = lines.poll()?.trim() ?: run { step(); null } ?: continue
            if (line.isEmpty()) continue
            val command = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            val target = if (rest.startsWith('"')) rest.drop(1).substringBefore('"') else rest.substringBefore(' ')
            val after = if (rest.startsWith('"')) rest.drop(1).substringAfter('"').trim() else rest.substringAfter(' ', "").trim()
            println("> $line")
            try {
                when (command) {
                    "tap" -> tap(if (rest.startsWith('"')) target else rest)
                    "long" -> longPress(if (rest.startsWith('"')) target else rest)
                    "type" -> type(target, after)
                    "swipe" -> swipe(rest)
                    "pick" -> picks += java.io.File(rest)
                    "back" -> back()
                    "show" -> settle()
                    "at" -> { // the phone is taken to LAT LNG [ALT] [ADDRESS]
                        val words = rest.split(Regex("\\s+"))
                        val (lat, lng) = words.take(2).mapNotNull { it.toDoubleOrNull() }.takeIf { it.size == 2 } ?: throw AssertionError("at LAT LNG [ALT] [ADDRESS]")
                        val alt = words.getOrNull(2)?.toDoubleOrNull()
                        at(lat, lng, alt, words.drop(if (alt == null) 2 else 3).joinToString(" ").ifEmpty { null })
                    }
                    "wait" -> { // the user waits N seconds; past the first 5 the phone lies there, its clock moving on at once
                        val ms = ((rest.toDoubleOrNull() ?: 1.0) * 1000).toLong()
                        if (ms > 5000) lie(ms - 5000)
                        val end = System.currentTimeMillis() + ms.coerceAtMost(5000)
                        while (System.currentTimeMillis() < end) step()
                    }
                    "quit", "exit" -> return
                    else -> { println("? $commands"); continue }
                }
            } catch (e: AssertionError) {
                println("! ${e.message?.substringBefore("; the screen")}")
            }
            print(screen())
            if (stack.isEmpty()) return
        }
    }
}

/** The README start command: runs the app under Robolectric's runner and hands it standard input. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // the phone's screen of the tests
class HarnessRun {
    @Test
    fun run() = Harness.start().use { it.run(System.`in`) }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // The public hosts the app names are not reached: https goes to a closed port on this machine (as in the tests).
            System.setProperty("https.proxyHost", "::1"); System.setProperty("https.proxyPort", "9")
            val result = JUnitCore().run(HarnessRun::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
