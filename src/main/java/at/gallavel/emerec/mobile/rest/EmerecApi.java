/*
 * Declares the backend's HTTP endpoints for Retrofit, which generates the implementation. Each
 * relative path is resolved against the base URL of the Retrofit instance the interface is created
 * from. Bodies are serialized and parsed with Gson when the instance is built through
 * RetrofitFactory. Most calls return an RxJava Single, which sends the request only when
 * subscribed. refreshLogin returns a plain Call instead, and createOperation returns an
 * Observable.
 */
package at.gallavel.emerec.mobile.rest;

import at.gallavel.emerec.mobile.model.AccountDataEmail;
import at.gallavel.emerec.mobile.model.AccountMigrationParameters;
import at.gallavel.emerec.mobile.model.AppConfig;
import at.gallavel.emerec.mobile.model.Cluster;
import at.gallavel.emerec.mobile.model.CreateDemoOperationParameters;
import at.gallavel.emerec.mobile.model.DeviceId;
import at.gallavel.emerec.mobile.model.DeviceInventory;
import at.gallavel.emerec.mobile.model.EmailData;
import at.gallavel.emerec.mobile.model.Endpoints;
import at.gallavel.emerec.mobile.model.GeoSearchRequest;
import at.gallavel.emerec.mobile.model.InitialRequestParameters;
import at.gallavel.emerec.mobile.model.LoginDataEmail;
import at.gallavel.emerec.mobile.model.LoginDataFacebook;
import at.gallavel.emerec.mobile.model.LoginDataGoogle;
import at.gallavel.emerec.mobile.model.LogoutData;
import at.gallavel.emerec.mobile.model.MobileUserStatus;
import at.gallavel.emerec.mobile.model.OperationInfo;
import at.gallavel.emerec.mobile.model.OperationMessage;
import at.gallavel.emerec.mobile.model.OperationReceivedParameters;
import at.gallavel.emerec.mobile.model.OperationStatus;
import at.gallavel.emerec.mobile.model.OrgEntry;
import at.gallavel.emerec.mobile.model.OrgInviteResponseParameters;
import at.gallavel.emerec.mobile.model.RefreshTokenData;
import at.gallavel.emerec.mobile.model.RegistrationInfo;
import at.gallavel.emerec.mobile.model.RemoveFeedEntryParameters;
import at.gallavel.emerec.mobile.model.SearchRequest;
import at.gallavel.emerec.mobile.model.SetPasswordData;
import at.gallavel.emerec.mobile.model.SettingDataModel;
import at.gallavel.emerec.mobile.model.SettingsListDataModel;
import at.gallavel.emerec.mobile.model.TempAccountMigrationParameters;
import at.gallavel.emerec.mobile.model.UserData;
import at.gallavel.emerec.mobile.model.UserTypeParameters;
import at.gallavel.emerec.mobile.model.AlertGroup;
import at.gallavel.emerec.mobile.config.AccountMigrationData;
import at.gallavel.emerec.mobile.model2.AccountDataResponse;
import at.gallavel.emerec.mobile.model2.ContactInfo;
import at.gallavel.emerec.mobile.model2.LoginResponse;
import at.gallavel.emerec.mobile.model2.ObjectBatch;
import at.gallavel.emerec.mobile.model2.ObjectRequest;
import at.gallavel.emerec.mobile.model2.ObjectSnapshot;
import at.gallavel.emerec.mobile.model2.OperationItem;
import at.gallavel.emerec.mobile.model2.OrgInvitation;
import at.gallavel.emerec.mobile.model2.ServicePartner;
import at.gallavel.emerec.mobile.model2.SyncParams;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

import rx.Observable;
import rx.Single;

public interface EmerecApi {

    @GET("data/document/{documentId}")
    @Streaming
    Single<ResponseBody> getDocument(@Path("documentId") long documentId);

    /**
     * The uuid fills the path and the single part carries the payload. For a Void result the
     * response body is discarded, so only success or error is reported.
     */
    @Multipart
    @POST("data/feedEntry/{uuid}")
    Single<Void> uploadFeedEntry(@Path("uuid") String uuid, @Part MultipartBody.Part part);

    @GET("cluster")
    Single<List<Cluster>> getClusters();

    @POST("data/object")
    Single<OperationItem> getObject(@Body ObjectRequest request);

    /**
     * A plain Call is not started by subscription. The caller runs it synchronously with execute()
     * or asynchronously with enqueue(), and can do so without RxJava.
     */
    @PUT("login/refresh")
    Call<LoginResponse> refreshLogin(@Body RefreshTokenData refreshToken);

    @PUT("login/email")
    Single<LoginResponse> loginWithEmail(@Body LoginDataEmail loginDataEmail);

    @PUT("login/facebook")
    Single<LoginResponse> loginWithFacebook(@Body LoginDataFacebook loginDataFacebook);

    @PUT("login/google")
    Single<LoginResponse> loginWithGoogle(@Body LoginDataGoogle loginDataGoogle);

