/*
 * Keeps an in-memory list of whitelist strings, stores it as JSON under the config key
 * "whitelist", and refreshes it from a server. loadWhitelist passes the stored JSON to
 * parseWhitelist, while requestWhitelist posts identifiers read from the two config singletons
 * and, on a usable reply, parses, saves and broadcasts the new list. The list reference is shared
 * state read through getWhitelist, and it stays empty until one of those paths has run.
 */
package com.dormevan.launcher;

import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dormevan.launcher.bean.ACConfigGlobal;
import com.dormevan.launcher.bean.CSCConfigGlobal;
import com.dormevan.launcher.bean.HttpRet;
import com.dormevan.launcher.net.ClientManager;
import com.dormevan.launcher.net.Request;
import com.dormevan.launcher.net.RetryPolicy;
import com.dormevan.launcher.util.JsonUtils;
import com.dormevan.launcher.util.LogWrapper;
import com.dormevan.launcher.util.PackageUtils;
import com.dormevan.launcher.util.StoragePaths;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class WhitelistManager {
    private static WhitelistManager instance = null;
    private LogWrapper log = LogWrapper.getLogger(getClass());
    ArrayList<String> whitelist = new ArrayList<>();
    /**
     * Carries the List<String> type past erasure so Gson knows the element type; Gson produces an
     * ArrayList for it, which the assignment in parseWhitelist needs.
     */
    Type whitelistType = new TypeToken<List<String>>() {
    }.getType();
    Gson gson = new Gson();

    public static WhitelistManager getInstance() {
        if (instance == null) instance = new WhitelistManager();
        return instance;
    }

    public void loadWhitelist() {
        parseWhitelist(StoragePaths.getConfigString("whitelist"));
    }

    public void saveWhitelist(String data) {
        StoragePaths.putConfigString("whitelist", TextUtils.isEmpty(data) ? "" : data);
    }

    /**
     * Swaps in a new list rather than editing the current one. Null, empty, malformed or non-array
     * input ends in an empty list, because parse errors are swallowed and a null result is
     * replaced. For example ["a","b"] gives two entries and oops gives none.
     */
    public void parseWhitelist(String data) {

        if (TextUtils.isEmpty(data)) whitelist = new ArrayList<>();
        ArrayList<String> parsedList = null;
        try {
            parsedList = gson.fromJson(data, whitelistType);
        } catch (Exception e) {
        }

        if (parsedList == null) this.whitelist = new ArrayList<>();
        else this.whitelist = parsedList;
    }

    /**
     * The body holds "asno" only if the first checked package is installed, and "csno" plus
     * "storeId" only if the second is, so it can be {}. Each config singleton re-reads its file
     * before its values are used. The call runs on an IO thread, delivers on the main thread and
     * is resubscribed through RetryPolicy(3, 3000 ms) on error.
     */
    public void requestWhitelist() {
        String url = "http://terminal.launcher.example/api/v1/launcher/app/white-list";
        Map<String, String> params = new HashMap<>();

        if (PackageUtils.isPackageInstalled(LauncherApp.getAppContext(), "com.dormevan.abacus")) {
            ACConfigGlobal.getInstance().init();
            params.put("asno", ACConfigGlobal.getInstance().getAsno());
        }
        if (PackageUtils.isPackageInstalled(LauncherApp.getAppContext(), "com.dormevan.crystal.server")) {
            CSCConfigGlobal.getInstance().init();
            params.put("csno", CSCConfigGlobal.getInstance().getCsno());
            params.put("storeId", CSCConfigGlobal.getInstance().getStoreId());
        }

        Request request = new Request.RequestBuilder()
                .url(url)
                .body(gson.toJson(params))
                .build();

        log.logDebug("request upgrade  url :"+url+" params:"+params);
        ClientManager.getInstance().request(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(new RetryPolicy(3, 3 * 1000))
                .subscribe(new Observer<Response<ResponseBody>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        log.logDebug("query whitelist onSubscribe");
                    }

                    @Override
                    public void onNext(Response<ResponseBody> response) {
                        log.logDebug("query whitelist onNext");
                        try {
                            if (response != null && response.isSuccessful()) {
                                String whitelistInfo = response.body().string();
                                log.logDebug("whitelistInfo:"+whitelistInfo);

                                HttpRet ret = JsonUtils.fromJson(whitelistInfo, HttpRet.class);
                                if (ret.ret != null && ret.ret.whitelist != null)
                                {
                                    // Parsing runs before saving and the broadcast comes last, so
                                    // receivers that call getWhitelist already see the new list.
                                    // Re-serialising keeps the stored copy in the format
                                    // loadWhitelist reads.
                                    parseWhitelist(JsonUtils.toJson(ret.ret.whitelist));
                                    saveWhitelist(JsonUtils.toJson(ret.ret.whitelist));
                                    Intent intent = new Intent("com.dormevan.launcher.mainactivity.receiver");
                                    intent.putExtra("cmd", "updateWhitelist");
                                    LauncherApp.getAppContext().sendBroadcast(intent);
                                }
                            } else {
                                String error = "";
                                if (response != null && response.errorBody() != null)
                                    error = response.errorBody().string();
                                log.logError("请求在线白名单失败, code:" + response.code() + " error:" + error);
                            }
                        } catch (Exception e) {
                            // Exceptions from reading or handling the reply are caught here rather
                            // than reaching onError, so they do not trigger the retry policy.
                            log.logException(e);
                            log.logError("请求在线白名单失败");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        log.logError("query whitelist error");
                        log.logException(e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });

    }

    /**
     * Returns the live reference, not a copy. Because parseWhitelist replaces the object, a
     * reference taken earlier keeps the old contents.
     */
    public ArrayList<String> getWhitelist() {
        return whitelist;
    }
}
