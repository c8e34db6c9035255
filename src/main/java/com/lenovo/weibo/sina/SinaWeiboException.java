/*
 * Turns failures from the Sina Weibo code into an exception that carries a type and a raw error
 * code, and shows the user a toast for it. The constructors set the two fields. A wrapped
 * exception keeps the type UNSPECIFIED_EXCEPTION or takes the one passed in. A message with a code
 * maps 401 to AUTHENTICATION_FAILED and otherwise uses the code itself as the type.
 * onWeiboException reads the type: six server codes remove the stored account of type 1 and ask
 * for a new login, and every other type goes to showExceptionToast, which picks its text from
 * fixed strings or from a weibo_error_<type> resource.
 */
package com.lenovo.weibo.sina;

import android.content.Context;
import android.content.res.Resources;

import com.lenovo.lewea.R;
import com.lenovo.weather.utlis.SmplToast;
import com.lenovo.weibo.WeiboAccount;
import com.lenovo.weibo.WeiboException;

/**
 * No method here changes mExceptionType or mErrorCode after construction, so the reaction of an
 * instance is fixed once it is built. mErrorCode stays -1 unless a constructor that takes errCode
 * runs.
 */
public class SinaWeiboException extends WeiboException {
    public static final long serialVersionUID = -1L;
    
    /**
     * NO_ERROR is the type the message-only constructor ends up with, because it passes -1 on;
     * showExceptionToast returns for it without showing anything.
     */
    public static final int NO_ERROR = -1;
    public static final int UNSPECIFIED_EXCEPTION = 0;
    /**
     * The small types 0, 1 and 2 share one switch in showExceptionToast with raw server codes. An
     * errCode of 1 or 2 passed to a message constructor therefore selects the IOException or
     * password text rather than a resource lookup, and an errCode of 0 selects the generic text.
     */
    public static final int IOERROR = 1;
    public static final int AUTHENTICATION_FAILED = 2;
    
    /**
     * Server error codes. showExceptionToast builds its text from a string resource named
     * weibo_error_<code>. A code without a constant here still gets its own text if that resource
     * exists.
     */
    public static final int WEIBO_ERROR_10001 = 10001;
    public static final int WEIBO_ERROR_10002 = 10002;
    public static final int WEIBO_ERROR_10003 = 10003;
    public static final int WEIBO_ERROR_10005 = 10005;
    public static final int WEIBO_ERROR_10006 = 10006;
    public static final int WEIBO_ERROR_10007 = 10007;
    public static final int WEIBO_ERROR_10008 = 10008;
    public static final int WEIBO_ERROR_10009 = 10009;
    public static final int WEIBO_ERROR_10010 = 10010;
    public static final int WEIBO_ERROR_10011 = 10011;
    public static final int WEIBO_ERROR_10012 = 10012;
    public static final int WEIBO_ERROR_10013 = 10013;
    public static final int WEIBO_ERROR_10014 = 10014;
    public static final int WEIBO_ERROR_10016 = 10016;
    public static final int WEIBO_ERROR_10017 = 10017;
    public static final int WEIBO_ERROR_10018 = 10018;
    public static final int WEIBO_ERROR_10020 = 10020;
    public static final int WEIBO_ERROR_10021 = 10021;
    public static final int WEIBO_ERROR_10022 = 10022;
    public static final int WEIBO_ERROR_10023 = 10023;
    public static final int WEIBO_ERROR_10024 = 10024;

    public static final int WEIBO_ERROR_10025 = 10025;

    public static final int WEIBO_ERROR_20001 = 20001;
    public static final int WEIBO_ERROR_20002 = 20002;
    public static final int WEIBO_ERROR_20003 = 20003;
    public static final int WEIBO_ERROR_20005 = 20005;
    public static final int WEIBO_ERROR_20006 = 20006;
    public static final int WEIBO_ERROR_20007 = 20007;
    public static final int WEIBO_ERROR_20008 = 20008;
    public static final int WEIBO_ERROR_20009 = 20009;
    public static final int WEIBO_ERROR_20012 = 20012;
    public static final int WEIBO_ERROR_20013 = 20013;
    public static final int WEIBO_ERROR_20014 = 20014;
    public static final int WEIBO_ERROR_20016 = 20016;
    public static final int WEIBO_ERROR_20017 = 20017;
    public static final int WEIBO_ERROR_20019 = 20019;
    public static final int WEIBO_ERROR_20023 = 20023;
    public static final int WEIBO_ERROR_20031 = 20031;
    public static final int WEIBO_ERROR_20032 = 20032;
    public static final int WEIBO_ERROR_20033 = 20033;
    
