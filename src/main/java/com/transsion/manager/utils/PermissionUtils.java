/*
 * Requests runtime permissions through RequestPermissionsHelpActivity on API levels above
 * LOLLIPOP_MR1, where they must be granted at run time; on older levels it calls onGranted at
 * once. A null context or listener throws NullPointerException before anything else.
 */
package com.transsion.manager.utils;

import android.content.Context;
import android.os.Build;

/**
 * 相关权限管理
 */
public class PermissionUtils {

	/**
	 * 请求权限
	 *
	 * @param activity    调用的activity对象
	 * @param permissions 要请求的权限列表
	 * @param listener    回调监听器，接收授权结果
	 */
	public static void requestPermissions(Context activity, String[] permissions, PermissionCallback listener) {
		if (activity == null || listener == null) {
			throw new NullPointerException("context参数为空，或者listener参数为空");
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			RequestPermissionsHelpActivity.requestPermissions(activity, permissions, listener);
		} else {
			listener.onGranted();
		}
	}

	/**
	 * 请求权限监听器
	 */
	public interface PermissionCallback {
		/**
		 * 权限允许
		 */
		void onGranted();

		/**
		 * 权限拒绝
		 */
		void onDenied();
	}
}
