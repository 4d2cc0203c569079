/*
 * Stand-in for the game's native library (libgame, C++, not here): the receiving end of every
 * AndroidApi.native... method. A Robolectric shadow of those native methods only (AndroidApi's Java
 * code runs for real), registered for every run and test in robolectric.properties. It prints
 * each call with its arguments and keeps them, in order, for reading.
 */
package com.douzhen.twmj.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(com.pelranor.common.AndroidApi.class)
public class ShadowNativeGame {
    /** Each call as "name arg1 arg2 ...". */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    /** The calls of one native method, each as its arguments joined by spaces. */
    public static List<String> callsOf(String name) {
        List<String> found = new ArrayList<>();
        for (String call : calls) {
            if (call.equals(name) || call.startsWith(name + " ")) {
                found.add(call.substring(name.length()).trim());
            }
        }
        return found;
    }

    private static void receive(String name, Object... args) {
        StringBuilder call = new StringBuilder(name);
        for (Object arg : args) {
            call.append(' ').append(arg);
        }
        calls.add(call.toString());
        System.out.println("game <- " + name + Arrays.toString(args));
    }

    @Implementation
    protected static void nativeSendSetUserNameAndPwdReq(String userName, String password) {
        receive("nativeSendSetUserNameAndPwdReq", userName, password);
    }

    @Implementation
    protected static void nativeSendUserData(String data) {
        receive("nativeSendUserData", data);
    }

    @Implementation
    protected static void nativeCallBackIntentMsg(String userName, String password, String msg) {
        receive("nativeCallBackIntentMsg", userName, password, msg);
    }

    @Implementation
    protected static void nativeCallBackImageTake(int result) {
        receive("nativeCallBackImageTake", result);
    }

    @Implementation
    protected static void nativeCallBackGPS(int result, String location) {
        receive("nativeCallBackGPS", result, location);
    }

    @Implementation
    protected static void nativeCallBackVacResult(int result, String orderId, String msg, int moneyBase) {
        receive("nativeCallBackVacResult", result, orderId, msg, moneyBase);
    }

    @Implementation
    protected static void nativeCallBackFBAuthReult(int result, String userId, String token) {
        receive("nativeCallBackFBAuthReult", result, userId, token);
    }

    @Implementation
    protected static void nativeCallBackLineAuthReult(int result, String userId, String token, String name, String pictureUrl) {
        receive("nativeCallBackLineAuthReult", result, userId, token, name, pictureUrl);
    }

    @Implementation
    protected static void nativeCallBackLineShareResult(int result, String msg) {
        receive("nativeCallBackLineShareResult", result, msg);
    }

    @Implementation
    protected static void nativeCallBackWXAuthResult(int result, String code) {
        receive("nativeCallBackWXAuthResult", result, code);
    }

    @Implementation
    protected static void nativeCallBackWXShareResult(int result, int shareType, String transParam) {
        receive("nativeCallBackWXShareResult", result, shareType, transParam);
    }
}
