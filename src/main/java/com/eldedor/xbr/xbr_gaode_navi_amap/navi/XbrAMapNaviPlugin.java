/*
 * Connects Flutter method-channel calls to AMap navigation: it starts and stops navigation through
 * a navigation platform view factory, forwards voice, mute, map and logging settings, and plays a
 * standalone voice preview through the AMapNavi singleton. A start request is stored in pending
 * fields until a navigation view claims it with startPendingNavi, which also hands over the stored
 * Result for the view to answer. A preview runs as a small state machine on a main-looper handler.
 * It tries playTTS; a rejection waits for the init callback and an acceptance waits for
 * onPlayStart, each with its own timeout. The outcome is reported by finishPendingPreview or
 * onPreviewTtsPlayStart, each of which clears the pending state before answering. Events reach
 * Dart through the EventChannel sink set in onListen.
 */
package com.eldedor.xbr.xbr_gaode_navi_amap.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.TTSPlayListener;
import com.amap.api.navi.model.NaviLatLng;
import com.google.gson.reflect.TypeToken;
import com.eldedor.xbr.xbr_gaode_navi_amap._code.GsonUtil;
import com.eldedor.xbr.xbr_gaode_navi_amap.amap.LHAMapNaviPlatformView;
import com.eldedor.xbr.xbr_gaode_navi_amap.amap.LHAMapNaviPlatformViewFactory;
import com.eldedor.xbr.xbr_gaode_navi_amap.amap.LHAMapPlatformViewFactory;
import com.eldedor.xbr.xbr_gaode_navi_amap.amap.LHAMapTransitRoutePlatformViewFactory;
import com.eldedor.xbr.xbr_gaode_navi_amap.amap.utils.LogUtil;
import com.eldedor.xbr.xbr_gaode_navi_amap.navi.utils.NaviUtil;
import com.eldedor.xbr.xbr_gaode_navi_amap.search.WalkRouteCache;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * At most one navigation start and one preview are pending at a time. SDK listener callbacks are
 * posted to mPreviewHandler, so preview state changes happen on the main looper together with the
 * timeouts.
 */
public class XbrAMapNaviPlugin implements EventChannel.StreamHandler {

    private static final String TAG = "XbrAMapNaviPlugin";
    public static final int COLLECT_OK_CODE = 10011949;
    private static final int COLLECT_REQ_CODE = 19491001;
    /**
     * Wait after playTTS returns false, before giving up on onInitNaviSuccess.
     */
    private static final long PREVIEW_INIT_TIMEOUT_MS = 5000L;
    /**
     * Wait after playTTS is accepted, before giving up on onPlayStart.
     */
    private static final long PREVIEW_PLAY_START_TIMEOUT_MS = 15000L;
    /**
     * How long a marked preview text stays recognisable to isPreviewTtsText.
     */
    private static final long PREVIEW_TEXT_FILTER_TIMEOUT_MS = 60000L;
    /**
     * Static so that isPreviewTtsText can be called without an instance. Volatile because that
     * check may run on another thread. markPreviewTtsText writes the expiry before the text, so a
     * reader that sees a new text also sees its expiry.
     */
    private static volatile String sActivePreviewText;
    private static volatile long sActivePreviewTextExpireAtMs;

    /**
     * The application context, so no Activity is held. It is used for each AMapNavi.getInstance
     * call.
     */
    private final Context appContext;

    /**
     * Result of the last startNavi that no view has claimed yet. If another start arrives first,
     * it is answered "FAIL:replaced".
     */
    private MethodChannel.Result mResult;
    /**
     * Null before onListen and after onCancel; sendEvent drops events while it is null.
     */
    private EventChannel.EventSink mEventSink;