    public static final int WEIBO_ERROR_20101 = 20101;
    public static final int WEIBO_ERROR_20102 = 20102;
    public static final int WEIBO_ERROR_20103 = 20103;
    public static final int WEIBO_ERROR_20109 = 20109;
    public static final int WEIBO_ERROR_20111 = 20111;
    public static final int WEIBO_ERROR_20112 = 20112;
    public static final int WEIBO_ERROR_20114 = 20114;
    public static final int WEIBO_ERROR_20115 = 20115;
    public static final int WEIBO_ERROR_20116 = 20116;
    public static final int WEIBO_ERROR_20117 = 20117;
    public static final int WEIBO_ERROR_20118 = 20118;
    public static final int WEIBO_ERROR_20119 = 20119;
    public static final int WEIBO_ERROR_20120 = 20120;
    public static final int WEIBO_ERROR_20121 = 20121;
    public static final int WEIBO_ERROR_20122 = 20122;
    public static final int WEIBO_ERROR_20123 = 20123;
    public static final int WEIBO_ERROR_20124 = 20124;
    public static final int WEIBO_ERROR_20125 = 20125;
    public static final int WEIBO_ERROR_20126 = 20126;
    public static final int WEIBO_ERROR_20127 = 20127;
    public static final int WEIBO_ERROR_20128 = 20128;
    public static final int WEIBO_ERROR_20129 = 20129;
    public static final int WEIBO_ERROR_20130 = 20130;

    public static final int WEIBO_ERROR_20201 = 20201;
    public static final int WEIBO_ERROR_20203 = 20203;
    public static final int WEIBO_ERROR_20204 = 20204;
    public static final int WEIBO_ERROR_20206 = 20206;
    public static final int WEIBO_ERROR_20207 = 20207;

    public static final int WEIBO_ERROR_20401 = 20401;
    public static final int WEIBO_ERROR_20402 = 20402;
    public static final int WEIBO_ERROR_20403 = 20403;
    public static final int WEIBO_ERROR_20404 = 20404;
    public static final int WEIBO_ERROR_20405 = 20405;
    public static final int WEIBO_ERROR_20406 = 20406;
    public static final int WEIBO_ERROR_20407 = 20407;
    public static final int WEIBO_ERROR_20408 = 20408;

    public static final int WEIBO_ERROR_20501 = 20501;
    public static final int WEIBO_ERROR_20502 = 20502;
    public static final int WEIBO_ERROR_20503 = 20503;
    public static final int WEIBO_ERROR_20504 = 20504;
    public static final int WEIBO_ERROR_20505 = 20505;
    public static final int WEIBO_ERROR_20506 = 20506;
    public static final int WEIBO_ERROR_20507 = 20507;
    public static final int WEIBO_ERROR_20508 = 20508;
    public static final int WEIBO_ERROR_20509 = 20509;
    public static final int WEIBO_ERROR_20510 = 20510;
    public static final int WEIBO_ERROR_20511 = 20511;
    public static final int WEIBO_ERROR_20512 = 20512;
    public static final int WEIBO_ERROR_20513 = 20513;
    public static final int WEIBO_ERROR_20521 = 20521;
    public static final int WEIBO_ERROR_20522 = 20522;
    public static final int WEIBO_ERROR_20523 = 20523;
    public static final int WEIBO_ERROR_20524 = 20524;

    public static final int WEIBO_ERROR_20601 = 20601;
    public static final int WEIBO_ERROR_20602 = 20602;
    public static final int WEIBO_ERROR_20603 = 20603;
    public static final int WEIBO_ERROR_20604 = 20604;
    public static final int WEIBO_ERROR_20605 = 20605;
    public static final int WEIBO_ERROR_20606 = 20606;
    public static final int WEIBO_ERROR_20607 = 20607;
    public static final int WEIBO_ERROR_20608 = 20608;
    public static final int WEIBO_ERROR_20610 = 20610;
    public static final int WEIBO_ERROR_20611 = 20611;
    public static final int WEIBO_ERROR_20612 = 20612;
    public static final int WEIBO_ERROR_20613 = 20613;
    public static final int WEIBO_ERROR_20614 = 20614;
    public static final int WEIBO_ERROR_20615 = 20615;
    public static final int WEIBO_ERROR_20616 = 20616;
    public static final int WEIBO_ERROR_20617 = 20617;
    public static final int WEIBO_ERROR_20618 = 20618;

