/*
 * Declares the app's server calls as a Retrofit interface. Each method maps to a POST under /app/
 * and sends its first argument as the request body. It returns nothing and hands the parsed reply,
 * or the failure, to its Callback argument instead. A RestAdapter builds the implementation and
 * supplies the base endpoint these relative paths resolve against. Several paths serve more than
 * one method, and many methods share ABLoginResponse as a general reply type, so the body's
 * contents, not the path alone, decide what the server does.
 */
package com.zensavel.mobile.connection;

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

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;


public interface ABConnectionAPI {
	/**
	 * The return type is void and the last parameter is a Callback, so Retrofit runs the call
	 * asynchronously; results arrive on the callback's success or failure method, never as a
	 * return value.
	 */
	@POST("/app/GetBusList")
	void getServiceList(
			@Body ABServiceRequest serviceRequest,
			Callback<ABServiceListResponse> busListResopnse);

	@POST("/app/GetSeatLayout")
	void getSeatLayout(@Body ABSeatLayoutRequest seatLayoutRequest,
			Callback<ABSeatListResponse> seatListResopnse);
    
	@POST("/app/GetProfile")
	void getProfile(@Body ABRequest profileRequest,
			Callback<ABProfileResponse> seatListResopnse);
	
	@POST("/app/ChangePassword")
	void changePassword(@Body ABProfileRequest changePasswordRequest,
			Callback<ABLoginResponse> changePasswordResponse);
	
	@POST("/app/getOTP")
	void confirmOTP(@Body ABRequest forgotPasswordRequest,
			Callback<ABLoginResponse> forgotPasswordResponse);
	
	@POST("/app/forgotPasswordOtp")
	void forgotPassword(@Body ABRequest forgotPasswordRequest,
			Callback<ABLoginResponse> forgotPasswordResponse);

	@POST("/app/changePasswordNew")
	void resetPassword(@Body ABRequest forgotPasswordRequest,
			Callback<ABLoginResponse> forgotPasswordResponse);
	
	@POST("/app/EditProfile")
	void updateProfile(@Body ABProfileRequest changePasswordRequest,
			Callback<ABUpdateProfileResponse> changePasswordResponse);
	
	@POST("/app/getWallet")
	void getAbhiCashTransactions(@Body ABRequest getAbhiCashTransactionsRequest,
			Callback<ABAbhiCashTransactionResponse> abhiCashTransactionsResponse);
	
	@POST("/app/CancelTicket")
	void cancelTicket(@Body ABRequest cancelTicketRequest,
			Callback<CancelTicketResponse> cancelTicketResponse);
	
	@POST("/app/resendticket")
	void resendTicket(@Body ABRequest resendTicketRequest,
			Callback<ABLoginResponse> resendTicketResponse);
	
	/**
	 * writeFeedBack and shareFeedback both post to UserComments with identical body and reply
	 * types, so either method reaches the same server handler.
	 */
	@POST("/app/UserComments")
	void writeFeedBack(@Body ABRequest resendTicketRequest,
			Callback<ABLoginResponse> resendTicketResponse);
	
	@POST("/app/ConfirmCancellation")
	void confirmcancelTicket(@Body ABRequest confirmcancelTicketRequest,
			Callback<ConfirmCancelResponse> confirmcancelTicketResponse);
	
	@POST("/app/GetTicketDetails")
	void getTicketDetails(@Body GetTicketRequest getTicketRequest,
			Callback<GetTicketResponse> getTicketResponse);
	
	
	@POST("/app/GetPassengersList")
	void getPassengersList(@Body ABRequest passengerRequest,
			Callback<ABPassengerResponse> passengerResponse);
	

	/**
	 * getAbhicashBalance, getRedeemTopUp and sendMoney all post to the same AbhiCash path with the
	 * same ABRequest and ABLoginResponse types, so only the request body tells the server which
	 * operation to perform; changing a body's fields can change which operation runs.
	 */
	@POST("/app/AbhiCash")
	void getAbhicashBalance(@Body ABRequest abCashRequest,
			Callback<ABLoginResponse> abCashResponse);
	
	@POST("/app/AbhiCash")
	void getRedeemTopUp(@Body ABRequest abCashRequest,
			Callback<ABLoginResponse> abCashResponse);
	
	@POST("/app/AbhiCash")
	void sendMoney(@Body ABRequest abCashRequest,
			Callback<ABLoginResponse> abCashResponse);
	
	@POST("/app/getDiscounts")
	void getDiscountDeal(
			@Body ABRequest discountDealRequest,
			Callback<ABLoginResponse> loginResponse);
	
