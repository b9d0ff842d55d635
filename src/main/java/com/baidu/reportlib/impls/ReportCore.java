/*
 * Singleton that stores each report in a file cache and uploads cached reports one at a time on a
 * single background thread. submit() formats fields and extra parameters into one JSON string,
 * runAsyncTask() appends it to the cache, and tryRun() starts a worker only when none exists. The
 * worker peeks the oldest report, posts it encrypted and removes it only after the server answers
 * with errno 0. The threadPool field, guarded by the enum instance lock, marks whether a worker is
 * running, and init() must run before any submit or nothing is stored.
 */
package com.baidu.reportlib.impls;

import android.text.TextUtils;

import com.baidu.reportlib.cache.ReportCache;
import com.baidu.toolkit.HttpConnection;
import com.baidu.toolkit.ReportEncryptor;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

enum ReportCore {
    inst;

    private String url;
    private byte[] key;
    private ReportCache iCache;
    private ExecutorService threadPool = null;

    /**
     * The cache receives the same key; reports submitted before this call are dropped with an
     * error log.
     */
    void init(String url, byte[] key, String cacheDir) {
        this.url = url;
        this.key = key;
        this.iCache = new FileReportCache(cacheDir, key);
    }

    void submitCache() {
        ReportLogger.info("report submitCache");
        // Starts a worker to drain reports already cached; the null content is still handed to
        // iCache.add as is.
        runAsyncTask(null);
    }

    void submit(JSONObject extParams, Map<String, String> fields) {
        submit(-1, extParams, fields);
    }

    void submit(int cmdid, JSONObject extParams, Map<String, String> fields) {
        submit(format(cmdid, extParams, fields));
    }

    private void submit(String content) {
        // format() returns an empty string on any failure, so bad input stops here with a warning
        // instead of being cached.
        if(TextUtils.isEmpty(content)) {
            ReportLogger.warn("report empty content");
            return;
        }

        ReportLogger.info("report submitContent");
        runAsyncTask(content);
    }

    private void runAsyncTask(String content) {
        if(iCache == null) {
            ReportLogger.error("report uninitialized");
            return;
        }

        iCache.add(content);
        tryRun();
    }

    /**
     * Only one worker exists at a time: while threadPool is set, a new report simply waits in the
     * cache for the running worker's next peek.
     */
    private void tryRun() {
        synchronized (ReportCore.this) {
            if(threadPool == null) {
                // A one-thread pool runs exactly this one task, and that task shuts the pool down
                // when it finishes.
                threadPool = Executors.newFixedThreadPool(1);
                ReportLogger.debug("threadPool start");
                threadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            runTask();
                        } catch (Exception e) {
                            ReportLogger.error(e.toString());
                        }
                    }
                });
            }
        }
    }

    // Sends cached reports one by one until the cache is empty or a request fails.
    private void runTask() {
        String content = iCache.peek();
        for (; content != null && doRequest(content); content = iCache.peek()) {
            try {
                // Waits 100 ms between successful uploads.
                Thread.sleep(100);
            }catch (Exception ignored){}
        }

        // Clearing threadPool under the same lock that tryRun uses lets the next submit start a
        // fresh worker.
        synchronized (ReportCore.this) {
            threadPool.shutdown();
            threadPool = null;
        }
        ReportLogger.debug("threadPool shutdown");
        // A report added after the last peek found the pool still set, so it is drained now. After
        // a failure the rest waits for the next submit.
        if (content == null && iCache.peek() != null) {
            tryRun();
        }
    }

    private boolean doRequest(String content) {
        // The log label falls back to the content length; when the content parses as JSON it
        // becomes its cmdid, or 0 if that key is absent.
        String cmdid = (content.length()) + "";
        try {
            cmdid = new JSONObject(content).optInt("cmdid") + "";
        }catch (Exception ignored){}

        boolean ret = false;
        String encrypted = ReportEncryptor.encrypt(content);
        if(TextUtils.isEmpty(encrypted)) {
            ReportLogger.warn("report encrypt error");
            return ret;
        }

        HttpConnection conn = null;
        try {
            conn = HttpConnection.create(url);
            conn.setBody(encrypted);
            // Only HTTP 200 with errno 0 in the response JSON counts as success; other codes,
            // parse errors and exceptions leave ret false.
            int code = conn.request(1, "POST");
            if (code == 200) {
                encrypted = conn.readResponse();
                JSONObject obj = new JSONObject(encrypted);
                ret = obj.getInt("errno") == 0;
            }

            ReportLogger.info("report result:code=" + code);
        } catch (Exception e) {
            ReportLogger.warn("report error:" + e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        if (ret) {
            ReportLogger.info("report success:" + cmdid);
            // The worker sent exactly what peek() returned, so removeFirst drops that report.
            iCache.removeFirst();
        }else {
            ReportLogger.warn("report failed:" + cmdid);
        }
        return ret;
    }

    /**
     * Example: cmdid 5, extParams {"a":1} and fields {k=v} give an object with a, cmdid 5 and data
     * {"k":"v"}; cmdid -1 adds no cmdid. extParams is modified in place, and a null fields or
     * extParams yields "".
     */
    private String format(int cmdid, JSONObject extParams, Map<String, String> fields) {
        String content = "";
        try {
            if(fields == null || extParams == null) {
                throw new Exception("fields is null");
            }

            if(cmdid > -1) {
                extParams.put("cmdid", cmdid);
            }
            JSONObject objData = new JSONObject();
            Iterator<Map.Entry<String, String>> it = fields.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                objData.put(entry.getKey(), entry.getValue());
            }
            extParams.put("data", objData);
            content = extParams.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }
}
