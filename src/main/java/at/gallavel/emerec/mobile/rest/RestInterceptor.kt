/*
 * Adds the stored auth token to each request. A 401 triggers one token refresh against the account
 * server; on success the new tokens are stored, the realtime session is told, and the request is
 * sent again with the new token. Without a refresh token, or when the refresh fails, the original
 * 401 is returned.
 */
package at.gallavel.emerec.mobile.rest

import android.content.Context
import at.gallavel.emerec.mobile.model.RefreshTokenData
import at.gallavel.emerec.mobile.navigation.AppConfig
import at.gallavel.emerec.mobile.navigation.AppPreferences
import at.gallavel.emerec.mobile.navigation.RealtimeSession
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Puts the stored bearer token on each request. On 401 it renews the tokens once through
 * login/refresh on the account server, stores them and repeats the request.
 */
class RestInterceptor private constructor(
    private val factory: RetrofitFactory,
    private val context: Context
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(authorized(chain.request()))
        // Any response other than 401 passes through unchanged.
        if (response.code() != 401) return response

        val refreshToken = AppPreferences.getRefreshToken(context)
        if (refreshToken.isNullOrEmpty()) return response
        // The refresh call goes through a client without this interceptor.
        val refreshed = factory.createRetrofitWithoutClient(AppConfig.getAccountUrl(context))
            .create(EmerecApi::class.java)
            .refreshLogin(RefreshTokenData(refreshToken))
            .execute()
        val login = refreshed.body()
        // A failed refresh hands back the original 401 to the caller.
        if (!refreshed.isSuccessful || login == null) return response

        AppPreferences.setAuthToken(context, login.authToken)
        AppPreferences.setRefreshToken(context, login.refreshToken)
        // The realtime session, if one exists, is told that the token has changed.
        RealtimeSession.getInstance()?.notifyTokenChanged()
        // The first response is closed before the chain proceeds again; OkHttp does not allow a
        // new call through the chain while the previous response is still open.
        response.close()
        // authorized reads the freshly stored token. A second 401 is returned as it is, with no
        // further refresh.
        return chain.proceed(authorized(chain.request()))
    }

    private fun authorized(request: Request): Request {
        val token = AppPreferences.getAuthToken(context)
        if (token.isNullOrEmpty()) return request
        return request.newBuilder().header("Authorization", "Bearer $token").build()
    }

    companion object {
        fun create(factory: RetrofitFactory, context: Context): Interceptor = RestInterceptor(factory, context)
    }
}