    public static final int WEIBO_ERROR_20701 = 20701;
    public static final int WEIBO_ERROR_20702 = 20702;
    public static final int WEIBO_ERROR_20704 = 20704;
    public static final int WEIBO_ERROR_20705 = 20705;
    public static final int WEIBO_ERROR_20706 = 20706;

    public static final int WEIBO_ERROR_20801 = 20801;
    public static final int WEIBO_ERROR_20802 = 20802;

    public static final int WEIBO_ERROR_21001 = 21001;
    public static final int WEIBO_ERROR_21002 = 21002;

    public static final int WEIBO_ERROR_21101 = 21101;
    public static final int WEIBO_ERROR_21102 = 21102;
    public static final int WEIBO_ERROR_21103 = 21103;
    public static final int WEIBO_ERROR_21104 = 21104;
    public static final int WEIBO_ERROR_21105 = 21105;
    public static final int WEIBO_ERROR_21108 = 21108;
    public static final int WEIBO_ERROR_21109 = 21109;
    public static final int WEIBO_ERROR_21110 = 21110;
    public static final int WEIBO_ERROR_21111 = 21111;
    public static final int WEIBO_ERROR_21112 = 21112;
    public static final int WEIBO_ERROR_21113 = 21113;
    public static final int WEIBO_ERROR_21114 = 21114;
    public static final int WEIBO_ERROR_21115 = 21115;
    public static final int WEIBO_ERROR_21116 = 21116;
    public static final int WEIBO_ERROR_21117 = 21117;
    public static final int WEIBO_ERROR_21118 = 21118;
    public static final int WEIBO_ERROR_21119 = 21119;
    public static final int WEIBO_ERROR_21120 = 21120;
    public static final int WEIBO_ERROR_21121 = 21121;
    public static final int WEIBO_ERROR_21122 = 21122;
    public static final int WEIBO_ERROR_21123 = 21123;

    public static final int WEIBO_ERROR_21301 = 21301;
    public static final int WEIBO_ERROR_21302 = 21302;
    public static final int WEIBO_ERROR_21303 = 21303;
    public static final int WEIBO_ERROR_21304 = 21304;
    public static final int WEIBO_ERROR_21305 = 21305;
    public static final int WEIBO_ERROR_21306 = 21306;
    public static final int WEIBO_ERROR_21307 = 21307;
    public static final int WEIBO_ERROR_21308 = 21308;
    public static final int WEIBO_ERROR_21309 = 21309;
    public static final int WEIBO_ERROR_21310 = 21310;
    public static final int WEIBO_ERROR_21311 = 21311;
    public static final int WEIBO_ERROR_21312 = 21312;
    public static final int WEIBO_ERROR_21313 = 21313;
    public static final int WEIBO_ERROR_21314 = 21314;
    public static final int WEIBO_ERROR_21315 = 21315;
    public static final int WEIBO_ERROR_21316 = 21316;
    public static final int WEIBO_ERROR_21317 = 21317;
    public static final int WEIBO_ERROR_21318 = 21318;
    public static final int WEIBO_ERROR_21319 = 21319;
    public static final int WEIBO_ERROR_21320 = 21320;
    public static final int WEIBO_ERROR_21321 = 21321;
    public static final int WEIBO_ERROR_21322 = 21322;
    public static final int WEIBO_ERROR_21323 = 21323;
    public static final int WEIBO_ERROR_21324 = 21324;
    public static final int WEIBO_ERROR_21325 = 21325;
    public static final int WEIBO_ERROR_21326 = 21326;
    public static final int WEIBO_ERROR_21327 = 21327;
    public static final int WEIBO_ERROR_21328 = 21328;
    public static final int WEIBO_ERROR_21329 = 21329;
    public static final int WEIBO_ERROR_21330 = 21330;
    public static final int WEIBO_ERROR_21331 = 21331;

    public static final int WEIBO_ERROR_21501 = 21501;
    public static final int WEIBO_ERROR_21502 = 21502;
    public static final int WEIBO_ERROR_21503 = 21503;
    public static final int WEIBO_ERROR_21504 = 21504;

    public static final int WEIBO_ERROR_21601 = 21601;
    public static final int WEIBO_ERROR_21602 = 21602;
    public static final int WEIBO_ERROR_21603 = 21603;
    public static final int WEIBO_ERROR_21604 = 21604;
    public static final int WEIBO_ERROR_21605 = 21605;
    public static final int WEIBO_ERROR_21610 = 21610;
    public static final int WEIBO_ERROR_21611 = 21611;
    public static final int WEIBO_ERROR_21612 = 21612;
    public static final int WEIBO_ERROR_21613 = 21613;
    public static final int WEIBO_ERROR_21620 = 21620;
    public static final int WEIBO_ERROR_21650 = 21650;
    public static final int WEIBO_ERROR_21651 = 21651;
    public static final int WEIBO_ERROR_21652 = 21652;
    public static final int WEIBO_ERROR_21653 = 21653;
    public static final int WEIBO_ERROR_21654 = 21654;
    public static final int WEIBO_ERROR_21655 = 21655;
    public static final int WEIBO_ERROR_21656 = 21656;

