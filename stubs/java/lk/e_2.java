// Stand-in for an obfuscated third-party download library (the download manager): only the members the app calls.
// A queue that fetches URLs into files with HttpURLConnection on a small thread pool, keeps its downloads in memory and
// tells its listeners on the main thread. The library's status registry (download.queue.DownloadStatusRegistry) keeps
// its downloads split by status at each change.
package lk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import download.DownloadStatus;
import download.DownloadTask;
import download.queue.DownloadStatusRegistry;
import events.ProcessedStats;

public class e_2 {

    /** The default instance, built from the default configuration. */
    public static final a a = new a();

    public static final class a {
        private f_2 config;
        private e_2 instance;

        /** The default instance; a new one once the last was closed. */
        public synchronized e_2 a() {
            if (config == null) {
                throw new IllegalStateException("No default configuration set");
            }
            if (instance == null || instance.closed) {
                instance = new e_2(config);
            }
            return instance;
        }

        /** Sets the default configuration. */
        public synchronized void b(f_2 config) {
            this.config = config;
        }
    }

    /** Downloads by id; they outlive a closed instance for as long as the process runs. */
    private static final Map<Integer, a_2> downloads = Collections.synchronizedMap(new LinkedHashMap<>());

    /** The downloads by status, as they were at the last change. */
    private static final DownloadStatusRegistry registry = new DownloadStatusRegistry(0, "downloads");

    private final f_2 config;
    private final ExecutorService pool;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<l_2> listeners = new CopyOnWriteArrayList<>();
    private final Map<Integer, Future<?>> running = new ConcurrentHashMap<>();
    private volatile boolean closed;

