/*
 * Declares the API server's Retrofit endpoints and builds the client that serves them. Callers
 * read FlapClient.api on each use. Its synchronized getter reads the base URL setting and rebuilds
 * the Retrofit service only when that setting has changed. Each built service uses the given
 * OkHttpClient with an interceptor that adds the current user's uid, and with a call adapter that
 * returns downloadStaticFile as a raw OkHttp Call.
 */
package flipboard.service

import core.json.JsonSerializer
import flipboard.model.FeedItem
import flipboard.model.FeedPage
import flipboard.model.FlintObject
import flipboard.model.SectionListResult
import flipboard.model.TvEligibility
import flipboard.model.UserState
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import retrofit2.CallAdapter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url
import java.lang.reflect.Type

/** The API server's endpoints. */
interface FlapApi {
    /**
     * A conditional GET: Retrofit leaves out a null etag or lastModified header, and an HTTP
     * server may answer 304 when a copy it is sent still matches.
     */
    @GET("v1/static/{filename}")
    fun downloadStaticFile(@Path("filename") filename: String, @Header("If-None-Match") etag: String?,
                           @Header("If-Modified-Since") lastModified: String?, @Query("lang") language: String,
                           @Query("locale") locale: String, @QueryMap extraParams: Map<String, String>): Call

    @POST("v1/users/anonymous")
    fun createAnonymousUser(): retrofit2.Call<User>

    @GET("v1/users/{uid}/state")
    fun userState(@Path("uid") uid: String): retrofit2.Call<UserState>

    /**
     * Retrofit leaves a null pageKey or limit out of the query.
     */
    @GET("v1/sections/feed")
    fun sectionFeed(@Query("section") remoteId: String, @Query("pageKey") pageKey: String?, @Query("limit") limit: Int?): retrofit2.Call<FeedPage>

    @POST("v1/users/{uid}/logout")
    fun logout(@Path("uid") uid: String): retrofit2.Call<User>

    @POST("v1/users/{uid}/services/{service}/connect")
    fun connectService(@Path("uid") uid: String, @Path("service") service: String): retrofit2.Call<Account>

    @POST("v1/users/{uid}/services/{service}/disconnect")
    fun disconnectService(@Path("uid") uid: String, @Path("service") service: String): retrofit2.Call<ResponseBody>

    /**
     * Declared as a property, but each read makes a new Call, and a Call can be executed only
     * once.
     */
    @get:GET("v1/users/tv/eligibility")
    val isFlipboardTvEligible: retrofit2.Call<TvEligibility>

    /** A page of a service's section lists, named by its page key. */
    @GET
    fun sectionList(@Url pageUrl: String): retrofit2.Call<SectionListResult>

    /**
     * The header only labels the body, and OkHttp does not compress request bodies, so the body
     * passed in must already be deflated.
     */
    @POST("v1/usage")
    @Headers("Content-Encoding: deflate")
    fun sendUsage(@Body events: RequestBody): retrofit2.Call<ResponseBody>

    /** An action of the user's, such as a like, a follow or a flip into a magazine. */
    @FormUrlEncoded
    @POST("v1/social/{action}")
    fun social(@Path("action") action: String, @FieldMap params: Map<String, String>): retrofit2.Call<Map<String, Any>>

    /**
     * Form-encoded, so the password goes in the request body rather than the URL.
     */
    @FormUrlEncoded
    @POST("v1/users/login")
    fun login(@Field("email") email: String, @Field("password") password: String): retrofit2.Call<User>

    /** A page of the people that the service suggests the user follow. */
    @GET("v1/social/suggestedUsers")
    fun suggestedUsers(@Query("uid") uid: String, @Query("service") service: String?, @Query("listType") listType: String,
                       @Query("inclusive") inclusive: Boolean, @Query("pageKey") pageKey: String?): retrofit2.Call<Map<String, Any>>

    /** The people of the service whose e-mail addresses are among the ones given, comma-separated. */
    @FormUrlEncoded
    @POST("v1/social/lookupUsersByEmail")
    fun lookupUsersByEmail(@Field("uid") uid: String, @Field("emails") emails: String, @Field("service") service: String?): retrofit2.Call<Map<String, Any>>
    /** The ad server's ads for a placement in a section. */
    @GET("v1/flint/ads")
    fun flintAds(@Query("section") sectionId: String, @Query("placement") placement: String): retrofit2.Call<FlintObject>

    @GET("v1/items/related")
    fun relatedItems(@Query("item") itemId: String): retrofit2.Call<FeedItem>

    /**
     * AdManager.start sends the view size from its ViewSizeProvider; a null itemId is left out of
     * the query.
     */
    @GET("v1/ads")
    fun ads(@Query("section") sectionId: String, @Query("item") itemId: String?, @Query("page") page: Int,
            @Query("width") width: Int, @Query("height") height: Int): retrofit2.Call<FlintObject>

    @FormUrlEncoded
    @POST("v1/ads/report")
    fun reportAd(@Field("event") event: String, @Field("page") page: Int): retrofit2.Call<ResponseBody>
}

/**
 * The client of the API server that the "server_baseurl" setting names; a changed setting takes
 * effect on the next call. Each request names the user with a "userid" parameter.
 */
class FlapClient(private val client: OkHttpClient, val version: String) {
    /**
     * The URL that service was built for; it is null until api is first read, so that first read
     * always builds.
     */
    private var baseUrl: String? = null
    private lateinit var service: FlapApi

    val api: FlapApi
        @Synchronized get() {
            val url = PreferencesHolder.settingsPreferences.getString("server_baseurl", null)
                    ?.takeIf { it.isNotBlank() }?.let { if (it.endsWith("/")) it else "$it/" } ?: DEFAULT_BASE_URL
            if (url != baseUrl) {
                service = Retrofit.Builder().baseUrl(url).client(client.newBuilder().addInterceptor(::addUserId).build())
                        .addCallAdapterFactory(OkHttpCallAdapterFactory())
                        .addConverterFactory(GsonConverterFactory.create(JsonSerializer.gson))
                        .build().create(FlapApi::class.java)
                // Stored only after the build succeeds, so a build that throws is tried again on
                // the next read.
                baseUrl = url
            }
            return service
        }

    private fun addUserId(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The uid is read on each request, not when the service is built, so a new user takes
        // effect at once; with no uid the request goes out unchanged.
        val uid = FlipboardManager.instance.user.uid ?: return chain.proceed(request)
        return chain.proceed(request.newBuilder().url(request.url().newBuilder().addQueryParameter("userid", uid).build()).build())
    }

    /** Lets an endpoint return the OkHttp call, whose response keeps its body for every status. */
    private inner class OkHttpCallAdapterFactory : CallAdapter.Factory() {
        /**
         * Returning null for any other return type lets Retrofit use its next factory, such as its
         * default one for retrofit2.Call.
         */
        override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? =
                if (getRawType(returnType) != Call::class.java) null else object : CallAdapter<ResponseBody, Call> {
                    override fun responseType(): Type = ResponseBody::class.java
                    // Uses the outer client, which has no userid interceptor, so static file
                    // requests carry no userid; the caller reads the status itself, 304 included.
                    override fun adapt(call: retrofit2.Call<ResponseBody>): Call = client.newCall(call.request())
                }
    }

    companion object {
        /**
         * Already ends with the slash that Retrofit requires of a base URL.
         */
        const val DEFAULT_BASE_URL = "http://localhost/"
    }
}
