/*
 * Turns authentication and account actions into named ApiRequest objects and hands each one to the
 * shared BinderSdk. The actions cover logins, registration, verification codes, password reset,
 * SSO options, org lookup, account deletion and contact messages. Every request gets a fresh
 * random UUID as its request id, and many add a "domain" param only when the given domain is
 * non-empty. The SDK's response callback reads the status or isSuccess flag and maps it to the
 * caller's Callback: onCompleted with a parsed value, or onError with the response's code and
 * description. A null caller callback is tolerated everywhere; the response is then only logged.
 * On a successful login, a pendingCallback set through the second constructor is handed the
 * caller's callback, and the caller's callback is not completed here.
 */
package app.callback;

import android.text.TextUtils;
import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.ApiRequest;
import api.ApiResponse;
import api.ApiResponse.ResponseStatus;
import api.ResponseData;
import app.binder.client.LoggerProvider;
import app.binder.model.BoardUser;
import app.binder.model.GroupMember;
import util.StringUtils;
import app.board.helpers.CollectionUtils;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.util.Log;

import meeting.sdk.BinderSdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements AuthService with no per-request state: each method builds its request, passes it to
 * apiClient.createBinder, and returns at once. Results arrive only through the response callback
 * given to createBinder.
 */
public class AuthRepository implements AuthService {
 /**
  * Shared log tag for every message here; the anonymous response callbacks reach it as
  * AuthRepository.TAG.
  */
 private static final String TAG = "p1";
 /**
  * Assigned from LoggerProvider.getInstance() in both constructors and never reassigned; every
  * request in this class goes through its createBinder method.
  */
 private final BinderSdk apiClient;
 /**
  * Stays null with the no-argument constructor. When set, successful responses from
  * loginWithLocal2, loginWithOrgId2 and loginWithAccessToken2 pass the caller's callback to it
  * instead of completing that callback directly.
  */
 private Callback<Callback<Void>> pendingCallback = null;