    private boolean mBound = false;
    /**
     * Null means no start is pending. startPendingNavi uses this as its only check.
     */
    private List<NaviLatLng> mPendingNaviPoints;
    private int mPendingTransportType;
    private int mPendingStrategy;
    private boolean mPendingEmulator;
    /**
     * Main-looper handler: the timeouts and the posted SDK callbacks all run here.
     */
    private final Handler mPreviewHandler = new Handler(Looper.getMainLooper());
    /**
     * The singleton the preview listeners are attached to. Both ensure methods compare against it
     * to avoid registering twice.
     */
    private AMapNavi mPreviewNavi;
    private AMapNaviListener mPreviewNaviListener;
    private TTSPlayListener mPreviewTtsListener;
    private boolean mPreviewNaviReady = false;
    /**
     * Result of the preview in progress. It is non-null until exactly one of success, timeout,
     * failure or cancel answers it.
     */
    private MethodChannel.Result mPendingPreviewResult;
    private String mPendingPreviewText;
    /**
     * True only between a rejected first playTTS and either the init callback or the init timeout.
     */
    private boolean mPendingPreviewWaitingForInit = false;

    /**
     * Kept as fields so removeCallbacks can match the same Runnable instance that was posted; a
     * new method reference would not match.
     */
    private final Runnable mPreviewInitTimeout = this::onPreviewInitTimeout;
    private final Runnable mPreviewPlayTimeout = this::onPreviewPlayTimeout;

    /**
     * Returns true only while a marked text is unexpired and equal to the argument, and clears an
     * expired mark lazily. Example: marked at 1000 ms, it expires at 61000 ms; a check at 61001 ms
     * clears the mark and returns false. A null argument gives false while a mark exists.
     */
    public static boolean isPreviewTtsText(String text) {
        String activeText = sActivePreviewText;
        if (activeText == null) return false;
        if (System.currentTimeMillis() > sActivePreviewTextExpireAtMs) {
            clearPreviewTtsText(activeText);
            return false;
        }
        return TextUtils.equals(activeText, text);
    }

    private static void markPreviewTtsText(String text) {
        sActivePreviewTextExpireAtMs = System.currentTimeMillis() + PREVIEW_TEXT_FILTER_TIMEOUT_MS;
        sActivePreviewText = text;
    }

    /**
     * A null argument clears unconditionally. A non-null argument clears only if it is still the
     * active text, so a clear for an older text cannot erase a newer mark.
     */
    private static void clearPreviewTtsText(String text) {
        if (text == null || TextUtils.equals(sActivePreviewText, text)) {
            sActivePreviewText = null;
            sActivePreviewTextExpireAtMs = 0L;
        }
    }

    /**
     * Tears down the preview: it cancels both timers, answers any pending preview
     * "failed:activity_detached" and stops its speech, drops the text mark, and detaches both
     * listeners. Because mPreviewNavi becomes null, the next preview registers fresh listeners.
     */
    public void onActivityDetached() {
        mPreviewHandler.removeCallbacks(mPreviewInitTimeout);
        mPreviewHandler.removeCallbacks(mPreviewPlayTimeout);
        // Must run before mPreviewNavi is nulled, since finishPendingPreview needs it to call
        // stopSpeak.
        finishPendingPreview("failed:activity_detached", true);
        clearPreviewTtsText(null);
        if (mPreviewNavi != null && mPreviewNaviListener != null) {
            // Removal failures are swallowed so that the rest of the teardown still runs.
            try {
                mPreviewNavi.removeAMapNaviListener(mPreviewNaviListener);
            } catch (Throwable ignored) {
            }
        }
        if (mPreviewNavi != null && mPreviewTtsListener != null) {
            try {
                mPreviewNavi.removeTTSPlayListener(mPreviewTtsListener);
            } catch (Throwable ignored) {
            }
        }
        mPreviewNavi = null;
        mPreviewNaviListener = null;
        mPreviewTtsListener = null;
        mPreviewNaviReady = false;
    }

    /**
     * Set from outside and possibly null. Each use in onMethodCall checks for null first.
     */
    private LHAMapNaviPlatformViewFactory mLHAMapNaviPlatformViewFactory;
    private LHAMapPlatformViewFactory mLHAMapPlatformViewFactory;
    private LHAMapTransitRoutePlatformViewFactory mLHAMapTransitRoutePlatformViewFactory;

    public void setLHAMapNaviPlatformViewFactory(LHAMapNaviPlatformViewFactory factory) {
        this.mLHAMapNaviPlatformViewFactory = factory;
    }