    private e_2(f_2 config) {
        this.config = config;
        this.pool = Executors.newFixedThreadPool(config.concurrency, runnable -> {
            Thread thread = new Thread(runnable, "download");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** All downloads. */
    public void w(k_2<List<a_2>> callback) {
        List<a_2> copy;
        synchronized (downloads) {
            copy = new ArrayList<>(downloads.values());
        }
        main.post(() -> callback.a(copy));
    }

    /** Adds a listener. */
    public void B(l_2 listener) {
        listeners.add(listener);
    }

    /** Removes a listener. */
    public void j(l_2 listener) {
        listeners.remove(listener);
    }

    /** Whether this instance was closed. */
    public boolean b() {
        return closed;
    }

    /** Enqueues a request. An active download of the same url and file is an error. */
    public void A(r_2 request, k_2<r_2> onQueued, k_2<d_2> onError) {
        a_2 old = downloads.get(request.getId());
        String problem = closed ? "closed" : request.url == null || request.file == null ? "no url or file"
                : old != null && (old.status == t_2.QUEUED || old.status == t_2.DOWNLOADING) ? "already queued" : null;
        if (problem != null) {
            main.post(() -> onError.a(new d_2(problem)));
            return;
        }
        a_2 download = new a_2(request);
        downloads.put(request.getId(), download);
        main.post(() -> onQueued.a(request));
        start(download);
    }

    /** Starts a paused, queued or failed download again, from where it stopped. */
    public void C(int id) {
        a_2 download = downloads.get(id);
        if (download == null || closed || running.containsKey(id) || download.status == t_2.COMPLETED) {
            return;
        }
        start(download);
    }

    /** Forgets a download, stopping it if it runs; its file stays. */
    public void remove(int id) {
        a_2 download = downloads.remove(id);
        if (download == null) {
            return;
        }
        download.status = t_2.REMOVED;
        Future<?> future = running.remove(id);
        if (future != null) {
            future.cancel(true);
        }
        notifyListeners(download, listener -> listener.l(download));
    }

    /** Cancels a queued, running or paused download, stopping it if it runs; its file stays. */
    public void c(int id) {
        a_2 download = downloads.get(id);
        if (download == null || download.status == t_2.COMPLETED || download.status == t_2.CANCELLED) {
            return;
        }
        download.status = t_2.CANCELLED;
        Future<?> future = running.remove(id);
        if (future != null) {
            future.cancel(true);
        }
        notifyListeners(download, listener -> listener.q(download));
    }

    /** Whether a download is queued or running. */
    public void z(boolean includeAdded, k_2<Boolean> callback) {
        boolean result = !registry.getQueuedDownloads().isEmpty() || !registry.getDownloadingDownloads().isEmpty();
        main.post(() -> callback.a(result));
    }

    /** Stops the pool; unfinished downloads go back to QUEUED for the next instance. */
    public void close() {
        closed = true;
        pool.shutdownNow();
        running.clear();
        synchronized (downloads) {
            for (a_2 download : downloads.values()) {
                if (download.status == t_2.DOWNLOADING) {
                    download.status = t_2.QUEUED;
                }
            }
        }
    }

    private void start(a_2 download) {
        download.status = t_2.QUEUED;
        notifyListeners(download, listener -> listener.j(download, false));
        running.put(download.getId(), pool.submit(() -> run(download)));
    }

    private void run(a_2 download) {
        try {
            for (int attempt = 0; ; attempt++) {
                if (closed || download.status != t_2.QUEUED) {
                    return;
                }
                download.status = t_2.DOWNLOADING;
                notifyListeners(download, listener -> listener.c(download, Collections.emptyList(), 1));
                try {
                    transfer(download);
                    if (download.status == t_2.DOWNLOADING) {
                        download.status = t_2.COMPLETED;
                        notifyListeners(download, listener -> listener.k(download));
                    }
                    return;
                } catch (IOException e) {
                    if (closed || download.status != t_2.DOWNLOADING) {
                        return;
                    }
                    boolean clientError = e.getMessage() != null && e.getMessage().startsWith("HTTP 4");
                    if (clientError || attempt >= config.autoRetryAttempts || !waitBeforeRetry(attempt)) {
                        download.status = t_2.FAILED;
                        notifyListeners(download, listener -> listener.d(download, new d_2(e.toString()), e));
                        return;
                    }
                    download.status = t_2.QUEUED;
                }
            }
        } finally {
            running.remove(download.getId());
        }
    }

    /** Pauses before a retry; with retry on network gain, also waits (up to 30 s) for a network. */
    private boolean waitBeforeRetry(int attempt) {
        try {
            Thread.sleep(1000L * (attempt + 1));
            for (int i = 0; config.retryOnNetworkGain && !isNetworkAvailable() && i < 30; i++) {
                Thread.sleep(1000);
            }
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private static DownloadTask task(a_2 download) {
        DownloadStatus status = DownloadStatus.valueOf(download.status.name());
        return () -> status;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) config.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Fetches the url into the file, continuing a partial file with a Range request. */
    private void transfer(a_2 download) throws IOException {
        File file = new File(download.request.file);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Can not create " + parent);
        }
        long have = download.downloaded > 0 && file.length() == download.downloaded ? download.downloaded : 0;
        HttpURLConnection connection = (HttpURLConnection) new URL(download.request.url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (have > 0) {
                connection.setRequestProperty("Range", "bytes=" + have + "-");
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            boolean append = have > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            long length = connection.getContentLengthLong();
            download.downloaded = append ? have : 0;
            download.total = length < 0 ? -1 : download.downloaded + length;
            long startBytes = download.downloaded;
            long startTime = System.nanoTime();
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (Thread.currentThread().isInterrupted() || download.status != t_2.DOWNLOADING) {
                        throw new InterruptedIOException("stopped");
                    }
                    out.write(buffer, 0, n);
                    download.downloaded += n;
                    long now = System.nanoTime();
                    if (now - lastReport >= 500_000_000L) {
                        lastReport = now;
                        long perSecond = (download.downloaded - startBytes) * 1_000_000_000L / Math.max(1, now - startTime);
                        long eta = download.total > 0 && perSecond > 0 ? (download.total - download.downloaded) * 1000 / perSecond : -1;
                        notifyListeners(download, listener -> listener.b(download, eta, perSecond));
                    }
                }
            }
            download.total = download.downloaded;
        } finally {
            connection.disconnect();
        }
    }

    /** Tells the registry, then the listeners, that the download changed. */
    private void notifyListeners(a_2 download, k_2<l_2> event) {
        List<DownloadTask> tasks = new ArrayList<>();
        synchronized (downloads) {
            for (a_2 each : downloads.values()) {
                tasks.add(task(each));
            }
        }
        registry.onUpdate(tasks, task(download), ProcessedStats.DOWNLOAD_UPDATED);
        main.post(() -> {
            for (l_2 listener : listeners) {
                event.a(listener);
            }
        });
    }
}
