/*
 * Declares the backend's HTTP endpoints as Retrofit suspend functions, so callers must invoke them
 * from a coroutine. Each returns the raw Response rather than the parsed body, so callers check
 * the HTTP status and read body() themselves. Requests carry whatever cookies ApiClient's jar
 * holds for the host.
 */
package com.obnerel.app.network

import com.obnerel.app.network.dto.ChallengeResponse
import com.obnerel.app.network.dto.CheckoutRequest
import com.obnerel.app.network.dto.CheckoutResponse
import com.obnerel.app.network.dto.CreatePeerRequest
import com.obnerel.app.network.dto.CreatePeerResponse
import com.obnerel.app.network.dto.MeResponse
import com.obnerel.app.network.dto.PlansResponse
import com.obnerel.app.network.dto.RevokePeerRequest
import com.obnerel.app.network.dto.ServersResponse
import com.obnerel.app.network.dto.SimpleResponse
import com.obnerel.app.network.dto.VerifyRequest
import com.obnerel.app.network.dto.VerifyResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    /**
     * Takes no body; the reply's nonce field is nullable, so callers must handle its absence.
     */
    @POST("api/auth/challenge.php")
    suspend fun getChallenge(): Response<ChallengeResponse>

    @POST("api/auth/verify.php")
    suspend fun verifyEvent(@Body body: VerifyRequest): Response<VerifyResponse>

    @GET("api/me.php")
    suspend fun me(): Response<MeResponse>

    @GET("api/plans.php")
    suspend fun getPlans(): Response<PlansResponse>

    @GET("api/servers.php")
    suspend fun getServers(): Response<ServersResponse>

    @POST("api/checkout/start.php")
    suspend fun startCheckout(@Body body: CheckoutRequest): Response<CheckoutResponse>

    /**
     * Sends the order id as the order_id query parameter and reuses the start call's response
     * type.
     */
    @GET("api/checkout/status.php")
    suspend fun checkoutStatus(
        @Query("order_id") orderId: String
    ): Response<CheckoutResponse>

    @POST("api/wireguard/create-peer.php")
    suspend fun createPeer(@Body body: CreatePeerRequest): Response<CreatePeerResponse>

    @POST("api/wireguard/revoke-peer.php")
    suspend fun revokePeer(@Body body: RevokePeerRequest): Response<SimpleResponse>

    /**
     * This call does not touch the local cookie jar; emptying it is done separately by
     * ApiClient.clearSession.
     */
    @POST("api/logout.php")
    suspend fun logout(): Response<SimpleResponse>
}
