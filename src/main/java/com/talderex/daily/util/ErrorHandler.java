/*
 * Turns any throwable from a request into an Android string resource id for a user-facing message,
 * and can show that message as a toast. handleException calls getErrorMessageId, which sends
 * ApiError instances to handleApiError and everything else to handleGeneralException.
 * handleApiError looks at the HTTP status first and then at the numeric ApiError.code.
 * handleGeneralException decides by exception type. Both paths can sign the user out as a side
 * effect through handleTokenInvalid, so even looking up a message id can change account state.
 */
package com.talderex.daily.util;

import android.content.Context;

import com.talderex.api.ApiError;
import com.talderex.daily.MainApp;
import com.talderex.daily.R;
import com.talderex.daily.account.AccountController;
import com.talderex.daily.common.exception.ServerException;
import com.talderex.daily.common.exception.TokenException;
import com.mcxiaoke.next.utils.AndroidUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public final class ErrorHandler {

    public static final String TAG = ErrorHandler.class.getSimpleName();
    public static final boolean DEBUG = false;

    /**
     * Values compared against ApiError.code. Codes of 10000 and up are grouped by area in blocks
     * of 1000. The small codes handled as bare numbers in handleApiError share the same field.
     */
    public final static class ErrorCode {
        public static final int OK = 0;
        public static final int SERVER_ERROR = 10;

        public static final int POST_NOT_FOUND = 10000;
        public static final int DATE_NOT_FOUND = 10001;
        public static final int POST_ALREADY_LIKED = 10002;
        public static final int POST_NOT_LIKED_YET = 10003;// for unlike not
        // liked post

        public static final int DEVICE_INVALID_PARAMS = 11000;
        public static final int DEVICE_REGISTER_FAILED = 11001;
        public static final int DEVICE_ALREADY_REGISTERED = 11002;
        public static final int DEVICE_NOT_REGISTERED = 11003;

        public static final int USER_NOT_FOUND = 13000;

        public static final int AUTH_NEED_LOGIN = 14000;
        public static final int AUTH_NEED_LOGIN_OR_DEVICE = 14001;

        public static final int MISSING_ARGS = 15000;

        public static final int VERSION_NOT_FOUND = 16000;

        public static final int COMMENT_NOT_FOUND = 18000;
        public static final int COMMENT_CAN_ONLY_DELETE_SELF = 18001;
        public static final int COMMENT_EMPTY_NOT_ALLOWED = 18002;
        public static final int COMMENT_SEND_FAILED = 18003;
        public static final int COMMENT_TOO_LONG = 18004;


        private ErrorCode() {
        }

        /**
         * Code 998 maps to the generic server-error message in handleApiError, the same result as
         * status 500 and up or code 1999.
         */
        public static final int API_FATAL_ERROR = 998;

        /**
         * Code 111 sits in the same switch as the bare code 112: 111 selects the per-user
         * rate-limit message and 112 the per-IP one.
         */
        public static final int API_RATE_LIMIT_EXCEEDED = 111;

    }

    private ErrorHandler() {

    }

    /**
     * Ignores its context argument and works on the MainApp singleton instead. It removes the
     * currently active account through the AccountController, which signs the user out before any
     * message is shown.
     */
    private static void handleTokenInvalid(final Context context) {
        final MainApp app = MainApp.get();
        final AccountController accountController = app
                .getAccountController();
        accountController.removeAccount(app.getActiveAccount());
    }

    /**
     * Rethrows the throwable inside try so that the first matching catch picks the message. Java
     * requires this order: the network subclasses UnknownHostException, ConnectException and
     * SocketTimeoutException must come before IOException, and Throwable comes last. For example,
     * a SocketTimeoutException yields error_socket_timeout, not error_network_io. A TokenException
     * also signs the user out.
     */
    private static int handleGeneralException(final Context context,
            final Throwable ex) {
        // Every path through the catch chain reassigns this value, because the final clause
        // catches any Throwable.
        int errorMessageId = R.string.error_unknown_host;
        try {
            throw ex;
        } catch (final UnknownHostException e) {
            errorMessageId = R.string.error_unknown_host;
        } catch (final ConnectException e) {
            errorMessageId = R.string.error_unknown_host;
        } catch (final SocketTimeoutException e) {
            errorMessageId = R.string.error_socket_timeout;
        } catch (final IOException e) {
            errorMessageId = R.string.error_network_io;
        } catch (final ServerException e) {
            errorMessageId = R.string.error_server_error;
        } catch (final TokenException e) {
            handleTokenInvalid(context);
            errorMessageId = R.string.error_auth_failed;
        } catch (final RuntimeException e) {
            errorMessageId = R.string.error_unknown;
        } catch (final Exception e) {
            errorMessageId = R.string.error_unknown;
        } catch (final Throwable e) {
            // OutOfMemoryError
            errorMessageId = R.string.error_unknown;
        }
        return errorMessageId;
    }

    /**
     * The HTTP status is checked before the code. Status 500 or higher always gives
     * error_server_error, and 401 always signs out, whatever apiError.code holds. Example: status
     * 503 with code 10000 gives error_server_error, while status 404 with code 10000 gives
     * error_post_not_found. Unlisted codes fall to default and give error_unknown.
     */
    private static int handleApiError(final Context context, final ApiError apiError) {
        int errorMessageId = R.string.error_unknown;
        if (apiError.status >= 500) {
            errorMessageId = R.string.error_server_error;
        } else if (apiError.status == 401) {
            handleTokenInvalid(context);
            errorMessageId = R.string.error_auth_failed;
        } else {
            // The ErrorCode blocks (10000 and up) and the bare small codes share this one switch,
            // so a new code must not repeat an existing case label, which Java rejects at compile
            // time.
            switch (apiError.code) {
            case ErrorCode.POST_NOT_FOUND:
                errorMessageId = R.string.error_post_not_found;
                break;
            case ErrorCode.DATE_NOT_FOUND:
                errorMessageId = R.string.error_date_not_found;
                break;
            case ErrorCode.POST_ALREADY_LIKED:
                errorMessageId = R.string.error_post_already_liked;
                break;
            case ErrorCode.POST_NOT_LIKED_YET:
                errorMessageId = R.string.error_post_not_liked_yet;
                break;
            case ErrorCode.DEVICE_INVALID_PARAMS:
                errorMessageId = R.string.error_device_invalid_params;
                break;
            case ErrorCode.DEVICE_REGISTER_FAILED:
                errorMessageId = R.string.error_device_register_failed;
                break;
            case ErrorCode.DEVICE_ALREADY_REGISTERED:
                errorMessageId = R.string.error_device_already_registered;
                break;
            case ErrorCode.DEVICE_NOT_REGISTERED:
                errorMessageId = R.string.error_device_not_registered;
                break;
            case ErrorCode.USER_NOT_FOUND:
                errorMessageId = R.string.error_user_not_found;
                break;
            case ErrorCode.AUTH_NEED_LOGIN:
                errorMessageId = R.string.error_auth_need_login;
                break;
            case ErrorCode.AUTH_NEED_LOGIN_OR_DEVICE:
                errorMessageId = R.string.error_auth_need_login_or_device;
                break;
            case ErrorCode.MISSING_ARGS:
                errorMessageId = R.string.error_api_missing_args;
                break;
            case ErrorCode.VERSION_NOT_FOUND:
                errorMessageId = R.string.error_version_not_found;
                break;

            case ErrorCode.COMMENT_NOT_FOUND:
                errorMessageId = R.string.error_comment_not_found;
                break;
            case ErrorCode.COMMENT_CAN_ONLY_DELETE_SELF:
                errorMessageId = R.string.error_comment_can_only_delete_self;
                break;
            case ErrorCode.COMMENT_EMPTY_NOT_ALLOWED:
                errorMessageId = R.string.error_comment_content_empty_not_allowed;
                break;
            case ErrorCode.COMMENT_SEND_FAILED:
                errorMessageId = R.string.error_comment_post_failed;
                break;
            case ErrorCode.COMMENT_TOO_LONG:
                errorMessageId = R.string.error_comment_content_too_long;
                break;

            case ErrorCode.API_FATAL_ERROR:
                errorMessageId = R.string.error_server_error;
                break;

            case 999:
                // 未知错误
                errorMessageId = R.string.error_unknown;
                break;
            case 1001:
                // 未知的URI
                errorMessageId = R.string.error_api_uri_not_found;
                break;
            case 1002:
                // 缺失必要参数
                errorMessageId = R.string.error_api_missing_args;
                break;
            case 120:
                // 没有该用户或密码错误
                errorMessageId = R.string.error_username_password_mismatch;
                break;
            case 121:
                // 无效用户
                errorMessageId = R.string.error_invalid_user;
                break;
            case 122:
                // 该用户被封禁
                errorMessageId = R.string.error_user_has_blocked;
                break;
            // Codes 102, 103, 106, 123 and 124 remove the active account just as a 401 status
            // does, then return the auth-failed message.
            case 106:
                // 错误的token
                errorMessageId = R.string.error_auth_failed;
                handleTokenInvalid(context);
                break;
            case 102:
                // 没有权限 (尚未登录)
                errorMessageId = R.string.error_auth_failed;
                handleTokenInvalid(context);
                break;
            case 103:
            case 123:
            case 124:
                // 没有权限
                errorMessageId = R.string.error_auth_failed;
                handleTokenInvalid(context);
                break;
            case ErrorCode.API_RATE_LIMIT_EXCEEDED:
                // 超过个人 API 访问频率限制
                errorMessageId = R.string.error_api_rate_limit_exceeded_user;
                break;
            case 112:
                // 超过 IP 限制
                errorMessageId = R.string.error_api_rate_limit_exceeded_ip;
                break;
            case 1000:
                // 需要授权
                errorMessageId = R.string.error_api_need_permission;
                break;
            case 1003:
                // 图片过大
                errorMessageId = R.string.error_api_image_too_large;
                break;
            case 1004:
                // 发布的内容中含有广告相关词语。
                errorMessageId = R.string.error_api_has_banned_words;
                break;
            case 1005:
                // 发布的内容太短。
                errorMessageId = R.string.error_api_input_too_short;
                break;
            case 1006:
                // 作用的目标找不到，也就是回应或者喜欢的目标已经不存在了
                errorMessageId = R.string.error_api_target_not_found;
                break;
            case 1007:
                // 需要验证码
                errorMessageId = R.string.error_api_need_captcha;
                break;
            case 1008:
                // 未知的图片
                errorMessageId = R.string.error_api_image_unknown;
                break;
            case 1009:
                // 图片格式错误
                errorMessageId = R.string.error_api_image_wrong_format;
                break;
            case 1999:
                // 未知内部错误
                errorMessageId = R.string.error_server_error;
                break;
            default:
                errorMessageId = R.string.error_unknown;
                break;
            }
        }
        return errorMessageId;
    }

    /**
     * Returns the same id it shows. getErrorMessageId replaces any non-positive id with
     * error_unknown, and Android resource ids are positive, so this check passes for every result
     * and a toast appears on each call. Any account removal happens before the toast.
     */
    public static int handleException(final Context context, final Throwable ex) {
        final int errorMessageId = getErrorMessageId(context, ex);
        if (errorMessageId > 0) {
            // 显示给用户
            AndroidUtils.showToast(context, errorMessageId);
        }
        return errorMessageId;
    }

    /**
     * A null ex is not an ApiError, so it goes to handleGeneralException. There, throw null raises
     * a NullPointerException, which is caught as a RuntimeException and gives error_unknown.
     */
    public static int getErrorMessageId(final Context context, final Throwable ex) {
        int errorMessageId = 0;
        if (ex instanceof ApiError) {
            errorMessageId = handleApiError(context, (ApiError) ex);
        } else {
            errorMessageId = handleGeneralException(context, ex);
        }
        if (errorMessageId <= 0) {
            errorMessageId = R.string.error_unknown;
        }
        return errorMessageId;
    }

    /**
     * Maps an ApiError to the exception type callers branch on. Null gives null, status 500 and up
     * gives ServerException, and status 401 or codes 102, 103, 106, 123, 124 and 1000 give
     * TokenException. Any other error is returned as the ApiError itself. As in handleApiError,
     * the status is checked before the code.
     */
    private static Exception convertApiException(final ApiError apiError) {
        Exception exception = null;
        if (apiError == null) {
            return exception;
        }
        if (apiError.status >= 500) {
            exception = new ServerException(apiError);
            return exception;
        }
        if (apiError.status == 401) {
            exception = new TokenException(apiError);
            return exception;
        }
        switch (apiError.code) {
        case 106: // 错误的token
        case 102: // 没有登录
        case 103:
        case 123:
        case 124:
        case 1000:
            exception = new TokenException(apiError);
            break;
        default:
            exception = apiError;
            break;
        }
        return exception;
    }
}
