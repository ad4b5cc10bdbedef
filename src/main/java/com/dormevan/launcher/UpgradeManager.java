/*
 * Finds out whether a newer system image is offered for this device, downloads and verifies it,
 * stages it for install, and reports the outcome to a server. queryUpgradeInfo posts the device
 * parameters and hands the parsed reply to handleUpgradeInfo; if the request fails, it uses the
 * reply cached on disk instead. handleUpgradeInfo reconciles the reply with the stored upgrade
 * prefs, then either uses an already staged package through checkLocalUpgradePackage or starts
 * downloadUpgradeFile, which resumes partial files and checks size and hash before copying to
 * UPDATE_FILE. Attempt counters "updateTimes" and "downloadTimes" persist in prefs and stop
 * retries at MAX_RETRIES_TIMES. The upgradeInfo field must be set by handleUpgradeInfo before
 * downloadUpgradeFile or checkLocalUpgradePackage run, and lock guards the two in-flight
 * subscriptions.
 */
package com.dormevan.launcher;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.selnelor.android.hisysmanager.HiSysManager;
import com.dormevan.launcher.bean.ACConfigGlobal;
import com.dormevan.launcher.bean.CSCConfigGlobal;
import com.dormevan.launcher.bean.HttpRet;
import com.dormevan.launcher.net.ClientManager;
import com.dormevan.launcher.net.HttpClient;
import com.dormevan.launcher.net.ProgressListener;
import com.dormevan.launcher.net.Request;
import com.dormevan.launcher.net.RetryPolicy;
import com.dormevan.launcher.ui.ShutdownDialog;
import com.dormevan.launcher.util.AppUtils;
import com.dormevan.launcher.util.FileHasher;
import com.dormevan.launcher.util.FileUtils;
import com.dormevan.launcher.util.JsonUtils;
import com.dormevan.launcher.util.LogWrapper;
import com.dormevan.launcher.util.NetworkUtils;
import com.dormevan.launcher.util.PackageUtils;
import com.dormevan.launcher.util.StoragePaths;
import com.dormevan.launcher.util.SystemInfo;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Process-wide singleton; every method reads and writes the same persisted upgrade prefs through
 * StoragePaths, so the order of calls matters more than object state.
 */
public class UpgradeManager {

    /**
     * Neither query nor report gets useful identifiers unless at least one of these two packages
     * is installed; each one adds its own id fields in buildCommonParams.
     */
    private static final String AC_PACKAGE = "com.dormevan.abacus";
    private static final String CSC_PACKAGE = "com.dormevan.crystal.server";
    private static final String GET_UPGRADE_URL = "http://terminal.upgrade-server.example/api/v1/upgrade/rom";
    private static final String REPORT_UPGRADE_URL = "http://terminal.upgrade-server.example/api/v1/upgrade/result";
    /**
     * Staging location for a verified image; performRomUpdate points the installer at its
     * directory, "/cache/".
     */
    private static final String UPDATE_FILE = "/cache/update.zip";
    /**
     * Serves as the network retry count for query and report, and also as the persistent cap for
     * both the update and download attempt counters (values 0, 1 and 2 still allow another try).
     */
    private static final int MAX_RETRIES_TIMES = 3;
    private static final long RETRY_INTERVAL = 3000L;
    /**
     * Milliseconds of uptime, so a staged image is only applied during the first minute after
     * boot.
     */
    static final long BOOT_CHECK_TIME = 60000L;

    /**
     * Codes passed to reportUpgradeResult; 0 is the only one that reports success, and the rest
     * pick the failure reason text.
     */
    private static final int REPORT_UPGRADE_SUC = 0;
    private static final int REPORT_DOWNLOAD_ERROR = 1;
    private static final int REPORT_NO_SPACE_ERROR = 2;
    private static final int REPORT_INTEGRITY_VERIFICATION_ERROR = 3;
    private static final int REPORT_UPGRADE_FAIL = 4;

    private LogWrapper logger = LogWrapper.getLogger(this.getClass());

    private static UpgradeManager instance;


    /**
     * Guards the two disposables below, which are written from RxJava callbacks running on other
     * threads.
     */
    Object lock = new Object();
    /**
     * Non-null while a query is in flight; queryUpgradeInfo uses it to drop overlapping calls.
     */
    Disposable upgradeDisposable;
    Disposable downloadDisposable;

    /**
     * Last reply that passed validation and version checks; downloadUpgradeFile and
     * checkLocalUpgradePackage dereference it without a null check.
     */
    HttpRet upgradeInfo;

    /**
     * Lazily created on first call with no synchronisation, so the first call should come from one
     * thread.
     */
    public static UpgradeManager getInstance() {
        if (instance == null) {
            instance = new UpgradeManager();
        }
        return instance;
    }

