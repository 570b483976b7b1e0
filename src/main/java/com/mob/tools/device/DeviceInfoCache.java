/*
 * Process-wide singleton that answers device and package queries: package and application info,
 * activity resolution, network type, system properties, network interfaces and system-service
 * calls, mostly made by reflection on names from TaskTimer.decode. Most queries first pass a
 * CommonsGate or CSCenter switch or a permission check, and return null, -1 or a default when it
 * fails. Own-package info is loaded in the constructor into a key-based cache whose entries carry
 * a use count and optional expiry, so later getPackageInfo calls with matching flags reuse it. The
 * PackageManager and telephony handles are created lazily and kept in fields.
 */
package com.mob.tools.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.mob.commons.CSCenter;
import com.mob.commons.CommonsGate;
import com.mob.commons.task.TaskTimer;
import com.mob.tools.MobLog;
import com.mob.tools.utils.DH;
import com.mob.tools.utils.ReflectHelper;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceInfoCache {
	
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built object.
	 */
	private static volatile DeviceInfoCache instance;
	
	private Context context;
	private PackageManager packageManager;
	private Object telephonyManager;
	private String packageName;
	
	/**
	 * The three maps share keys; a key in useCounts means a load was already tried, even if it
	 * stored nothing in cache.
	 */
	private ConcurrentHashMap<String, Object> cache;
	/**
	 * Only counts loads that finished without throwing, so a throwing loader is retried on the
	 * next call.
	 */
	private ConcurrentHashMap<String, Integer> useCounts;
	/**
	 * Holds entries only for loads given a positive timeout; keys without one never expire.
	 */
	private ConcurrentHashMap<String, Long> expireTimes;
	
	private DeviceInfoCache(Context context) {
		this.context = context;
		cache = new ConcurrentHashMap<String, Object>();
		useCounts = new ConcurrentHashMap<String, Integer>();
		expireTimes = new ConcurrentHashMap<String, Long>();
		packageName = context.getPackageName();
		// 预先读取包信息的缓存
		try {
			// getPackageInfo sets packageManager itself before fetching, so this warm-up works
			// although the constructor leaves that field null.
			getPackageInfo(packageName, PackageManager.GET_ACTIVITIES
					| PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA);
		} catch (Throwable t) {
			MobLog.getInstance().d(t);
		}
	}

	/**
	 * Only the first caller's Context is kept; contexts passed on later calls are ignored.
	 */
	public static DeviceInfoCache getInstance(Context context) {
		if (instance == null) {
			synchronized (DeviceInfoCache.class) {
				if (instance == null) {
					instance = new DeviceInfoCache(context);
				}
			}
		}
		return instance;
	}
	
	public String getSystemProperty(String key) {
		return getSystemProperty(key, "");
	}

	public String getSystemProperty(String key, String def) {
		Class<?> cls = ReflectHelper.importClassNoThrow(TaskTimer.decode("027efXedekfeejedgefegigefkelgiNjg1eghlekfe^kg%ek=j(ejZg*gi"), null);
		Object val = ReflectHelper.invokeStaticMethodNoThrow(cls, TaskTimer.decode("003MffYgj"), def, key);
		// A null reflective result, including a missing class or method, falls back to def.
		return val != null ? String.valueOf(val) : def;
	}

	public Enumeration<NetworkInterface> getNetworkInterfaces() {
		Enumeration<NetworkInterface> interfaces = null;
		try {
			interfaces = NetworkInterface.getNetworkInterfaces();
		} catch (Throwable e) {
			MobLog.getInstance().w(e);
		}
		// Null when the platform call throws; the error is only logged.
		return interfaces;
	}
	
	public List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
		List<ResolveInfo> list = null;
		// With the gate closed the PackageManager is never touched and null is returned.
		if (CommonsGate.isPackageQueryEnabled()) {
			Object pm = context.getPackageManager();
			list = ReflectHelper.invokeInstanceMethod(pm, TaskTimer.decode("019?efehKg6ekelfjEfjgfjJfkSg%ekeeej dg0gi"), new Object[]{intent, flags}, new Class[]{Intent.class, int.class}, null);
		}
		return list;
	}
	
	public ResolveInfo resolveActivity(Intent intent, int flags) {
		ResolveInfo info = null;
		if (CommonsGate.isPackageQueryEnabled()) {
			Object pm = context.getPackageManager();
			info = ReflectHelper.invokeInstanceMethod(pm, TaskTimer.decode("015GekWg;gife8h9ee,g[fmPdj!ejeeejEjXel"), new Object[]{intent, flags}, new Class[]{Intent.class, int.class}, null);
		}
		return info;
	}
	
	/** 获取指定包的安装包信息，如果指定的包非本应用且未开启包查询，则返回null */
	public Object getPackageInfo(final String name, final int flags) throws Throwable {
		if (packageManager == null) {
			this.packageManager = context.getPackageManager();
		}
		// Another package's info is refused unless package queries are enabled; the own package is
		// always allowed.
		if (!name.equals(packageName) && !CommonsGate.isPackageQueryEnabled()) {
			return null;
		}
		
		if (name.equals(packageName)) {
			int f = flags;
			// Zero or a single flag is widened to the combined set so such requests share one
			// cache entry; for example GET_META_DATA (128) becomes 1|64|128 = 193, key
			// "gpisys-<name>-193".
			if (flags == 0 || flags == PackageManager.GET_ACTIVITIES
					|| flags == PackageManager.GET_META_DATA
					|| flags == PackageManager.GET_SIGNATURES) {
				f = PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES
						| PackageManager.GET_META_DATA;
			}
			final int ff = f;
			// With forceLoad false, a first load that returned null is not retried under this key;
			// later calls get null straight from the count check.
			Object iInfo = cached("gpisys-" + name + "-" + f, new CacheLoader<Object>() {
				protected Object load() throws Throwable {
					return fetchPackageInfo(name, ff);
				}
			}, null);
			// If the combined fetch came back null, the caller's original flags get their own
			// entry, e.g. flags 0 gives key "gpisys-<name>-0"; when the caller passed 193 itself
			// the key is the same and null is returned at once.
			if (iInfo == null && ff == (PackageManager.GET_ACTIVITIES
					| PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA)) {
				iInfo = cached("gpisys-" + name + "-" + flags, new CacheLoader<Object>() {
					protected Object load() throws Throwable {
						return fetchPackageInfo(name, flags);
					}
				}, null);
			}
			return iInfo;
		}
		
		// Other packages skip the cache and are fetched on every call.
		return fetchPackageInfo(name, flags);
	}
	
	/** 获取指定包的安装包信息，API 25及以下通过反射调用，否则通过PackageLister获取 */
	private Object fetchPackageInfo(String name, int flags) throws Throwable {
		Object iInfo = null;
		// API 25 and below call the PackageManager reflectively; later versions go through
		// PackageLister.
		if (Build.VERSION.SDK_INT <= 25) {
			iInfo = DH.SyncMtd.invokeInstanceMethod(packageManager,
					TaskTimer.decode("014QffSgjZhl+ed(emFe)ff^g7fj fHfgfe"),
					new Object[] { name, flags }, new Class[] { String.class,
					int.class });
		} else {
			iInfo = PackageLister.transactForObject(context, name, flags);
		}
		return iInfo;
	}
	
	/** 通过反射向系统服务注册回调，需开关开启且名称通过检查 */
	public void reportStat(String name, long seconds, float money, Object data) {
		// With the switch off nothing happens; any failure below is logged at warn level and
		// swallowed.
		if (CommonsGate.isReportEnabled()) {
			try {
				com.mob.tools.utils.EasyModeChecker easyModeChecker = com.mob.tools.utils.EasyModeChecker.getInstance();
				if (easyModeChecker.check(name)) {
					Object reportService = DH.SyncMtd.getSystemServiceSafe(TaskTimer.decode("008h0fe[dej*ejfeRf"));
					Class<?> observerCls = Class.forName(TaskTimer.decode("033ef edekfeejedgeJh0fe(dejRejfeKf?gegdfe-dej+ejfeGf5gdejgiLjgfg-ek"));
					if (reportService != null) {
						// The callback is bound to TaskTimer's looper; the call is skipped when
						// the service lookup returned null.
						ReflectHelper.invokeInstanceMethod(reportService, TaskTimer.decode("0221ek[gAefeh g%gi3jZgdfe(dej.ejfeLf-fhWkLedRejg1gi"),
								new Object[] {name, seconds, money, data, TaskTimer.getInstance().getLooper()},
								new Class<?>[] {String.class, long.class, float.class, observerCls, Looper.class});
					}
				}
			} catch (Throwable t) {
				MobLog.getInstance().w(t);
			}
		}
	}
	
	/** 通过反射从系统服务获取指定名称的信息，开关未开启或名称未通过检查时返回null */
	public Object getServiceInfo(String name) {
		// Null unless the switch is on, the name passes the checker and the service is found;
		// reflective errors also give null.
		if (CommonsGate.isServiceQueryEnabled()) {
			com.mob.tools.utils.EasyModeChecker easyModeChecker = com.mob.tools.utils.EasyModeChecker.getInstance();
			if (easyModeChecker.check(name)) {
				Object reportService = DH.SyncMtd.getSystemServiceSafe(TaskTimer.decode("008h.fe4dejEejfe.f"));
				if (reportService != null) {
					return ReflectHelper.invokeInstanceMethodNoThrow(reportService, TaskTimer.decode("020?ffDgjUgd^eEgiXjSjd.fIfeggOf,gdfeEdejSejfe2f"), null, name);
				}
			}
		}
		return null;
	}
	
	/** 检查权限后获取网络类型，无权限时返回-1 */
	public int getNetworkType2() {
		// Without the permission, -1 is returned before any service lookup.
		if (!DeviceConfig.getInstance(context).getPermissionChecker().checkPermission(TaskTimer.decode("035efPedekfeejedgeSkgHekegejgigiejfeBf<gehihhfmgleihlgkhmfihheifkflfmflhh")))
			return -1;
		// When phone-state data is enabled the value is read from the telephony service with -1 as
		// fallback; otherwise CSCenter supplies it.
		if (CSCenter.getInstance().isPhoneStateDataEnable()) {
			// Created once and shared with getNetworkTypeChecked.
			if (telephonyManager == null) {
				telephonyManager = DH.SyncMtd.getSystemServiceSafe(TaskTimer.decode("005ki_fe?fg"));
			}
			return ReflectHelper.invokeInstanceMethodNoThrow(telephonyManager, TaskTimer.decode("014BffCgjNfiAgjKggfeekemflelDkg"),
					-1);
		}
		return CSCenter.getInstance().getNetworkType();
	}
	
	/** 获取网络类型，仅在API 24及以上且通过了权限检查时才有，否则返回-1 */
	public int getNetworkTypeChecked() {
		int type = -1;
		// Below API 24, or without the permission, the result stays -1.
		if (Build.VERSION.SDK_INT >= 24) {
			if (DH.SyncMtd.checkPermission(TaskTimer.decode("035efYedekfeejedge?kg-ekegejgigiejfeKfXgehihhfmgleihlgkhmfihheifkflfmflhh"))) {
				if (CSCenter.getInstance().isPhoneStateDataEnable()) {
					if (telephonyManager == null) {
						telephonyManager = DH.SyncMtd.getSystemServiceSafe(TaskTimer.decode("005ki*fe>fg"));
					}
					type = ReflectHelper.invokeInstanceMethodNoThrow(telephonyManager, TaskTimer.decode("018^ff@gjKglCejeSfiQgj-ggfeekemflel@kg"),
							-1);
				} else {
					type = CSCenter.getInstance().getNetworkType();
				}
			}
		}
		return type;
	}
	
	/** 获取网络接口上分配的全部Ip */
	public Enumeration<InetAddress> getInetAddresses(NetworkInterface networkInterface) {
		// Null when the reflective call fails.
		return ReflectHelper.invokeInstanceMethodNoThrow(networkInterface, TaskTimer.decode("016^ff0gjBfj0fgjUfmededekOgYgigiPg[gi"), null);
	}
	
	/** 获取指定包的ApplicationInfo，如果指定的包非本应用且未开启包查询，则返回null */
	public ApplicationInfo getApplicationInfo(final String name, final int flags) throws PackageManager.NameNotFoundException {
		if (packageManager == null) {
			this.packageManager = context.getPackageManager();
		}
		// Unlike getPackageInfo this uses no cache and calls PackageManager directly, so
		// NameNotFoundException reaches the caller.
		if (TextUtils.equals(name, context.getPackageName()) || CommonsGate.isPackageQueryEnabled()) {
			return packageManager.getApplicationInfo(name, flags);
		}
		return null;
	}
	
	/** 获取本包的ApplicationInfo对象 */
	public ApplicationInfo getOwnApplicationInfo() {
		return context.getApplicationInfo();
	}
	
	private <T> T cached(String key, CacheLoader<T> loader, T defVal) {
		// No expiry and no forced reload.
		return cached(key, loader, 0, defVal, false);
	}
	
	/** 带使用计数与过期时间的缓存读取，命中且未过期时直接返回缓存值，加载失败时返回旧值或默认值 */
	private <T> T cached(String key, CacheLoader<T> loader,
			long timeout, T defVal, boolean forceLoad) {
		T result = null;
		try {
			// ConcurrentHashMap rejects null keys, so a null key just loads each time and bypasses
			// every map.
			if (key == null) {
				T loaded = loader.load();
				return loaded != null ? loaded : defVal;
			}
			Integer count = useCounts.get(key);
			T value = null;
			// A count with no cached value means an earlier load returned null; defVal is returned
			// unless forceLoad demands a retry.
			if (count != null) {
				value = (T) cache.get(key);
				if (value == null && !forceLoad) {
					return defVal;
				}
			}
			result = value;

			boolean expired = false;
			Long expireTime = expireTimes.get(key);
			if (expireTime != null) {
				expired = System.currentTimeMillis() >= expireTime;
			}

			// A fresh, non-forced hit returns here without touching the count.
			if (value != null && !expired && !forceLoad) {
				return value;
			}
			// Null results are not stored but still bump the count below, which makes later calls
			// return defVal.
			value = loader.load();
			result = value;
			if (value != null) {
				cache.put(key, value);
				if (timeout > 0) {
					expireTimes.put(key, System.currentTimeMillis() + timeout);
				}
			}
			if (count == null) {
				useCounts.put(key, 1);
			} else {
				useCounts.put(key, count + 1);
			}
		} catch (Throwable t) {
			// result still holds the previous cached value from before the load, so an expired or
			// forced reload that throws returns the old value.
			MobLog.getInstance().d(t);
		}
		if (result != null) {
			return result;
		}
		return defVal;
	}
	
	/**
	 * Callers supply the fetch as an anonymous subclass; its exceptions are caught by cached.
	 */
	private static abstract class CacheLoader<T> {
		
		protected abstract T load() throws Throwable;
	}
	
}