 /**
  * Success means status equal to SUCCESS, which completes with null. The warning log and onError
  * run only when a callback exists, so with a null callback a failure shows only in the debug
  * line. requestId is not read.
  */
 private static void handleDeleteAccountResponse(Callback<Void> callback, ApiResponse apiResponse, String requestId) {
  Log.d(TAG, "deleteMyAccount(), response={}", apiResponse.toString());
  if (apiResponse.getStatus() == ResponseStatus.SUCCESS) {
   if (callback != null) {
    callback.onCompleted(null);
   }
  } else if (callback != null) {
   Log.w(TAG, "deleteMyAccount(), errorCode={}, description={}", apiResponse.getErrorCode(), apiResponse.getErrorDescription());
   callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorDescription());
  }
 }

 /**
  * Yields the board member whose user id equals the response's actor_user_id. It yields null when
  * the response has no data, the actor id is empty, or no member matches. A non-SUCCESS status
  * forwards the error code and description instead.
  */
 private static void handleReadBoardMemberResponse(@Nullable Callback<BoardUser> callback, @NonNull ApiResponse apiResponse, String requestId) {
  Log.d(TAG, "readBoardMemberByAccessToken(), response={}", apiResponse);
  if (apiResponse.getStatus() == ResponseStatus.SUCCESS) {
   Binder2 binder2;
   BoardUser boardUser = null;
   ResponseData responseData = apiResponse.getData();
   if (responseData != null) {
    String access_board_id = responseData.getString("access_board_id");
    // The member list searched below comes from a Binder2 built from the board id alone, not from
    // member entries in this response.
    binder2 = new Binder2(access_board_id);
    String actorUserId = responseData.getString("actor_user_id");
    Iterator<BoardUser> it = binder2.getMembers().iterator();
    // first member whose user id matches the actor
    while (true) {
     if (it.hasNext()) {
      BoardUser boardUser2 = it.next();
      // An empty or null actor id never matches, so the loop walks every member and boardUser
      // stays null. Of several matching members, only the first is kept.
      if (!TextUtils.isEmpty(actorUserId) && actorUserId.equals(boardUser2.getUserId())) {
       boardUser = boardUser2;
       break;
      }
     } else {
      break;
     }
    }
   }
   if (callback != null) {
    callback.onCompleted(boardUser);
   }
  } else if (callback != null) {
   callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorDescription());
  }
 }

 /**
  * With a null callback nothing happens beyond the log. On success the token is the data's
  * "access_token" string, and it is null when the response carries no data; onCompleted still runs
  * in that case.
  */
 private static void handleRegisterWithCodeResponse(Callback<String> callback, ApiResponse apiResponse, String requestId) {
  Log.d(TAG, "registerWithCodeInternal(), status={}", apiResponse.getStatus());
  if (callback == null) {
   return;
  }
  if (!apiResponse.isSuccess()) {
   callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorDescription());
   return;
  }
  String accessToken = null;
  ResponseData data = apiResponse.getData();
  if (data != null) {
   accessToken = data.getString("access_token");
  }
  callback.onCompleted(accessToken);
 }

 /**
  * Same steps as handleRegisterWithCodeResponse; only the log label differs, so success without
  * data also completes with a null token.
  */
 private static void handleRegisterWithTokenResponse(Callback<String> callback, ApiResponse apiResponse, String requestId) {
  Log.d(TAG, "registerWithToken(), status={}", apiResponse.getStatus());
  if (callback == null) {
   return;
  }
  if (!apiResponse.isSuccess()) {
   callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorDescription());
   return;
  }
  String accessToken = null;
  ResponseData responseData = apiResponse.getData();
  if (responseData != null) {
   accessToken = responseData.getString("access_token");
  }
  callback.onCompleted(accessToken);
 }

 /**
  * Shared by registerClientUserWithCode2 and registerInternalUserWithCode2, which differ only in
  * extraMap. The extraMap entries are added as data items first, then the identifier, passcode and
  * names, then the optional code and domain.
  */
 private void registerWithCodeInternal2(@Nullable String domain, @NonNull ArrayMap<String, Object> extraMap, @NonNull String identifier, boolean identifierIsPhone, @NonNull String passcode, @NonNull String firstName, @Nullable String lastName, @Nullable String code, @Nullable Callback<String> callback) {
  ApiRequest request = new ApiRequest("REGISTER_LOCAL_USER_WITH_QR_TOKEN");
  request.setRequestId(UUID.randomUUID().toString());
  for (String key : extraMap.keySet()) {
   Object value = extraMap.get(key);
   request.addDataItem(key, value);
  }
  // Exactly one identifier key is sent: phone_number when identifierIsPhone is true, otherwise
  // email.
  if (identifierIsPhone) {
   request.addDataItem("phone_number", identifier);
  } else {
   request.addDataItem("email", identifier);
  }
  request.addDataItem("passcode", passcode);
  request.addDataItem("first_name", firstName);
  // last_name is added even when null, unlike verification_code and domain, which are skipped when
  // empty.
  request.addDataItem("last_name", lastName);
  if (!TextUtils.isEmpty(code)) {
   request.addDataItem("verification_code", code);
  }
  if (!TextUtils.isEmpty(domain)) {
   request.addParam("domain", domain);
  }
  Log.d(TAG, "registerWithCodeInternal()");
  this.apiClient.createBinder(request, (apiResponse, str) -> handleRegisterWithCodeResponse(callback, apiResponse, str));
 }

 /**
  * Shared by resetPassword2, whose map holds the identifier and verification_code, and
  * resetPasswordWithToken, whose map holds only token. Each map entry becomes a data item before
  * "password" is added; domain goes in as a param, not a data item.
  */
 private void resetPasswordInternal(@Nullable String clientDomain, @NonNull Map<String, String> paramValueMap, @NonNull String newPassword, @Nullable Callback<Void> callback) {
  ApiRequest request = new ApiRequest("RESET_PASSWORD");
  request.setRequestId(UUID.randomUUID().toString());
  for (String key : paramValueMap.keySet()) {
   String param = paramValueMap.get(key);
   request.addDataItem(key, param);
  }
  request.addDataItem("password", newPassword);
  if (!TextUtils.isEmpty(clientDomain)) {
   request.addParam("domain", clientDomain);
  }
  Log.d(TAG, "resetPassword()");
  this.apiClient.createBinder(request, new BinderSdk.ResponseCallback() {
   @Override
   public void onResponse(@NonNull ApiResponse apiResponse, String requestId) {
    Log.d(AuthRepository.TAG, "resetPassword(), resp={}", apiResponse.toString());
    // A null callback returns after logging. Success completes with null; any other outcome
    // forwards the error code and description.
    if (callback == null) {
     return;
    }
    if (apiResponse.isSuccess()) {
     callback.onCompleted(null);
    } else {
     callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorDescription());
    }
   }
  });
 }

 /**
  * Public but not part of AuthService. It sends only access_token plus an optional domain param,
  * and handleReadBoardMemberResponse turns the reply into the actor's BoardUser or null.
  */
 public void readBoardMemberByAccessToken2(@Nullable String clientDomain, @NonNull String accessToken, @Nullable final Callback<BoardUser> callback) {
  ApiRequest requestBody = new ApiRequest("READ_BOARD_BY_ACCESS_TOKEN");
  requestBody.setRequestId(UUID.randomUUID().toString());
  requestBody.addDataItem("access_token", accessToken);
  if (!TextUtils.isEmpty(clientDomain)) {
   requestBody.addParam("domain", clientDomain);
  }
  Log.v(TAG, "readBoardMemberByAccessToken()");
  this.apiClient.createBinder(requestBody, (apiResponse, str) -> handleReadBoardMemberResponse(callback, apiResponse, str));
 }

 /**
  * Without a pendingCallback, successful logins complete the caller's callback directly with null.
  */
 public AuthRepository() {
  this.apiClient = LoggerProvider.getInstance();
 }

 /**
  * The given callback becomes pendingCallback; passing null behaves like the no-argument
  * constructor.
  */
 public AuthRepository(@Nullable Callback<Callback<Void>> pendingCallback2) {
  this.apiClient = LoggerProvider.getInstance();
  this.pendingCallback = pendingCallback2;
 }

 @Override 
 public void verifyLocalSmsCode(@Nullable String domain, @Nullable String userId, @Nullable String phoneNumber, @NonNull String code, @NonNull final Callback<GroupMember> callback) {
  ApiRequest requestBody = new ApiRequest("VERIFY_LOCAL_SMS_CODE");
  requestBody.setRequestId(UUID.randomUUID().toString());
  if (!TextUtils.isEmpty(userId)) {
   requestBody.addDataItem("user_id", userId);
  }
  if (!TextUtils.isEmpty(phoneNumber)) {
   requestBody.addDataItem("phone_number", phoneNumber);
  }
  if (!TextUtils.isEmpty(code)) {
   requestBody.addDataItem("verification_code", code);
  }
  if (!TextUtils.isEmpty(domain)) {
   requestBody.addParam("domain", domain);
  }
  Log.d(TAG, "verifyLocalSmsCode()");
  this.apiClient.createBinder(requestBody, new BinderSdk.ResponseCallback() {
   @Override
   public void onResponse(@NonNull ApiResponse apiResponse, String requestId) {
    Log.d(AuthRepository.TAG, "verifyLocalSmsCode: response={}", apiResponse);
    if (callback == null) {
     return;
    }
    if (!apiResponse.isSuccess()) {
     callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorDescription());
     return;
    }
    GroupMember member = null;
    ResponseData data = apiResponse.getData();
    if (data != null) {
     String groupId = data.getString("group_id");
     String groupUserId = data.getString("group_user_id");
     if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(groupUserId)) {
      member = new GroupMember(groupId, groupUserId);
     }
    }
    callback.onCompleted(member);
   }
  });
 }

 @Override
 public void deleteMyAccount2(@Nullable String email, @Nullable String phoneNumber, @Nullable String code, @Nullable Callback<Void> callback) {
  Log.d(TAG, "deleteMyAccount(), email={}, phoneNumber={}", email, phoneNumber);
  ApiRequest request = new ApiRequest("DELETE_MY_ACCOUNT");
  request.setRequestId(UUID.randomUUID().toString());
  if (!TextUtils.isEmpty(email)) {
   request.addDataItem("email", email);
  } else if (!TextUtils.isEmpty(phoneNumber)) {
   request.addDataItem("phone_number", phoneNumber);
  }
  request.addDataItem("verification_code", code);
  this.apiClient.createBinder(request, (apiResponse, str) -> handleDeleteAccountResponse(callback, apiResponse, str));
 }

 @Override 
 public void resendLocalEmailCode(@Nullable String domain, @Nullable String userId, @Nullable String email, @Nullable String qrToken, int requestType, @Nullable final Callback<Void> callback) {
  if (apiClient != null) {
   ApiRequest requestBody = new ApiRequest("RESEND_LOCAL_VERIFICATION_CODE_EMAIL");
   requestBody.setRequestId(UUID.randomUUID().toString());
   String action = null;
   if (requestType == 1) {
    action = "register";
   } else if (requestType == 2) {
    action = "reset_password";
   } else if (requestType == 3) {
    action = "login";
   }
   if (!TextUtils.isEmpty(action)) {
    requestBody.addDataItem("action", action);
   }
   if (!TextUtils.isEmpty(userId)) {
    requestBody.addDataItem("user_id", userId);
   }
   if (!TextUtils.isEmpty(email)) {
    requestBody.addDataItem("email", email);
   }
   if (!TextUtils.isEmpty(qrToken)) {
    requestBody.addDataItem("qr_token", qrToken);
   }
   if (!TextUtils.isEmpty(domain)) {
    requestBody.addParam("domain", domain);
   }
   Log.d(TAG, "sendLocalEmailCode()");
   apiClient.createBinder(requestBody, new BinderSdk.ResponseCallback() {
    @Override
    public void onResponse(@NonNull ApiResponse apiResponse, String requestId) {
     Log.d(AuthRepository.TAG, "sendLocalEmailCode: response={}", apiResponse);
     if (apiResponse.getStatus() == ResponseStatus.SUCCESS) {
      if (callback != null) {
       callback.onCompleted(null);
      }
     } else if (callback != null) {
      callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorDescription());
     }
    }
   });
   return;
  }
  throw new IllegalStateException("The SDK must not be null");
 }

 @Override 
 public void retrieveSsoOptions(@Nullable String domain, @Nullable final Callback<SsoOption> callback) {
  Log.d(TAG, "retrieveSsoOptions: domain={}", domain);
  ApiRequest request = new ApiRequest("READ_SSO_OPTIONS");
  request.setRequestId(UUID.randomUUID().toString());
  if (!TextUtils.isEmpty(domain)) {
   request.addParam("domain", domain);
  }
  Log.d(TAG, "retrieveSsoOptions, req={}", request);
  this.apiClient.createBinder(request, new BinderSdk.ResponseCallback() {
   @Override
   public void onResponse(@NonNull ApiResponse apiResponse, String requestId) {
    Log.d(AuthRepository.TAG, "retrieveSsoOptions, resp={}", apiResponse.toString());
    // On success with a null callback, the response is not parsed at all.
    if (apiResponse.isSuccess()) {
     if (callback == null) {
      return;
     }
     ResponseData data = apiResponse.getData();
     if (data == null) {
      callback.onCompleted(new SsoOption());
      return;
     }
     List<ResponseData> idpList = data.getDataList("idps");
     if (CollectionUtils.isEmpty(idpList)) {
      callback.onCompleted(new SsoOption());
      return;
     }
     String idpNormal = null;
     String idpLocal = null;
     String idpNormalName = null;
     String idpLocalName = null;
     Iterator<ResponseData> it = idpList.iterator();
     while (true) {
      if (it.hasNext()) {
       ResponseData idp = it.next();
       String idpName = idp.getString("idp_name");
       String idpId = idp.getString("idp_id");
       List<String> idpRoles = idp.getStringList("idp_roles");
       // An entry missing its name, id or roles is logged as malformed and skipped; the loop
       // continues with the next entry.
       if (TextUtils.isEmpty(idpName) || TextUtils.isEmpty(idpId) || CollectionUtils.isEmpty(idpRoles)) {
        Log.w(AuthRepository.TAG, "retrieveSsoOptions, malformed response data ={}", apiResponse.toString());
       } else {
        int size = idpRoles.size();
        // The first id seen for each role wins, and an entry listing both roles fills both slots.
        // Example: entries A with [ROLE_TYPE_NORMAL] and B with [ROLE_TYPE_NORMAL,
        // ROLE_TYPE_LOCAL] give normal A and local B. Unknown role strings are logged, and the
        // entry's other roles still count.
        for (int i2 = 0; i2 < size; i2++) {
         if ("ROLE_TYPE_NORMAL".equals(idpRoles.get(i2))) {
          if (TextUtils.isEmpty(idpNormal)) {
           idpNormal = idpId;
           idpNormalName = idpName;
          }
         } else if ("ROLE_TYPE_LOCAL".equals(idpRoles.get(i2))) {
          if (TextUtils.isEmpty(idpLocal)) {
           idpLocal = idpId;
           idpLocalName = idpName;
          }
         } else {
          Log.w(AuthRepository.TAG, "retrieveSsoOptions, malformed response data ={}", apiResponse.toString());
         }
        }
        // The loop stops as soon as both roles are filled, so later entries are not checked or
        // logged.
        if (!TextUtils.isEmpty(idpNormal) && !TextUtils.isEmpty(idpLocal)) {
         break;
        }
       }
      } else {
       break;
      }
     }
     // A role no entry provided leaves both its id and its name null in the SsoOption.
     callback.onCompleted(new SsoOption(idpNormalName, idpNormal, idpLocalName, idpLocal));
     return;
    }
    if (callback != null) {
     callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorDescription());
    }
   }
  });
 }

 @Override 
 public void sendLocalSmsCode(@Nullable String domain, @Nullable String userId, @Nullable String phoneNumber, @Nullable String qrToken, int requestType, @Nullable final Callback<Void> callback) {
  ApiRequest requestBody = new ApiRequest("RESEND_LOCAL_VERIFICATION_CODE_SMS");
  requestBody.setRequestId(UUID.randomUUID().toString());
  String action = null;
  if (requestType == 1) {
   action = "register";
  } else if (requestType == 2) {
   action = "reset_password";
  } else if (requestType == 3) {
   action = "login";
  }
  if (!TextUtils.isEmpty(action)) {
   requestBody.addDataItem("action", action);
  }
  if (!TextUtils.isEmpty(userId)) {
   requestBody.addDataItem("user_id", userId);
  }
  if (!TextUtils.isEmpty(phoneNumber)) {
   requestBody.addDataItem("phone_number", phoneNumber);
  }
  if (!TextUtils.isEmpty(qrToken)) {
   requestBody.addDataItem("qr_token", qrToken);
  }
  if (!TextUtils.isEmpty(domain)) {
   requestBody.addParam("domain", domain);
  }
  Log.d(TAG, "sendLocalSmsCode()");
  this.apiClient.createBinder(requestBody, new BinderSdk.ResponseCallback() {
   @Override
   public void onResponse(@NonNull ApiResponse apiResponse, String requestId) {
    Log.d(AuthRepository.TAG, "sendLocalSmsCode: response={}", apiResponse);
    if (apiResponse.getStatus() == ResponseStatus.SUCCESS) {
     if (callback != null) {
      callback.onCompleted(null);
     }
    } else if (callback != null) {
     callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorDescription());
    }
   }
  });
 }

 @Override 
 public void resendGlobalVerificationCodeEmailSms(String domain, @Nullable String email, @Nullable String phone, final Callback<Void> callback) {
  if (apiClient != null) {
   ApiRequest request = new ApiRequest("RESEND_GLOBAL_VERIFICATION_CODE_EMAIL_SMS");
   request.setRequestId(UUID.randomUUID().toString());
   if (!TextUtils.isEmpty(email)) {
    request.addDataItem("email", email);
   }
   if (!TextUtils.isEmpty(phone)) {
    request.addDataItem("phone_number", phone);
   }
   if (!TextUtils.isEmpty(domain)) {
    request.addParam("domain", domain);
   }
   Log.d(TAG, "fetchGlobalVerificationCode: req={}", request);
   apiClient.createBinder(request, new BinderSdk.ResponseCallback() {

    @Override 
    public void onResponse(@NonNull ApiResponse apiResponse, String str) {
     Log.d(AuthRepository.TAG, "fetchGlobalVerificationCode: response={}", apiResponse);
     if (apiResponse.getStatus() == ResponseStatus.SUCCESS) {
      if (callback != null) {
       callback.onCompleted(null);
      }
     } else if (callback != null) {
      callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorDescription());
     }
    }
   });
   return;
  }
  throw new IllegalStateException("The SDK must not be null");
 }

 @Override
 public void contactUs2(@Nullable String domain, @Nullable String email, @Nullable String name, @Nullable String message, @Nullable Callback<Void> callback) {
  Log.d(TAG, "contactUs(), domain={}, email={}, name={}, message={}", domain, email, name, message);
  ApiRequest request = new ApiRequest("CONTACT_US");
  request.setRequestId(UUID.randomUUID().toString());
  request.addDataItem("email", email);
  request.addDataItem("name", name);
  request.addDataItem("message", message);
  if (!TextUtils.isEmpty(domain)) {
   request.addParam("domain", domain);
  }
  this.apiClient.createBinder(request, new BinderSdk.ResponseCallback() {
   @Override
   public void onResponse(@NonNull ApiResponse apiResponse, String requestId) {
    Log.d(AuthRepository.TAG, "contactUs(), response={}", apiResponse.toString());
    if (apiResponse.getStatus() == ResponseStatus.SUCCESS) {
     if (callback != null) {
      callback.onCompleted(null);
     }
    } else if (callback != null) {
     Log.w(AuthRepository.TAG, "contactUs(), errorCode={}, description={}", apiResponse.getErrorCode(), apiResponse.getErrorDescription());
     callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorDescription());
    }
   }
  });
 }

 @Override 
 public void getPasswordRule2(@Nullable String domain, @Nullable final Callback<ResponseData> callback) {
  ApiRequest requestBody = new ApiRequest("GET_PASSWORD_RULE");
  requestBody.setRequestId(UUID.randomUUID().toString());
  if (!TextUtils.isEmpty(domain)) {
   requestBody.addParam("domain", domain);
  }
  apiClient.createBinder(requestBody, new BinderSdk.ResponseCallback() {

   @Override 
   public void onResponse(@NonNull ApiResponse apiResponse, String requestId) {
    Log.d(AuthRepository.TAG, "getPasswordRule(), response={}", apiResponse);
    if (apiResponse.getStatus() == ResponseStatus.SUCCESS) {
     ResponseData data = apiResponse.getData();
     ResponseData rule = null;
     if (data != null) {
      rule = data.getChild("rule");
     }
     if (callback != null) {
      callback.onCompleted(rule);
     }
    } else if (callback != null) {
     callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorDescription());
    }
   }
  });
 }

 @Override 
 public void resetPassword2(@Nullable String domain, @NonNull String identifier, boolean identifierIsPhone, @NonNull String verificationCode, @NonNull String newPassword, @Nullable Callback<Void> callback) {
  ArrayMap<String, String> paramValueMap = new ArrayMap<>(2);
  if (identifierIsPhone) {
   paramValueMap.put("phone_number", identifier);
  } else {
   paramValueMap.put("email", identifier);
  }
  paramValueMap.put("verification_code", verificationCode);
  resetPasswordInternal(domain, paramValueMap, newPassword, callback);
 }

 @Override 
 public void registerClientUserWithCode2(@Nullable String domain, @NonNull String identifier, boolean identifierIsPhone, @NonNull String passcode, @NonNull String firstName, @Nullable String lastName, @NonNull String temporaryToken, @Nullable String code, @Nullable Callback<String> callback) {
  Log.d(TAG, "registerClientUserWithCode()");
  ArrayMap<String, Object> extraMap = new ArrayMap<>();
  extraMap.put("is_internal_user", Boolean.FALSE);
  extraMap.put("no_relation_board", true);
  extraMap.put("qr_token", temporaryToken);
  registerWithCodeInternal2(domain, extraMap, identifier, identifierIsPhone, passcode, firstName, lastName, code, callback);
 }

 @Override 
 public void registerWithToken2(@Nullable String domain, @Nullable String email, @Nullable String phoneNumber, @NonNull String passcode, @NonNull String token, @Nullable String firstName, @Nullable String lastName, @Nullable String title, @Nullable String timezone, @Nullable Callback<String> callback) {
  if (apiClient != null) {
   ApiRequest requestBody = new ApiRequest("REGISTER");
   requestBody.setRequestId(UUID.randomUUID().toString());
   if (!TextUtils.isEmpty(domain)) {
    requestBody.addParam("domain", domain);
   }
   if (!TextUtils.isEmpty(email)) {
    requestBody.addDataItem("email", email);
   }
   if (!TextUtils.isEmpty(phoneNumber)) {
    requestBody.addDataItem("phone_number", phoneNumber);
   }
   if (!TextUtils.isEmpty(title)) {
    requestBody.addDataItem("title", title);
   }
   if (!TextUtils.isEmpty(token)) {
    requestBody.addDataItem("invitation_token", token);
   }
   requestBody.addDataItem("first_name", firstName);
   requestBody.addDataItem("last_name", lastName);
   requestBody.addDataItem("passcode", passcode);
   requestBody.addDataItem("timezone", timezone);
   Log.d(TAG, "registerWithToken()");
   apiClient.createBinder(requestBody, (apiResponse, str) -> handleRegisterWithTokenResponse(callback, apiResponse, str));
   return;
  }
  throw new IllegalStateException("The SDK must not be null");
 }

 @Override 
 public void lookUpOrgsByEmailOrPhoneNumber(String domain, @Nullable String email, @Nullable String phoneNumber, @Nullable String verifyCode, @Nullable String appId, Callback<List<String>> callback) {
  if (apiClient != null) {
   ApiRequest request = new ApiRequest("LOOKUP_ORG_BY_EMAIL_SMS");
   request.setRequestId(UUID.randomUUID().toString());
   if (!TextUtils.isEmpty(email)) {
    request.addDataItem("email", email);
   }
   if (!TextUtils.isEmpty(phoneNumber)) {
    request.addDataItem("phone_number", phoneNumber);
   }
   if (!TextUtils.isEmpty(verifyCode)) {
    request.addDataItem("verification_code", verifyCode);
   }
   if (!TextUtils.isEmpty(appId)) {
    request.addDataItem("app_id", appId);
   }
   if (!TextUtils.isEmpty(domain)) {
    request.addParam("domain", domain);
   }
   Log.d(TAG, "lookUpOrgsByEmailOrPhoneNumber()");
   apiClient.createBinder(request, new BinderSdk.ResponseCallback() {

    @Override 
    public void onResponse(@NonNull ApiResponse apiResponse, String requestId) {
     Log.d(AuthRepository.TAG, "lookUpOrgsByEmailOrPhoneNumber: response={}", apiResponse);
     if (apiResponse.getStatus() == ResponseStatus.SUCCESS) {
      // When the array is absent, the callback gets an empty ArrayList. Otherwise it gets an
      // Arrays.asList view, which has a fixed size, so add or remove on it throws
      // UnsupportedOperationException.
      String[] orgs = apiResponse.getStringArray("data");
      List<String> orgList = new ArrayList<>();
      if (orgs != null) {
       orgList = Arrays.asList(orgs);
      }
      if (callback != null) {
       callback.onCompleted(orgList);
      }
     } else if (callback != null) {
      callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorDescription());
     }
    }
   });
   return;
  }
  throw new IllegalStateException("The SDK must not be null");
 }

 @Override 
 public void verifyLocalEmailCode(@Nullable String domain, @Nullable String userId, @Nullable String email, @NonNull String verifyCode, @Nullable final Callback<GroupMember> callback) {
  if (apiClient != null) {
   ApiRequest requestBody = new ApiRequest("VERIFY_LOCAL_EMAIL_CODE");
   requestBody.setRequestId(UUID.randomUUID().toString());
   if (!TextUtils.isEmpty(userId)) {
    requestBody.addDataItem("user_id", userId);
   }
   if (!TextUtils.isEmpty(email)) {
    requestBody.addDataItem("email", email);
   }
   if (!TextUtils.isEmpty(verifyCode)) {
    requestBody.addDataItem("verification_code", verifyCode);
   }
   if (!TextUtils.isEmpty(domain)) {
    requestBody.addParam("domain", domain);
   }
   Log.d(TAG, "verifyLocalEmailCode()");
   apiClient.createBinder(requestBody, new BinderSdk.ResponseCallback() {
    @Override
    public void onResponse(@NonNull ApiResponse apiResponse, String requestId) {
     Log.d(AuthRepository.TAG, "verifyLocalEmailCode: response={}", apiResponse);
     if (callback == null) {
      return;
     }
     if (!apiResponse.isSuccess()) {
      callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorDescription());
      return;
     }
     GroupMember member = null;
     ResponseData data = apiResponse.getData();
     if (data != null) {
      String groupId = data.getString("group_id");
      String groupUserId = data.getString("group_user_id");
      if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(groupUserId)) {
       member = new GroupMember(groupId, groupUserId);
      }
     }
     callback.onCompleted(member);
    }
   });
   return;
  }
  throw new IllegalStateException("The SDK must not be null");
 }

 @Override 
 public void loginWithLocal2(@Nullable String email, @Nullable String phoneNumber, @NonNull String passcode, @Nullable String clientId, @Nullable String deviceId, boolean trustThisDevice, String verificationCode, String verificationCodeType, @Nullable final Callback<Void> callback) {
  ApiRequest requestBody = new ApiRequest("LOGIN");
  requestBody.setRequestId(UUID.randomUUID().toString());
  requestBody.addDataItem("type", "local_user");
  if (!TextUtils.isEmpty(email)) {
   requestBody.addDataItem("email", email);
  }
  if (!TextUtils.isEmpty(phoneNumber)) {
   requestBody.addDataItem("phone_number", phoneNumber);
  }
  requestBody.addDataItem("password", passcode);
  if (!TextUtils.isEmpty(clientId)) {
   requestBody.addDataItem("client_id", clientId);
  }
  if (!TextUtils.isEmpty(deviceId)) {
   requestBody.addDataItem("device_id", deviceId);
  }
  if (trustThisDevice) {
   requestBody.addDataItem("remember_device", trustThisDevice);
  }
  if (!TextUtils.isEmpty(verificationCode)) {
   requestBody.addDataItem("verification_code", verificationCode);
   requestBody.addDataItem("verification_code_type", verificationCodeType);
  }
  Log.d(TAG, "loginWithLocal()");
  this.apiClient.createBinder(requestBody, new BinderSdk.ResponseCallback() {
   @Override
   public void onResponse(@NonNull ApiResponse apiResponse, String requestId) {
    Log.d(AuthRepository.TAG, "loginWithLocal(), response={}", apiResponse);
    if (apiResponse.getStatus() == ResponseStatus.SUCCESS) {
     // With a pendingCallback present, the caller's callback is handed to it and is not completed
     // here; completing it is left to pendingCallback.
     if (AuthRepository.this.pendingCallback != null) {
      AuthRepository.this.pendingCallback.onCompleted(callback);
     } else if (callback != null) {
      callback.onCompleted(null);
     }
    } else if (callback != null) {
     int errorCode = apiResponse.getErrorCode();
     // For error code 2087 the error text passed on is the response details' toString(), or an
     // empty string when there are no details, in place of the error description.
     if (errorCode == 2087) {
      ResponseData data = apiResponse.getDetails();
      String registerFrom = "";
      if (data != null) {
       registerFrom = data.toString();
      }
      callback.onError(errorCode, registerFrom);
      return;
     }
     callback.onError(errorCode, apiResponse.getErrorDescription());
    }
   }
  });
 }

 @Override 
 public void decodeEmailToken2(@Nullable String domain, @NonNull String token, @Nullable final Callback<GroupMember> callback) {
  ApiRequest requestBody = new ApiRequest("DECODE_TOKEN");
  requestBody.setRequestId(UUID.randomUUID().toString());
  if (!TextUtils.isEmpty(domain)) {
   requestBody.addParam("domain", domain);
  }
  requestBody.addDataItem("token", token);
  requestBody.addDataItem("token_type", "email_verification_token");
  Log.d(TAG, "decodeEmailToken()");
  this.apiClient.createBinder(requestBody, new BinderSdk.ResponseCallback() {
   @Override
   public void onResponse(@NonNull ApiResponse apiResponse, String requestId) {
    Log.d(AuthRepository.TAG, "decodeEmailToken(), response={}", apiResponse.toString());
    if (callback == null) {
     return;
    }
    if (apiResponse.isSuccess()) {
     GroupMember member = null;
     ResponseData data = apiResponse.getData();
     if (data != null) {
      String groupId = data.getString("group_id");
      String userId = data.getString("group_user_id");
      if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(userId)) {
       member = new GroupMember(groupId, userId);
      }
     }
     callback.onCompleted(member);
     return;
    }
    callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorDescription());
   }
  });
 }

 @Override 
 public void registerInternalUserWithCode2(@Nullable String domain, @NonNull String identifier, boolean identifierIsPhone, @NonNull String passcode, @NonNull String firstName, @Nullable String lastName, @Nullable String title, @NonNull String invitationToken, @Nullable String code, @Nullable Callback<String> callback) {
  Log.d(TAG, "registerInternalUserWithCode()");
  ArrayMap<String, Object> extraMap = new ArrayMap<>();
  extraMap.put("is_internal_user", Boolean.TRUE);
  extraMap.put("no_relation_board", Boolean.FALSE);
  if (!TextUtils.isEmpty(title)) {
   extraMap.put("title", title);
  }
  extraMap.put("invitation_token", invitationToken);
  registerWithCodeInternal2(domain, extraMap, identifier, identifierIsPhone, passcode, firstName, lastName, code, callback);
 }

 @Override 
 public void loginWithOrgId2(String clientId, String secret, String orgId, String uniqueId, Callback<Void> callback) {
  Log.d(TAG, "loginWithOrgId() called ");
  if (apiClient != null) {
   ApiRequest request = new ApiRequest("LOGIN");
   request.setRequestId(UUID.randomUUID().toString());
   request.addDataItem("type", "client");
   request.addDataItem("client_id", clientId);
   request.addDataItem("secret", secret);
   request.addDataItem("unique_id", uniqueId);
   if (!StringUtils.isEmpty(orgId)) {
    request.addDataItem("org_id", orgId);
   }
   apiClient.createBinder(request, new BinderSdk.ResponseCallback() {

    @Override 
    public void onResponse(@NonNull ApiResponse apiResponse, String requestId) {
     Log.d(AuthRepository.TAG, "loginWithOrgId(), response={}", apiResponse);
     if (apiResponse.getStatus() == ResponseStatus.SUCCESS) {
      if (AuthRepository.this.pendingCallback != null) {
       AuthRepository.this.pendingCallback.onCompleted(callback);
      } else if (callback != null) {
       callback.onCompleted(null);
      }
     } else if (callback != null) {
      callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorDescription());
     }
    }
   });
   return;
  }
  throw new IllegalStateException("The SDK must not be null");
 }

 @Override 
 public void loginWithAccessToken2(@Nullable String accessToken, @Nullable Callback<Void> callback) {
  if (apiClient != null) {
   ApiRequest requestBody = new ApiRequest("LOGIN");
   requestBody.setRequestId(UUID.randomUUID().toString());
   requestBody.addDataItem("type", "token");
   requestBody.addDataItem("token", accessToken);
   apiClient.createBinder(requestBody, new BinderSdk.ResponseCallback() {
    @Override
    public void onResponse(@NonNull ApiResponse apiResponse, String requestId) {
     Log.d(AuthRepository.TAG, "loginWithAccessToken(), response={}", apiResponse);
     if (apiResponse.getStatus() == ResponseStatus.SUCCESS) {
      if (AuthRepository.this.pendingCallback != null) {
       AuthRepository.this.pendingCallback.onCompleted(callback);
       return;
      }
      if (callback != null) {
       callback.onCompleted(null);
      }
     } else if (callback != null) {
      callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorDescription());
     }
    }
   });
   return;
  }
  throw new IllegalStateException("The SDK must not be null");
 }

 @Override
 public void resetPasswordWithToken(@Nullable String domain, @NonNull String token, @NonNull String password, @Nullable Callback<Void> callback) {
  ArrayMap<String, String> paramValueMap = new ArrayMap<>(2);
  paramValueMap.put("token", token);
  resetPasswordInternal(domain, paramValueMap, password, callback);
 }

 @Override
 public void retrieveDefaultSsoOptions(@Nullable Callback<SsoOption> callback) {
  retrieveSsoOptions(null, callback);
 }
}
