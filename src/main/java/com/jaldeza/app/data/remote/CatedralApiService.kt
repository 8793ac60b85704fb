/*
 * Declares the Retrofit endpoints of the REST API: auth, content listings and details, favorites,
 * notification preferences and feed, device registration, and activity and music-play tracking.
 * Each is a suspend function whose JSON is decoded by the converter that NetworkModule installs. A
 * non-2xx response throws HttpException, which is the case AuthErrorParser turns into a message.
 * The paths have no leading slash, so they resolve under the base URL's path.
 */
package com.jaldeza.app.data.remote

import com.jaldeza.app.data.remote.dto.ActivityTrackRequest
import com.jaldeza.app.data.remote.dto.AllTracksResponseDto
import com.jaldeza.app.data.remote.dto.AuthResponseDto
import com.jaldeza.app.data.remote.dto.BlogDetailDto
import com.jaldeza.app.data.remote.dto.BlogResponseDto
import com.jaldeza.app.data.remote.dto.DeviceRegisterRequest
import com.jaldeza.app.data.remote.dto.DeviceRegisterResponse
import com.jaldeza.app.data.remote.dto.EventDto
import com.jaldeza.app.data.remote.dto.EventosResponseDto
import com.jaldeza.app.data.remote.dto.FavoriteItemDto
import com.jaldeza.app.data.remote.dto.FavoritesResponseDto
import com.jaldeza.app.data.remote.dto.GaleriasResponseDto
import com.jaldeza.app.data.remote.dto.GalleryDetailDto
import com.jaldeza.app.data.remote.dto.HomeResponseDto
import com.jaldeza.app.data.remote.dto.LoginRequest
import com.jaldeza.app.data.remote.dto.LogoutRequest
import com.jaldeza.app.data.remote.dto.MusicTrackBatchRequest
import com.jaldeza.app.data.remote.dto.MusicTrackBatchResponse
import com.jaldeza.app.data.remote.dto.MusicTrackEventRequest
import com.jaldeza.app.data.remote.dto.MusicTrackResponse
import com.jaldeza.app.data.remote.dto.MusicaNicaResponseDto
import com.jaldeza.app.data.remote.dto.NotificationAckRequest
import com.jaldeza.app.data.remote.dto.NotificationAckResponse
import com.jaldeza.app.data.remote.dto.NotificationFeedResponseDto
import com.jaldeza.app.data.remote.dto.NotificationPrefsDto
import com.jaldeza.app.data.remote.dto.RefreshRequest
import com.jaldeza.app.data.remote.dto.RegisterRequest
import com.jaldeza.app.data.remote.dto.SearchResponseDto
import com.jaldeza.app.data.remote.dto.StationDto
import com.jaldeza.app.data.remote.dto.ToggleFavoriteResponseDto

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface CatedralApiService {

    /**
     * register, login and refresh match the suffixes that AuthInterceptor treats as public, so
     * they never carry a Bearer token; logout and every other call carry one whenever a token is
     * stored.
     */
    @POST("auth/register")
    suspend fun register(@Body body: RegisterRequest): AuthResponseDto

    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): AuthResponseDto

    @POST("auth/refresh")
    suspend fun refresh(@Body body: RefreshRequest): AuthResponseDto

    /**
     * A default-constructed LogoutRequest is sent when the caller passes none; with no return
     * type, the call either completes or throws.
     */
    @POST("auth/logout")
    suspend fun logout(@Body body: LogoutRequest = LogoutRequest())

    @GET("home")
    suspend fun getHome(): HomeResponseDto

    /**
     * Retrofit omits a query parameter only when its value is null, so the empty-string default is
     * still sent: getMusicaNica() requests "musica-nica?page=1&q=".
     */
    @GET("musica-nica")
    suspend fun getMusicaNica(
        @Query("page") page: Int = 1,
        @Query("q") query: String = ""
    ): MusicaNicaResponseDto

    /**
     * For example, getAllMusicaTracks(page = 2) requests
     * "musica-nica/tracks?page=2&per_page=30&q=".
     */
    @GET("musica-nica/tracks")
    suspend fun getAllMusicaTracks(
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 30,
        @Query("q") query: String = ""
    ): AllTracksResponseDto

    @GET("musica-nica/{id}")
    suspend fun getMusicaNicaDetail(@Path("id") id: Int): StationDto

    @GET("galerias")
    suspend fun getGalerias(@Query("page") page: Int = 1): GaleriasResponseDto

    @GET("galerias/{id}")
    suspend fun getGaleriaDetail(@Path("id") id: Int): GalleryDetailDto

    /**
     * With the default, the request goes out as "eventos?status=" with an empty value.
     */
    @GET("eventos")
    suspend fun getEventos(@Query("status") status: String = ""): EventosResponseDto

    @GET("eventos/{id}")
    suspend fun getEventoDetail(@Path("id") id: Int): EventDto

    @GET("search")
    suspend fun search(@Query("q") query: String): SearchResponseDto

    /**
     * getBlog() sends page=1&category=0&q=, so 0 and the empty string reach the server as literal
     * values.
     */
    @GET("blog")
    suspend fun getBlog(
        @Query("page") page: Int = 1,
        @Query("category") category: Int = 0,
        @Query("q") query: String = ""
    ): BlogResponseDto

    @GET("blog/{id}")
    suspend fun getBlogDetail(@Path("id") id: Int): BlogDetailDto

    @GET("favorites")
    suspend fun getFavorites(): FavoritesResponseDto

    @POST("favorites/toggle")
    suspend fun toggleFavorite(@Body item: FavoriteItemDto): ToggleFavoriteResponseDto

    @GET("notifications/preferences")
    suspend fun getNotificationPrefs(): NotificationPrefsDto

    /**
     * The call returns a NotificationPrefsDto of the same type as the body it sends.
     */
    @PUT("notifications/preferences")
    suspend fun updateNotificationPrefs(@Body prefs: NotificationPrefsDto): NotificationPrefsDto

    @POST("devices/register")
    suspend fun registerDevice(@Body request: DeviceRegisterRequest): DeviceRegisterResponse

    /**
     * device_uuid has no default and must always be passed; the other defaults send since_id=0,
     * limit=30 and include_history=0, the last as an integer rather than a boolean.
     */
    @GET("notifications/feed")
    suspend fun getNotificationsFeed(
        @Query("device_uuid") deviceUuid: String,
        @Query("since_id") sinceId: Int = 0,
        @Query("limit") limit: Int = 30,
        @Query("include_history") includeHistory: Int = 0
    ): NotificationFeedResponseDto

    /**
     * ack and read share both the request and response types and differ only in their path.
     */
    @POST("notifications/ack")
    suspend fun ackNotifications(@Body request: NotificationAckRequest): NotificationAckResponse

    @POST("notifications/read")
    suspend fun markNotificationsRead(@Body request: NotificationAckRequest): NotificationAckResponse

    @POST("activity/track")
    suspend fun trackActivity(@Body request: ActivityTrackRequest)

    @POST("music/track")
    suspend fun trackMusicPlay(@Body request: MusicTrackEventRequest): MusicTrackResponse

    @POST("music/track/batch")
    suspend fun trackMusicBatch(@Body request: MusicTrackBatchRequest): MusicTrackBatchResponse
}