    public void setLHAMapPlatformViewFactory(LHAMapPlatformViewFactory factory) {
        this.mLHAMapPlatformViewFactory = factory;
    }

    public void setLHAMapTransitRoutePlatformViewFactory(LHAMapTransitRoutePlatformViewFactory factory) {
        this.mLHAMapTransitRoutePlatformViewFactory = factory;
    }

    /**
     * 在 AMapNavi 单例上注册一个代理监听器，只关心 onInitNaviSuccess / onInitNaviFailure；
     * 同一实例已注册时不再重复注册，切换实例时先移除旧监听器。
     */
    private void ensurePreviewInitListener(AMapNavi navi) {
        // Same instance with the listener already registered: return, so repeated prepare or play
        // calls add no duplicates.
        if (mPreviewNavi == navi && mPreviewNaviListener != null) return;
        if (mPreviewNavi != null && mPreviewNaviListener != null) {
            try {
                mPreviewNavi.removeAMapNaviListener(mPreviewNaviListener);
            } catch (Throwable ignored) {
            }
        }
        // The TTS listener belongs to the old instance, so it is removed and nulled.
        // ensurePreviewTtsListener then registers a new one on the new instance.
        if (mPreviewNavi != null && mPreviewTtsListener != null) {
            try {
                mPreviewNavi.removeTTSPlayListener(mPreviewTtsListener);
            } catch (Throwable ignored) {
            }
            mPreviewTtsListener = null;
        }
        mPreviewNavi = navi;
        // Readiness belongs to the old instance, so it is reset until the new one reports init
        // success.
        mPreviewNaviReady = false;
        // The dynamic proxy receives every AMapNaviListener callback. Only the two init callbacks
        // are acted on; Object's equals, hashCode and toString work by identity, and all others
        // return null.
        mPreviewNaviListener = (AMapNaviListener) Proxy.newProxyInstance(
                AMapNaviListener.class.getClassLoader(),
                new Class<?>[]{AMapNaviListener.class},
                (Object proxy, Method method, Object[] args) -> {
                    String name = method.getName();
                    if (method.getDeclaringClass() == Object.class) {
                        // Equality is identity. A null args array yields false.
                        if ("equals".equals(name)) return args != null && proxy == args[0];
                        if ("hashCode".equals(name)) return System.identityHashCode(proxy);
                        if ("toString".equals(name)) return "PreviewNaviListener@" + Integer.toHexString(System.identityHashCode(proxy));
                    }
                    if ("onInitNaviSuccess".equals(name)) {
                        // Posted rather than run inline, so the pending preview fields change only
                        // on the handler's thread.
                        mPreviewHandler.post(this::onPreviewInitSuccess);
                    } else if ("onInitNaviFailure".equals(name)) {
                        mPreviewHandler.post(this::onPreviewInitFailure);
                    }
                    return null;
                });
        navi.addAMapNaviListener(mPreviewNaviListener);
    }

    /**
     * Must run after ensurePreviewInitListener for the same instance. That method sets
     * mPreviewNavi and drops a TTS listener tied to an older instance, which this early-return
     * check relies on.
     */
    private void ensurePreviewTtsListener(AMapNavi navi) {
        if (mPreviewNavi == navi && mPreviewTtsListener != null) return;
        mPreviewTtsListener = new TTSPlayListener() {
            @Override
            public void onPlayStart(String text) {
                // The spoken text is passed on so that onPreviewTtsPlayStart can match it against
                // the pending preview.
                mPreviewHandler.post(() -> onPreviewTtsPlayStart(text));
            }

            @Override
            public void onPlayEnd(String text) {
                mPreviewHandler.post(() ->
                        LogUtil.d(TAG, "NaviTtsPreview: onPlayEnd text=" + text));
            }
        };
        navi.addTTSPlayListener(mPreviewTtsListener);
        LogUtil.d(TAG, "NaviTtsPreview: TTS listener registered");
    }