    public static final int WEIBO_ERROR_21701 = 21701;
    public static final int WEIBO_ERROR_21702 = 21702;
    public static final int WEIBO_ERROR_21703 = 21703;

    public static final int WEIBO_ERROR_21901 = 21901;
    public static final int WEIBO_ERROR_21902 = 21902;
    public static final int WEIBO_ERROR_21903 = 21903;
    public static final int WEIBO_ERROR_21904 = 21904;
    public static final int WEIBO_ERROR_21905 = 21905;
    public static final int WEIBO_ERROR_21906 = 21906;
    public static final int WEIBO_ERROR_21907 = 21907;
    public static final int WEIBO_ERROR_21908 = 21908;
    public static final int WEIBO_ERROR_21909 = 21909;
    public static final int WEIBO_ERROR_21910 = 21910;
    public static final int WEIBO_ERROR_21911 = 21911;
    public static final int WEIBO_ERROR_21912 = 21912;
    public static final int WEIBO_ERROR_21913 = 21913;
    public static final int WEIBO_ERROR_21914 = 21914;
    public static final int WEIBO_ERROR_21915 = 21915;
    public static final int WEIBO_ERROR_21916 = 21916;
    public static final int WEIBO_ERROR_21917 = 21917;
    public static final int WEIBO_ERROR_21918 = 21918;
    public static final int WEIBO_ERROR_21920 = 21920;
    public static final int WEIBO_ERROR_21921 = 21921;
    public static final int WEIBO_ERROR_21922 = 21922;
    public static final int WEIBO_ERROR_21923 = 21923;
    public static final int WEIBO_ERROR_21940 = 21940;
    public static final int WEIBO_ERROR_21941 = 21941;
    public static final int WEIBO_ERROR_21942 = 21942;
    public static final int WEIBO_ERROR_21943 = 21943;
    public static final int WEIBO_ERROR_21944 = 21944;
    public static final int WEIBO_ERROR_21945 = 21945;
    public static final int WEIBO_ERROR_21951 = 21951;
    public static final int WEIBO_ERROR_21952 = 21952;
    public static final int WEIBO_ERROR_21953 = 21953;
    public static final int WEIBO_ERROR_21954 = 21954;
    public static final int WEIBO_ERROR_21955 = 21955;
    public static final int WEIBO_ERROR_21956 = 21956;
    public static final int WEIBO_ERROR_21957 = 21957;
    public static final int WEIBO_ERROR_21958 = 21958;
    public static final int WEIBO_ERROR_21959 = 21959;
    public static final int WEIBO_ERROR_21960 = 21960;
    public static final int WEIBO_ERROR_21961 = 21961;
    public static final int WEIBO_ERROR_21962 = 21962;
    public static final int WEIBO_ERROR_21963 = 21963;
    public static final int WEIBO_ERROR_21964 = 21964;
    public static final int WEIBO_ERROR_21965 = 21965;
    public static final int WEIBO_ERROR_21966 = 21966;
    public static final int WEIBO_ERROR_21971 = 21971;
	
	// / exception type
	protected int mExceptionType = UNSPECIFIED_EXCEPTION;

	// / error code
	protected int mErrorCode = -1;
    
