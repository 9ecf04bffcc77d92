package com.pelreno.lemuroid.app.shared.config

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Parcelable
import androidx.core.content.edit
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.library.force.action.models.ForceActionModel
import com.apps.library.superad.config.ConfigSuperAdRepository
import com.apps.library.superad.models.ConfigSuperAd
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.pelreno.lemuroid.lib.library.GameSystem
import com.pelreno.lemuroid.lib.library.SystemID
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.Reader
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Locale
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.http.Url

/**
 * Holds the remote app config as LiveData, cached as JSON in SharedPreferences, along with the
 * user's country code. Every getter below reads the current cached value, so each one returns its
 * fallback until a config has been loaded or fetched.
 */
class UIConfigService(context: Context) {

    /**
     * Seeded from the stored JSON in init and replaced only by fetchConfig through postValue;
     * getInternalAd and all the derived properties read its value.
     */
    private var config: MutableLiveData<Config?>
    /**
     * Starts from the stored code or the device locale, and is then changed only by fetchLocation
     * or updateLocation; isCountrySupport compares the config's countries against it.
     */
    var location: Location
        private set
    private val service: Service
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** True while fetchConfig's request runs. */
    val fetchInProgress = MutableLiveData(false)

    /**
     * Gson fills these fields by the SerializedName keys, or by the property name where no
     * annotation is given. The getters below still use safe calls on fields declared non-null.
     */
    data class Config(
        val testing: Int,
        @SerializedName("website")
        val website: String?,
        @SerializedName("email")
        val email: String?,
        @SerializedName("slack_webhook")
        val slackWebHook: String,
        @SerializedName("slack_webhook_debug")
        val slackWebHookDebug: String,
        @SerializedName("sub_packages")
        val subPackage: List<String>?,
        @SerializedName("enable_upgrade")
        val enableUpgrade: Boolean?,
        @SerializedName("enable_iap")
        val enableIap: Boolean?,
        @SerializedName("iap_price")
        val iapPrice: List<Float>,
        @SerializedName("download_link")
        val downloadLink: String?,
        val countries: List<String>,
        @SerializedName("free_games")
        val freeGames: List<GameData>,
        @SerializedName("packages")
        val gamePackage: List<GamePackage>,
        @SerializedName("force_actions")
        val forceActions: List<ForceActionModel>?,
        @SerializedName("force_update")
        val forceUpdate: ForceUpdate,
        @SerializedName("internal_ad")
        val internalAd: InternalAd,
        @SerializedName("minute_to_relax")
        val minuteToRelax: List<Int>?,
        val sentry: Boolean? = false
    ) {
        @Parcelize
        data class GameData(
            val id: String,
            val type: String,
            val title: String,
            val thumbnail: String,
            val rom: String,
            val price: Float?,
            @SerializedName("rate_us")
            val rateUs: Boolean?
        ) : Parcelable {
            val systemId: SystemID
                get() = GameSystem.findById(type).id

            /**
             * Null when price is absent; otherwise formatted as US currency, e.g. 1.99 gives
             * "$1.99".
             */
            val pricingText: String?
                get() = price?.let {
                    NumberFormat.getCurrencyInstance(Locale.US).format(price)
                }
        }

        @Parcelize
        data class GamePackage(
            val id: String,
            val title: String,
            val thumbnail: String,
            val price: Float,
            val list: List<GameData>
        ) : Parcelable {
            /**
             * Always formatted with the US locale, so a price of 4.5 gives "$4.50".
             */
            val pricingText: String
                get() = NumberFormat.getCurrencyInstance(Locale.US).format(price)
        }

        // packageIdForceUpdate and isEnableForceUpdate read this block and fall back to "" and
        // false when it is missing.
        data class ForceUpdate(
            val enable: Boolean,
            @SerializedName("package")
            val packageName: String,
        )

        // ads is keyed by country code, and getInternalAd falls back to the "default" key.
        data class InternalAd(
            val enable: Boolean,
            val ads: Map<String, DataAd>,
        ) {
            data class DataAd(
                val icon: String,
                val title: String,
                val uri: String
            )
        }
    }

    /**
     * Filled by Gson from the location response's countryCode field, which fetchLocation then
     * lowercases.
     */
    data class Location(val countryCode: String)

    interface Service {
        @retrofit2.http.GET
        fun getConfig(@Url url: String): Single<Config>

        @retrofit2.http.GET
        fun getLocation(@Url url: String): Single<Location>