    /**
     * 提前获取 AMapNavi 单例并注册监听器，供之后的预览播报使用。
     */
    private void preparePreviewTTS() {
        // Failures are only logged; the channel still answers SUCCESS.
        try {
            AMapNavi navi = AMapNavi.getInstance(appContext);
            ensurePreviewInitListener(navi);
            ensurePreviewTtsListener(navi);
            LogUtil.d(TAG, "NaviTtsPreview: prepare requested, ready=" + mPreviewNaviReady);
        } catch (Throwable t) {
            LogUtil.e(TAG, "NaviTtsPreview: prepare failed", t);
        }
    }

    /**
     * 不依赖导航 platform view，直接用 AMapNavi.getInstance 得到的单例播报预览文本。
     */
    private void playPreviewTTSWithoutView(String text, MethodChannel.Result result) {
        // Null or whitespace-only text, such as "  ", fails at once without touching the SDK.
        if (text == null || text.trim().isEmpty()) {
            result.success("failed:empty_text");
            return;
        }
        try {
            LogUtil.d(TAG, "NaviTtsPreview: direct AMapNavi without view");
            AMapNavi navi = AMapNavi.getInstance(appContext);
            ensurePreviewInitListener(navi);
            ensurePreviewTtsListener(navi);
            playPreviewNow(text, result);
        } catch (Throwable t) {
            LogUtil.e(TAG, "NaviTtsPreview: direct playback failed", t);
            // The status carries the exception's simple class name and, if present, its message,
            // for example "failed:IllegalStateException:msg".
            result.success("failed:" + t.getClass().getSimpleName()
                    + (t.getMessage() == null ? "" : ":" + t.getMessage()));
        }
    }

    private void onPreviewInitSuccess() {
        mPreviewNaviReady = true;
        LogUtil.d(TAG, "NaviTtsPreview: onInitNaviSuccess");
        // Retries only if a preview is still waiting for init. An init success with nothing
        // pending just marks the instance ready.
        if (mPendingPreviewWaitingForInit && mPendingPreviewResult != null && mPreviewNavi != null) {
            mPendingPreviewWaitingForInit = false;
            mPreviewHandler.removeCallbacks(mPreviewInitTimeout);
            LogUtil.d(TAG, "NaviTtsPreview: retry playTTS after onInitNaviSuccess");
            // afterInit=true makes a second rejection fail immediately instead of waiting for init
            // again.
            playPreviewTts(true);
        }
    }

    /**
     * Answers only a preview waiting for init. A preview already accepted keeps waiting on its
     * play-start timer.
     */
    private void onPreviewInitFailure() {
        mPreviewNaviReady = false;
        LogUtil.e(TAG, "NaviTtsPreview: onInitNaviFailure");
        if (mPendingPreviewWaitingForInit) {
            finishPendingPreview("failed:init_failure", false);
        }
    }

    /**
     * Fires PREVIEW_INIT_TIMEOUT_MS after a rejected playTTS if no init callback has cleared the
     * timer.
     */
    private void onPreviewInitTimeout() {
        mPreviewNaviReady = false;
        LogUtil.e(TAG, "NaviTtsPreview: playTTS rejected and init callback timeout");
        finishPendingPreview("failed:init_timeout", false);
    }

    private void onPreviewPlayTimeout() {
        LogUtil.e(TAG, "NaviTtsPreview: playTTS accepted but onPlayStart timeout");
        finishPendingPreview("failed:play_start_timeout", false);
    }

    /** 取消上一条未完成的预览，再播报新的文本。 */
    private void playPreviewNow(String text, MethodChannel.Result result) {
        // The previous preview is answered "cancelled" and its speech is stopped. This must happen
        // before the new text and result are stored, because finishPendingPreview clears these
        // same fields.
        finishPendingPreview("cancelled", true);
        mPendingPreviewWaitingForInit = false;
        mPendingPreviewText = text;
        mPendingPreviewResult = result;
        LogUtil.d(TAG, "NaviTtsPreview: try playTTS directly");
        playPreviewTts(false);
    }