    /**
     * Wraps another exception. The type keeps its default UNSPECIFIED_EXCEPTION and mErrorCode
     * stays -1, so the toast is the generic text ending in an error code of -1. Read failures in
     * SinaWeiboStatus and SinaWeiboUser come through here.
     */
    public SinaWeiboException(Exception cause) {
        super(cause);
    }

    
    /**
     * Wraps an exception with a type chosen by the caller, such as IOERROR. mErrorCode stays -1,
     * which appears in the text only if the type falls to the generic or resource-based branches.
     */
    public SinaWeiboException(Exception cause, int exceptionType) {
        super(cause);
        mExceptionType = exceptionType;
    }
    
    
    /**
     * Builds from a server message and code. The code is kept in mErrorCode and, except for 401,
     * also becomes the type, so onWeiboException and showExceptionToast can switch on it directly.
     * Example: errCode 21327 gives type 21327 and takes the re-login path. errCode 401 gives type
     * AUTHENTICATION_FAILED, so the user sees the password text and no account is removed, while
     * mErrorCode still holds 401.
     */
    public SinaWeiboException(String msg, int errCode) {
        super(msg);
        switch(errCode){
        case 401:
                  mExceptionType = AUTHENTICATION_FAILED;
                  break;
        default:mExceptionType = errCode;
                  break;
        }
        mErrorCode = errCode;
    }
    /**
     * Uses the same mapping as the two-argument constructor. The cause is attached with initCause
     * because the superclass is called with the message only.
     */
    public SinaWeiboException(String msg, int errCode,Exception cause) {
        super(msg);
        initCause(cause);
        switch(errCode){
        case 401:
                  mExceptionType = AUTHENTICATION_FAILED;
                  break;
        default:mExceptionType = errCode;
                  break;
        }
        mErrorCode = errCode;
    }
    /**
     * Delegates with code -1, so the type and mErrorCode both become -1 (NO_ERROR).
     * showExceptionToast then shows nothing, and onWeiboException stays silent for this exception.
     */
    public SinaWeiboException(String msg){
        this(msg, -1);
    }
    /**
     * Returns the type the handlers switch on: one of the four small constants, or the raw code
     * given to a constructor.
     */
    public int getExceptionType() {
        return mExceptionType;
    }


    /**
     * Handles the exception for the user. Only types 21501, 21327, 21317, 21316, 21315 and 21314
     * take the re-login path. These types come from a message constructor given that exact code,
     * or from the cause-and-type constructor given it as the type.
     */
    @Override
    public void onWeiboException(Context context) {
        switch (getExceptionType()) {
        case WEIBO_ERROR_21501: 
        case WEIBO_ERROR_21327: 
        case WEIBO_ERROR_21317: 
        case WEIBO_ERROR_21316: 
        case WEIBO_ERROR_21315: 
        case WEIBO_ERROR_21314: {// drop the stored account and ask to log in again
            // Looks up the stored account by type 1, the same value SinaWeiboStatus and
            // SinaWeiboUser put in mAccountType, and deletes that account by its id.
            WeiboAccount account = WeiboAccount.getWeiboAccountByType(
                    context, 1);
            // Having no stored account is not an error here; the re-login toast is shown either
            // way.
            if (account != null) {
                WeiboAccount.delAccount(context, account.getAccountId());
            }

            SmplToast.show(context, R.string.need_re_login);
            break;
        }
        // Every other type, including AUTHENTICATION_FAILED from a 401, only gets a toast and
        // leaves the stored account in place.
        default:
            showExceptionToast(context);
            break;
        }
    }
    /**
     * Builds the toast text from mExceptionType through the context's string resources. Where the
     * text includes a code, mErrorCode is appended right after the error_code string with no
     * separator.
     */
    private void showExceptionToast(Context context) {
        String errorStr;
        switch(mExceptionType){
        case  UNSPECIFIED_EXCEPTION:
            // Example: an exception from the cause-only constructor gives the OthersException
            // text, "; ", getMessage(), "; ", and then the error_code text followed by -1.
            errorStr = context.getString(R.string.OthersException) + "; " + getMessage() + "; " + context.getString(R.string.error_code) + mErrorCode;
            break;
        case AUTHENTICATION_FAILED:
            errorStr = context.getString(R.string.user_password_error );
            break;
        case IOERROR:
            errorStr = context.getString(R.string.IOException) ;
            break;
        // Returns before SmplToast.show, so a NO_ERROR exception shows no toast.
        case NO_ERROR:
            return;
        // For any raw code, the resource name is built at run time: type 20003 looks up
        // weibo_error_20003 among the string resources of this app's package. getIdentifier
        // returns 0 when no such resource exists.
        default:Resources r = context.getResources();
            int errorResId = r.getIdentifier("weibo_error_" +
                            mExceptionType, "string", context.getPackageName());
            // Without a resource, the text falls back to the same generic form as
            // UNSPECIFIED_EXCEPTION, including the server message.
            if ( errorResId  == 0){
                errorStr = context.getString(R.string.OthersException) + "; " + getMessage() + "; " + context.getString(R.string.error_code) + mErrorCode;
            }else{
                // With a resource, the server message is left out and only the resource text and
                // the code are shown.
                errorStr = context.getString(errorResId) + "; " + context.getString(R.string.error_code) + mErrorCode;
            }
            break;
        }
        SmplToast.show(context, errorStr);
    }

}