        companion object {
            // The Gson converter parses response bodies, and the RxJava2 adapter returns a Single
            // that sends its request only when subscribed.
            fun build(): Service {
                return Retrofit.Builder()
                    .baseUrl("https://example.com")
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
                    .build()
                    .create(Service::class.java)
            }
        }
    }

    /**
     * Runs from the constructor, so the LiveData already holds the last stored config before
     * anything can observe it.
     */
    init {
        val config = prefs.getString(KEY_CONFIG, null)
        this.service = Service.build()
        // Left null when nothing is stored yet, so every getter returns its fallback until
        // fetchConfig succeeds.
        this.config = MutableLiveData<Config?>().apply { value = config?.let { Gson().fromJson(it, Config::class.java) } }
        // With no stored code, the device's country is used lowercased, e.g. "US" gives "us".
        val storedLocation = prefs.getString(LOCATION_KEY_PREF, null)
            ?: Locale.getDefault().country.lowercase(Locale.getDefault())
        this.location = Location(storedLocation)
    }

    /**
     * Nothing happens until the result is subscribed. fetchInProgress turns true on subscribe, and
     * doFinally sets it false after success, error or disposal. On success the config is first
     * persisted and then posted; postValue delivers later on the main thread, so config.value can
     * still hold the old config right after success.
     */
    fun fetchConfig(url: String): Single<Config> {
        return service.getConfig(url)
            .doOnSubscribe { fetchInProgress.postValue(true) }
            .doFinally { fetchInProgress.postValue(false) }
            .doOnSuccess(Consumer<Config> {
                // Persisting the config lets the next construction of this service start from it.
                prefs.edit().putString(KEY_CONFIG, Gson().toJson(it)).apply()
            })
            .doOnSuccess(Consumer<Config> {
                config.postValue(it)
            })
    }

    /**
     * Returns the stored code without any network call once one exists. Otherwise it requests the
     * location, and on success stores the lowercased code in both prefs and the field; on error,
     * nothing is stored and the error reaches the subscriber.
     */
    fun fetchLocation(): Single<Location> {
        val storedLocation = prefs.getString(LOCATION_KEY_PREF, null)

        if (storedLocation != null) {
            return Single.just(Location(storedLocation))
        }

        return service.getLocation("http://ip-api.com/json")
            .doOnSuccess(Consumer<Location> {
                prefs.edit().putString(LOCATION_KEY_PREF, it.countryCode.lowercase(Locale.getDefault())).apply()
            })
            .doOnSuccess(Consumer<Location> {
                location = Location(it.countryCode.lowercase(Locale.getDefault()))
            })
    }

    /**
     * Defers the work to the io scheduler at subscription; the value emitted is whatever
     * fetchAndReturnSynchronously returns.
     */
    fun fetchSuperAdConfig(context: Context): Single<ConfigSuperAd> {
        return Single.fromCallable { fetchAndReturnSynchronously(context) }
            .subscribeOn(Schedulers.io())
    }

    /**
     * Returns null when the ads are disabled, the config is absent or the map is empty. Otherwise
     * it tries the exact, case-sensitive country key and then "default"; e.g. with keys "us" and
     * "default", passing "vn" returns the default ad.
     */
    fun getInternalAd(countryCode: String): Config.InternalAd.DataAd? {
        if (config.value?.internalAd?.enable != true) return null
        if (config.value?.internalAd?.ads.isNullOrEmpty()) return null
        return config.value?.internalAd?.ads?.get(countryCode)
            ?: config.value?.internalAd?.ads?.get("default")
    }

    // Returns the empty default unless the repository has delivered a config through the callback by then.
    private fun fetchAndReturnSynchronously(context: Context): ConfigSuperAd {
        // Fallback of zero and an empty list, returned unless the callback has replaced it.
        var result = ConfigSuperAd(0, ArrayList())
        ConfigSuperAdRepository().fetchConfig(context) {
            result = it
        }
        return result
    }

    val minutesToRelax: List<Int>
        get() = config.value?.minuteToRelax ?: emptyList()

    val liveData: LiveData<Config?>
        get() = config

    /**
     * Defaults to true when no config is loaded, unlike isEnableUpgrade, so isEnableBuyPro is also
     * true before any config exists.
     */
    val isEnableIap: Boolean
        get() = config.value?.enableIap ?: true

    /**
     * True only for a testing value of exactly 4; a missing config maps to -1 and gives false.
     */
    val isTesting: Boolean
        get() = (config.value?.testing ?: -1) == 4