    private void playPreviewTts(boolean afterInit) {
        // Reads the pending state into locals. It returns silently if there is no instance or no
        // result, for example after a cancel.
        AMapNavi navi = mPreviewNavi;
        MethodChannel.Result result = mPendingPreviewResult;
        if (navi == null || result == null) return;
        String text = mPendingPreviewText;
        try {
            LogUtil.d(TAG, "NaviTtsPreview: call playTTS");
            navi.setUseInnerVoice(true, true);
            navi.setListenToVoiceDuringCall(true);
            // Marked before playTTS so that a check made while the SDK handles the call already
            // sees the text; it is unmarked again if playTTS returns false.
            markPreviewTtsText(text);
            boolean accepted = navi.playTTS(text, true);
            if (!accepted) clearPreviewTtsText(text);
            LogUtil.d(TAG, "NaviTtsPreview: AMapNavi playTTS accepted=" + accepted);
            if (accepted) {
                /* 已接受：等待 onPlayStart 确认，超时则失败。 */
                mPendingPreviewWaitingForInit = false;
                mPreviewHandler.removeCallbacks(mPreviewInitTimeout);
                // Both timers are removed before posting, so only one play-start timeout is ever
                // active.
                mPreviewHandler.removeCallbacks(mPreviewPlayTimeout);
                mPreviewHandler.postDelayed(mPreviewPlayTimeout, PREVIEW_PLAY_START_TIMEOUT_MS);
                LogUtil.d(TAG, "NaviTtsPreview: wait for TTS onPlayStart");
            } else if (!afterInit) {
                /* AMapNavi 可能还未初始化完成：等待 onInitNaviSuccess 后重试一次；
                 * 重试再返回 false 则立即失败。*/
                mPendingPreviewWaitingForInit = true;
                mPreviewHandler.removeCallbacks(mPreviewInitTimeout);
                // The init timer is restarted rather than stacked, so only the latest rejection's
                // deadline applies.
                mPreviewHandler.postDelayed(mPreviewInitTimeout, PREVIEW_INIT_TIMEOUT_MS);
                LogUtil.d(TAG, "NaviTtsPreview: playTTS rejected, waiting for onInitNaviSuccess");
            } else {
                finishPendingPreview("failed:playTTS_return_false_after_init", false);
            }
        } catch (Throwable t) {
            LogUtil.e(TAG, "NaviTtsPreview: direct playback failed", t);
            // An exception ends the preview without calling stopSpeak.
            finishPendingPreview("failed:" + t.getClass().getSimpleName()
                    + (t.getMessage() == null ? "" : ":" + t.getMessage()), false);
        }
    }

    /** 在主线程执行；只确认与当前待播文本一致的 onPlayStart。*/
    private void onPreviewTtsPlayStart(String text) {
        // A callback is stale when nothing is pending or its text differs. Example: preview A is
        // cancelled by preview B, then A's onPlayStart arrives and is ignored. Two previews with
        // identical text cannot be told apart.
        if (mPendingPreviewResult == null || !TextUtils.equals(text, mPendingPreviewText)) {
            LogUtil.d(TAG, "NaviTtsPreview: ignore stale onPlayStart text=" + text);
            return;
        }
        MethodChannel.Result result = mPendingPreviewResult;
        LogUtil.d(TAG, "NaviTtsPreview: onPlayStart confirmed");
        // State is cleared before answering, which removes both timers and makes any later
        // callback for this preview find nothing pending.
        clearPendingPreview();
        result.success("direct_amap_navi_after_tts_start");
    }

    /**
     * The static text mark is left alone; it expires on its own or is cleared by the playTTS and
     * teardown paths.
     */
    private void clearPendingPreview() {
        mPreviewHandler.removeCallbacks(mPreviewInitTimeout);
        mPreviewHandler.removeCallbacks(mPreviewPlayTimeout);
        mPendingPreviewWaitingForInit = false;
        mPendingPreviewText = null;
        mPendingPreviewResult = null;
    }

    /**
     * Answers at most once: the result is read and the fields are cleared before success is sent,
     * so any later call finds a null result. stopSpeak is attempted only when a preview was
     * actually pending.
     */
    private void finishPendingPreview(String status, boolean stopSpeech) {
        MethodChannel.Result result = mPendingPreviewResult;
        clearPendingPreview();
        if (stopSpeech && result != null && mPreviewNavi != null) {
            try {
                /* 取消或解绑时停止仍在进行的预览播报。*/
                mPreviewNavi.stopSpeak();
            } catch (Throwable ignored) {
            }
        }
        if (result != null) {
            result.success(status);
        }
    }