    /**
     * Fetches upgrade info once at a time. The flow is: skip if already running or if neither app
     * is present, POST the common params as JSON, then feed the result into handleUpgradeInfo.
     */
    public void queryUpgradeInfo() {
        // Only the check is locked; the disposable is stored later in onSubscribe, so two calls
        // racing before that point can both pass.
        synchronized (lock) {
            if (upgradeDisposable != null) {
                return;
            }
        }

        // With neither package installed there are no ids to send, so no query is made and no
        // upgrade state is touched.
        if (!PackageUtils.isPackageInstalled(LauncherApp.getAppContext(), AC_PACKAGE) &&
                !PackageUtils.isPackageInstalled(LauncherApp.getAppContext(), CSC_PACKAGE)) {
            logger.logDebug("neither abacus nor crystal app installed,  check Upgrade return");
            return;
        }

        HashMap<String, String> params = buildCommonParams();
        String jsonString = JsonUtils.mapToJson(params);

        Request request = new Request.RequestBuilder()
                .url(GET_UPGRADE_URL)
                .body(jsonString)
                .build();

        logger.logDebug("request upgrade  url :" + GET_UPGRADE_URL + " params:" + jsonString);

        // The request runs on an IO thread and results arrive on the main thread; RetryPolicy gets
        // the 3-attempt cap and a 3000 ms interval for resubscribing after errors.
        ClientManager.getInstance().request(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(new RetryPolicy(MAX_RETRIES_TIMES, RETRY_INTERVAL))
                .subscribe(new Observer<Response<ResponseBody>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        logger.logDebug("query upgradeInfo onSubscribe");
                        synchronized (lock) {
                            // Storing the disposable here is what makes later queryUpgradeInfo
                            // calls return early until onError or onComplete clears it.
                            upgradeDisposable = d;
                        }
                    }

                    @Override
                    public void onNext(Response<ResponseBody> response) {
                        logger.logDebug("query upgradeInfo onNext");

                        try {
                            if (response != null && response.isSuccessful()) {
                                String jsonData = response.body().string();
                                logger.logDebug("upgradeInfo:" + jsonData);
                                // This local variable shadows the field; the field is only
                                // replaced inside handleUpgradeInfo once the reply passes its
                                // checks.
                                HttpRet upgradeInfo = JsonUtils.fromJson(jsonData, HttpRet.class);
                                handleUpgradeInfo(upgradeInfo);

                                // The raw reply is cached after handling, so onError and
                                // shouldUpgradeOnBoot can work from the last known answer when the
                                // server is unreachable.
                                FileUtils.writeStringToFile(jsonData, StoragePaths.getLauncherFile("upgradeInfo"));
                            } else {
                                String errorBody = "";
                                if (response.errorBody() != null) {
                                    errorBody = response.errorBody().string();
                                }
                                logger.logError("请求在线ROM升级任务失败, code:" + response.code() + " error:" + errorBody);
                            }
                        } catch (Exception e) {
                            logger.logException(e);
                            logger.logError("请求在线ROM升级任务失败");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.logError("query upgradeInfo onError");
                        logger.logException(e);
                        // Cleared first so a later call can query again even though this one
                        // failed.
                        synchronized (lock) {
                            upgradeDisposable = null;
                        }

                        // Falls back to the cached reply; if the file is missing and parsing
                        // yields null, handleUpgradeInfo treats it as no valid info and leaves
                        // stored prefs alone.
                        String jsonData = FileUtils.readFileToString(StoragePaths.getLauncherFile("upgradeInfo"));
                        HttpRet upgradeInfo = JsonUtils.fromJson(jsonData, HttpRet.class);
                        handleUpgradeInfo(upgradeInfo);
                    }

                    @Override
                    public void onComplete() {
                        // Normal end of the single response; allows the next queryUpgradeInfo to
                        // proceed.
                        synchronized (lock) {
                            upgradeDisposable = null;
                        }
                    }
                });
    }