    @POST("login/logout")
    Single<Void> logoutSession(@Body DeviceId deviceId);

    @POST("data/gcmRegistration")
    Single<Void> registerGcm(@Body RegistrationInfo registrationInfo);

    @GET("account/data")
    Single<AccountDataResponse> getAccountData();

    /**
     * Gson parses an Object result into generic maps, lists or primitives, so callers get no typed
     * fields from this response.
     */
    @PUT("account/data")
    Single<Object> updateAccountData(@Body UserData userData);

    @PUT("account/resetpassword")
    Single<Object> resetPassword(@Body EmailData emailData);

    @POST("account/email")
    Single<Object> updateEmail(@Body AccountDataEmail accountDataEmail);

    @PUT("account/email/sendverification")
    Single<Object> sendEmailVerification(@Body EmailData emailData);

    @PUT("account/setpassword")
    Single<Object> setPassword(@Body SetPasswordData passwordData);

    @PUT("account/cluster/{clusterGUID}")
    Single<Void> updateCluster(@Path("clusterGUID") String clusterId);

    /**
     * A raw RequestBody bypasses the Gson converter and is sent as given. Its content type is
     * therefore whatever the caller set when creating it.
     */
    @PUT("account/image")
    Single<Void> updateImage(@Body RequestBody imageUpdateInfo);

    @PUT("logout")
    Single<Object> logout(@Body LogoutData logoutData);

    @GET("account/applications/{applicationGUID}/settings")
    Single<Endpoints> getApplicationSettings(@Path("applicationGUID") String applicationGuid);

    /**
     * Both the path id and the JSON body are required. As with migrateTempAccount, the path has no
     * data/ prefix, so it sits directly under the base URL.
     */
    @POST("migrate/{mobileId}")
    Single<AccountMigrationData> migrateAccount(@Path("mobileId") String mobileId,
                                                @Body AccountMigrationParameters parameters);

    @POST("data/updateSettingEntries")
    Single<Void> updateSettingEntries(@Body SettingsListDataModel data);

    @POST("data/search")
    Single<ObjectBatch> searchOperations(@Body SearchRequest request);

    @POST("data/responseState")
    Single<Void> postResponseState(@Body OperationStatus request);

    @POST("data/UserType")
    Single<Void> updateUserType(@Body UserTypeParameters parameters);

    @GET("data/OperationKeyWords")
    Single<List<OrgEntry>> getOperationKeyWords();

    /**
     * Unlike the Single-based calls, this returns an Observable, which emits the one response body
     * and then completes. The body is unparsed and the subscriber must close it.
     */
    @POST("data/CreateOperation")
    Observable<ResponseBody> createOperation(@Body OperationInfo request);

    @POST("data/InitialRequest")
    Single<AppConfig> getInitialData(@Body InitialRequestParameters parameters);

    @POST("data/SearchOperationObjects")
    Single<ObjectSnapshot> searchOperationObjects(@Body GeoSearchRequest request);

    @POST("data/operationReceived")
    Single<Void> postOperationReceived(@Body OperationReceivedParameters request);

    /**
     * The long operationId is converted to its decimal string to fill the placeholder, for example
     * 42 becomes data/OperationResponses/42.
     */
    @GET("data/OperationResponses/{operationId}")
    Single<List<MobileUserStatus>> getOperationResponses(@Path("operationId") long operationId);

    @GET("data/OrgInvitations")
    Single<List<OrgInvitation>> getOrgInvitations();

    @POST("data/OrgInvitationResponse")
    Single<Void> postOrgInvitationResponse(@Body OrgInviteResponseParameters parameters);

    @POST("data/removeFeedEntry")
    Single<Void> removeFeedEntry(@Body RemoveFeedEntryParameters parameters);

    @POST("data/updateSettingEntry")
    Single<Void> updateSettingEntry(@Body SettingDataModel dataModel);

    @GET("data/AlertGroups")
    Single<List<AlertGroup>> getAlertGroups();

    @POST("data/operationList")
    Single<ObjectBatch> getOperationList(@Body DeviceInventory query);

    /**
     * Gson parses a JSON array into a Java array here, where other list endpoints use List.
     */
    @GET("data/contacts")
    Single<ContactInfo[]> getContacts();

    /**
     * The response is returned as a raw, unparsed body. The caller reads it and must close it.
     */
    @POST("data/feedEntry")
    Single<ResponseBody> postFeedEntry(@Body OperationMessage feedEntryRequest);

    @POST("data/createDemoOperation")
    Single<Void> createDemoOperation(@Body CreateDemoOperationParameters parameters);

    @POST("data/inviteToDemoOrg")
    Single<Void> inviteToDemoOrg();

    @GET("data/ServicePartner")
    Single<ServicePartner> getServicePartner();

    @POST("data/objectList")
    Single<ObjectBatch> listObjects(@Body SyncParams params);

    @POST("migrateTempAccount/{mobileId}")
    Single<Void> migrateTempAccount(@Path("mobileId") String mobileId,
                                    @Body TempAccountMigrationParameters parameters);
}