    public XbrAMapNaviPlugin(Context applicationContext) {
        // Calls getApplicationContext again so that no Activity reference is kept even if an
        // Activity is passed in.
        this.appContext = applicationContext.getApplicationContext();
    }

    /**
     * Each branch answers the Result immediately, except playPreviewTTS, which answers later from
     * the preview state machine. A successful startNavi hands its result to a navigation view.
     */
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        if ("startNavi".equals(methodCall.method)) {
            String pointsJson = methodCall.hasArgument("pointsJson") ? methodCall.argument("pointsJson") : null;
            Integer strategy = methodCall.hasArgument("strategy") ? methodCall.argument("strategy") : null;
            String title = methodCall.hasArgument("title") ? (String) methodCall.argument("title") : null;
            String subtext = methodCall.hasArgument("subtext") ? (String) methodCall.argument("subtext") : null;
            Boolean emulator = methodCall.hasArgument("emulator") ? (Boolean) methodCall.argument("emulator") : null;
            Integer transportType = methodCall.hasArgument("transportType") ? (Integer) methodCall.argument("transportType") : null;
            // Defaults when an argument is absent: strategy 0, emulator false, transport type 3.
            Integer strategyArg = (strategy != null) ? strategy : Integer.valueOf(0);
            Boolean emulatorArg = (emulator != null) ? emulator : false;
            int transportArg = (transportType != null) ? transportType : 3;
            if (pointsJson != null) {
                startNavi(strategyArg, emulatorArg, title, subtext, pointsJson, transportArg, result);
            } else {
                result.success("FAIL:pointsJson is null");
            }
        } else if ("stopNavi".equals(methodCall.method)) {
            stopNavi();
            result.success("SUCCESS");
        } else if ("setAmapLogEnabled".equals(methodCall.method)) {
            Boolean enabled = methodCall.argument("enabled");
            LogUtil.setLogEnabled(Boolean.TRUE.equals(enabled));
            result.success("SUCCESS");
        } else if ("setAmapFileLogEnabled".equals(methodCall.method)) {
            Boolean enabled = methodCall.argument("enabled");
            String logDirFile = methodCall.argument("directory");
            Boolean generateNewFile = methodCall.argument("createNewFile");
            Boolean deleteLogFile = methodCall.argument("deleteLogFile");
            LogUtil.setFileLogEnabled(
                    Boolean.TRUE.equals(enabled),
                    logDirFile,
                    Boolean.TRUE.equals(generateNewFile),
                    Boolean.TRUE.equals(deleteLogFile)
            );
            result.success("SUCCESS");
        } else if ("playTTS".equals(methodCall.method)) {
            String text = methodCall.argument("text");
            boolean flushPrevious = methodCall.argument("force");
            // Without a navigation view factory the text is dropped, but SUCCESS is still
            // returned. The same applies to the other voice controls below.
            if (mLHAMapNaviPlatformViewFactory != null) {
                mLHAMapNaviPlatformViewFactory.playTTS(text, flushPrevious);
            }
            result.success("SUCCESS");
        } else if ("playPreviewTTS".equals(methodCall.method)) {
            String text = methodCall.argument("text");
            LogUtil.d(TAG, "NaviTtsPreview: channel received, text=" + text);
            playPreviewTTSWithoutView(text, result);
        } else if ("preparePreviewTTS".equals(methodCall.method)) {
            preparePreviewTTS();
            result.success("SUCCESS");
        } else if ("stopTTS".equals(methodCall.method)) {
            if (mLHAMapNaviPlatformViewFactory != null) {
                mLHAMapNaviPlatformViewFactory.stopTTS();
            }
            result.success("SUCCESS");
        } else if ("pauseTTS".equals(methodCall.method)) {
            if (mLHAMapNaviPlatformViewFactory != null) {
                mLHAMapNaviPlatformViewFactory.pauseTTS();
            }
            result.success("SUCCESS");
        } else if ("resumeTTS".equals(methodCall.method)) {
            if (mLHAMapNaviPlatformViewFactory != null) {
                mLHAMapNaviPlatformViewFactory.resumeTTS();
            }
            result.success("SUCCESS");
        } else if ("setTtsEnable".equals(methodCall.method)) {
            Boolean enable = methodCall.argument("enable");
            if (mLHAMapNaviPlatformViewFactory != null) {
                mLHAMapNaviPlatformViewFactory.setTtsEnable(enable);
            }
            result.success("SUCCESS");
        } else if ("setNavigationMuted".equals(methodCall.method)) {
            Boolean muted = methodCall.argument("muted");
            // Unlike the other branches, this one reports bad input and a missing factory through
            // result.error.
            if (muted == null) {
                result.error("INVALID_ARGUMENT", "muted 必须为 bool", null);
            } else if (mLHAMapNaviPlatformViewFactory == null) {
                result.error("NAVI_NOT_READY", "导航地图工厂尚未初始化", null);
            } else {
                mLHAMapNaviPlatformViewFactory.setNavigationMuted(muted);
                result.success("SUCCESS");
            }
        } else if ("setNaviTtsMode".equals(methodCall.method)) {
            Number mode = methodCall.argument("mode");
            if (mode != null && mLHAMapNaviPlatformViewFactory != null) {
                mLHAMapNaviPlatformViewFactory.setNaviTtsMode(mode.intValue());
            }
            result.success("SUCCESS");
        } else if ("completeNaviTts".equals(methodCall.method)) {
            Number id = methodCall.argument("id");
            Boolean canceled = methodCall.argument("canceled");
            if (id != null && mLHAMapNaviPlatformViewFactory != null) {
                // The second argument is the negation of canceled, so a missing canceled value
                // counts as not canceled.
                mLHAMapNaviPlatformViewFactory.completeNaviTts(id.longValue(), !Boolean.TRUE.equals(canceled));
            }
            result.success("SUCCESS");
        } else if ("getTTSStatusInfo".equals(methodCall.method)) {
            Map<String, Object> status = new HashMap<>();
            if (mLHAMapNaviPlatformViewFactory != null) {
                // Falls back to an empty map when no navigation view factory is set.
                status = mLHAMapNaviPlatformViewFactory.getTTSStatusInfo();
            }
            result.success(status);
        } else if ("setDistanceThreshold".equals(methodCall.method)) {
            Integer distanceThreshold = methodCall.argument("threshold");
            if (distanceThreshold != null) {
                // SUCCESS is returned for any non-null threshold, even when no factory receives
                // it.
                if (mLHAMapNaviPlatformViewFactory != null)
                    mLHAMapNaviPlatformViewFactory.setDistanceThreshold(distanceThreshold);
                result.success("SUCCESS");
            } else {
                result.success("FAIL:threshold is null");
            }
        } else if ("setNaviViewAccessibility".equals(methodCall.method)) {
            Boolean enabled = methodCall.argument("enabled");
            if (enabled != null) {
                if (mLHAMapNaviPlatformViewFactory != null)
                    mLHAMapNaviPlatformViewFactory.setAccessibilityEnabled(enabled);
            }
            result.success("SUCCESS");
        } else if ("setDirectionMode".equals(methodCall.method)) {
            Integer dirMode = methodCall.argument("mode");
            if (dirMode != null) {
                if (mLHAMapNaviPlatformViewFactory != null) {
                    mLHAMapNaviPlatformViewFactory.setDirectionMode(dirMode);
                }
            }
            result.success("SUCCESS");
        } else if ("setMapColorMode".equals(methodCall.method)) {
            Integer colorMode = methodCall.argument("mode");
            // The color mode is sent to every factory that is set; each factory is optional.
            if (colorMode != null) {
                if (mLHAMapNaviPlatformViewFactory != null) {
                    mLHAMapNaviPlatformViewFactory.setMapColorMode(colorMode);
                }
                if (mLHAMapPlatformViewFactory != null) {
                    mLHAMapPlatformViewFactory.setMapColorMode(colorMode);
                }
                if (mLHAMapTransitRoutePlatformViewFactory != null) {
                    mLHAMapTransitRoutePlatformViewFactory.setMapColorMode(colorMode);
                }
            }
            result.success("SUCCESS");
        } else if ("refreshNavi".equals(methodCall.method)) {
            if (mLHAMapNaviPlatformViewFactory != null) {
                mLHAMapNaviPlatformViewFactory.refreshNavi();
            }
            result.success("SUCCESS");
        } else if ("setSelectNaviRoute".equals(methodCall.method)) {
            Integer rId = methodCall.argument("routeID");
            if (rId != null) {
                // Only the cached walk-route index changes; no view is told about it here.
                WalkRouteCache.setSelectedWalkPathIndex(rId);
                Log.d(TAG, "setSelectNaviRoute: " + rId);
                result.success("SUCCESS");
            } else {
                result.success("FAIL:routeID is null");
            }
        } else {
            result.notImplemented();
        }
    }

    /**
     * 开始导航，运行高德导航界面
     */
    public void startNavi(Integer strategy, boolean emulator, String title, String subtext, String pointsJson, int transportType, MethodChannel.Result result) {
        // The result is kept in mResult. On the success path, the navigation view replies once
        // navigation starts or fails.
        List<NaviLatLng> naviLatLngs = NaviUtil.coverPoint(GsonUtil.fromJson(pointsJson, new TypeToken<List<Double[]>>() {
        }));
        // pointsJson is parsed as a list of Double arrays and converted by NaviUtil.coverPoint.
        // Fewer than two points answer FAIL before any pending state or log session is touched.
        if (naviLatLngs.size() < 2) {
            result.success("FAIL:points size < 2");
            return;
        }

        // 开启文件日志会话
        LogUtil.startFileLogSession();
        LogUtil.d(TAG, "YLog 原生开始startNavi :" + pointsJson);

        // The route and options wait in the pending fields for a navigation view: one already
        // open takes them now, one opened later takes them when it is created. A start still
        // waiting for a view is answered as replaced, as the view answers its own.
        if (mResult != null) {
            mResult.success("FAIL:replaced");
        }
        mResult = result;
        mPendingNaviPoints = naviLatLngs;
        mPendingTransportType = transportType;
        mPendingEmulator = emulator;
        mPendingStrategy = strategy;
        if (mLHAMapNaviPlatformViewFactory != null) {
            mLHAMapNaviPlatformViewFactory.refreshNavi();
        }
    }

    /**
     * 导航 View 取走待开始的导航并开始，结果由 View 在导航开始或失败时回复；没有待开始的导航时返回 false。
     */
    public boolean startPendingNavi(LHAMapNaviPlatformView view) {
        if (mPendingNaviPoints == null) {
            return false;
        }
        // The points and result are taken out and cleared before view.startNavi. A second claim
        // therefore returns false, and a later startNavi does not answer "replaced" on a result
        // the view now owns.
        List<NaviLatLng> points = mPendingNaviPoints;
        MethodChannel.Result result = mResult;
        mPendingNaviPoints = null;
        mResult = null;
        // The strategy, emulator and transport fields are not cleared; the next startNavi
        // overwrites them.
        view.startNavi(points, mPendingStrategy, mPendingEmulator, mPendingTransportType, result);
        return true;
    }

    /**
     * 停止导航
     */
    public void stopNavi() {
        LogUtil.d(TAG, "stopNavi called");
        // 停止所有导航相关组件
        if (mLHAMapNaviPlatformViewFactory != null) {
            // The pending start is not cleared, so a start still waiting for a view stays pending
            // after stopNavi.
            mLHAMapNaviPlatformViewFactory.stopAllNavi();
        }

        // 结束文件日志会话
        LogUtil.finishFileLogSession();
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        Log.d(TAG, "onListen called, mEventSink set to: " + events);
        mEventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        mEventSink = null;
    }

    /**
     * Each event is a map with "type" and "data" entries. It is dropped when no listener is
     * attached.
     */
    public void sendEvent(String eventName, Object data) {
        if (mEventSink != null) {
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("type", eventName);
            eventMap.put("data", data);
            mEventSink.success(eventMap);
        }
    }

}
