/*
 * Wraps a Retrofit 1 REST interface for the ticketing server behind a lazily created singleton, so
 * screens call a named method with a request object and a listener instead of handling HTTP
 * themselves. Most public methods hand off to a private overload that takes a retry flag. That
 * overload fills in the request, sends it through the shared ABConnectionAPI proxy and, inside an
 * anonymous Retrofit Callback, passes the parsed reply or a message on to the listener. Each
 * listener interface has its own names for its success and failure methods, and some listener
 * types serve several calls. appLogout also shows a progress dialog, held in a field of the
 * singleton, while its request is in flight, and dismisses it when the call ends.
 */
package com.zensavel.mobile.connection;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.zensavel.mobile.datamodel.ABAbhiCashTransactionResponse;
import com.zensavel.mobile.datamodel.ABBaseModel;
import com.zensavel.mobile.datamodel.ABBaseResponse;
import com.zensavel.mobile.datamodel.ABInitialFlagsModel;
import com.zensavel.mobile.datamodel.ABLoginResponse;
import com.zensavel.mobile.datamodel.ABOfferResponse;
import com.zensavel.mobile.datamodel.ABPassengerResponse;
import com.zensavel.mobile.datamodel.ABPaymentCardResponse;
import com.zensavel.mobile.datamodel.ABPaymentGatewayRequest;
import com.zensavel.mobile.datamodel.ABPaymentRequest;
import com.zensavel.mobile.datamodel.ABPaymentRequestAddMoney;
import com.zensavel.mobile.datamodel.ABPaymentResponse;
import com.zensavel.mobile.datamodel.ABProfileRequest;
import com.zensavel.mobile.datamodel.ABProfileResponse;
import com.zensavel.mobile.datamodel.ABRequest;
import com.zensavel.mobile.datamodel.ABSeatLayoutRequest;
import com.zensavel.mobile.datamodel.ABSeatListResponse;
import com.zensavel.mobile.datamodel.ABServiceListResponse;
import com.zensavel.mobile.datamodel.ABServiceRequest;
import com.zensavel.mobile.datamodel.ABTripResponse;
import com.zensavel.mobile.datamodel.ABUpdateProfileResponse;
import com.zensavel.mobile.datamodel.CancelTicketResponse;
import com.zensavel.mobile.datamodel.ConfirmCancelResponse;
import com.zensavel.mobile.datamodel.GetTicketRequest;
import com.zensavel.mobile.datamodel.GetTicketResponse;
import com.zensavel.mobile.datamodel.LoginRequest;
import com.zensavel.mobile.fragments.ABWriteFeedbackFragment;
import com.zensavel.mobile.utils.AppHelper;
import com.squareup.okhttp.OkHttpClient;

import java.io.EOFException;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

/**
 * Single entry point for the server calls. Every method except getPaymentStatus and appLogout
 * stamps the device ID, app version and platform code onto the request before sending. Each call
 * is asynchronous and reports through a callback. A failure caused by an EOFException resends the
 * same call once, except in makePayment, makePaymentNew and sendMoney, which report it. Any other
 * failure is turned into a user-facing message by getErrorMessage.
 */
public class ABConnectionManager {
    private static final String TAG = ABConnectionManager.class.getSimpleName();

    /**
     * Read only once, by the constructor, as the Retrofit endpoint, with the paths declared on
     * ABConnectionAPI resolved against it. The singleton is built only once, so assigning a new
     * value here afterwards does not change where the existing instance sends its calls.
     */
    public static String secureBaseUrl = "https://www.ticketing.example";

    public static String baseUrl="http://www.ticketing.example";
    /**
     * Written into prd by each stamping method before sending. getPaymentStatus and appLogout do
     * not stamp, so their requests carry whatever prd the caller set, if any.
     */
    final String platform = "ANDR";

    /**
     * Retrofit-generated implementation of ABConnectionAPI, created once in the constructor. Every
     * network call in this class goes through this one proxy, so all of them share the same OkHttp
     * client, endpoint and timeouts.
     */
    ABConnectionAPI api;
    /**
     * Set on the first getInstance call and never cleared, so it lasts as long as the process and
     * keeps the context that was passed first.
     */
    private static ABConnectionManager instance;
    /**
     * The context given to the first getInstance call. Later calls that pass other contexts do not
     * replace it.
     */
    Context context;
    /**
     * Source of the Android ID and app version that are written into requests. The stamping
     * methods read it on every attempt, so a resend reads both values again.
     */
    private AppHelper utils;


    /**
     * Private, so instances come only from getInstance. Builds one OkHttp client and one
     * RestAdapter, and every later call on this instance reuses them.
     */
    private ABConnectionManager(Context context) {
        this.context = context;
        OkHttpClient okHttpClient = new OkHttpClient();
        // Both limits are two minutes. A connection attempt may wait up to 2 minutes, and each
        // read may wait up to 2 minutes for data, before OkHttp fails with an IOException that
        // reaches the callback as a RetrofitError. A timeout is not an EOFException, so the calls
        // below do not resend after one.
        okHttpClient.setReadTimeout(2, TimeUnit.MINUTES);
        okHttpClient.setConnectTimeout(2, TimeUnit.MINUTES);

        // No callback executor is set, so Retrofit's platform default applies. On Android that
        // default runs success and failure on the main thread, which is why appLogout can show and
        // dismiss its dialog from inside them.
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setClient(new OkClient(okHttpClient)).setEndpoint(secureBaseUrl);
        RestAdapter restAdapter = builder.build();
        // Each ABConnectionAPI method that is given a Callback returns at once and reports later,
        // so none of the public methods below waits for the server.
        api = restAdapter.create(ABConnectionAPI.class);
        if (utils == null) {
            utils = AppHelper.getInstance();
        }


    }

