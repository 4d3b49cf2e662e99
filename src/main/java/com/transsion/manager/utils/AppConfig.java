package com.transsion.manager.utils;

/**
 * 总开关配置类
 */
public class AppConfig {
	/**
	 * 总开关
	 */
	public static boolean enabled = true;
}
