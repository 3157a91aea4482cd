/*
 * Keeps one shared SystemInfoBean, which starts as an empty bean and is read or replaced under the
 * class lock.
 */
package com.cisco.jasmin.siprai.info;

import com.cisco.jasmin.siprai.bean.SystemInfoBean;

public class SystemUsageInfo {

	private static SystemInfoBean systemInfoBean = new SystemInfoBean();

	public static synchronized SystemInfoBean getSystemInfoBean() {
		return systemInfoBean;
	}

	public static synchronized void setSystemInfoBean(SystemInfoBean systemInfoBean) {
		SystemUsageInfo.systemInfoBean = systemInfoBean;
	}

}