    /**
     * Getting ABConnectionManager instance
     *
     * @param context context used when the instance is first created
     * @return Current instance of ABConnectionManager
     */
    public static ABConnectionManager getInstance(Context context) {
        // Only the first call builds the instance, using its context. For example, if activity A
        // calls first and activity B calls second, B gets the same object, and B's context
        // argument is ignored.
        if (instance == null) {
            instance = new ABConnectionManager(context);
        }
        return instance;
    }

    /**
     * The public form always allows one resend by passing true. The private form passes false when
     * it resends, so the chain is true on the first attempt, then false, and a third attempt can
     * never start.
     */
    public void getDiscountDeal(ABRequest request, final DiscountDealCallback callback) {
        getDiscountDeal(request, callback, true);
    }

    /**
     * Returns before the server answers. The listener is called once, either on a success or on
     * the final failure, after one attempt or two.
     */
    private void getDiscountDeal(ABRequest request, final DiscountDealCallback callback, final boolean retryOnEof) {
        // The setters write into the caller's own object, not a copy, so the caller's request
        // holds these values after the call. A resend writes them again and sends the same object,
        // including any fields the caller changed on it in the meantime.
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        // The Callback's type parameter must match the response type declared for this method in
        // ABConnectionAPI. ABLoginResponse is the reply class for many calls in this class, not
        // only for login.
        api.getDiscountDeal(request, new Callback<ABLoginResponse>() {
            @Override
            public void success(ABLoginResponse response, Response response2) {
                // success only forwards to handleSuccess. The raw Retrofit Response, with its
                // status and headers, is passed along, but nothing reads it.
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABLoginResponse response, Response response2) {
                callback.onSuccess(response);
            }

            @Override
            public void failure(RetrofitError error) {
                // A retry happens only when the cause is an EOFException, or when the cause's
                // toString() contains that class name (for example, a wrapping exception whose
                // message quotes it). HTTP status errors carry no cause in Retrofit 1, so a server
                // error response is never retried here. This same test is repeated in the methods
                // below that resend.
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    // An EOF failure sends the same request object once more with the same
                    // callback, and the request is stamped again. A second EOF failure is
                    // reported to the callback like any other failure.
                    getDiscountDeal(request, callback, false);
                } else {
                    // Reached for any failure that is not an EOF, and for an EOF on the resend.
                    // getErrorMessage chooses the text from the error kind; for an UNEXPECTED
                    // error it throws instead, and then onFailure5 is never called.
                    callback.onFailure5(getErrorMessage(error));
                }
            }
        });
    }

    /**
     * Reports through onSuccess4 and onFailure8 of MobileOtpCallback. changeMobileNo uses the same
     * two methods, so a listener passed to both cannot tell from the callback which request
     * finished.
     */
    public void verifyUpdateMobileOtp(ABRequest request, final MobileOtpCallback callback) {
        verifyUpdateMobileOtp(request, callback, true);
    }

    private void verifyUpdateMobileOtp(ABRequest request, final MobileOtpCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.verifyUpdateMobileOtp(request, new Callback<ABLoginResponse>() {
            @Override
            public void success(ABLoginResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABLoginResponse response, Response response2) {
                callback.onSuccess4(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    verifyUpdateMobileOtp(request, callback, false);
                } else {
                    callback.onFailure8(getErrorMessage(error));
                }
            }
        });
    }

    public void verifyChangeEmailIdOtp(ABRequest request, final ChangeEmailOtpCallback callback) {
        verifyChangeEmailIdOtp(request, callback, true);
    }

    /**
     * Like verifyUpdateMobileOtp, but reports through onSuccess5 and onFailure9 and calls the API
     * method verifyChangeEmailIDOtp.
     */
    private void verifyChangeEmailIdOtp(ABRequest request, final ChangeEmailOtpCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.verifyChangeEmailIDOtp(request, new Callback<ABLoginResponse>() {
            @Override
            public void success(ABLoginResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABLoginResponse response, Response response2) {
                callback.onSuccess5(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    verifyChangeEmailIdOtp(request, callback, false);
                } else {
                    callback.onFailure9(getErrorMessage(error));
                }
            }
        });
    }

    public void changeMobileNo(ABRequest request, final MobileOtpCallback callback) {
        changeMobileNo(request, callback, true);
    }

    /**
     * Shares its listener pair, onSuccess4 and onFailure8, with verifyUpdateMobileOtp.
     */
    private void changeMobileNo(ABRequest request, final MobileOtpCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.changeMobileNo(request, new Callback<ABLoginResponse>() {
            @Override
            public void success(ABLoginResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABLoginResponse response, Response response2) {
                callback.onSuccess4(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    changeMobileNo(request, callback, false);
                } else {
                    callback.onFailure8(getErrorMessage(error));
                }
            }
        });
    }


    public void changeEmailId(ABRequest request, final ChangeEmailCallback callback) {
        changeEmailId(request, callback, true);
    }

    /**
     * Reports through onSuccess6 and onFailure11 of ChangeEmailCallback. No other method in this
     * class uses that interface.
     */
    private void changeEmailId(ABRequest request, final ChangeEmailCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.changeEmailID(request, new Callback<ABLoginResponse>() {
            @Override
            public void success(ABLoginResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABLoginResponse response, Response response2) {
                callback.onSuccess6(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    changeEmailId(request, callback, false);
                } else {
                    callback.onFailure11(getErrorMessage(error));
                }
            }
        });
    }


    public void getOffers(final OffersCallback callback) {
        getOffers(callback, true);
    }

    /**
     * Takes no request from the caller. A new ABBaseModel is built on every attempt, including the
     * resend, so only the stamped fields are sent, and nothing the caller holds is changed.
     */
    private void getOffers(final OffersCallback callback, final boolean retryOnEof) {
        ABBaseModel request = new ABBaseModel();
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.getOffers(request, new Callback<ABOfferResponse>() {
            @Override
            public void success(ABOfferResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABOfferResponse response, Response response2) {
                callback.onSuccess(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    getOffers(callback, false);
                } else {
                    callback.onFailure(getErrorMessage(error));
                }
            }
        });
    }

    public void getServiceList(ABServiceRequest request, final ServiceListCallback callback) {
        getServiceList(request, callback, true);
    }

    /**
     * The search input comes from the caller's ABServiceRequest. On the final failure, onFailure
     * on ServiceListCallback gets the text from getErrorMessage.
     */
    private void getServiceList(ABServiceRequest request, final ServiceListCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.getServiceList(request, new Callback<ABServiceListResponse>() {
            @Override
            public void success(ABServiceListResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABServiceListResponse response, Response response2) {
                callback.onSuccess(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    getServiceList(request, callback, false);
                } else {
                    callback.onFailure(getErrorMessage(error));
                }
            }
        });
    }

    public void getSeatLayout(ABSeatLayoutRequest request, final SeatLayoutCallback callback) {
        getSeatLayout(request, callback, true);
    }

    /**
     * Same flow as getServiceList, with an ABSeatLayoutRequest in and an ABSeatListResponse out.
     */
    private void getSeatLayout(ABSeatLayoutRequest request, final SeatLayoutCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.getSeatLayout(request, new Callback<ABSeatListResponse>() {
            @Override
            public void success(ABSeatListResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABSeatListResponse response, Response response2) {
                callback.onSuccess(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    getSeatLayout(request, callback, false);
                } else {
                    callback.onFailure(getErrorMessage(error));
                }
            }
        });
    }

    public void managePassengersList(ABRequest request, final ManagePassengersCallback callback) {
        managePassengersList(request, callback, true);
    }

    /**
     * Sends an ABRequest and receives an ABLoginResponse, while getPassengersList receives an
     * ABPassengerResponse. Failures go to onFailure10.
     */
    private void managePassengersList(ABRequest request, final ManagePassengersCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.managePassengersList(request, new Callback<ABLoginResponse>() {
            @Override
            public void success(ABLoginResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABLoginResponse response, Response response2) {
                callback.onSuccess(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    managePassengersList(request, callback, false);
                } else {
                    callback.onFailure10(getErrorMessage(error));
                }
            }
        });
    }

    public void getPassengersList(ABRequest request, final PassengersCallback callback) {
        getPassengersList(request, callback, true);
    }

    /**
     * Failures go to onFailure2 of PassengersCallback. Successes use the plain onSuccess name.
     */
    private void getPassengersList(ABRequest request, final PassengersCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.getPassengersList(request, new Callback<ABPassengerResponse>() {
            @Override
            public void success(ABPassengerResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABPassengerResponse response, Response response2) {
                callback.onSuccess(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    getPassengersList(request, callback, false);
                } else {
                    callback.onFailure2(getErrorMessage(error));
                }
            }
        });
    }

    public void getRedeemTopUp(ABRequest request, final LoginCallback callback) {
        getRedeemTopUp(request, callback, true);
    }

    /**
     * First of the calls that report through LoginCallback: a success goes to onSuccess2 and a
     * failure to onFailure3.
     */
    private void getRedeemTopUp(ABRequest request, final LoginCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.getRedeemTopUp(request, new Callback<ABLoginResponse>() {
            @Override
            public void success(ABLoginResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABLoginResponse response, Response response2) {
                callback.onSuccess2(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    getRedeemTopUp(request, callback, false);
                } else {
                    callback.onFailure3(getErrorMessage(error));
                }
            }
        });
    }

    /**
     * Has no private overload and no retry flag. It stamps the request and sends it in one step,
     * so one failure means exactly one onFailure3.
     */
    public void sendMoney(ABRequest request, final LoginCallback callback) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.sendMoney(request, new Callback<ABLoginResponse>() {
            @Override
            public void success(ABLoginResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABLoginResponse response, Response response2) {
                callback.onSuccess2(response);
            }

            @Override
            public void failure(RetrofitError error) {
                // The server may already have processed it, so an EOF failure is reported like any
                // other rather than posting the same request again.
                callback.onFailure3(getErrorMessage(error));
            }
        });
    }

    public void getAbhicashBalance(ABRequest request, final AbhiCashBalanceCallback callback) {
        getAbhicashBalance(request, callback, true);
    }

    /**
     * Successes go to onSuccess and failures to onFailure4 of AbhiCashBalanceCallback. The reply
     * is parsed as ABLoginResponse.
     */
    private void getAbhicashBalance(ABRequest request, final AbhiCashBalanceCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.getAbhicashBalance(request, new Callback<ABLoginResponse>() {
            @Override
            public void success(ABLoginResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABLoginResponse response, Response response2) {
                callback.onSuccess(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    getAbhicashBalance(request, callback, false);
                } else {
                    callback.onFailure4(getErrorMessage(error));
                }
            }
        });
    }

    public void getAbhiCashTransactions(ABRequest request, final AbhiCashTransactionsCallback callback) {
        getAbhiCashTransactions(request, callback, true);
    }

    /**
     * The reply is parsed as ABAbhiCashTransactionResponse and handed whole to onSuccess.
     */
    private void getAbhiCashTransactions(ABRequest request, final AbhiCashTransactionsCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.getAbhiCashTransactions(request, new Callback<ABAbhiCashTransactionResponse>() {
            @Override
            public void success(ABAbhiCashTransactionResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABAbhiCashTransactionResponse response, Response response2) {
                callback.onSuccess(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    getAbhiCashTransactions(request, callback, false);
                } else {
                    callback.onFailure(getErrorMessage(error));
                }
            }
        });
    }

    public void login(LoginRequest request, final LoginCallback callback) {
        login(request, callback, true);
    }

    /**
     * Takes a LoginRequest rather than an ABRequest. It is stamped with the same three setters and
     * reports through LoginCallback.
     */
    private void login(LoginRequest request, final LoginCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.login(request, new Callback<ABLoginResponse>() {
            @Override
            public void success(ABLoginResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABLoginResponse response, Response response2) {
                callback.onSuccess2(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    login(request, callback, false);
                } else {
                    callback.onFailure3(getErrorMessage(error));
                }
            }
        });
    }

    public void confirmOtp(ABRequest request, final LoginCallback callback) {
        confirmOtp(request, callback, true);
    }

    /**
     * Calls the API method confirmOTP and reports through onSuccess2 and onFailure3.
     */
    private void confirmOtp(ABRequest request, final LoginCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.confirmOTP(request, new Callback<ABLoginResponse>() {
            @Override
            public void success(ABLoginResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABLoginResponse response, Response response2) {
                callback.onSuccess2(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    confirmOtp(request, callback, false);
                } else {
                    callback.onFailure3(getErrorMessage(error));
                }
            }
        });
    }

    public void resetPassword(ABRequest request, final LoginCallback callback) {
        resetPassword(request, callback, true);
    }

    /**
     * Same flow and listener methods as confirmOtp, against the resetPassword endpoint.
     */
    private void resetPassword(ABRequest request, final LoginCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.resetPassword(request, new Callback<ABLoginResponse>() {
            @Override
            public void success(ABLoginResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABLoginResponse response, Response response2) {
                callback.onSuccess2(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    resetPassword(request, callback, false);
                } else {
                    callback.onFailure3(getErrorMessage(error));
                }
            }
        });
    }

    public void validateOtp(ABRequest request, final LoginCallback callback) {
        validateOtp(request, callback, true);
    }

    /**
     * Same flow and listener methods as confirmOtp, against the validateOtp endpoint.
     */
    private void validateOtp(ABRequest request, final LoginCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.validateOtp(request, new Callback<ABLoginResponse>() {
            @Override
            public void success(ABLoginResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABLoginResponse response, Response response2) {
                callback.onSuccess2(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    validateOtp(request, callback, false);
                } else {
                    callback.onFailure3(getErrorMessage(error));
                }
            }
        });
    }

    public void updateMobileNumber(ABRequest request, final LoginCallback callback) {
        updateMobileNumber(request, callback, true);
    }

    /**
     * Reports through LoginCallback, whereas changeMobileNo reports through MobileOtpCallback.
     */
    private void updateMobileNumber(ABRequest request, final LoginCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.updateMobileNumber(request, new Callback<ABLoginResponse>() {
            @Override
            public void success(ABLoginResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABLoginResponse response, Response response2) {
                callback.onSuccess2(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    updateMobileNumber(request, callback, false);
                } else {
                    callback.onFailure3(getErrorMessage(error));
                }
            }
        });
    }

    public void getProfile(ABRequest request, final ProfileCallback callback) {
        getProfile(request, callback, true);
    }

    /**
     * The reply is parsed as ABProfileResponse. Failures go to the plain onFailure of
     * ProfileCallback.
     */
    private void getProfile(ABRequest request, final ProfileCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.getProfile(request, new Callback<ABProfileResponse>() {
            @Override
            public void success(ABProfileResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABProfileResponse response, Response response2) {
                callback.onSuccess(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    getProfile(request, callback, false);
                } else {
                    callback.onFailure(getErrorMessage(error));
                }
            }
        });
    }

    public void updateProfile(ABProfileRequest request, final UpdateProfileCallback callback) {
        updateProfile(request, callback, true);
    }

    /**
     * Takes an ABProfileRequest and receives an ABUpdateProfileResponse. Failures go to
     * onFailure12.
     */
    private void updateProfile(ABProfileRequest request, final UpdateProfileCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.updateProfile(request, new Callback<ABUpdateProfileResponse>() {
            @Override
            public void success(ABUpdateProfileResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABUpdateProfileResponse response, Response response2) {
                callback.onSuccess(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    updateProfile(request, callback, false);
                } else {
                    callback.onFailure12(getErrorMessage(error));
                }
            }
        });
    }

    public void changePassword(ABProfileRequest request, final LoginCallback callback) {
        changePassword(request, callback, true);
    }

    /**
     * Takes the same ABProfileRequest type as updateProfile but reports through LoginCallback, so
     * the listener sees an ABLoginResponse.
     */
    private void changePassword(ABProfileRequest request, final LoginCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.changePassword(request, new Callback<ABLoginResponse>() {
            @Override
            public void success(ABLoginResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABLoginResponse response, Response response2) {
                callback.onSuccess2(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    changePassword(request, callback, false);
                } else {
                    callback.onFailure3(getErrorMessage(error));
                }
            }
        });
    }

    public void getLatestTrips(ABRequest request, final LatestTripsCallback callback) {
        getLatestTrips(request, callback, true);
    }

    /**
     * The reply is parsed as ABTripResponse and passed to LatestTripsCallback.onSuccess without
     * changes.
     */
    private void getLatestTrips(ABRequest request, final LatestTripsCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.getLatestTrips(request, new Callback<ABTripResponse>() {
            @Override
            public void success(ABTripResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABTripResponse response, Response response2) {
                callback.onSuccess(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    getLatestTrips(request, callback, false);
                } else {
                    callback.onFailure(getErrorMessage(error));
                }
            }
        });
    }

    public void getTicketDetails(GetTicketRequest request, final TicketDetailsCallback callback) {
        getTicketDetails(request, callback, true);
    }

    /**
     * Takes a GetTicketRequest, which is stamped in the same way as the ABRequest subtypes, and
     * returns a GetTicketResponse.
     */
    private void getTicketDetails(GetTicketRequest request, final TicketDetailsCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.getTicketDetails(request, new Callback<GetTicketResponse>() {
            @Override
            public void success(GetTicketResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(GetTicketResponse response, Response response2) {
                callback.onSuccess(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    getTicketDetails(request, callback, false);
                } else {
                    callback.onFailure(getErrorMessage(error));
                }
            }
        });
    }

    public void transactionRating(ABRequest request, final LoginCallback callback) {
        transactionRating(request, callback, true);
    }

    /**
     * Reports through onSuccess2 and onFailure3 of LoginCallback.
     */
    private void transactionRating(ABRequest request, final LoginCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.transactionRating(request, new Callback<ABLoginResponse>() {
            @Override
            public void success(ABLoginResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABLoginResponse response, Response response2) {
                callback.onSuccess2(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    transactionRating(request, callback, false);
                } else {
                    callback.onFailure3(getErrorMessage(error));
                }
            }
        });
    }

    public void getPaymentCardInfo(final PaymentCardCallback callback) {
        getPaymentCardInfo(callback, true);
    }

    /**
     * Like getOffers, it builds a new ABBaseModel on each attempt, so the caller supplies only the
     * listener.
     */
    private void getPaymentCardInfo(final PaymentCardCallback callback, final boolean retryOnEof) {
        ABBaseModel request = new ABBaseModel();
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.getPaymentCardInfo(request, new Callback<ABPaymentCardResponse>() {
            @Override
            public void success(ABPaymentCardResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABPaymentCardResponse response, Response response2) {
                callback.onSuccess(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    getPaymentCardInfo(callback, false);
                } else {
                    callback.onFailure(getErrorMessage(error));
                }
            }
        });
    }

    /**
     * Has no private overload, so an EOF failure goes straight to onFailure.
     */
    public void makePayment(ABPaymentRequest request, final MakePaymentCallback callback) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.makePayment(request, new Callback<ABPaymentResponse>() {
            @Override
            public void success(ABPaymentResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABPaymentResponse response, Response response2) {
                callback.onSuccess(response);
            }

            @Override
            public void failure(RetrofitError error) {
                // The server may already have processed it, so an EOF failure is reported like any
                // other rather than posting the same request again.
                callback.onFailure(getErrorMessage(error));
            }
        });
    }
    /**
     * Sends an ABPaymentRequestAddMoney to the API method makePayment_new. It has the same
     * response type and single-attempt behaviour as makePayment but a separate listener interface.
     */
    public void makePaymentNew(ABPaymentRequestAddMoney request, final MakePaymentNewCallback callback) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.makePayment_new(request, new Callback<ABPaymentResponse>() {
            @Override
            public void success(ABPaymentResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABPaymentResponse response, Response response2) {
                callback.onSuccess(response);
            }

            @Override
            public void failure(RetrofitError error) {
                // The server may already have processed it, so an EOF failure is reported like any
                // other rather than posting the same request again.
                callback.onFailure(getErrorMessage(error));
            }
        });
    }
    public void resendTicket(ABRequest request, final LoginCallback callback) {
        resendTicket(request, callback, true);
    }

    /**
     * Reports through onSuccess2 and onFailure3 of LoginCallback.
     */
    private void resendTicket(ABRequest request, final LoginCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.resendTicket(request, new Callback<ABLoginResponse>() {
            @Override
            public void success(ABLoginResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABLoginResponse response, Response response2) {
                callback.onSuccess2(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    resendTicket(request, callback, false);
                } else {
                    callback.onFailure3(getErrorMessage(error));
                }
            }
        });
    }

    public void cancelTicket(ABRequest request, final CancelTicketCallback callback) {
        cancelTicket(request, callback, true);
    }

    /**
     * Failures go to onFailure7 of CancelTicketCallback. The reply is parsed as
     * CancelTicketResponse.
     */
    private void cancelTicket(ABRequest request, final CancelTicketCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.cancelTicket(request, new Callback<CancelTicketResponse>() {
            @Override
            public void success(CancelTicketResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(CancelTicketResponse response, Response response2) {
                callback.onSuccess(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    cancelTicket(request, callback, false);
                } else {
                    callback.onFailure7(getErrorMessage(error));
                }
            }
        });
    }


    public void confirmCancelTicket(ABRequest request, final ConfirmCancelCallback callback) {
        confirmCancelTicket(request, callback, true);
    }

    /**
     * Calls the API method confirmcancelTicket. The reply is parsed as ConfirmCancelResponse and
     * goes to ConfirmCancelCallback.
     */
    private void confirmCancelTicket(ABRequest request, final ConfirmCancelCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.confirmcancelTicket(request, new Callback<ConfirmCancelResponse>() {
            @Override
            public void success(ConfirmCancelResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ConfirmCancelResponse response, Response response2) {
                callback.onSuccess(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    confirmCancelTicket(request, callback, false);
                } else {
                    callback.onFailure(getErrorMessage(error));
                }
            }
        });
    }


    public void registration(ABRequest request, final RegistrationCallback callback) {
        registration(request, callback, true);
    }

    /**
     * Reports through RegistrationCallback. The reply is parsed as ABLoginResponse.
     */
    private void registration(ABRequest request, final RegistrationCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.registration(request, new Callback<ABLoginResponse>() {
            @Override
            public void success(ABLoginResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABLoginResponse response, Response response2) {
                callback.onSuccess(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    registration(request, callback, false);
                } else {
                    callback.onFailure(getErrorMessage(error));
                }
            }
        });
    }

    public void resendOtp(ABRequest request, final LoginCallback callback) {
        resendOtp(request, callback, true);
    }

    /**
     * This overload and the one below hit the same API method. Which one runs depends on the
     * static type of the listener argument, and an argument whose static type implements both
     * LoginCallback and ResendOtpCallback makes the call ambiguous and fails to compile.
     */
    private void resendOtp(ABRequest request, final LoginCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.resendOtp(request, new Callback<ABLoginResponse>() {
            @Override
            public void success(ABLoginResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABLoginResponse response, Response response2) {
                callback.onSuccess2(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    resendOtp(request, callback, false);
                } else {
                    callback.onFailure3(getErrorMessage(error));
                }
            }
        });
    }

    public void resendOtp(ABRequest request, final ResendOtpCallback callback) {
        resendOtp(request, callback, true);
    }

    /**
     * Same request flow as the LoginCallback overload, but it reports through onSuccess and
     * onFailure of ResendOtpCallback.
     */
    private void resendOtp(ABRequest request, final ResendOtpCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.resendOtp(request, new Callback<ABLoginResponse>() {
            @Override
            public void success(ABLoginResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABLoginResponse response, Response response2) {
                callback.onSuccess(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    resendOtp(request, callback, false);
                } else {
                    callback.onFailure(getErrorMessage(error));
                }
            }
        });
    }

    public void forgotPassword(ABRequest request, final ForgotPasswordCallback callback) {
        forgotPassword(request, callback, true);
    }

    /**
     * Reports through ForgotPasswordCallback.onSuccess and onFailure.
     */
    private void forgotPassword(ABRequest request, final ForgotPasswordCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.forgotPassword(request, new Callback<ABLoginResponse>() {
            @Override
            public void success(ABLoginResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABLoginResponse response, Response response2) {
                callback.onSuccess(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    forgotPassword(request, callback, false);
                } else {
                    callback.onFailure(getErrorMessage(error));
                }
            }
        });
    }

    public void validateCoupon(ABRequest request, final CouponCallback callback) {
        validateCoupon(request, callback, true);
    }

    /**
     * Successes go to onSuccess3 and failures to onFailure6 of CouponCallback.
     */
    private void validateCoupon(ABRequest request, final CouponCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.validateCoupon(request, new Callback<ABLoginResponse>() {
            @Override
            public void success(ABLoginResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABLoginResponse response, Response response2) {
                callback.onSuccess3(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    validateCoupon(request, callback, false);
                } else {
                    callback.onFailure6(getErrorMessage(error));
                }
            }
        });
    }

    public void writeFeedback(ABRequest request, final ABWriteFeedbackFragment fragment) {
        writeFeedback(request, fragment, true);
    }

    /**
     * Reports straight to the fragment, through handleResponse and handleError, rather than
     * through a listener interface. The fragment object is held until the call ends, even if the
     * screen has gone.
     */
    private void writeFeedback(ABRequest request, final ABWriteFeedbackFragment fragment, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.writeFeedBack(request, new Callback<ABLoginResponse>() {
            @Override
            public void success(ABLoginResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABLoginResponse response, Response response2) {
                fragment.handleResponse(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    writeFeedback(request, fragment, false);
                } else {
                    fragment.handleError(getErrorMessage(error));
                }
            }
        });
    }

    public void shareFeedback(ABRequest request, final ShareFeedbackCallback callback) {
        shareFeedback(request, callback, true);
    }

    /**
     * Reports through ShareFeedbackCallback.onSuccess and onFailure.
     */
    private void shareFeedback(ABRequest request, final ShareFeedbackCallback callback, final boolean retryOnEof) {
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.shareFeedback(request, new Callback<ABLoginResponse>() {

            @Override
            public void success(ABLoginResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABLoginResponse response, Response response2) {
                callback.onSuccess(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    shareFeedback(request, callback, false);
                } else {
                    callback.onFailure(getErrorMessage(error));
                }
            }
        });
    }

    public void getPaymentStatus(ABPaymentGatewayRequest request, final PaymentStatusCallback callback) {
        getPaymentStatus(request, callback, true);
    }

    /**
     * Sends the ABPaymentGatewayRequest exactly as the caller built it, with no stamping on either
     * attempt, but it still resends once after an EOF failure.
     */
    private void getPaymentStatus(ABPaymentGatewayRequest request, final PaymentStatusCallback callback, final boolean retryOnEof) {
        api.paymentStatus(request, new Callback<ABPaymentResponse>() {
            @Override
            public void success(ABPaymentResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABPaymentResponse response, Response response2) {
                callback.onSuccess(response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    getPaymentStatus(request, callback, false);
                } else {
                    callback.onFailure(getErrorMessage(error));
                }
            }
        });
    }

    /**
     * Shared by every appLogout call on the singleton, so it refers only to the dialog from the
     * most recent appLogout that showed one.
     */
    Dialog progressDialog;

    public void appLogout(ABBaseModel request, final LogoutCallback callback) {
        appLogout(request, callback, true);
    }

    /**
     * Sends the caller's request without stamping it. The dialog is shown before sending and
     * dismissed in both the success and failure paths.
     */
    private void appLogout(ABBaseModel request, final LogoutCallback callback, final boolean retryOnEof) {
        // getContext must return an Activity or null. Any other Context makes this cast throw
        // ClassCastException before the request is sent. The dialog is shown only while the
        // activity is not finishing.
        if (utils!=null && callback.getContext() != null && !((Activity) callback.getContext()).isFinishing()) {
            progressDialog = AppHelper.showProgressDialog(((Activity) callback.getContext()));
        }
        api.appLogout(request, new Callback<ABBaseResponse>() {
            @Override
            public void success(ABBaseResponse response, Response response2) {
                handleSuccess(response, response2);
            }

            public void handleSuccess(ABBaseResponse response, Response response2) {
                // On success, the dialog is dismissed only if the activity is still alive. If it
                // has started finishing, the dismissal is skipped, and onSuccess is still called.
                if (utils!=null && callback.getContext() != null && !((Activity) callback.getContext()).isFinishing()) {
                    AppHelper.dismissDialog(progressDialog);
                }
                callback.onSuccess(response);
            }

            @Override
            public void failure(RetrofitError error) {
                // Unlike the success path, the dismissal here does not check whether the activity
                // is finishing.
                if (utils!=null){
                    AppHelper.dismissDialog(progressDialog);
                }

                // After an EOF failure, the dialog has already been dismissed above, and the
                // resend runs the show check again, so the user may see the dialog close and
                // reopen once.
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    appLogout(request, callback, false);
                } else {
                    callback.onFailure(getErrorMessage(error));
                }
            }
        });
    }

    public void getAppInitializationFlags(final InitFlagsCallback callback) {
        getAppInitializationFlags(callback, true);
    }

    /**
     * Builds a new ABBaseModel on each attempt, like getOffers. The reply is parsed as
     * ABInitialFlagsModel and goes to InitFlagsCallback.
     */
    private void getAppInitializationFlags(final InitFlagsCallback callback, final boolean retryOnEof) {
        ABBaseModel request = new ABBaseModel();
        request.setImei(utils.getAndroidId());
        request.setVersion(utils.getVersion());
        request.setPrd(platform);
        api.getAppInitializationFlags(request, new Callback<ABInitialFlagsModel>() {
            @Override
            public void success(ABInitialFlagsModel initialFlags, Response response) {
                handleSuccess(initialFlags, response);
            }

            public void handleSuccess(ABInitialFlagsModel initialFlags, Response response) {
                callback.onSuccess(initialFlags);
            }

            @Override
            public void failure(RetrofitError error) {
                if (retryOnEof && error != null && error.getCause() != null && (error.getCause() instanceof EOFException || error.getCause().toString().contains("java.io.EOFException"))) {
                    getAppInitializationFlags(callback, false);
                } else {
                    callback.onFailure(getErrorMessage(error));
                }
            }
        });
    }

    /**
     * Maps a Retrofit error to a message that can be shown to the user.
     */
    String getErrorMessage(RetrofitError error) {
        // Every branch that does not throw assigns a message, so the returned string is never
        // empty. error must not be null, because getKind is called without a check.
        String message = "";
        // Example: a 500 reply has kind HTTP and gets the first message. A lookup failure with no
        // connection has kind NETWORK and gets the connectivity message. If an EOF resend also
        // fails, the text depends on the second error's kind.
        switch (error.getKind()) {
            case HTTP:
                // HTTP and CONVERSION return the same text, so the listener cannot tell a server
                // error status from an unreadable body.
                message = "Something went wrong please and try again.";
                break;
            case NETWORK:
                message = "It seems you are not connected to internet, please check your connection and try again.";
                break;
            case CONVERSION:
                // Raised when the response could not be parsed.
                message = "Something went wrong please and try again.";
                break;
            case UNEXPECTED:
                // Rethrows the RetrofitError, which propagates out of the failure callback that
                // called this method, so the listener's failure method is not called.
                throw error;
            default:
                // Covers any Kind value not handled above by throwing AssertionError, which also
                // skips the listener.
                throw new AssertionError("Unknown error kind: " + error.getKind());
        }

        return message;
    }

    /**
     * Used only by getPaymentStatus. The reply type is ABPaymentResponse, the same as for the two
     * payment calls.
     */
    public interface PaymentStatusCallback {
        void onSuccess(ABPaymentResponse response);

        void onFailure(String message);
    }

    public interface OffersCallback {
        void onSuccess(ABOfferResponse paymentResponse);

        void onFailure(String message);
    }

    /**
     * getContext is called before the request is sent and again on success. It must return an
     * Activity or null, because appLogout casts the result.
     */
    public interface LogoutCallback {
        void onSuccess(ABBaseResponse paymentResponse);

        void onFailure(String message);

        Context getContext();
    }

    public interface ShareFeedbackCallback {
        void onSuccess(ABLoginResponse response);

        void onFailure(String message);
    }

    /**
     * Used only by validateCoupon, with the numbered names onSuccess3 and onFailure6.
     */
    public interface CouponCallback {
        void onSuccess3(ABLoginResponse response);

        void onFailure6(String message);
    }

    public interface ForgotPasswordCallback {
        void onSuccess(ABLoginResponse response);

        void onFailure(String message);
    }

    public interface RegistrationCallback {
        void onSuccess(ABLoginResponse response);

        void onFailure(String message);
    }

    public interface ConfirmCancelCallback {
        void onSuccess(ConfirmCancelResponse response);

        void onFailure(String message);
    }

    public interface CancelTicketCallback {
        void onSuccess(CancelTicketResponse response);

        void onFailure7(String message);
    }

    /**
     * Same shape as MakePaymentNewCallback but a separate type, so one listener can implement both
     * and still be passed to each payment method.
     */
    public interface MakePaymentCallback {
        void onSuccess(ABPaymentResponse response);

        void onFailure(String message);
    }
    public interface MakePaymentNewCallback {
        void onSuccess(ABPaymentResponse response);

        void onFailure(String message);
    }

    public interface PaymentCardCallback {
        void onSuccess(ABPaymentCardResponse response);

        void onFailure(String message);
    }

    public interface TicketDetailsCallback {
        void onSuccess(GetTicketResponse response);

        void onFailure(String message);
    }

    public interface UpdateProfileCallback {
        void onSuccess(ABUpdateProfileResponse response);

        void onFailure12(String message);
    }

    public interface ChangeEmailOtpCallback {
        void onSuccess5(ABLoginResponse response);

        void onFailure9(String message);
    }

    /**
     * Shared by verifyUpdateMobileOtp and changeMobileNo.
     */
    public interface MobileOtpCallback {
        void onSuccess4(ABLoginResponse response);

        void onFailure8(String message);
    }

    public interface ChangeEmailCallback {
        void onSuccess6(ABLoginResponse response);

        void onFailure11(String message);
    }

    /**
     * Selects the resendOtp overload that reports through plain onSuccess and onFailure, instead
     * of the LoginCallback methods.
     */
    public interface ResendOtpCallback {
        void onSuccess(ABLoginResponse response);

        void onFailure(String message);
    }

    public interface ProfileCallback {
        void onSuccess(ABProfileResponse response);

        void onFailure(String message);
    }

    /**
     * Shared by eleven calls: getRedeemTopUp, sendMoney, login, confirmOtp, resetPassword,
     * validateOtp, updateMobileNumber, changePassword, transactionRating, resendTicket and one
     * resendOtp overload. A listener that serves several of them cannot tell from the callback
     * which call finished.
     */
    public interface LoginCallback {
        void onSuccess2(ABLoginResponse response);

        void onFailure3(String message);
    }

    public interface LatestTripsCallback {
        void onSuccess(ABTripResponse response);

        void onFailure(String message);
    }

    public interface AbhiCashBalanceCallback {
        void onSuccess(ABLoginResponse response);

        void onFailure4(String message);
    }

    public interface AbhiCashTransactionsCallback {
        void onSuccess(ABAbhiCashTransactionResponse response);

        void onFailure(String message);
    }

    public interface SeatLayoutCallback {
        void onSuccess(ABSeatListResponse response);

        void onFailure(String message);
    }

    public interface ServiceListCallback {
        void onSuccess(ABServiceListResponse response);

        void onFailure(String message);
    }

    public interface PassengersCallback {
        void onSuccess(ABPassengerResponse response);

        void onFailure2(String message);
    }

    /**
     * Used only by managePassengersList. Its success type is ABLoginResponse, not the
     * ABPassengerResponse of PassengersCallback.
     */
    public interface ManagePassengersCallback {
        void onSuccess(ABLoginResponse response);

        void onFailure10(String message);
    }

    public interface InitFlagsCallback {
        void onSuccess(ABInitialFlagsModel response);

        void onFailure(String message);
    }

    /**
     * Used only by getDiscountDeal. Failures go to onFailure5.
     */
    public interface DiscountDealCallback {
        void onSuccess(ABLoginResponse response);

        void onFailure5(String message);
    }

}