	@POST("/app/ValidateCoupon")
	void validateCoupon(@Body ABRequest couponRequest,
			Callback<ABLoginResponse> loginResponse);
	
	
	/**
	 * paymentStatus and makePayment both reply with ABPaymentResponse, so the same parsing serves
	 * the booking request and the status check.
	 */
	@POST("/app/getPaymentStatus")
	void paymentStatus(
			@Body ABPaymentGatewayRequest paymentStatusRequest,
			Callback<ABPaymentResponse> paymentGatewayResponse);

	@POST("/app/AppBooking")
	void makePayment(
			@Body ABPaymentRequest abPaymentRequest,
			Callback<ABPaymentResponse> paymentResponse);
			
	
	@POST("/app/appLogin")
	void login(@Body LoginRequest passengerRequest,
			Callback<ABLoginResponse> loginResponse);
			 
	
	@POST("/app/validateOtp")
	void validateOtp(
			@Body ABRequest logOutRequest,
			Callback<ABLoginResponse> logOutResponse);
	
	@POST("/app/resendOtp")
	void resendOtp(
			@Body ABRequest resendRequest,
			Callback<ABLoginResponse> logOutResponse);
	
	
	@POST("/app/SignUp")
	void registration(
			@Body ABRequest resetPasswordRequest,
			Callback<ABLoginResponse> resetPasswordResponse);
	
	
	@POST("/app/ManagePassengersList")
	void managePassengersList(
			@Body ABRequest passengerRequest,
			Callback<ABLoginResponse> passengerResponse);
	
	/**
	 * makePayment_new shares ABPaymentResponse with makePayment but posts a different body type to
	 * a separate path.
	 */
	@POST("/app/addAbhicash")
	void makePayment_new(
			@Body ABPaymentRequestAddMoney abPaymentRequestAddMoney,
			Callback<ABPaymentResponse> paymentResponse_new);
	
	/**
	 * changeEmailID and verifyChangeEmailIDOtp are independent calls; the interface does not tie
	 * the verification to the earlier request.
	 */
	@POST("/app/changeEmailID")
	void changeEmailID(
			@Body ABRequest getAbhiCashTransactionsRequest,
			Callback<ABLoginResponse> changeEmailID);

	@POST("/app/verifyChangeEmailIDOtp")
	void verifyChangeEmailIDOtp(
			@Body ABRequest getAbhiCashTransactionsRequest,
			Callback<ABLoginResponse> VerifychangeEmailIDOTP);
	
	/**
	 * changeMobileNo, verifyUpdateMobileOtp and updateMobileNumber each hit their own path with
	 * the same ABRequest body type; nothing here enforces the order in which they are called, so
	 * any sequencing lives with the caller.
	 */
	@POST("/app/changeMobileNo")
	void changeMobileNo(
			@Body ABRequest abRequest,
			Callback<ABLoginResponse> changeMobileNoResponse_V1);
	@POST("/app/verifyUpdateMobileOtp")
	void verifyUpdateMobileOtp(
			@Body ABRequest abRequest,
			Callback<ABLoginResponse> verifyUpdateMobileOtp);
	@POST("/app/UpdateMobile")
	void updateMobileNumber(
			@Body ABRequest abRequest,
			Callback<ABLoginResponse> updateMobileNumber);

	@POST("/app/appInitializationFlags")
	void getAppInitializationFlags(
			@Body ABBaseModel abBaseRequest,
			Callback<ABInitialFlagsModel> initialFlagsRequest);

    @POST("/app/transactionRating")
	void transactionRating(
            @Body ABRequest discountDealRequest,
            Callback<ABLoginResponse> loginResponse);

	@POST("/app/GetPaymentInfo")
	void getPaymentCardInfo(
            @Body ABBaseModel paymentRequest,
			Callback<ABPaymentCardResponse> initialFlagsRequest);

	@POST("/app/getLatestTrips")
	void getLatestTrips(
		    @Body ABRequest latestTripsRequest,
			Callback<ABTripResponse> tripRequest);

	/**
	 * appLogout replies with ABBaseResponse; the interface keeps no session state, so clearing any
	 * local login data is left to the caller.
	 */
	@POST("/app/appLogout")
	void appLogout(
            @Body ABBaseModel logoutRequest,
			Callback<ABBaseResponse> logoutCallBack);

	@POST("/app/getOffers")
	void getOffers(
            @Body ABBaseModel offersRequest,
			Callback<ABOfferResponse> offerCallback);

	@POST("/app/UserComments")
	void shareFeedback(
			@Body ABRequest feedbackRequest,
			Callback<ABLoginResponse> feedbackResponse);
}