    val isEnableBuyPro: Boolean
        get() = isEnableIap || isEnableUpgrade

    val isEnableForceUpdate: Boolean
        get() = config.value?.forceUpdate?.enable ?: false


    val packageIdForceUpdate: String
        get() = config.value?.forceUpdate?.packageName ?: ""

    val isEnableUpgrade: Boolean
        get() = config.value?.enableUpgrade ?: false

    val isEnableSentry: Boolean
        get() = config.value?.sentry ?: false

    /**
     * False when no config is loaded. Otherwise true when the list holds the current code or
     * "all"; the comparison is case-sensitive, and fetchLocation stores codes lowercased.
     */
    val isCountrySupport: Boolean
        get() {
            val countries = config.value?.countries
            return countries != null && (countries.contains(location.countryCode) || countries.contains(
                "all"
            ))
        }

    val countries: List<String>
        get() = config.value?.countries ?: emptyList()


    /**
     * Exact membership only: with minutes [30, 60], passing 45 gives false.
     */
    fun isTimeToRelax(time: Int): Boolean {
        return config.value?.minuteToRelax?.contains(time) ?: false
    }

    val forceActions: List<ForceActionModel>
        get() = config.value?.forceActions ?: emptyList()

    /**
     * Maps each game id to (title, type, thumbnail). Package games are added first and free games
     * last; associate keeps the last entry for a repeated id, so a free game overrides a packaged
     * one with the same id.
     */
    val gamesData: Map<String, Triple<String, String, String>>
        get() {
            val result = mutableListOf<Config.GameData>()
            config.value?.gamePackage?.forEach { result.addAll(it.list) }
            result.addAll(config.value?.freeGames ?: emptyList())
            return result.associate { it.id to Triple(it.title, it.type, it.thumbnail) }
        }

    val subPackage: List<String>
        get() = config.value?.subPackage ?: emptyList()

    val payPalIapPrice: List<Float>
        get() = config.value?.iapPrice ?: emptyList()

    val downloadLink: String?
        get() = config.value?.downloadLink

    val email: String
        get() = config.value?.email ?: ""

    val homePage: String
        get() = config.value?.website ?: ""


    /**
     * On subscription, posts {"text": message} as JSON to the config's webhook on the io
     * scheduler. It emits the response body decoded as a JSON string, or "" when there is no
     * config, the request fails or the body decodes to null.
     */
    @SuppressLint("CheckResult")
    fun sendMessageSlack(
        appName: String,
        iapTitle: String,
        iapId: String,
        price: String,
        gateway: String,
        countryCode: String
    ): Flowable<String> {
        val slackWebHook = (config.value?.slackWebHook)
        val message = "App: " +
                "$appName (com.example.emulator)" +
                "\nIAP: " +
                "$iapTitle ($iapId)" +
                "\nPrice: " +
                "$price ($gateway - $countryCode)"
        val json = JSONObject().apply {
            put("text", message)
        }
        // fromCallable makes the blocking request run only at subscription, on the io thread
        // chosen below.
        return Flowable.fromCallable {
            val result = slackWebHook?.let {
                it.httpPost()?.let { request -> request.body(json.toString()) }
                    ?.header("Content-type", "application/json")?.let { request ->
                        val gson = Gson()
                        // responseObject returns (request, response, result); third is the Result
                        // examined below.
                        request.responseObject<String>(
                            object :
                                ResponseDeserializable<String> {
                                override fun deserialize(reader: Reader): String? = gson.fromJson(
                                    reader,
                                    object : TypeToken<String>() {}.type
                                )
                            }).third
                    }
            }
            return@fromCallable when (result) {
                is Result.Success -> {
                    result.value ?: ""
                }
                is Result.Failure -> ""
                // Reached when the config or its webhook is missing, so no request was made.
                null -> ""
            }
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Stores the code exactly as given, without lowercasing it as fetchLocation does. Later
     * fetchLocation calls return this stored value without a network call.
     */
    fun updateLocation(location: String) {
        this.location = Location(location)
        prefs.edit { putString(LOCATION_KEY_PREF, location) }
    }

    companion object {
        private const val PREFIX = "com.pelreno.lemuroid.app.shared.config"

        private const val PREFS_NAME = "$PREFIX.PREFS_CONFIG"
        private const val KEY_CONFIG = "$PREFIX.KEY_CONFIG"
        /**
         * Unlike the other two keys, this one carries no prefix.
         */
        private const val LOCATION_KEY_PREF = "location"
    }
}
