/*
 * Manages the user's avatar. It keeps the avatar's appearance attributes and its worn and owned
 * accessory ids in memory, forwards changes to Unity through ToUnity, and keeps a local database
 * of accessory and animation metadata that is filled from JSON mapping files fetched by
 * FileDownloader. initialize starts both mapping downloads and registers a receiver for API-ready
 * and gift events. A loadAccessories request made before the accessory mapping file exists waits
 * in pendingLoadOptions and is replayed after parsing. Face, accessory and animation downloads are
 * wrapped in suspendCoroutine so GlobalScope coroutines can await the listener callbacks, and
 * finished accessory and animation downloads are stored with a timestamp so unchanged files can be
 * skipped later.
 */
package com.talrato.placey.service.avatar

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.JsonReader
import android.util.Pair
import com.talrato.app.core.CompletionBarrier
import com.talrato.app.log.Logger
import com.talrato.app.function.Callback
import com.talrato.app.stream.Stream
import java.util.stream.Collectors as MainScheduler
import com.talrato.app.util.ZipUtils
import com.talrato.app.util.AssetsHelper
import com.talrato.app.util.StringUtils
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.FileSystem
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.service.file.FileDownloadCallback
import com.talrato.placey.service.file.TransferTask
import com.talrato.placey.service.file.FileDownloader
import com.talrato.placey.service.file.TransferManager
import com.talrato.placey.unity.applinks.ToUnity
import com.talrato.placey.unity.applinks.model.AnimationExportConfig
import com.talrato.placey.unity.applinks.model.AvatarAttributes
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.TimeEstimator
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.StorageClient
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.Avatars
import com.google.common.base.Function
import com.google.common.base.MoreObjects
import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.ListMultimap
import com.google.gson.Gson
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import org.json.JSONException
import org.json.JSONObject

/**
 * Shared through getInstance as one instance per process. Its sets and lists are read and written
 * by callers, by GlobalScope coroutines and by downloader listeners.
 */
class AvatarManager(val context: Context) {
	/**
	 * Backs the accessories, accessory_category, anim_mappings, dl_accessories and dl_animations
	 * tables queried below.
	 */
	private val database = AvatarDatabaseHelper(context)
	/**
	 * gender, setMorph and setSkinColor write into this object field by field, and applyApiReady
	 * refills it from the server.
	 */
	val avatarState = AvatarAttributes()
	private val categories = ArrayList<String>()
	/**
	 * Replaced as a whole by setWearingAccessories. checkNecessaryFiles sizes its barrier from
	 * this set at call time.
	 */
	val wearingAccessories: HashSet<String> = HashSet()
	/**
	 * queryAccessories checks this set to decide whether a state-3 accessory is listed. Gift
	 * broadcasts and addOwnedAccessories merge into it, while requestOwnedAccessories replaces it.
	 */
	val ownedAccessories: LinkedHashSet<String> = LinkedHashSet()
	/**
	 * In-memory only and emptied by reset, unlike the dl_accessories rows, which persist in the
	 * database.
	 */
	private val downloadedAccessories: HashSet<String> = HashSet()
	private val downloadedAnimations: HashSet<String> = HashSet()
	/**
	 * Holds only jobs started by downloadAccessory, so animation and file-check coroutines are
	 * never cancelled through cancelDownloadJobs.
	 */
	private val downloadJobs = ArrayList<Job>()
	/**
	 * Keyed by category, so a second request for the same category replaces the first. Entries are
	 * removed from Dispatchers.Default coroutines and read in afterParse, which is why a
	 * concurrent map is used.
	 */
	private val pendingLoadOptions = ConcurrentHashMap<String, LoadAccessoryOption>()
	/**
	 * Set only when the mapping download completes and cleared by reset. While it is true,
	 * downloadAccessoryMappings returns at once.
	 */
	private var accessoryMappingDownloaded = false