    /**
     * Decides what to do with a reply. Steps: report or clean up the previous attempt, reject
     * invalid or not-newer offers, record the target identity in prefs, store the field, then
     * install a staged image or download a new one within the attempt caps.
     */
    public void handleUpgradeInfo(HttpRet upgradeInfo) {

        // Runs before anything is overwritten so the outcome of the previous target (now running,
        // or out of attempts) is judged against the old beUpdateVersion.
        checkUpgradeState();

        if (upgradeInfo == null || upgradeInfo.ret == null || !isUpgradeInfoValid(upgradeInfo.ret)) {
            logger.logDebug("当前不存在有效的升级信息");

            // No usable offer, so any ongoing download of an older target is cancelled.
            if (downloadDisposable != null && !downloadDisposable.isDisposed()) {
                downloadDisposable.dispose();
            }

            // Prefs and downloaded files are wiped only when the server actually answered with a
            // ret that fails validation; a null reply or missing ret keeps the state so a later
            // valid reply can resume.
            if (upgradeInfo != null && upgradeInfo.ret != null) {
                StoragePaths.putUpgradeString("beUpdateVersion", "");
                StoragePaths.putUpgradeString("hash", "");
                StoragePaths.putUpgradeString("url", "");
                StoragePaths.putUpgradeLong("fileSize", 0);
                FileUtils.deleteFilesExcept(new File(StoragePaths.getUpgradeDir()), null);
            }
            return;
        }

        String curVersion = SystemInfo.getSystemVersion();
        if (TextUtils.isEmpty(curVersion)) {
            logger.logDebug("获取当前系统版本失败，不进行升级操作");
            return;
        }

        // Proceeds only when compareVersion returns 1 for offered versus current; equal versions
        // or older offers are ignored.
        if (AppUtils.compareVersion(upgradeInfo.ret.version, curVersion) != 1) {
            logger.logDebug("平台下发的升级信息版本小于等于终端的信息版本");
            return;
        }

        String beUpdateVersion = StoragePaths.getUpgradeString("beUpdateVersion");
        String hash = StoragePaths.getUpgradeString("hash");
        String url = StoragePaths.getUpgradeString("url");
        long fileSize = StoragePaths.getUpgradeLong("fileSize");
        // The old fileSize was read on the previous line, so the comparison below still sees the
        // previous value even though the new one is written first.
        StoragePaths.putUpgradeLong("fileSize", upgradeInfo.ret.fileSize);
        // Any change in version, url, hash or size counts as a new target. For example, the same
        // version with a new hash still triggers clearUpgradePrefs before the four identity keys
        // are rewritten.
        if (!upgradeInfo.ret.version.equals(beUpdateVersion) || !upgradeInfo.ret.url.equals(url) || !upgradeInfo.ret.hash.equals(hash)
                || upgradeInfo.ret.fileSize != fileSize) {
            StoragePaths.clearUpgradePrefs();
            StoragePaths.putUpgradeString("beUpdateVersion", upgradeInfo.ret.version);
            StoragePaths.putUpgradeString("hash", upgradeInfo.ret.hash);
            StoragePaths.putUpgradeString("url", upgradeInfo.ret.url);
            StoragePaths.putUpgradeLong("fileSize", upgradeInfo.ret.fileSize);
        }

        // Must be set before checkLocalUpgradePackage and downloadUpgradeFile, which read it.
        this.upgradeInfo = upgradeInfo;

        // A verified staged package returns true and suppresses downloading. Otherwise a download
        // starts only while both counters are below 3.
        if (!checkLocalUpgradePackage()) {
            int updateTimes = StoragePaths.getUpgradeInt("updateTimes");
            int downloadTimes = StoragePaths.getUpgradeInt("downloadTimes");
            if (updateTimes >= MAX_RETRIES_TIMES || downloadTimes >= MAX_RETRIES_TIMES) {
                logger.logDebug("当前版本已超过最大尝试次数，不再尝试。 updateTimes:" + updateTimes + " downloadTimes:" + downloadTimes);
            } else {
                downloadUpgradeFile();
            }
        }
    }

    /**
     * Downloads upgradeInfo.ret.url into the upgrade dir, resuming from any partial file, then
     * verifies it and copies it to UPDATE_FILE. Requires upgradeInfo to be set; it may call itself
     * again after a failed verification.
     */
    public void downloadUpgradeFile() {

        // Only one download runs at a time; a call during an active download restarts it.
        if (downloadDisposable != null && !downloadDisposable.isDisposed()) {
            downloadDisposable.dispose();
        }

        // The local file name is the last path segment of the URL, e.g. "a/b/rom.zip" gives
        // "rom.zip", so a new URL name starts from an empty file.
        int index = upgradeInfo.ret.url.lastIndexOf("/");
        String fileName = upgradeInfo.ret.url.substring(index + 1);
        logger.logDebug("rom update file Name:" + fileName);

        final File romFile = new File(StoragePaths.getUpgradeFile(fileName));

        // Everything else in the upgrade dir is deleted, but the target file is kept so a partial
        // download can be resumed.
        File upgradeDir = new File(StoragePaths.getUpgradeDir());
        ArrayList<String> exceptList = new ArrayList<>();
        exceptList.add(romFile.getAbsolutePath());
        FileUtils.deleteFilesExcept(upgradeDir, exceptList);

        long localFileLength = 0;
        HashMap<String, String> headers = new HashMap<>();
        if (romFile.exists() && romFile.isFile()) {
            localFileLength = romFile.length();
        }

        // The free space plus what is already on disk must cover the full size. For example, 500
        // MB free, a 200 MB partial and an 800 MB image give -100, so the check fails; a reading
        // of 0 or less skips the check.
        long sdcardAvailableSpace = FileUtils.getAvailableSdCardSpace();
        if (sdcardAvailableSpace > 0 && sdcardAvailableSpace + localFileLength - upgradeInfo.ret.fileSize < 0) {
            logger.logDebug("磁盘空间不足，升级失败");
            reportUpgradeResult(REPORT_NO_SPACE_ERROR);
            return;
        }

        // A file of exactly the expected length is treated as complete and verified by hash
        // without any network access.
        if (upgradeInfo.ret.fileSize > 0 && upgradeInfo.ret.fileSize == localFileLength) {
            String hash = null;
            if (!TextUtils.isEmpty(upgradeInfo.ret.hash)) {
                try {
                    hash = FileHasher.computeFileHash(romFile);
                } catch (Exception e) {
                    logger.logException(e);
                }

                logger.logDebug("local hash:" + hash + " expected hash:" + upgradeInfo.ret.hash);
                if (upgradeInfo.ret.hash.equals(hash)) {
                    int updateTimes = StoragePaths.getUpgradeInt("updateTimes");
                    logger.logDebug("updateTimes:" + updateTimes);
                    // Even at the cap the method returns without downloading; it only skips the
                    // staging copy.
                    if (updateTimes < MAX_RETRIES_TIMES) {
                        logger.logDebug("升级文件校验成功,下次启动再进行升级");
                        // The copy runs on its own thread so a large file does not block the
                        // caller; the staged file is picked up on a later boot.
                        new Thread() {
                            public void run() {
                                File newFile = new File(UPDATE_FILE);//新文件
                                FileUtils.copyFile(romFile, newFile);
                            }
                        }.start();
                    }
                    return;
                } else {
                    // A complete-length file with the wrong hash is unusable, so the download
                    // restarts from byte 0.
                    logger.logDebug("本地升级文件哈希校验失败");
                    romFile.delete();
                    localFileLength = 0;
                }
            }
        }

        // A local file at or past the expected size cannot be a valid partial here, so it is
        // discarded and the range starts at 0.
        if (upgradeInfo.ret.fileSize > 0 && localFileLength >= upgradeInfo.ret.fileSize) {
            romFile.delete();
            localFileLength = 0;
        }

        // resume from what is already on disk
        headers.put("Range", "bytes=" + localFileLength + "-");

        // enableSSL is 1 for https URLs and 0 otherwise, and is passed to HttpClient; scheme is
        // only logged.
        String scheme = "http";
        int enableSSL = 1;
        if (upgradeInfo.ret.url.startsWith("https")) {
            scheme = "https";
        } else {
            enableSSL = 0;
        }

        final String requestUrl = upgradeInfo.ret.url;
        Request request = new Request.RequestBuilder()
                .url(requestUrl)
                .headers(headers)
                .download()
                .build();

        // Turns stream progress into a percentage of the whole image. Because of the Range header,
        // contentLength is only the remaining part, so the full size comes from prefs.
        ProgressListener progressListener = new ProgressListener() {
            int lastPercent = 0;
            long lastBytes = 0;
            long totalSize = StoragePaths.getUpgradeLong("fileSize");

            @Override
            public void onProgress(long bytesRead, long contentLength, boolean done) {
                int curPercent = 0;
                if (done) {
                    curPercent = 100;
                } else {
                    // Adds the bytes that were already on disk. For example, with totalSize 1000,
                    // contentLength 400 and bytesRead 100: (1000 - 400 + 100) * 100 / 1000 = 70.
                    if (totalSize >= contentLength) {
                        curPercent = (int) (((totalSize - contentLength + bytesRead) * 100) / totalSize);
                    } else {
                        curPercent = (int) ((100 * bytesRead) / contentLength);
                    }
                }

                // Throttles logging to steps of more than 1 percent or more than 1 MiB since the
                // last log line.
                if (curPercent - lastPercent > 1 || bytesRead - lastBytes > 1024 * 1024) {
                    lastBytes = bytesRead;
                    lastPercent = curPercent;
                    logger.logDebug("download progress:" + curPercent + " listener:" + this);
                }
            }
        };

        Observable<Response<ResponseBody>> observable = new HttpClient(enableSSL, progressListener).execute(request);
        logger.logDebug("下载升级文件 url:" + requestUrl + " 请求方式:" + scheme);
        // Both the subscription and the callbacks run on IO threads, so the file writing in onNext
        // stays off the main thread; RetryPolicy gets -1 and a 5000 ms interval.
        observable.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .retryWhen(new RetryPolicy(-1, 5000))
                .subscribe(new Observer<Response<ResponseBody>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        logger.logDebug("download file onSubscribe");
                        synchronized (lock) {
                            downloadDisposable = d;
                        }
                    }

                    @Override
                    public void onNext(Response<ResponseBody> response) {
                        logger.logDebug("download file onNext");

                        FileOutputStream fos = null;
                        InputStream bis = null;
                        try {
                            // Only 200 (full body) and 206 (partial content) are accepted; any
                            // other status ends the attempt with a download-error report.
                            if (response.code() != 200 && response.code() != 206) {
                                logger.logError("升级文件下载失败,http request error:code:" + response.code());
                                reportUpgradeResult(REPORT_DOWNLOAD_ERROR);
                                return;
                            }

                            // A 200 means the server ignored Range and is sending the whole file,
                            // so an existing partial is replaced rather than appended to.
                            if (response.code() == 200 && romFile.exists() && romFile.isFile()) {
                                romFile.delete();
                                romFile.createNewFile();
                            }

                            // Holds the full image size: for 206 it is the part after '/' in
                            // Content-Range, e.g. "bytes 300-999/1000" gives 1000; for 200 it is
                            // Content-Length. It stays -1 when the header is absent.
                            long contentLength = -1;
                            if (response.code() == 206) {
                                // the total size follows the '/' in Content-Range
                                if (response.headers().get("Content-Range") != null) {
                                    String contentRange = response.headers().get("Content-Range");
                                    String totalSize = contentRange.substring(contentRange.indexOf("/") + 1);
                                    contentLength = Long.parseLong(totalSize);
                                }
                            } else {
                                if (response.headers().get("Content-Length") != null) {
                                    contentLength = Long.parseLong(response.headers().get("Content-Length"));
                                }
                            }

                            // Append mode continues a partial file after a 206 response.
                            fos = new FileOutputStream(romFile, true);
                            bis = response.body().byteStream();
                            // When the file already has the full length, the body is not copied;
                            // the stream is written in 1 KiB chunks and flushed after each one.
                            if (contentLength != romFile.length()) {
                                byte[] buffer = new byte[1024];
                                int len;
                                while ((len = bis.read(buffer)) != -1) {
                                    fos.write(buffer, 0, len);
                                    fos.flush();
                                }
                            }
                            fos.close();
                            bis.close();

                            String hash = null;
                            try {
                                hash = FileHasher.computeFileHash(romFile);
                            } catch (Exception e) {
                                logger.logException(e);
                            }

                            logger.logDebug("local hash:" + hash + " expected hash:" + upgradeInfo.ret.hash);
                            // Size and hash must both match the offer before the image is staged.
                            if (upgradeInfo.ret.fileSize == romFile.length() && upgradeInfo.ret.hash.equals(hash)) {
                                logger.logDebug("升级文件校验成功,下次启动再进行升级");
                                int updateTimes = StoragePaths.getUpgradeInt("updateTimes");
                                logger.logDebug("updateTimes:" + updateTimes);
                                if (updateTimes < MAX_RETRIES_TIMES) {
                                    new Thread() {
                                        public void run() {
                                            File newFile = new File(UPDATE_FILE);//新文件
                                            FileUtils.copyFile(romFile, newFile);
                                        }
                                    }.start();
                                }
                            } else {
                                // A mismatch deletes the file and retries the whole download
                                // recursively while downloadTimes is below 3, counting each retry.
                                // After values 0, 1 and 2, the fourth mismatch reports an
                                // integrity error.
                                logger.logDebug("升级文件校验失败");
                                romFile.delete();
                                int downloadTimes = StoragePaths.getUpgradeInt("downloadTimes");
                                if (hasRetriesLeft(downloadTimes)) {
                                    downloadTimes++;
                                    StoragePaths.putUpgradeInt("downloadTimes", downloadTimes);
                                    downloadUpgradeFile();
                                } else {
                                    reportUpgradeResult(REPORT_INTEGRITY_VERIFICATION_ERROR);
                                }
                            }
                        } catch (Exception e) {
                            // Any failure while writing or parsing headers clears the disposable,
                            // closes both streams and reports a download error; the partial file
                            // is left for resuming.
                            logger.logException(e);
                            synchronized (lock) {
                                downloadDisposable = null;
                            }
                            try {
                                if (fos != null) {
                                    fos.close();
                                }
                                if (bis != null) {
                                    bis.close();
                                }
                            } catch (Exception closeError) {
                                logger.logException(closeError);
                            }
                            reportUpgradeResult(REPORT_DOWNLOAD_ERROR);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.logError("download file onError");
                        logger.logException(e);
                        // Reached only when the retry policy gives up; nothing is reported here,
                        // unlike the failure paths in onNext.
                        synchronized (lock) {
                            downloadDisposable = null;
                        }
                    }

                    @Override
                    public void onComplete() {
                        synchronized (lock) {
                            downloadDisposable = null;
                        }
                    }
                });
    }

    /**
     * An offer applies only if its model equals Build.DEVICE, its project equals the system
     * project name (defaulting to "abacus"), its size is positive, and its url, version and hash
     * are all non-empty. A null ret is rejected.
     */
    public boolean isUpgradeInfoValid(HttpRet.Ret upgradeInfo) {
        if (upgradeInfo == null) {
            return false;
        }

        String projectName = SystemInfo.getProjectName();
        if (TextUtils.isEmpty(projectName)) {
            projectName = "abacus";
        }

        if (!Build.DEVICE.equals(upgradeInfo.model) || !projectName.equals(upgradeInfo.project)
                || upgradeInfo.fileSize <= 0 || TextUtils.isEmpty(upgradeInfo.url)
                || TextUtils.isEmpty(upgradeInfo.version) || TextUtils.isEmpty(upgradeInfo.hash)) {
            return false;
        }

        return true;
    }

    /**
     * Collects the identity fields sent with both query and report: network ip and mac, the system
     * version (sent as "version" and "curVersion", "0.0.0" when unknown), project, model, and the
     * ids of whichever of the two apps are installed.
     */
    private HashMap<String, String> buildCommonParams() {
        HashMap<String, String> params = new HashMap<>();

        String ip = NetworkUtils.getWifiIpAddress(LauncherApp.getAppContext());
        params.put("ip", ip);

        String mac = NetworkUtils.getMacAddresses(LauncherApp.getAppContext());
        params.put("mac", mac);

        String curVersion = SystemInfo.getSystemVersion();
        if (TextUtils.isEmpty(curVersion)) {
            curVersion = "0.0.0";
        }

        params.put("version", curVersion);
        params.put("curVersion", curVersion);

        String projectName = SystemInfo.getProjectName();
        if (TextUtils.isEmpty(projectName)) {
            // The project name is inferred from Build.DEVICE only for these two values; any other
            // device keeps the empty or null name.
            if ("Hi3798MV200".equals(Build.DEVICE)) {
                projectName = "abacus";
            } else if ("Hi3798MV100".equals(Build.DEVICE)) {
                projectName = "crystal";
            }
        }

        params.put("project", projectName);
        params.put("model", Build.DEVICE);

        // Each config is initialised before being read, and its keys are added only when that
        // package is installed.
        if (PackageUtils.isPackageInstalled(LauncherApp.getAppContext(), AC_PACKAGE)) {
            ACConfigGlobal.getInstance().init();
            params.put("asno", ACConfigGlobal.getInstance().getAsno());
        }

        if (PackageUtils.isPackageInstalled(LauncherApp.getAppContext(), CSC_PACKAGE)) {
            CSCConfigGlobal.getInstance().init();
            params.put("csno", CSCConfigGlobal.getInstance().getCsno());
            params.put("storeId", CSCConfigGlobal.getInstance().getStoreId());
        }

        return params;
    }

    /**
     * SystemClock.elapsedRealtime counts from boot, including sleep, so this is true only within
     * the first 60000 ms after the device starts.
     */
    public boolean isRecentBoot() {
        boolean result = false;
        long bootTime = SystemClock.elapsedRealtime();
        logger.logDebug("bootTime:" + bootTime);
        if (bootTime <= BOOT_CHECK_TIME) {
            result = true;
        }
        return result;
    }

    /**
     * Returns true when UPDATE_FILE matches the offered size and hash, whether or not it installs
     * now; this tells handleUpgradeInfo not to download. Returns false if the file is absent, the
     * wrong size, or the hash is empty, and deletes the file only on a hash mismatch.
     */
    public boolean checkLocalUpgradePackage() {

        File updateFile = new File(UPDATE_FILE);
        if (updateFile.exists() && updateFile.isFile() && upgradeInfo.ret.fileSize > 0 && upgradeInfo.ret.fileSize == updateFile.length()) {
            String hash = null;
            try {
                if (!TextUtils.isEmpty(upgradeInfo.ret.hash)) {
                    hash = FileHasher.computeFileHash(updateFile);
                } else {
                    return false;
                }
            } catch (Exception e) {
                logger.logException(e);
            }

            if (upgradeInfo.ret.hash.equals(hash)) {
                logger.logDebug("检测到本地存在升级包，且哈希校验通过");

                // A verified package is installed only right after boot; at other times it waits
                // for the next restart.
                if (isRecentBoot()) {
                    final int updateTimes = StoragePaths.getUpgradeInt("updateTimes");
                    logger.logDebug("updateTimes:" + updateTimes);

                    if (hasRetriesLeft(updateTimes)) {
                        // On the first attempt with the abacus package installed, the user
                        // confirms through a dialog. Cancel dismisses it and sends message 2 to
                        // the app handler; confirm counts the attempt and starts the update after
                        // 5 seconds.
                        if (PackageUtils.isPackageInstalled(LauncherApp.getAppContext(), AC_PACKAGE) && updateTimes <= 0) {
                            final ShutdownDialog dialog = new ShutdownDialog(LauncherApp.getAppContext());
                            dialog.setListener(new ShutdownDialog.DialogClickListener() {
                                @Override
                                public void onButtonClick(View v) {
                                    switch (v.getId()) {
                                        case R.id.ib_dialog_cancel:
                                            dialog.dismiss();
                                            LauncherApp.getHandler().sendEmptyMessage(2);
                                            break;
                                        case R.id.ib_dialog_sure:
                                            dialog.dismiss();
                                            LauncherApp.getHandler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    StoragePaths.putUpgradeInt("updateTimes", updateTimes + 1);
                                                    performRomUpdate();
                                                }
                                            }, 5000);
                                            LauncherApp.showToast(LauncherApp.getAppContext().getString(R.string.upgrade_rom_hint));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                            dialog.show();
                        } else {
                            // Without a dialog, the attempt is counted before the delayed start,
                            // so an update that never completes still uses up one of the three
                            // tries.
                            StoragePaths.putUpgradeInt("updateTimes", updateTimes + 1);
                            LauncherApp.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    performRomUpdate();
                                }
                            }, 5000);
                            LauncherApp.showToast(LauncherApp.getAppContext().getString(R.string.upgrade_rom_hint));
                        }
                    } else {
                        // At the cap the staged file is kept but not applied, and the failure is
                        // reported.
                        reportUpgradeResult(REPORT_UPGRADE_FAIL);
                    }
                } else {
                    logger.logDebug("下次设备重启时，再进行升级");
                }
                // True even when installation is deferred, so a verified package is never
                // downloaded again.
                return true;
            } else {
                logger.logDebug("本地升级文件哈希校验失败");
                updateFile.delete();
            }
        }
        return false;
    }

    /**
     * Hands the "/cache/" directory holding UPDATE_FILE to HiSysManager.upgrade, then broadcasts
     * the MASTER_CLEAR action with a mount_point extra pointing at the same directory.
     */
    public void performRomUpdate() {
        logger.logDebug("update Rom");

        HiSysManager hiSysManager = new HiSysManager();
        hiSysManager.upgrade("/cache/");
        Intent intent = new Intent("android.intent.action.MASTER_CLEAR");
        intent.putExtra("mount_point", "/cache/");
        LauncherApp.getAppContext().sendBroadcast(intent);
    }

    /**
     * Settles the previous target stored in beUpdateVersion. If the running version equals it, the
     * update worked: report success and delete the staged and downloaded files. Otherwise, once
     * either counter reaches 3, it cleans up and reports the install cap (updateTimes) or the
     * verification cap (downloadTimes).
     */
    public void checkUpgradeState() {
        String curVersion = SystemInfo.getSystemVersion();
        if (TextUtils.isEmpty(curVersion)) {
            logger.logDebug("获取当前系统版本失败");
            return;
        }

        String beUpdateVersion = StoragePaths.getUpgradeString("beUpdateVersion");
        if (TextUtils.isEmpty(beUpdateVersion)) {
            return;
        }

        // A compareVersion result of 0 means the device now runs the target version, so the
        // upgrade is treated as applied.
        if (AppUtils.compareVersion(beUpdateVersion, curVersion) == 0) {
            reportUpgradeResult(REPORT_UPGRADE_SUC);

            File updateFile = new File(UPDATE_FILE);
            if (updateFile.exists() && updateFile.isFile()) {
                updateFile.delete();
            }

            FileUtils.deleteFilesExcept(new File(StoragePaths.getUpgradeDir()), null);
        } else {
            int updateTimes = StoragePaths.getUpgradeInt("updateTimes");
            int downloadTimes = StoragePaths.getUpgradeInt("downloadTimes");
            logger.logDebug("updateTimes:" + updateTimes + " downloadTimes:" + downloadTimes);
            if (updateTimes >= MAX_RETRIES_TIMES || downloadTimes >= MAX_RETRIES_TIMES) {
                File updateFile = new File(UPDATE_FILE);
                if (updateFile.exists() && updateFile.isFile()) {
                    updateFile.delete();
                }

                FileUtils.deleteFilesExcept(new File(StoragePaths.getUpgradeDir()), null);

                // updateTimes is checked first, so when both counters are at the cap the install
                // failure is reported.
                if (updateTimes >= MAX_RETRIES_TIMES) {
                    reportUpgradeResult(REPORT_UPGRADE_FAIL);
                } else {
                    reportUpgradeResult(REPORT_INTEGRITY_VERIFICATION_ERROR);
                }
            }
        }
    }

    /**
     * Sends one result for the current target. Once "isReported" is "true" it sends nothing
     * further, and the flag is set only after the server answers with errcode 0, so failed reports
     * are sent again on the next call.
     */
    public void reportUpgradeResult(int errorCode) {
        if ("true".equalsIgnoreCase(StoragePaths.getUpgradeString("isReported"))) {
            logger.logDebug("cur Upgrade result has already reported");
            return;
        }

        HashMap<String, String> params = buildCommonParams();

        boolean result = false;
        String reason = "";
        // Success sets result true with an empty reason; an unknown code falls through and is sent
        // as false with an empty reason.
        switch (errorCode) {
            case REPORT_UPGRADE_SUC:
                result = true;
                break;
            case REPORT_DOWNLOAD_ERROR:
                reason = "升级文件下载失败";
                break;
            case REPORT_NO_SPACE_ERROR:
                reason = "磁盘空间不足";
                break;
            case REPORT_INTEGRITY_VERIFICATION_ERROR:
                reason = "升级文件校验失败";
                break;
            case REPORT_UPGRADE_FAIL:
                reason = "系统升级ROM失败";
                break;
        }

        params.put("updateResult", String.valueOf(result));
        params.put("failedReason", reason);
        // The version reported is the recorded target, not the running one, so the server can
        // match the result to the offer.
        params.put("updateVersion", StoragePaths.getUpgradeString("beUpdateVersion"));

        String jsonString = JsonUtils.mapToJson(params);

        Request request = new Request.RequestBuilder()
                .url(REPORT_UPGRADE_URL)
                .body(jsonString)
                .build();

        logger.logDebug("report upgrade  url :" + REPORT_UPGRADE_URL + " params:" + jsonString);

        // Same threading and retry settings as the query; the report shares no disposable, so
        // concurrent reports are not prevented.
        ClientManager.getInstance().request(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(new RetryPolicy(MAX_RETRIES_TIMES, RETRY_INTERVAL))
                .subscribe(new Observer<Response<ResponseBody>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        logger.logDebug("report upgrade result onSubscribe");
                    }

                    @Override
                    public void onNext(Response<ResponseBody> response) {
                        logger.logDebug("report upgrade result");
                        try {
                            if (response != null && response.isSuccessful()) {
                                String body = response.body().string();
                                HttpRet httpRet = JsonUtils.fromJson(body, HttpRet.class);
                                if (httpRet != null) {
                                    if (httpRet.errcode == 0) {
                                        logger.logDebug("上报升级结果成功");
                                        StoragePaths.putUpgradeString("isReported", String.valueOf(true));
                                    } else {
                                        logger.logError("上报升级结果失败, code:" + httpRet.errcode + " error:" + httpRet.errdetail);
                                    }
                                }
                            } else {
                                String errorBody = "";
                                if (response.errorBody() != null) {
                                    errorBody = response.errorBody().string();
                                }
                                logger.logError("上报升级结果失败, code:" + response.code() + " error:" + errorBody);
                            }
                        } catch (Exception e) {
                            logger.logError("上报升级结果失败");
                            logger.logException(e);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.logError("report upgrade result onError");
                        logger.logException(e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Boot-time check that works without a network query: true only during the first minute, when
     * UPDATE_FILE exists, the cached reply is valid, the file hash matches it, and both counters
     * are below 3. The file size is not compared here.
     */
    public boolean shouldUpgradeOnBoot() {
        boolean result = false;
        if (isRecentBoot()) {
            File updateFile = new File(UPDATE_FILE);
            // Uses the reply cached by queryUpgradeInfo rather than the upgradeInfo field, which
            // may still be null this early in the boot.
            String jsonData = FileUtils.readFileToString(StoragePaths.getLauncherFile("upgradeInfo"));
            HttpRet upgradeInfo = JsonUtils.fromJson(jsonData, HttpRet.class);
            if (!updateFile.exists() || !updateFile.isFile()
                    || upgradeInfo == null || !isUpgradeInfoValid(upgradeInfo.ret) || TextUtils.isEmpty(upgradeInfo.ret.hash)) {
                // do nothing, return false
            } else {
                String hash = null;
                try {
                    hash = FileHasher.computeFileHash(updateFile);
                } catch (Exception e) {
                    logger.logException(e);
                }
                if (upgradeInfo.ret.hash.equals(hash)) {
                    int updateTimes = StoragePaths.getUpgradeInt("updateTimes");
                    int downloadTimes = StoragePaths.getUpgradeInt("downloadTimes");
                    logger.logDebug("updateTimes:" + updateTimes + " downloadTimes:" + downloadTimes);
                    if (updateTimes < MAX_RETRIES_TIMES && downloadTimes < MAX_RETRIES_TIMES) {
                        result = true;
                    }
                } else {
                    logger.logDebug("hash is not equla: local:" + hash + " expected hash:" + upgradeInfo.ret.hash);
                }
            }
        }

        logger.logDebug("check this boot need upgrade rom result:" + result);
        return result;
    }

    /**
     * Brings the abacus main activity to the front when that package is installed. CLEAR_TOP with
     * SINGLE_TOP reuses an existing instance instead of stacking a new one. It then broadcasts the
     * boot-check action.
     */
    public void notifyBootCheckFinished() {
        logger.logDebug("notify boot check finished");

        if (PackageUtils.isPackageInstalled(LauncherApp.getAppContext(), AC_PACKAGE)) {
            Intent startIntent = new Intent();
            startIntent.setComponent(new ComponentName(AC_PACKAGE, "com.dormevan.abacus.MainActivity"));
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            LauncherApp.getAppContext().startActivity(startIntent);
        }

        Intent intent = new Intent("com.dormevan.boot_check_finished");
        // FLAG_INCLUDE_STOPPED_PACKAGES also delivers the broadcast to apps that have never run or
        // were force-stopped, which would otherwise be skipped.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        LauncherApp.getAppContext().sendBroadcast(intent);
        logger.logDebug("send broadcast :com.dormevan.boot_check_finished");
    }

    /**
     * True for counts 0, 1 and 2; a stored count of 3 or more means no attempts remain.
     */
    private boolean hasRetriesLeft(int retries){
        return retries < MAX_RETRIES_TIMES;
    }
}