	/**
	 * Registered in initialize and unregistered in reset.
	 */
	private val broadcastReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			// An API-ready event re-fetches the avatar from the server. A gift event adds the
			// single id carried in the "data" extra to the owned set.
			when (intent.action) {
				"ev.ApiReady" -> applyApiReady()
				"ev.GiftRewardsReceived" -> ownedAccessories.add(intent.getStringExtra("data"))
			}
		}
	}

	companion object {
		@SuppressLint("StaticFieldLeak")
		private var instance: AvatarManager? = null
		private val TAG = AvatarManager::class.java.simpleName

		/**
		 * Bundled in the app's assets. copyDefaultResources unpacks these, and
		 * shouldDownloadAnimation answers false for them.
		 */
		val DEFAULT_ANIMATIONS = listOf("anim_00044", "anim_00045", "anim_00091", "anim_00087", "anim_00091", "anim_00040", "anim_00092", "anim_00100", "anim_00088", "anim_00089", "anim_00090")
		/**
		 * Bundled like the default animations. They also seed the accessory history the first time
		 * it is read.
		 */
		val DEFAULT_ACCESSORIES = listOf("shair_style00014_a_06", "shoes_style00001_a_04", "shorts_style00015_a_01", "tshirt_style00001_a_03")

		/**
		 * Double-checked creation: only the first caller's context is used, and later arguments
		 * are ignored. A null context falls back to ApplicationLoader.applicationContext().
		 */
		fun getInstance(context: Context?): AvatarManager = instance ?: synchronized(this) {
			instance ?: AvatarManager(context?.applicationContext ?: ApplicationLoader.applicationContext()).also { instance = it }
		}
	}

	// gender
	var gender: String
		get() = avatarState.gender
		set(value) {
			// Stores the value locally only. Unlike applyMorph and applySkinColor, nothing is sent
			// to Unity.
			Logger.info(TAG, "setGender: $value")
			avatarState.gender = value
		}

	/**
	 * Local only. applyMorph also pushes the value to Unity.
	 */
	fun setMorph(value: String) {
		Logger.info(TAG, "setMorph: $value")
		avatarState.morph = value
	}

	fun setSkinColor(value: String) {
		Logger.info(TAG, "setSkinColor: $value")
		avatarState.skinColor = value
	}

	/**
	 * Updates local state first and then tells Unity.
	 */
	fun applySkinColor(value: String) {
		setSkinColor(value)
		ToUnity.setSkinColor(value)
	}

	fun applyMorph(value: String) {
		setMorph(value)
		ToUnity.setMorph(value)
	}

	/**
	 * False when there are no categories. Otherwise it is true if any category's
	 * "acc:<category>:new" preference flag is set.
	 */
	val hasNewAccessories: Boolean
		get() = getCategories().any { isCategoryNew(it) }

	/**
	 * The cache is filled only while it is empty, so once rows exist the first result is kept for
	 * the life of the instance.
	 */
	fun getCategories(): ArrayList<String> {
		if (categories.isEmpty())
			categories.addAll(queryCategories())
		return categories
	}

	/**
	 * For category "hat" the preference key is "acc:hat:new", and it defaults to false.
	 */
	fun isCategoryNew(category: String): Boolean {
		return UserPrefs.getInstance(context).getBoolean("acc:$category:new", false)
	}

	fun setCategoryNew(category: String, newCategory: Boolean) {
		UserPrefs.getInstance(context).edit().putBoolean("acc:$category:new", newCategory).apply()
	}

	/**
	 * In production, id "s1" resolves the storage path "resV1.0/acc/stk/s1.png".
	 */
	fun getStickerUrl(id: String): String =
		StorageClient.getInstance(context).getStorage().getUrl("$resourceRoot/acc/stk/$id.png")

	/**
	 * Recomputed on each access from the current user's uid, so it follows whichever user is
	 * signed in.
	 */
	val faceFile: File
		get() = FileSystem.createFile(FileSystem.faceDir, "${UserConfig.getUser().uid}.jpg")

	/**
	 * The save flag only controls the broadcast. Nothing is persisted here. The broadcast carries
	 * a copy of the set under "data".
	 */
	fun setWearingAccessories(accessories: List<String>, save: Boolean) {
		Logger.debug(TAG, "setWearingAccessories { id: $accessories, broadcast: $save }")
		wearingAccessories.clear()
		wearingAccessories.addAll(accessories)
		if (save)
			LocalBroadcast.send(context, Intent("ev_acc_wearing_updated").putStringArrayListExtra("data", ArrayList<String>(wearingAccessories)))
	}

	/**
	 * Merges into the owned set without clearing it.
	 */
	fun addOwnedAccessories(accessories: List<String>) {
		ownedAccessories.addAll(accessories)
	}

	@SuppressLint("StaticFieldLeak")
	fun initialize() {
		Logger.warn(TAG, "initialize...")
		downloadAccessoryMappings()
		downloadAnimationMapping()
		LocalBroadcast.register(context, broadcastReceiver, "ev.ApiReady", "ev.GiftRewardsReceived")
	}

	/**
	 * Clears the in-memory sets and the mapping flag so the next downloadAccessoryMappings fetches
	 * again. It then deletes the face file and both cached mapping files and resets the database.
	 * avatarState, categories, pendingLoadOptions and running jobs are left as they are.
	 */
	fun reset() {
		LocalBroadcast.unregister(context, broadcastReceiver)
		wearingAccessories.clear()
		ownedAccessories.clear()
		downloadedAnimations.clear()
		downloadedAccessories.clear()
		accessoryMappingDownloaded = false
		FileSystem.delete(faceFile, getCachedFile(accessoryInfoPath), getCachedFile(animationMappingPath))
		database.reset()
	}

	/**
	 * Groups every row by category with no state or ownership filter. ArrayListMultimap keeps row
	 * order within each category.
	 */
	fun queryAllAccessories(): ListMultimap<String, Accessory> {
		database.readable().rawQuery("SELECT * FROM accessories", null).use {
			val accessories = ArrayListMultimap.create<String, Accessory>()
			while (it.moveToNext())
				Accessory.fromCursor(it).let { accessory -> accessories.put(accessory.category, accessory) }
			return accessories
		}
	}

	/**
	 * Only the completion path shown here touches ownedAccessories. It replaces the set and then
	 * passes the list on through complete.
	 */
	fun requestOwnedAccessories(): ApiCallback<List<String>> {
		return Avatars.getOwnedAccessories().then(object : ApiCallback<List<String>>() {
			override fun onCompleted(accessories: List<String>) {
				ownedAccessories.clear()
				ownedAccessories.addAll(accessories)
				complete(accessories)
			}
		})
	}

	/**
	 * The first read writes the default accessories as a comma-joined string. Every later read
	 * splits that string back into a list.
	 */
	fun getAccessoryHistory(): List<String> {
		val pref = UserPrefs.getInstance(context)
		if (!pref.contains("accessory_history"))
			pref.edit().putString("accessory_history", DEFAULT_ACCESSORIES.joinToString(",")).apply()
		Logger.info(TAG, "accessoryHistory: " + pref.getString("accessory_history", ""))
		return pref.getString("accessory_history", "").split(",").toMutableList()
	}

	/**
	 * Moves the id to the front, removing its first earlier occurrence, and caps the list at 24.
	 * For example, [a,b,c] plus b gives [b,a,c], and adding a new id to a full list of 24 drops
	 * the last entry.
	 */
	fun addAccessoryHistory(goods: String) {
		val accessories = getAccessoryHistory().toMutableList()
		for (i in 0 until accessories.size)
			if (accessories[i] == goods) {
				accessories.removeAt(i)
				break
			}
		accessories.add(0, goods)
		if (accessories.size > 24)
			accessories.removeAt(accessories.size - 1)

		UserPrefs.getInstance(context).edit().putString("accessory_history", accessories.joinToString(",")).apply()
	}

	/**
	 * Builds one placeholder per id. For ids [x,y,z] the query ends "IN (?,?,?)". Results follow
	 * the order of ids, and ids with no row are dropped, so if y is missing the result is [x,z].
	 */
	fun convertAccessories(ids: Collection<String>): List<Accessory> {
		val list = ids.joinToString(",") { "?" }
		database.readable().rawQuery("SELECT * FROM accessories WHERE id IN ($list)", ids.toTypedArray()).use {
			val map = HashMap<String, Accessory>()
			while (it.moveToNext())
				Accessory.fromCursor(it).let { a -> map[a.id] = a }
			val accessories = ArrayList<Accessory>()
			for (id in ids)
				map[id]?.let { accessories.add(it) }
			return accessories
		}
	}

	/**
	 * Tries the pType mapping first, then aType, then the "no_type" rows, and stops at the first
	 * step that returns anything. Both inputs are lower-cased with Locale.ENGLISH, so aType "Walk"
	 * is looked up as "walk".
	 */
	fun queryAnimations(aType: String, pType: String): List<String> {
		val ids = ArrayList<String>()
		val db = database.readable()
		if (!TextUtils.isEmpty(pType) && ids.isEmpty()) {
			db.rawQuery("SELECT anim_id FROM anim_mappings WHERE p_type=?", pType.toLowerCase(Locale.ENGLISH).run { arrayOf(this) }).use {
				// Each row's first column, anim_id, becomes one list entry.
				ids.addAll(Stream.of(it).map(PTypeMapper).collect(MainScheduler.toList()))
				Logger.info(TAG, " > queryAnimations: pType=$pType > (${ids.size} items) $ids")
			}
		}
		if (!TextUtils.isEmpty(aType) && ids.isEmpty()) {
			db.rawQuery("SELECT anim_id FROM anim_mappings WHERE a_type=?", aType.toLowerCase(Locale.ENGLISH).run { arrayOf(this) }).use {
				ids.addAll(Stream.of(it).map(ATypeMapper).collect(MainScheduler.toList()))
				Logger.info(TAG, " > queryAnimations: aType=$aType > (${ids.size} items) $ids")
			}
		}
		if (ids.isEmpty()) {
			// Last resort when neither type matched: the animations listed under a_type "no_type".
			db.rawQuery("SELECT anim_id FROM anim_mappings WHERE a_type=?", arrayOf<String>("no_type")).use {
				ids.addAll(Stream.of(it).map(NoTypeMapper).collect(MainScheduler.toList()))
				Logger.info(TAG, " > queryAnimations: aType=no_type > (${ids.size} items) $ids")
			}
		}
		Logger.debug(TAG, "queryAnimations: aType [$aType], pType [$pType] >> (${ids.size} items) $ids")
		return ids
	}

	/**
	 * The callback gets true when the mapping was already downloaded or once this download
	 * completes. It gets false when a download of the same file is already queued or running, and
	 * in that case it is not called again for that download.
	 */
	fun downloadAccessoryMappings(callback: ((Boolean) -> Unit)? = null) {
		if (accessoryMappingDownloaded) {
			Logger.info(TAG, "[downloadAccessoryMappings] mAccessoryMappingDownloaded -> $accessoryMappingDownloaded, ... download complete.")
			callback?.invoke(true)
			return
		}

		val infPath = accessoryInfoPath
		// The check uses the resolved URL, so it matches a download of the same file started
		// anywhere through FileDownloader.
		if (FileDownloader.getOrCreate(context).hasPendingOrInFlight("text", StorageClient.getInstance(context).resolver().resolve("avr", infPath))) {
			Logger.info(TAG, "[downloadAccessoryMappings] FileDownloader isDownloading ... downloading.")
			callback?.invoke(false)
			return
		}

		// The downloaded JSON is cached under getCachedFile(infPath), which loadAccessoryOption
		// checks for before querying.
		FileDownloader.getOrCreate(context).enqueueFromBucket("text", "avr", infPath, getCachedFile(infPath), object : AccessoryMappingParser(this) {
			override fun onComplete(task: TransferTask) {
				// The parent handling runs first, so the flag and the callback come after it.
				super.onComplete(task)
				Logger.info(TAG, "[downloadAccessoryMappings] ... download complete.")
				accessoryMappingDownloaded = true
				callback?.invoke(true)
			}

			override fun afterParse() {
				queryCategories()
				// Replays every request that waited for the mapping. It iterates over a copy
				// because each replay writes its option back into the map.
				pendingLoadOptions.values.toList().forEach { loadAccessoryOption(it) }
			}
		})
	}

	/**
	 * Looks up the same "binary" zip path that downloadAccessoryResult enqueues.
	 */
	fun getAccessoryDownloadProgress(id: String): Int {
		val path = buildZipPath("acc", id)
		return FileDownloader.getOrCreate(context).getProgress("binary", "avr", path)
	}

	@SuppressLint("CheckResult")
	fun checkNecessaryFiles(callback: (Boolean) -> Unit) {
		copyDefaultResources()

		val aborted = AtomicBoolean()
		// One count for the face plus one per wearing accessory. The coroutine below counts down
		// once after the face and once per wearing accessory.
		val barrierCount = wearingAccessories.size + 1
		// The completion listener reports !aborted once the coroutine has counted down for the
		// face and for every wearing accessory.
		val barrier = CompletionBarrier(barrierCount)
		barrier.setOnCompleteListener(CheckCompletionListener(aborted, callback))

		Logger.debug(TAG, "checkNecessaryFiles: $wearingAccessories")
		GlobalScope.launch {
			// Only false if the job was cancelled before it started running.
			if (!isActive)
				return@launch

			// download face if not available
			if (!downloadFace())
				aborted.set(true)
			barrier.countDown()

			// download wearing accessories if not available; an id with no row counts down at once
			val accessories = convertAccessories(wearingAccessories)
			// Counts down once for each wearing id that has no row. With 3 wearing ids of which 2
			// have rows, the count is 4: 1 for the face, 1 here and 2 in the loop.
			repeat(barrierCount - 1 - accessories.size) { barrier.countDown() }
			for (it in accessories) {
				// Result codes from downloadAccessoryResult: -1 also empties wearingAccessories.
				// A failed face or accessory sets aborted, and the callback receives !aborted.
				when (downloadAccessoryResult(it)) {
					-1 -> {
						// accessories is a separate list, so clearing the worn set does not stop
						// the loop from reaching the remaining items.
						wearingAccessories.clear()
						aborted.set(true)
					}
					0 -> aborted.set(true)
				}
				barrier.countDown()
			}
		}
	}

	/**
	 * Resumes true at once when the face file exists. Otherwise it fetches the "photo" from the
	 * "usr" bucket into faceFile, and the listener decides the result.
	 */
	private suspend fun downloadFace(): Boolean = suspendCoroutine { cont ->
		val file = faceFile
		if (FileSystem.exists(file)) {
			Logger.debug(TAG, "Face exists")
			cont.resume(true)
		} else {
			val path = buildFacePath()
			FileDownloader.getOrCreate(context).enqueueFromBucket("photo", "usr", path, file, FaceDownloadListener(cont, path, file, this))
		}
	}

	/**
	 * Unity answers with the full list of worn ids after the change. That list replaces
	 * wearingAccessories and is broadcast. The "ChangeAccessories" timer started in
	 * downloadAccessoryResult ends here.
	 */
	fun wearAccessory(accessory: Accessory) {
		ToUnity.setAvatarAccessory(accessory.id) { accessories ->
			Analytics.endTimer("ChangeAccessories")
			setWearingAccessories(accessories, true)
		}
	}

	/**
	 * Works the same way as wearAccessory but ends no analytics timer.
	 */
	fun removeAccessory(accessory: Accessory) {
		ToUnity.unsetAvatarAccessory(accessory.id) { accessories ->
			setWearingAccessories(accessories, true)
		}
	}

	/**
	 * Uid "u1" gives "face/u1/u1_f.jpg". The same path is used for upload and download.
	 */
	private fun buildFacePath(): String {
		val uid = UserConfig.getUser().uid
		return "face/$uid/${uid}_f.jpg"
	}

	/**
	 * The upload is started with a null callback, so its outcome is not observed here. An
	 * IOException from either step is only printed.
	 */
	fun uploadFace(file: File) {
		try {
			TransferManager.getInstance(context).upload("usr", buildFacePath(), file, null)
			com.google.common.io.Files.copy(file, faceFile)
		} catch (e: IOException) {
			e.printStackTrace()
		}
	}

	fun notifyUnityFace(file: File) {
		ToUnity.setFaceTexture(file.path)
	}

	/**
	 * Answered later on a background thread. See loadAccessoryOption.
	 */
	fun loadAccessories(category: String, orderBy: String, callback: (List<Accessory>) -> Unit) {
		loadAccessoryOption(LoadAccessoryOption(category, orderBy, callback))
	}

	/**
	 * Registers the request before the file check, so a call made before the mapping exists is
	 * still answered by afterParse. Only the latest request per category gets a callback.
	 */
	private fun loadAccessoryOption(option: LoadAccessoryOption) {
		Logger.info(TAG, "loadAccessories { category: ${option.category}, orderBy: ${option.orderBy} }")

		pendingLoadOptions[option.category] = option
		val file = getCachedFile(accessoryInfoPath)
		if (!FileSystem.exists(file)) {
			Logger.warn(TAG, "* Accessory mapping file $file must be downloaded first.")
			return
		}

		// Used only to log how long the query took.
		val budget = TimeEstimator()
		budget.start()
		Logger.info(TAG, "TIME", "loadAccessories: ${option.category} ... start.")

		GlobalScope.launch(Dispatchers.Default) {
			val store = database.readable()
			val collection = queryAccessories(store, option.category, option.orderBy)
			Logger.debug(TAG, "loadAccessories: ${option.category} > ${collection.size} items")
			Logger.info(TAG, "TIME", "loadAccessories: ${option.category} ... complete: ${budget.elapsed()} (ms)")
			// Runs on a Dispatchers.Default thread, not the main thread. Callers must switch
			// threads before touching UI. A query that a newer request replaced hands on nothing:
			// the newer request's own query answers it.
			if (pendingLoadOptions.remove(option.category, option)) option.callback.invoke(collection)
		}
	}

	/**
	 * orderBy is appended as raw SQL text, so it must be a valid ORDER BY expression. With
	 * developer mode off and orderBy "price", the query is "SELECT * FROM accessories WHERE
	 * category=? AND state=1 ORDER BY price".
	 */
	private fun queryAccessories(db: SQLiteDatabase, category: String, orderBy: String?): List<Accessory> {
		val query = StringBuilder().run {
			append("SELECT * FROM ").append("accessories")
			append(" WHERE category=?")
			if (!AppConfig.getInstance(context).isDeveloperMode()) append(" AND state=1")
			if (!TextUtils.isEmpty(orderBy))
				append(" ORDER BY ").append(orderBy)
			toString()
		}
		Logger.info(TAG, "queryAccessories: $query")
		db.rawQuery(query, arrayOf(category)).use {
			val accessories = ArrayList<Accessory>()
			while (it.moveToNext()) {
				val accessory = Accessory.fromCursor(it)
				// Outside developer mode the SQL already keeps only state 1, so this skip only
				// acts in developer mode, where state-3 rows show only if owned.
				if (3 == accessory.state && !ownedAccessories.contains(accessory.id))
					continue
				accessories.add(accessory)
			}
			return accessories
		}
	}

	/**
	 * The job is kept for cancelDownloadJobs. The callback receives the downloadAccessoryResult
	 * code on the main thread.
	 */
	fun downloadAccessory(accessory: Accessory, callback: (Int) -> Unit) {
		downloadJobs += GlobalScope.launch {
			val result = downloadAccessoryResult(accessory)
			withContext(Dispatchers.Main) { callback(result) }
		}
	}

	/**
	 * Cancels unfinished jobs and forgets all of them, including finished ones.
	 */
	fun cancelDownloadJobs() {
		downloadJobs.filterNot { it.isCompleted }.forEach { it.cancel() }
		downloadJobs.clear()
	}

	// 1: ready, 0: no network, -1: download failed, -2: already downloading
	private suspend fun downloadAccessoryResult(accessory: Accessory): Int {
		// Ids in downloadedAccessories are either downloaded already or need no download. They return
		// 1 straight away.
		if (downloadedAccessories.contains(accessory.id)) return 1
		val path = buildZipPath("acc", accessory.id)

		// Returns -2 before any freshness check or network check whenever the same zip is already
		// queued or running.
		if (FileDownloader.getOrCreate(context).hasPendingOrInFlight("binary", StorageClient.getInstance(context).resolver().resolve("avr", path))) return -2

		return when {
			// An accessory that needs no download is marked ready in memory, so the next call
			// returns 1 without querying again.
			!shouldDownloadAccessory(accessory) -> {
				downloadedAccessories.add(accessory.id)
				1
			}
			!NetworkUtils.isConnected(context) -> 0
			else -> {
				// The timer ends in wearAccessory once Unity reports the new worn list.
				Analytics.startTimer("ChangeAccessories")
				downloadAccessoryBinary(accessory, path)
			}
		}
	}

	/**
	 * Not added to downloadJobs, so cancelDownloadJobs does not cancel it.
	 */
	fun downloadAnimation(id: String, callback: (Boolean) -> Unit) {
		GlobalScope.launch {
			val result = downloadAnimationResult(id)
			withContext(Dispatchers.Main) { callback(result) }
		}
	}

	/**
	 * Returns false for an in-flight download, no network and a failed download alike, so callers
	 * cannot tell these cases apart.
	 */
	private suspend fun downloadAnimationResult(id: String): Boolean {
		when {
			downloadedAnimations.contains(id) -> return true
		}
		val path = buildZipPath("anim", id)

		if (FileDownloader.getOrCreate(context).hasPendingOrInFlight("binary", StorageClient.getInstance(context).resolver().resolve("avr", path))) return false

		return when {
			// add returns true when the id was not in the set yet, which the contains check above
			// normally ensures.
			!shouldDownloadAnimation(id) -> downloadedAnimations.add(id)
			NetworkUtils.isConnected(context) -> downloadAnimationBinary(id, path)
			else -> false
		}
	}

	/**
	 * The zip is saved to the cache file derived from its path. The listener resumes with 1, 0 or
	 * -1.
	 */
	private suspend fun downloadAccessoryBinary(accessory: Accessory, path: String) = suspendCoroutine<Int> { continuation ->
		FileDownloader.getOrCreate(context).enqueueFromBucket("binary", "avr", path, getCachedFile(path), AccessoryDownloadListener(continuation, this, path, accessory))
	}

	private suspend fun downloadAnimationBinary(id: String, path: String) = suspendCoroutine<Boolean> { continuation ->
		FileDownloader.getOrCreate(context).enqueueFromBucket("binary", "avr", path, getCachedFile(path), AnimationDownloadListener(continuation, this, path, id))
	}

	/**
	 * Bundled defaults never download. An accessory with no dl_accessories row always downloads.
	 * Otherwise checkModified compares against the stored last_modified and decides.
	 */
	private suspend fun shouldDownloadAccessory(accessory: Accessory): Boolean = suspendCoroutine { cont ->
		if (DEFAULT_ACCESSORIES.contains(accessory.id)) {
			cont.resume(false)
		} else {
			database.readable().rawQuery("SELECT * FROM dl_accessories WHERE id=?", arrayOf(accessory.id)).use {
				if (it.moveToNext())
					FileDownloader.getOrCreate(context).checkModified("avr", buildZipPath("acc", accessory.id), it.getLong(it.getColumnIndex("last_modified"))) { modified ->
						cont.resume(modified)
					}
				else
					cont.resume(true)
			}
		}
	}

	/**
	 * Follows the same rules as shouldDownloadAccessory, using the dl_animations table.
	 */
	private suspend fun shouldDownloadAnimation(id: String): Boolean = suspendCoroutine { cont ->
		if (DEFAULT_ANIMATIONS.contains(id)) {
			Logger.warn(TAG, "$id is default animation. skip downloading.")
			cont.resume(false)
		} else {
			database.readable().rawQuery("SELECT * FROM dl_animations WHERE id=?", arrayOf(id)).use {
				if (it.moveToNext())
					FileDownloader.getOrCreate(context).checkModified("avr", buildZipPath("anim", id), it.getLong(it.getColumnIndex("last_modified"))) { modified ->
						cont.resume(modified)
					}
				else
					cont.resume(true)
			}
		}
	}

	/**
	 * Runs on every checkNecessaryFiles call. One try wraps the whole loop, so a failing asset
	 * stops the remaining ones from being unpacked.
	 */
	private fun copyDefaultResources() {
		Logger.warn(TAG, "copyResources...")
		try {
			(listOf("defult_body_01") + DEFAULT_ACCESSORIES + DEFAULT_ANIMATIONS).forEach {
				ZipUtils.unzip(context.assets.open("avatar/$it.zip"), FileSystem.resourcesDir, false, null)
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * Enqueued on every call without checking whether it is already downloaded or in flight.
	 */
	private fun downloadAnimationMapping() {
		val path = animationMappingPath
		FileDownloader.getOrCreate(context).enqueueFromBucket("text", "avr", path, getCachedFile(path), AnimationMappingJsonReader(this))
	}

	private val accessoryInfoPath: String
		get() = "${resourceRoot}/acc/inf.json"

	private val animationMappingPath: String
		get() = "${resourceRoot}/anim/mapping.json"

	/**
	 * Production gives "resV1.0", and any other configuration gives "res_stageV1.0".
	 */
	private val resourceRoot: String
		get() = String.format("%sV%s", if (AppConfig.getInstance(context).isProduction()) "res" else "res_stage", "1.0")

	/**
	 * Returns a fresh list. It does not update the categories cache.
	 */
	private fun queryCategories(): List<String> {
		database.readable().rawQuery("SELECT category FROM accessory_category", null).use {
			val list = arrayListOf<String>()
			while (it.moveToNext())
				list.add(it.getString(0))
			return list
		}
	}

	// download helper
	private fun buildZipPath(type: String, id: String): String = "$resourceRoot/$type/android/$id.zip"
	/**
	 * The cache file name is the MD5 of the remote path, so the same path always maps to the same
	 * file. This lets reset and loadAccessoryOption find the mapping files.
	 */
	private fun getCachedFile(path: String): File = FileSystem.getCacheFile(context, StringUtils.toMD5(path))

	/**
	 * Converts the server JSON into AvatarAttributes through Gson. The worn list is broadcast, but
	 * gender, skin colour and morph are stored locally without being sent to Unity. An empty skin
	 * colour is stored as "0".
	 */
	fun applyApiReady(callback: (() -> Unit)? = null) {
		Avatars.getAvatar().then(object : ApiCallback<kotlin.Pair<List<String>, JSONObject>>() {
			override fun onCompleted(answer: kotlin.Pair<List<String>, JSONObject>) {
				val pair = Pair(answer.first, Gson().fromJson(answer.second.toString(), AvatarAttributes::class.java))
				setWearingAccessories(pair.first, true)
				gender = pair.second.gender
				setSkinColor(if (TextUtils.isEmpty(pair.second.skinColor)) "0" else pair.second.skinColor)
				setMorph(pair.second.morph)
				callback?.invoke()
			}
		})
	}

	/**
	 * Data-class equality includes the callback, so remove(category, option) only matches the
	 * exact request that was stored.
	 */
	data class LoadAccessoryOption(
			val category: String,
			val orderBy: String,
			val callback: (List<Accessory>) -> Unit
	)

	/**
	 * Pairs an upload path and success flag with the upload request made for each animation item.
	 */
	class UploadResult(
			val path: String,
			val success: Boolean
	) {
		val requests: HashMap<AnimationExportConfig.AnimationItem, TransferManager.UploadRequest> = HashMap()

		fun putRequest(property: AnimationExportConfig.AnimationItem, request: TransferManager.UploadRequest) {
			requests[property] = request
		}

		override fun toString(): String {
			return MoreObjects.toStringHelper(this)
					.add("success", success)
					.add("path", path)
					.add("requests", requests)
					.toString()
		}
	}

	/**
	 * Holds an export config, whether to upload, and an optional callback for the UploadResult.
	 */
	class UploadOption(
			val config: AnimationExportConfig,
			val upload: Boolean,
			val callback: ((UploadResult) -> Unit)?) {

		override fun toString(): String {
			return "upload: $upload, $config"
		}
	}

	/**
	 * A 304 response skips parsing, and with it afterParse. Otherwise beforeParse, parseEntries
	 * and afterParse run in that order on the writable database. Any exception is printed, and the
	 * steps after the one that threw are skipped.
	 */
	abstract class DataParser(val manager: AvatarManager) : FileDownloadCallback<TransferTask>() {
		override fun onComplete(task: TransferTask) {
			Logger.debug(TAG, "DataParser: downloaded (${task.statusCode}): ${task.url} >> ${task.file}")

			if (task.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
				Logger.warn(TAG, "DataParser: ${task.url} downloaded already.")
			} else {
				try {
					FileInputStream(task.file).use { stream ->
						JsonReader(InputStreamReader(stream)).use {
							beforeParse(manager.database.writable())
							parseEntries(it, manager.database.writable())
							afterParse()
						}
					}
				} catch (e: Exception) {
					e.printStackTrace()
				}
			}
		}

		@Throws(IOException::class, JSONException::class)
		abstract fun parseEntries(reader: JsonReader, database: SQLiteDatabase)
		open fun beforeParse(database: SQLiteDatabase) {}
		open fun afterParse() {}
	}

	/**
	 * Reports true to the callback only when no step set aborted.
	 */
	private class CheckCompletionListener(private val aborted: AtomicBoolean, private val callback: (Boolean) -> Unit) : Callback {
		override fun call() {
			Logger.debug(TAG, "> checkNecessaryFiles completed. aborted: ${aborted.get()}")
			callback(!aborted.get())
		}
	}

	/**
	 * A failure with progress -100 resumes false. Any other failure resumes true and copies the
	 * bundled default face into the target file.
	 */
	class FaceDownloadListener internal constructor(
			private val continuation: Continuation<Boolean>,
			private val failedUrl: String,
			private val file: File,
			private val manager: AvatarManager) : FileDownloadCallback<TransferTask>() {
		override fun onComplete(task: TransferTask) {
			Logger.debug(TAG, "download face: completed")
			continuation.resume(true)
		}

		override fun onFailed(task: TransferTask, progress: Int) {
			super.onFailed(task, progress)
			if (progress == -100) {
				Logger.warn(TAG, "Failed downloading face from $failedUrl. reason: $progress")
				continuation.resume(false)
			} else {
				continuation.resume(true)
				AssetsHelper.copy(manager.context, "avatar/default_face.jpg", file, false)
			}
		}
	}

	/**
	 * Resumes with 1 after unzipping and recording, 0 when unzipping throws, and -1 on download
	 * failure. These match the codes checkNecessaryFiles and downloadAccessory see.
	 */
	class AccessoryDownloadListener internal constructor(
			private val continuation: Continuation<Int>,
			private val manager: AvatarManager,
			path: String,
			private val accessory: Accessory) : FileDownloadCallback<TransferTask>() {
		override fun onComplete(task: TransferTask) {
			try {
				ZipUtils.unzip(task.file, FileSystem.resourcesDir)
				manager.saveAccessoryRecord(accessory.id, task.file.lastModified())
				// downloadedAccessories holds ids that downloadAccessoryResult treats as ready. After
				// a successful unzip the id is added, so later calls return 1 without touching the
				// network.
				manager.downloadedAccessories.add(accessory.id)
				continuation.resume(1)
			} catch (e: IOException) {
				e.printStackTrace()
				continuation.resume(0)
			}
		}

		/**
		 * Each progress update is broadcast with the accessory's category and id so listeners can
		 * tell which item it belongs to.
		 */
		override fun onProgressChanged(task: TransferTask, progress: Int) {
			LocalBroadcast.send(manager.context, Intent("ev_acc_download_progress").putExtra("category", accessory.category).putExtra("data", accessory.id).putExtra("progress", progress))
		}

		override fun onFailed(task: TransferTask, progress: Int) {
			super.onFailed(task, progress)
			continuation.resume(-1)
		}
	}

	/**
	 * Same pattern as the accessory listener, but true or false is its only result.
	 */
	class AnimationDownloadListener internal constructor(
			private val continuation: Continuation<Boolean>,
			private val manager: AvatarManager,
			path: String,
			private val id: String) : FileDownloadCallback<TransferTask>() {
		override fun onComplete(task: TransferTask) {
			try {
				ZipUtils.unzip(task.file, FileSystem.resourcesDir)
				manager.updateAnimationRecord(id, task.file.lastModified())
				manager.downloadedAnimations.add(id)
				continuation.resume(true)
			} catch (e: IOException) {
				e.printStackTrace()
				continuation.resume(false)
			}
		}

		override fun onFailed(task: TransferTask, progress: Int) {
			super.onFailed(task, progress)
			continuation.resume(false)
		}
	}

	/** True when the accessory's files are on the device: bundled, or downloaded and unpacked. */
	internal fun isAccessoryDownloaded(id: String): Boolean =
		DEFAULT_ACCESSORIES.contains(id) || downloadedAccessories.contains(id) ||
			database.readable().rawQuery("SELECT id FROM dl_accessories WHERE id=?", arrayOf(id)).use { it.moveToNext() }

	/**
	 * INSERT OR REPLACE keeps one row per id. The stored time is the downloaded file's local
	 * modification time, which shouldDownloadAccessory later passes to checkModified.
	 */
	private fun saveAccessoryRecord(id: String, modified: Long) {
		val db = database.writable()
		db.execSQL("INSERT OR REPLACE INTO dl_accessories(id, last_modified) VALUES(?,?)", arrayOf<Any>(id, modified))
	}

	/**
	 * Same as saveAccessoryRecord, using the dl_animations table.
	 */
	private fun updateAnimationRecord(id: String, modified: Long) {
		val db = database.writable()
		db.execSQL("INSERT OR REPLACE INTO dl_animations(id, last_modified) VALUES(?,?)", arrayOf<Any>(id, modified))
	}
}

/**
 * Reads column 0, the anim_id selected by queryAnimations.
 */
private object PTypeMapper : Function<Cursor, String> {
	override fun apply(it: Cursor?): String? {
		return it!!.getString(0)
	}
}

/**
 * Identical to PTypeMapper. It is used for the aType query.
 */
private object ATypeMapper : Function<Cursor, String> {
	override fun apply(it: Cursor?): String? {
		return it!!.getString(0)
	}
}

/**
 * Identical to PTypeMapper. It is used for the "no_type" query.
 */
private object NoTypeMapper : Function<Cursor, String> {
	override fun apply(it: Cursor?): String? {
		return it!!.getString(0)
	}
}
